/*
 * Reads daily step goals for the Bionic project from the "weekday_steps" automatic goal table,
 * taken from the local sample database, from the R2D2 server, or from no source. Each read passes
 * its goal list to getGoals, which makes one entry per day from the start date up to, but not
 * including, the end date. getGoals expects the goals in ascending time order: moveToGoal walks a
 * single iterator forward in step with the days, and any day without a goal gets the default.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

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

public class BionicPhysicalActivityProjectReader
		extends DefaultPhysicalActivityProjectReader {
	/**
	 * The goal used for every day that has no matching record.
	 */
	private static final int DEFAULT_GOAL = 10000;

	@Override
	public int[] readGoalsDirect(String userid, LocalDate startDate,
			LocalDate endDate) {
		// With no source, every day gets DEFAULT_GOAL.
		List<AutomaticGoal> goals = new ArrayList<>();
		return getGoals(startDate, endDate, goals);
	}

	@Override
	public int[] readGoalsLocal(DatabaseConnection db, String userid,
			LocalDate startDate, LocalDate endDate) throws DatabaseException {
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		AutomaticGoalTable goalTable = new AutomaticGoalTable("weekday_steps");
		Database localDatabase = DatabaseLoader.initSampleDatabase(db, projectCode);
		// Both bounds are at midnight: records from the start date are included and records from
		// the end date are excluded, which matches the day count in getGoals.
		LocalTime start = new LocalTime(0, 0, 0);
		LocalDateTime startDateTime = startDate.toLocalDateTime(start);
		LocalDateTime endDateTime = endDate.toLocalDateTime(start);
		// Sorted ascending on localTime, which the single forward pass in getGoals needs.
		List<AutomaticGoal> goals = localDatabase.select(goalTable,
				new DatabaseCriteria.And(
						new DatabaseCriteria.Equal("user", userid),
						new DatabaseCriteria.GreaterEqual("localTime",
								startDateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
						new DatabaseCriteria.LessThan("localTime",
								endDateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"))
				),
				0, new DatabaseSort[] { new DatabaseSort("localTime", true) });
		return getGoals(startDate, endDate, goals);
	}

	@Override
	public int[] readGoalsRemote(R2D2Client r2d2Client, String userid,
			LocalDate startDate, LocalDate endDate)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		AutomaticGoalTable goalTable = new AutomaticGoalTable("weekday_steps");
		List<AutomaticGoal> goals = r2d2Client.getRecords(projectCode,
				goalTable.getName(), userid, startDate, endDate,
				goalTable.getDataClass(), false);
		return getGoals(startDate, endDate, goals);
	}

	/**
	 * The array length is the number of days between the two dates, so equal dates give an empty
	 * array. Example: from a Monday to the next Monday gives 7 entries; a record for Wednesday
	 * fills index 2 and the other six keep 10000.
	 */
	private int[] getGoals(LocalDate startDate, LocalDate endDate,
			List<AutomaticGoal> goals) {
		int days = Days.daysBetween(startDate, endDate).getDays();
		int[] stepGoals = new int[days];
		Arrays.fill(stepGoals, DEFAULT_GOAL);
		CurrentIterator<AutomaticGoal> it = new CurrentIterator<>(goals.iterator());
		// Positions the iterator on the first goal; moveToGoal treats a null current item as the
		// end of the goals.
		it.moveNext();
		for (int i=0; i<days; i++) {
			AutomaticGoal goal = moveToGoal(it, startDate);
			if (goal != null) {
				stepGoals[i] = goal.getGoal();
			}
			// startDate is reused as the date for index i.
			startDate = startDate.plusDays(1);
		}
		return stepGoals;
	}

	/**
	 * Skips goals dated before the given day. It returns the goal on that day without advancing,
	 * or null when the next goal is later or none remain. With two goals on the same day the first
	 * one is used, and the next call skips the other.
	 */
	private AutomaticGoal moveToGoal(CurrentIterator<AutomaticGoal> it, LocalDate startDate) {
		while (true) {
			AutomaticGoal goal = it.getCurrent();
			if (goal == null) {
				return null;
			}
			LocalDate goalDate = goal.toLocalDateTime().toLocalDate();
			if (goalDate.isEqual(startDate)) {
				return goal;
			} else if (goalDate.isAfter(startDate)) {
				return null;
			}
			it.moveNext();
		}
	}
}
