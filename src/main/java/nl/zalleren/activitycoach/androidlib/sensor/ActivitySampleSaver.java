package nl.zalleren.activitycoach.androidlib.sensor;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;

import java.util.List;

import nl.zalleren.r2d2.client.model.sample.NumericSample;
import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;

/**
 * Saves sampled activity values to the database.
 * 
 * @param <M>
 *            the minute sample type
 * @param <D>
 *            the day sample type
 */
public class ActivitySampleSaver<M extends NumericSample, D extends NumericSample> {
	private SampleTableCache<M> minuteCache;
	private SampleTableCache<D> dayCache;
	private Logger logger;

	/**
	 * Constructs a new sample saver.
	 * 
	 * @param minuteCache minute sample caching information
	 * @param dayCache day sample caching information
	 * @param loggerName the name of the logger for this saver
	 */
	public ActivitySampleSaver(SampleTableCache<M> minuteCache,
			SampleTableCache<D> dayCache, String loggerName) {
		this.minuteCache = minuteCache;
		this.dayCache = dayCache;
		this.logger = AppComponents.getLogger(loggerName);
	}

	/**
	 * Saves a received sample.
	 * 
	 * @param db the database
	 * @param sample the received sample
	 * @return true if the sample was saved, or false if it was not accepted
	 * (because it is not newer than the previous sample)
	 * @throws DatabaseException if an error occurs while accessing the
	 * database
	 */
	public boolean saveSample(Database db, M sample) throws DatabaseException {
		DateTime sampleTime = sample.toDateTime();
		int value = sample.getValue().intValue();
		// The cache windows are moved to the current date, not the sample's date, so samples that
		// fell out of range are dropped before the previous sample is looked up.
		LocalDate sampleDate = new LocalDate();
		minuteCache.updateToday(sampleDate);
		dayCache.updateToday(sampleDate);
		UTCSample prevSample;
		// A virtual minute table can only consult memory; otherwise readLastSample falls back to
		// the database when the cache holds nothing.
		if (minuteCache.getTable() == null) {
			prevSample = minuteCache.getLastSample();
		} else {
			prevSample = minuteCache.readLastSample(db, sample.getUser());
		}
		// An equal timestamp is rejected too, so accepted minute samples are strictly increasing
		// in time, which the cache's sorted-list scans rely on.
		if (prevSample != null && !sampleTime.isAfter(prevSample.getUtcTime())) {
			logger.info(String.format("Skip received sample at %s, because "
					+ "it is not after the previous sample at %s",
					sampleTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"),
					prevSample.toDateTime().toString(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZZ")));
			return false;
		}
		logger.info(String.format("Minute sample at %s: %s", sampleTime.toString(
				"yyyy-MM-dd'T'HH:mm:ss.SSSZZ"), value));
		DatabaseTableDef<M> minuteTable = minuteCache.getTable();
		if (minuteTable != null) {
			db.insert(minuteTable.getName(), sample);
		}
		// This runs after the insert; addSample drops samples before the cache's minimum time, so
		// the sample may be stored in the database but not in memory.
		minuteCache.addSample(sample);
		// The day total is keyed on the sample's own date, which can differ from the date used for
		// the cache windows.
		addToDaySample(db, sample.getUser(), sampleTime.toLocalDate(), value);
		return true;
	}

	/**
	 * Adds a minute value to the day sample of the date. A new day sample sums all readable minute
	 * samples of that date, which already include the one just added, so value is replaced rather
	 * than added to. For example, minutes 3 and 4 plus a new 5 give a day value of 12.
	 */
	private void addToDaySample(Database db, String user, LocalDate date,
			int value) throws DatabaseException {
		// A virtual day table cannot hold dates before its window, so no day sample is made for
		// them.
		if (!dayCache.canReadDate(date)) {
			logger.info("Skip generating day sample for virtual table outside "
					+ "cache range");
			return;
		}
		DatabaseTableDef<D> dayTable = dayCache.getTable();
		D daySample = dayCache.readLastSampleAtDate(db, user, date);
		if (daySample == null) {
			// create new day sample
			if (minuteCache.canReadDate(date)) {
				// sum the minute values of the whole day
				value = 0;
				List<M> minuteSamples = minuteCache.readSamples(db, user, date,
						date.plusDays(1));
				for (M sample : minuteSamples) {
					value += sample.getValue().intValue();
				}
			}
			DateTime sampleTime = date.toDateTimeAtStartOfDay();
			daySample = createIntSample(dayCache.getSampleClass(), user,
					sampleTime, value);
			if (dayTable != null) {
				db.insert(dayTable.getName(), daySample);
			}
			dayCache.addSample(daySample);
			logger.info(String.format("Day sample at %s: %s", date.toString(
					"yyyy-MM-dd"), value));
		} else {
			// An existing day sample is incremented, e.g. 12 plus a new minute value of 6 gives
			// 18.
			daySample.setIntValue(daySample.getValue().intValue() + value);
			if (dayTable != null) {
				db.update(dayTable.getName(), daySample);
			}
			logger.info(String.format("Day sample at %s: %s", date.toString(
					"yyyy-MM-dd"), daySample.getValue()));
		}
	}

	/**
	 * The sample class needs an accessible no-argument constructor; reflection failures become
	 * unchecked RuntimeExceptions.
	 */
	private <T extends NumericSample> T createIntSample(Class<T> sampleClass,
			String user, DateTime utcTime, int value) {
		T result;
		try {
			result = sampleClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Access forbidden for default "
					+ "constructor of class " + sampleClass.getName() + ": " +
					e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new RuntimeException("Instantiation exception in default "
					+ "constructor of class " + sampleClass.getName() + ": " +
					e.getMessage(), e);
		}
		result.setUser(user);
		result.updateDateTime(utcTime);
		result.setIntValue(value);
		return result;
	}

}
