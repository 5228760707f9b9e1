package nl.zalleren.r2d2.client.project.zgtdiameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a message which can be sent to the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZGTDiameterMessageDefinition {
	/**
	 * Unknown JSON fields are ignored, so message definition files may carry extra properties.
	 */
	private String messageId;
	private ZGTDiameterMessageBehaviorGoal behaviorGoal;
	/**
	 * The lists start empty, not null, so the day number and day part filters can iterate them
	 * unless a null is set.
	 */
	private List<ZGTDiameterMessagePhase> phases = new ArrayList<>();
	/**
	 * START and END are matched by the start and end filters in ZGTDiameterMessageDatabase.
	 */
	private ZGTDiameterMessageTarget target;
	private List<ZGTDiameterMessageDayPart> dayParts = new ArrayList<>();
	private String text;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public ZGTDiameterMessageBehaviorGoal getBehaviorGoal() {
		return behaviorGoal;
	}

	public void setBehaviorGoal(ZGTDiameterMessageBehaviorGoal behaviorGoal) {
		this.behaviorGoal = behaviorGoal;
	}

	public List<ZGTDiameterMessagePhase> getPhases() {
		return phases;
	}

	public void setPhases(List<ZGTDiameterMessagePhase> phases) {
		this.phases = phases;
	}

	/**
	 * A message is send with the target 'start' at the same day a therapy
	 * phase, or target 'end' at the day a therapy phase ends. The message with
	 * the target 'other' are send at other days.
	 *
	 * @return the target of the message
	 */
	public ZGTDiameterMessageTarget getTarget() {
		return target;
	}

	/**
	 * A message is send with the target 'start' at the same day a therapy
	 * phase, or target 'end' at the day a therapy phase ends. The message with
	 * the target 'other' are send at other days.
	 *
	 * @param target the target of the message
	 */
	public void setTarget(ZGTDiameterMessageTarget target) {
		this.target = target;
	}

	/**
	 * Get the dayparts at which the messages can be showed.
	 *
	 * @return day parts in which the message has the right to be showed
	 */
	public List<ZGTDiameterMessageDayPart> getDayParts() {
		return dayParts;
	}

	/**
	 * Set the dayparts at which the messages can be showed.
	 *
	 * @param dayParts day parts in which the message has the right to be
	 *                 showed
	 */
	public void setDayParts(List<ZGTDiameterMessageDayPart> dayParts) {
		this.dayParts = dayParts;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
