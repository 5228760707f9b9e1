/*
 * Holds a manual goal value for a date range as a per-user timestamped sample, where a null end
 * date marks a goal with no end. compareByDate orders goals by start date, then by end date with
 * open-ended goals last, then by sample time. getDateComparator wraps that order in a Comparator
 * for sorting. ManualGoalTableCompat stores the annotated fields and indexes both dates.
 */
package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ManualGoalCompat extends UTCSample {
	@JsonIgnore
	private String id;
	
	@DatabaseField(value = DatabaseType.DATE, index = true)
	private LocalDate startDate;
	
	/**
	 * Null by default, and compareByDate ranks a null end after any set end date.
	 */
	@DatabaseField(value = DatabaseType.DATE, index = true)
	private LocalDate endDate = null;
	
	@DatabaseField(DatabaseType.INT)
	private int goal;
	
	public ManualGoalCompat() {
		// Constructor for DAO
	}
	
	public ManualGoalCompat(String userId, DateTime localTime) {
		super(userId, localTime);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	public int getGoal() {
		return goal;
	}

	public void setGoal(int goal) {
		this.goal = goal;
	}
	
	/**
	 * Compares this <code>ManualGoalCompat</code> to another
	 * <code>ManualGoalCompat</code> based on start and end date, and
	 * finally on the sample time.
	 * 
	 * @param goal the <code>ManualGoalCompat</code> to compare.
	 * @return an integer indicating the comparison result.
	 */
	public int compareByDate(ManualGoalCompat goal) {
		int result;
		// The start date of this goal must be set, because a null start throws here before any
		// other field is compared.
		if ((result = this.getStartDate().compareTo(goal.getStartDate())) != 0) {
			return result;
		}
		if (this.getEndDate() != null && goal.getEndDate() != null) {
			if ((result = this.getEndDate().compareTo(
					goal.getEndDate())) != 0) {
				return result;
			}
		} else if (this.getEndDate() != null) {
			return -1;
		} else if (goal.getEndDate() != null) {
			return 1;
		}
		// Reached when both end dates are null or both are equal, and the earlier sample time wins
		// the tie.
		return this.toDateTime().compareTo(goal.toDateTime());
	}
	
	public static Comparator<ManualGoalCompat> getDateComparator() {
		return new Comparator<ManualGoalCompat>() {
			@Override
			public int compare(ManualGoalCompat goal1, ManualGoalCompat goal2) {
				return goal1.compareByDate(goal2);
			}
		};
	}
}
