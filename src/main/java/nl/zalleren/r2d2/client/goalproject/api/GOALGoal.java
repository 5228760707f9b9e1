/*
 * Models one goal as exchanged with the GOAL service: getUserGoals reads lists of these, and
 * userSetGoals writes them as the POST body. Both date/times are kept as text with no zone, in the
 * pattern yyyy-MM-dd'T'HH:mm:ss, so the JSON carries exactly that text. The constructor and the
 * to* methods convert between that text and LocalDateTime.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALGoal {
	@JsonProperty("Type")
	private String type;
	@JsonProperty("FromDateTime")
	private String fromDateTime;
	@JsonProperty("UntilDateTime")
	private String untilDateTime;
	@JsonProperty("GoalCount")
	private int goalCount;
	@JsonProperty("OfferedCoinReward")
	private int offeredCoinReward;

	/**
	 * Jackson needs this no-argument constructor to build goals when reading a response; the
	 * fields are then filled straight from the JSON.
	 */
	public GOALGoal() {}

	/**
	 * Constructs a new goal.
	 * 
	 * @param type the goal type
	 * @param fromDateTime the "from" date/time
	 * @param untilDateTime the "until" date/time
	 * @param goalCount the goal count
	 * @param offeredCoinReward the offered coin reward
	 */
	public GOALGoal(String type, LocalDateTime fromDateTime,
			LocalDateTime untilDateTime, int goalCount, int offeredCoinReward) {
		this.type = type;
		// For example, 1 June 2021 at 08:00 becomes "2021-06-01T08:00:00"; a null argument fails
		// here.
		this.fromDateTime = fromDateTime.toString("yyyy-MM-dd'T'HH:mm:ss");
		this.untilDateTime = untilDateTime.toString("yyyy-MM-dd'T'HH:mm:ss");
		this.goalCount = goalCount;
		this.offeredCoinReward = offeredCoinReward;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFromDateTime() {
		return fromDateTime;
	}

	public void setFromDateTime(String fromDateTime) {
		this.fromDateTime = fromDateTime;
	}

	/**
	 * Parses the stored text back with the same pattern; text in another form, whether set through
	 * the setter or read from JSON, makes Joda throw an IllegalArgumentException.
	 */
	public LocalDateTime toFromDateTime() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
				.parseLocalDateTime(this.fromDateTime);
	}

	public String getUntilDateTime() {
		return untilDateTime;
	}

	public void setUntilDateTime(String untilDateTime) {
		this.untilDateTime = untilDateTime;
	}

	public LocalDateTime toUntilDateTime() {
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
				.parseLocalDateTime(this.untilDateTime);
	}

	public int getGoalCount() {
		return goalCount;
	}

	public void setGoalCount(int goalCount) {
		this.goalCount = goalCount;
	}

	public int getOfferedCoinReward() {
		return offeredCoinReward;
	}

	public void setOfferedCoinReward(int offeredCoinReward) {
		this.offeredCoinReward = offeredCoinReward;
	}
}
