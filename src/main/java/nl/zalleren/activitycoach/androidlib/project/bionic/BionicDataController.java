/*
 * Supplies the Bionic project's external variables to dialogues: readExternalVariables answers
 * "weekNumber" and the two training flags from the sample database. The week number is counted
 * from a stored start date in Monday-based weeks. Both training flags come from one exercise
 * sample for the current week, which is held in a Cache until the next initial load clears it. The
 * project and user passed to the constructor select the database and the user's rows.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDataController;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseSample;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Data controller for Bionic project, used for external variables.
 */
public class BionicDataController extends ACWoolDataController {
	private String project;
	private String user;
	/**
	 * Holds the current week's exercise sample between calls, so both training flags cost a single
	 * database query per initial load.
	 */
	private Cache cache = new Cache();

	public BionicDataController(Context context, String project,
			String user, DatabaseConnection dbConn) {
		super(project, user, dbConn);
		this.project = project;
		this.user = user;
	}

	@Override
	public Map<String, Object> readExternalVariables(
			KnowledgeBase knowledgeBase, Collection<String> variableNames,
			boolean initialLoad) throws DatabaseException, IOException {
		// The cache is only reset on an initial load, so any later call reuses the sample read at
		// that load.
		if (initialLoad) {
			cache.clear();
		}

		// A LinkedHashMap keeps the results in the same order as the requested names.
		Map<String, Object> result = new LinkedHashMap<>();
		for (String variableName : variableNames) {
			// Only these three names are answered, and only when initialLoad is true. Any other
			// name is left out of the map.
			if (initialLoad && variableName.equals("weekNumber")) {
				result.put(variableName, readWeekNumber());
			} else if (initialLoad && variableName.equals("training1Completed")) {
				result.put(variableName, readTrainingCompleted(0));
			} else if (initialLoad && variableName.equals("training2Completed")) {
				result.put(variableName, readTrainingCompleted(1));
			}
		}

		return result;
	}

	private int readWeekNumber() throws DatabaseException {
		// Joda numbers days Monday = 1 to Sunday = 7, so subtracting getDayOfWeek() - 1 gives this
		// week's Monday. On a Wednesday (3) that is two days back.
		LocalDate dateInWeek = new LocalDate();
		LocalDate weekStartDate = dateInWeek.minusDays(
				dateInWeek.getDayOfWeek() - 1);
		Database database = DatabaseLoader.initSampleDatabase(getDatabaseConnection(),
				project);
		LocalDate date = BionicExerciseWeekState.readStartDate(database, user);
		// A missing start date, or one after this Monday, gives week 0. A start date later in the
		// current week also gives 0, because this Monday is still before it.
		if (date == null || weekStartDate.isBefore(date)) return 0;

		// Full weeks from the start date to this Monday, plus one. A start 14 days before this
		// Monday gives 14 / 7 + 1 = 3. A start 3 days before gives 3 / 7 + 1 = 1.
		return Days.daysBetween(date, weekStartDate).getDays() / 7 + 1;
	}

	private boolean readTrainingCompleted(int trainingIndex)
			throws DatabaseException {
		BionicExerciseSample sample = readExerciseSample();
		// With no sample for this week, every training counts as not completed.
		if (sample == null) return false;
		return sample.getDataObject().getTrainingCompletedTime(
				trainingIndex) != null;
	}

	private BionicExerciseSample readExerciseSample() throws DatabaseException {
		// The read flag is kept separate from the sample, so a week with no sample (null) is
		// cached too and is not queried again.
		if (cache.currentWeekSampleRead) return cache.currentWeekSample;

		LocalDate dateInWeek = new LocalDate();
		LocalDate weekStartDate = dateInWeek.minusDays(
				dateInWeek.getDayOfWeek() - 1);
		Database database = DatabaseLoader.initSampleDatabase(getDatabaseConnection(),
				project);
		LocalDateTime weekStart = weekStartDate.toLocalDateTime(
				LocalTime.MIDNIGHT);
		LocalDateTime weekEnd = weekStart.plusDays(7);
		// Selects the user's sample with localTime in the half-open range from Monday 00:00 to the
		// next Monday 00:00. Both bounds use the same zero-padded format, so comparing the strings
		// follows time order.
		DatabaseCriteria c = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						weekStart.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						weekEnd.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		BionicExerciseSample result = database.selectOne(
				new BionicExerciseTable(), c, null);

		cache.currentWeekSampleRead = true;
		cache.currentWeekSample = result;
		return result;
	}

	private static class Cache {
		public boolean currentWeekSampleRead = false;
		public BionicExerciseSample currentWeekSample = null;

		public void clear() {
			currentWeekSampleRead = false;
			currentWeekSample = null;
		}
	}
}
