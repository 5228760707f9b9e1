/*
 * Produces one daily step goal per day from startDate up to but not including endDate, drawing
 * records from nowhere (direct), from a local sample database table, or from a remote client. Each
 * of the three read methods hands its records to getGoals. getGoals first fills every day with the
 * plan goal from the WOOL variable store, or 10000. It then overwrites days from the user's goal
 * start date onward with automatic goals found for that exact date. Matching walks the records
 * once with a forward-only iterator, so getGoals relies on the list being in ascending date order.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import eu.woolplatform.utils.CurrentIterator;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.utils.expressions.Value;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.wool.execution.WoolVariableStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.activity.DefaultPhysicalActivityProjectReader;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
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
import org.joda.time.format.DateTimeFormat;

public class SmartWorkPhysicalActivityProjectReader
		extends DefaultPhysicalActivityProjectReader {
	private static final int DEFAULT_GOAL = 10000;

	@Override
	public int[] readGoalsDirect(String userId, LocalDate startDate,
								 LocalDate endDate) {
		// An empty list means every day keeps the plan goal or the default.
		List<AutomaticGoal> goals = new ArrayList<>();
		return getGoals(startDate, endDate, goals);
	}

	@Override
	public int[] readGoalsLocal(DatabaseConnection conn, String userId,
								LocalDate startDate, LocalDate endDate)
			throws DatabaseException {
		String projectCode = AppState.getInstance().getProject().getCode();
		AutomaticGoalTable goalsTable =
				new AutomaticGoalTable("weekday_steps");
		Database database = DatabaseLoader.initSampleDatabase(conn,
				projectCode);
		// Both bounds are midnight, and the query below uses LessThan on the end, so records on
		// endDate are excluded, matching the day count in getGoals.
		LocalDateTime startTime = startDate.toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime endTime = endDate.toLocalDateTime(
				new LocalTime(0, 0, 0));
		// The times are compared as strings, and the fixed-width pattern makes text order match
		// time order. The ascending sort on localTime gives moveToGoal the order it needs.
		List<AutomaticGoal> goals = database.select(goalsTable,
				new DatabaseCriteria.And(
						new DatabaseCriteria.Equal("user", userId),
						new DatabaseCriteria.GreaterEqual("localTime",
								startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
						new DatabaseCriteria.LessThan("localTime",
								endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"))
				), 0, new DatabaseSort[] {
						new DatabaseSort("localTime", true)
				});
		return getGoals(startDate, endDate, goals);
	}

	@Override
	public int[] readGoalsRemote(R2D2Client client, String userId,
								 LocalDate startDate, LocalDate endDate)
			throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
		String projectCode = AppState.getInstance().getProject().getCode();
		AutomaticGoalTable goalsTable =
				new AutomaticGoalTable("weekday_steps");
		List<AutomaticGoal> goals = client.getRecords(projectCode,
				goalsTable.getName(), userId, startDate, endDate,
				goalsTable.getDataClass(), false);
		return getGoals(startDate, endDate, goals);
	}

	private int[] getGoals(LocalDate startDate, LocalDate endDate,
						   List<AutomaticGoal> goals) {
		// Counts days with the end date excluded: Monday to the next Monday gives 7. If endDate is
		// before startDate the count is negative and the array allocation throws.
		int rangeSize = Days.daysBetween(startDate, endDate).getDays();
		int[] result = new int[rangeSize];
		// Set a fallback value
		if (ACWoolState.isInitFailed()) {
			// When WOOL initialisation failed, the variable store is never read and every day gets
			// DEFAULT_GOAL.
			Arrays.fill(result, DEFAULT_GOAL);
			return result;
		}
		// Joda numbers weekdays from 1 (Monday) to 7 (Sunday). For a Wednesday start, (8 - 3) % 7
		// = 5 reaches the next Monday, and 7 more days gives the Monday after. For a Monday start,
		// 7 % 7 = 0 keeps that day, so goals begin one week later.
		LocalDate userStartDate = getUserStartDate();
		// Automatic goals are only used from the second Monday after the
		// user start date
		LocalDate goalStartDate = userStartDate.plusDays(
				(8 - userStartDate.getDayOfWeek()) % 7).plusDays(7);

		// Use the daily goal variable if it can be found
		int planDailyGoal = DEFAULT_GOAL;
		WoolVariableStore varStore = ACWoolState.getUserService().variableStore;
		Value varDailyGoal = new Value(varStore.getValue("paLongTermStepsDayGoal"));
		// A non-numeric value throws EvaluationException, which is caught so the default stays in
		// place.
		if (!varDailyGoal.isNull()) {
			try {
				planDailyGoal = varDailyGoal.asNumber().intValue();
			} catch (EvaluationException e) {
				// keep fallback value
			}
		}
		// This baseline remains for any day before goalStartDate and any day with no automatic
		// goal record.
		Arrays.fill(result, planDailyGoal);

		// The moveNext call below loads the first record. moveToGoal treats a null current item as
		// the end of the list.
		CurrentIterator<AutomaticGoal> iterator =
				new CurrentIterator<>(goals.iterator());
		AutomaticGoal goal;
		// set the first item
		iterator.moveNext();
		// Retrieve goals for each day within range
		for (int i = 0; i < rangeSize; i++) {
			// The startDate parameter doubles as the day cursor for index i, so it must advance on
			// both paths.
			if (startDate.isBefore(goalStartDate)) {
				startDate = startDate.plusDays(1);
				continue;
			}

			goal = moveToGoal(iterator, startDate);
			if (goal != null) result[i] = goal.getGoal();

			startDate = startDate.plusDays(1);
		}
		return result;
	}

	/**
	 * Skips records dated before date and returns the record on date, or null when the next record
	 * is later or none remain. The iterator stays on the returned record. If several records share
	 * a date, the first wins, and the next call skips the rest.
	 */
	private AutomaticGoal moveToGoal(CurrentIterator<AutomaticGoal> iterator,
									 LocalDate date) {
		AutomaticGoal goal;
		while (true) {
			goal = iterator.getCurrent();
			if (goal == null) return null;

			LocalDate goalDate = goal.toLocalDateTime().toLocalDate();
			if (goalDate.isEqual(date)) return goal;
			else if (goalDate.isAfter(date)) return null;

			iterator.moveNext();
		}
	}

	private LocalDate getUserStartDate() {
		WoolVariableStore varStore = ACWoolState.getUserService().variableStore;
		String str = (String)varStore.getValue("userStartDate");
		// The variable must be a String in yyyy-MM-dd form. Another type fails the cast, and
		// another format makes parseLocalDate throw.
		return DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(str);
	}
}
