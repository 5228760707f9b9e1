/*
 * Provides daily step goals for a date range, one int per day, from the "weekday_steps" automatic
 * goal table. getGoalsSource picks the remote source when the range starts more than seven days
 * before now or ends after now, otherwise the local sample database. Both read paths fetch the
 * range's samples and pass them to getGoalsFromSamples, which fills an array with DEFAULT_GOAL and
 * overwrites the days that have a sample by walking days and samples side by side.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import eu.woolplatform.utils.CurrentIterator;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.activity.DefaultPhysicalActivityProjectReader;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoal;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterProject;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseCriteria.And;
import nl.zalleren.r2d2.dao.DatabaseCriteria.Equal;
import nl.zalleren.r2d2.dao.DatabaseCriteria.GreaterEqual;
import nl.zalleren.r2d2.dao.DatabaseCriteria.LessThan;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ZGTDiameterPhysicalActivityProjectReader extends
		DefaultPhysicalActivityProjectReader {
	/**
	 * Goal used for every day without a sample.
	 */
	public static final int DEFAULT_GOAL = 6000;

	private ZGTDiameterProject project = new ZGTDiameterProject();

	@Override
	public DataSourceType getGoalsSource(LocalDate from, LocalDate to,
										 LocalDate now) {
		// Example: now is a Wednesday; a range starting on the previous Wednesday and ending on or
		// before today is read locally, one starting a day earlier is read remotely.
		LocalDate minWeekAgo = now.minusDays(7);
		if (from.isBefore(minWeekAgo) || to.isAfter(now))
			return DataSourceType.REMOTE_DB;
		return DataSourceType.LOCAL_DB;
	}

	@Override
	public int[] readGoalsLocal(DatabaseConnection dbConn, String userId,
			LocalDate fromDate, LocalDate toDateExcl)
			throws DatabaseException {
		Database sampleDb = DatabaseLoader.initSampleDatabase(dbConn,
				project.getCode());
		AutomaticGoalTable goalTable = new AutomaticGoalTable(
				"weekday_steps");
		// Bounds are midnight strings, so whole days from fromDate up to but not including
		// toDateExcl are selected.
		DatabaseCriteria criteria = new And(
				new Equal("user", userId),
				new GreaterEqual("localTime", fromDate.toString(
						"yyyy-MM-dd'T00:00:00.000'")),
				new LessThan("localTime", toDateExcl.toString(
						"yyyy-MM-dd'T00:00:00.000'")));
		DatabaseSort[] sorts = new DatabaseSort[] {
				new DatabaseSort("localTime", true)
		};
		// Ascending localTime order is what the day-by-day merge in getGoalsFromSamples walks
		// through.
		List<AutomaticGoal> samples = sampleDb.select(goalTable, criteria, 0,
				sorts);
		return getGoalsFromSamples(fromDate, toDateExcl, samples);
	}

	@Override
	public int[] readGoalsRemote(R2D2Client r2d2Client, String userId,
			LocalDate fromDate, LocalDate toDateExcl)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		AutomaticGoalTable goalTable = new AutomaticGoalTable(
				"weekday_steps");
		List<AutomaticGoal> samples = r2d2Client.getRecords(project.getCode(),
				goalTable.getName(), userId, fromDate, toDateExcl,
				goalTable.getDataClass(), false);
		return getGoalsFromSamples(fromDate, toDateExcl, samples);
	}

	private int[] getGoalsFromSamples(LocalDate fromDate, LocalDate toDateExcl,
			List<AutomaticGoal> samples) {
		// One slot per day; an empty range gives an empty array, and a toDateExcl before fromDate
		// gives a negative size, so the array creation throws.
		int days = Days.daysBetween(fromDate, toDateExcl).getDays();
		int[] result = new int[days];
		Arrays.fill(result, DEFAULT_GOAL);
		CurrentIterator<AutomaticGoal> sampleIt = new CurrentIterator<>(
				samples.iterator());
		// Positions on the first sample; with no samples getCurrent is null, the loop doesn't run
		// and every day keeps the default.
		sampleIt.moveNext();

		LocalDate date = fromDate;
		// Stops early once samples run out; the remaining days keep DEFAULT_GOAL.
		for (int i=0; sampleIt.getCurrent() != null && i<days; i++) {
			AutomaticGoal sample = findGoalForDate(date, sampleIt);
			if (sample != null) {
				result[i] = sample.getGoal();
			}
			date = date.plusDays(1);
		}
		return result;
	}

	/**
	 * Skips samples before the date and returns and consumes the first one on it; later samples
	 * for the same day are skipped on the next call. Example: samples Mon, Mon, Wed over days Mon
	 * to Thu give Mon its first sample, Tue the default, Wed its sample, and Thu the default.
	 */
	private AutomaticGoal findGoalForDate(LocalDate date,
			CurrentIterator<AutomaticGoal> sampleIt) {
		while (sampleIt.getCurrent() != null) {
			LocalDate sampleDate = sampleIt.getCurrent().toLocalDateTime()
					.toLocalDate();
			if (sampleDate.isBefore(date)) {
				/* Ignore this sample */
				sampleIt.moveNext();
			} else if (sampleDate.isEqual(date)) {
				/* Found a matching sample */
				AutomaticGoal sample = sampleIt.getCurrent();
				sampleIt.moveNext();
				return sample;
			} else {
				/* Sample is too far in future */
				break;
			}
		}
		return null;
	}
}
