/*
 * A process-wide singleton holding four sample caches for one MOX2 user: minute and day IMA, and
 * minute and day steps. getInstance creates it only when the project main fragment is visible and
 * a MOX2 sensor is linked, and returns null otherwise. init must be called before the getters,
 * which return null until it succeeds; init first back-fills the steps day table, then builds the
 * caches. clear drops the singleton so that the next getInstance builds a new one.
 */
package nl.zalleren.activitycoach.androidlib.sensor.mox2;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.sensor.SampleTableCache;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2ImaDayTable;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2ImaMinuteTable;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2Sensor;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2StepsDayTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;

/**
 * Provides caching for MOX2 IMA and step data.
 */
public class Mox2ImaCache {
	/**
	 * Guards the creation and clearing of instance.
	 */
	private static final Object LOCK = new Object();
	private static Mox2ImaCache instance = null;

	private String user = null;
	private SampleTableCache<UShortSample> minuteImaCache;
	private SampleTableCache<IntSample> dayImaCache;
	private SampleTableCache<UShortSample> minuteStepCache;
	private SampleTableCache<IntSample> dayStepCache;

	public static Mox2ImaCache getInstance(Context context) {
		synchronized (LOCK) {
			// An existing instance is returned even if the fragment is no longer visible or the
			// sensor is no longer linked.
			if (instance != null) return instance;
			if (!ScreenManager.isProjectMainFragmentVisible(context))
				return null;
			AppState appState = AppState.getInstance();
			LinkedSensor sensor = appState.findLinkedSensor(SensorProduct.MOX2);
			if (sensor == null) return null;
			return instance = new Mox2ImaCache();
		}
	}

	private Mox2ImaCache() {}

	/**
	 * Initializes the cache.
	 *
	 * @param db the database
	 * @param user the user ID
	 * @throws DatabaseException if a database error occurs
	 */
	public void init(Database db, String user) throws DatabaseException {
		// Repeating init for the same user does nothing; a null user throws NullPointerException
		// here.
		if (user.equals(this.user)) {
			return;
		}
		// Initializing for a different user throws; clear must be called first so a new instance
		// can be built.
		if (this.user != null) {
			throw new DatabaseException(String.format("Cache initialized for " +
					"user %s, attempt to re-init for user %s", this.user,
					user));
		}

		// The back-fill runs before dayStepCache is built, so that cache includes the inserted
		// rows.
		initStepsDayTable(db, user);

		LocalDate today = new LocalDate();
		minuteImaCache = new SampleTableCache<>(db, user,
				new Mox2ImaMinuteTable(), today, -6);
		dayImaCache = new SampleTableCache<>(db, user, new Mox2ImaDayTable(),
				today, -6);

		List<UShortSample> stepSamples = new ArrayList<>();
		LocalDate fromDate = today.plusDays(-6);
		// For example, if today is the 10th, the range runs from the 4th to the 11th.
		LocalDate toDate = today.plusDays(1);
		List<UShortSample> imaSamples = minuteImaCache.getSamples(fromDate,
				toDate);
		// The minute step cache is computed in memory by converting each minute IMA value to
		// steps; it is not read from a table.
		Mox2Sensor sensor = new Mox2Sensor();
		for (UShortSample sample : imaSamples) {
			DateTime dateTime = sample.toDateTime();
			int steps = sensor.convertMinuteToSteps(sample.getValue());
			stepSamples.add(new UShortSample(user, dateTime, steps));
		}
		minuteStepCache = new SampleTableCache<>(today, -6, stepSamples,
				UShortSample.class);

		dayStepCache = new SampleTableCache<>(db, user,
				new Mox2StepsDayTable(), today, -6);
		// user is set last, so an init that throws leaves user null and can be run again in full.
		this.user = user;
	}

	/**
	 * Creates a steps day sample for each IMA day dated on or after the first minute sample's date
	 * and after the latest steps day. For example, with minutes starting on the 3rd, steps days up
	 * to the 5th and IMA days from the 1st to the 7th, only the 6th and 7th are created.
	 */
	private void initStepsDayTable(Database db, String user)
			throws DatabaseException {
		/*
		 * Creates steps day samples for IMA day samples from the date of the
		 * first IMA minute sample that are later than the latest steps day
		 * sample.
		 */

		/* Get IMA day samples */
		DatabaseCriteria crit = new DatabaseCriteria.Equal("user", user);
		DatabaseSort[] sort = { new DatabaseSort("localTime", true) };
		List<IntSample> dayImaSamples = db.select(new Mox2ImaDayTable(), crit,
				0, sort);
		if (dayImaSamples.isEmpty()) {
			/* IMA day samples is empty; nothing to do */
			return;
		}

		/* Get first IMA minute sample */
		UShortSample minuteImaSample = db.selectOne(new Mox2ImaMinuteTable(),
				crit, sort);
		if (minuteImaSample == null) {
			/* IMA minute samples is empty; nothing to do */
			return;
		}

		/* Get date of latest steps day sample */
		LocalDate oldCutoffDate =
				minuteImaSample.toDateTime().toLocalDate();
		List<IntSample> dayStepSamples = db.select(new Mox2StepsDayTable(),
				crit, 0, sort);
		// The list is sorted ascending by localTime, so its last element is the latest date.
		LocalDate newCutoffDate =
				(dayStepSamples.isEmpty() ? null :
						dayStepSamples.get(dayStepSamples.size() - 1)
								.toDateTime().toLocalDate());
		for (IntSample dayImaSample : dayImaSamples) {
			LocalDate date = dayImaSample.toDateTime().toLocalDate();
			// Skips days before the first minute sample, since they have no minute data to sum.
			if (date.isBefore(oldCutoffDate)) {
				continue;
			}
			// Skips days on or before the latest existing steps day.
			if (newCutoffDate != null && !date.isAfter(newCutoffDate)) {
				continue;
			}

			createStepsDaySample(date, dayImaSample, db, user);
		}
	}

	private void createStepsDaySample(LocalDate date, IntSample dayImaSample,
			Database db, String user) throws DatabaseException {
		LocalDateTime dayStart =
				date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime dayEnd = dayStart.plusDays(1);
		// Selects the minute samples from the start of the day up to the start of the next day;
		// both bounds use one fixed-width format, so string order matches time order.
		DatabaseCriteria crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						dayStart.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						dayEnd.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"))
		);
		DatabaseSort[] sort = { new DatabaseSort("localTime", true) };
		List<UShortSample> minuteImaSamples = db.select(new Mox2ImaMinuteTable(),
				crit, 0, sort);
		Mox2Sensor sensor = new Mox2Sensor();
		int imaSum = 0;
		int stepSum = 0;
		for (UShortSample minuteImaSample : minuteImaSamples) {
			imaSum += minuteImaSample.getValue().intValue();
			stepSum += sensor.convertMinuteToSteps(minuteImaSample.getValue());
		}
		Logger l = AppComponents.getLogger(getClass().getSimpleName());
		// A steps day is written only if the minute data is complete. For example, a day value of
		// 1200 with a minute sum of 1150 is skipped.
		if (dayImaSample.getValue().intValue() != imaSum) {
			l.info("Skip creation of steps day sample at {} because sum of " +
							"IMA minute values ({}) does not equal value of IMA " +
							"day sample ({})", date.toString("yyyy-MM-dd"),
					imaSum, dayImaSample.getValue());
			return;
		}

		// The sample is timestamped at the start of the day in the default time zone.
		IntSample stepSample = new IntSample(user, date.toDateTimeAtStartOfDay(),
				stepSum);
		db.insert("mox2_steps_days", stepSample);
		l.info("Created steps day sample at upgrade: " + stepSample);
	}

	/**
	 * Each of these getters returns null until init has succeeded.
	 */
	public SampleTableCache<UShortSample> getMinuteImaCache() {
		return minuteImaCache;
	}

	public SampleTableCache<IntSample> getDayImaCache() {
		return dayImaCache;
	}

	public SampleTableCache<UShortSample> getMinuteStepCache() {
		return minuteStepCache;
	}

	public SampleTableCache<IntSample> getDayStepCache() {
		return dayStepCache;
	}

	/**
	 * Clears the singleton instance.
	 */
	public static void clear() {
		synchronized (LOCK) {
			// Holders of the old instance can keep using it; only later getInstance calls get a
			// new one.
			instance = null;
			AppComponents.getLogger("Mox2ImaCache").info("Cleared MOX cache");
		}
	}
}
