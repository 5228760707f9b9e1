/*
 * Supplies daily step goals for a date range from three sources, all passed through getGoals: the
 * direct read supplies no stored goals, the local read queries the weekday_steps automatic-goal
 * table in the sample database, and the remote read fetches that table through R2D2Client.
 * getGoals makes one entry per day from startDate up to but excluding endDate, preset to
 * DEFAULT_GOAL, and overwrites days that have a goal by walking the date-ordered goal list once
 * alongside the days.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import eu.woolplatform.utils.CurrentIterator;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.activity.DefaultPhysicalActivityProjectReader;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoal;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class GotItPhysicalActivityProjectReader extends
		DefaultPhysicalActivityProjectReader {
	/**
	 * Step count used for any day with no stored goal.
	 */
	private static final int DEFAULT_GOAL = 10000;

	@Override
	public int[] readGoalsDirect(String userId, LocalDate startDate, LocalDate endDate) {
		// With an empty list every day gets DEFAULT_GOAL, e.g. Monday to Thursday gives three
		// entries of 10000.
		List<AutomaticGoal> goals = new ArrayList<>();
		return getGoals(startDate, endDate, goals);
	}

	@Override
	public int[] readGoalsLocal(DatabaseConnection connection, String userId,
			LocalDate startDate, LocalDate endDate) throws DatabaseException {
		String projectCode = AppState.getInstance().getProject().getCode();
		AutomaticGoalTable automaticGoalTable = new AutomaticGoalTable(
				"weekday_steps");
		Database database = DatabaseLoader.initSampleDatabase(connection, projectCode);
		LocalDateTime startDateTime = startDate.toLocalDateTime(LocalTime.MIDNIGHT);
		LocalDateTime endDateTime = endDate.toLocalDateTime(LocalTime.MIDNIGHT);
		// The fixed-width, zero-padded timestamp pattern makes string comparison follow time
		// order; the range runs from midnight of startDate up to but excluding midnight of
		// endDate, matching the days getGoals produces.
		DatabaseCriteria localTimeCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", userId),
				new DatabaseCriteria.GreaterEqual("localTime",
						startDateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime", 
						endDateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// The sort on localTime supplies the date order that getGoals' single forward pass relies
		// on.
		List<AutomaticGoal> goals = database.select(automaticGoalTable, localTimeCriteria, 0,
				new DatabaseSort[] { new DatabaseSort("localTime", true) });
		return getGoals(startDate, endDate, goals);
	}

	@Override
	public int[] readGoalsRemote(R2D2Client client, String userId, LocalDate startDate,
			LocalDate endDate) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		String projectCode = AppState.getInstance().getProject().getCode();
		AutomaticGoalTable automaticGoalTable = new AutomaticGoalTable(
				"weekday_steps");
		// getGoals expects these records in ascending date order, as the local query supplies
		// them.
		List<AutomaticGoal> goals = client.getRecords(projectCode,
				automaticGoalTable.getName(), userId, startDate, endDate,
				automaticGoalTable.getDataClass(), false);
		return getGoals(startDate, endDate, goals);
	}

	private int[] getGoals(LocalDate startDate, LocalDate endDate,
			List<AutomaticGoal> goals) {
		// endDate is exclusive: Monday to Thursday gives 3. endDate must not precede startDate,
		// because a negative count makes the array allocation throw.
		int daysBetween = Days.daysBetween(startDate, endDate).getDays();
		int[] steps = new int[daysBetween];
		Arrays.fill(steps, DEFAULT_GOAL);
		CurrentIterator<AutomaticGoal> goalIterator = new CurrentIterator<>(goals.iterator());
		// Moves onto the first goal so getCurrent has an element before the per-day loop; with no
		// goals moveToGoal meets null and each day keeps the default.
		goalIterator.moveNext();
		for (int i=0; i<steps.length; i++) {
			// The iterator is shared across days and only moves forward, so a goal dated before
			// the current day is skipped for good. Example: Monday to Thursday with a single 8000
			// goal on Tuesday gives [10000, 8000, 10000].
			AutomaticGoal goal = moveToGoal(goalIterator, startDate);
			if (goal != null) {
				steps[i] = goal.getGoal();
			}
			startDate = startDate.plusDays(1);
		}
		return steps;
	}

	/**
	 * Returns the goal to use for the specified date. This method iterates through
	 * the goals iterator until the specified date has been encountered (or passed).
	 *
	 * @param goalIterator the goal iterator.
	 * @param date the date to look for.
	 * @return the goal. Returns null if no goal for the specified date exists.
	 */
	private AutomaticGoal moveToGoal(CurrentIterator<AutomaticGoal> goalIterator,
			LocalDate date) {
		while (true) {
			AutomaticGoal goal = goalIterator.getCurrent();
			if (goal == null) {
				break;
			}
			LocalDate goalDate = goal.toLocalDateTime().toLocalDate();
			if (goalDate.isEqual(date)) {
				// Returned without advancing, so of two goals on one day the first wins and the
				// second is skipped by the next day's call.
				return goal;
			}
			if (goalDate.isAfter(date)) {
				// A goal for a later day stays current so that day's call can still find it.
				break;
			}
			goalIterator.moveNext();
		}
		return null;
	}
}
