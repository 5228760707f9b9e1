package nl.zalleren.activitycoach.androidlib.sensor;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Caches samples from a sample table in a database.
 *
 * @param <T> the sample class
 */
public class SampleTableCache<T extends UTCSample> {
	/**
	 * Guards reads of samples and appends to it.
	 */
	private final Object lock = new Object();
	private DatabaseTableDef<T> table;
	private Class<T> sampleClass;
	private int startOffset;
	private LocalDate minDate;
	private DateTime minTime;
	/**
	 * Kept in ascending utcTime order; getSamples and removeSamplesBeforeTime stop at the first
	 * out-of-range sample and rely on this order.
	 */
	private List<T> samples;

	/**
	 * Constructs a new sample cache that reads its initial samples from the
	 * database.
	 * 
	 * @param db the database to read samples from
	 * @param user the user whose samples are cached
	 * @param table the table to read from
	 * @param todayDate the current date
	 * @param startOffset the offset (in days) relative to today to start
	 * caching samples (e.g. "-6" means start caching from 6 days back in
	 * time)
	 * @throws DatabaseException if an error occurs while accessing the
	 * database
	 */
	public SampleTableCache(Database db, String user,
			DatabaseTableDef<T> table, LocalDate todayDate, int startOffset)
			throws DatabaseException {
		this.table = table;
		this.startOffset = startOffset;
		// With an offset of -6 the window starts six days before today; an offset of 0 caches only
		// today.
		this.minDate = todayDate.plusDays(startOffset);
		this.minTime = SyncTimeRangeRestriction.getStartTimeForDate(minDate);
		this.sampleClass = table.getDataClass();

		// Get all samples starting from minTime
		DatabaseCriteria select = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("utcTime",
						minTime.getMillis()));
		// The ascending utcTime sort sets up the sorted-list invariant.
		samples = db.select(table, select, 0, new DatabaseSort("utcTime", true));
	}

	/**
	 * Constructs a new sample cache for a virtual table (without database
	 * table).
	 *
	 * @param todayDate the current date
	 * @param startOffset the offset (in days) relative to today to start
	 * caching samples (e.g. "-6" means start caching from 6 days back in
	 * time)
	 * @param samples the initial samples
	 * @param sampleClass the sample class
	 */
	public SampleTableCache(LocalDate todayDate, int startOffset,
			List<T> samples, Class<T> sampleClass) {
		this.startOffset = startOffset;
		// The list is kept by reference and later modified in place, so the caller's list changes
		// too.
		this.samples = samples;
		this.sampleClass = sampleClass;
		this.minDate = todayDate.plusDays(startOffset);
		this.minTime = SyncTimeRangeRestriction.getStartTimeForDate(minDate);
		// Assumes the given list is sorted, since only leading samples are removed.
		removeSamplesBeforeTime(minTime, samples);
	}

	/**
	 * Returns the sample table, or {@code null} if this is a virtual table.
	 * 
	 * @return the sample table, or {@code null} if this is a virtual table
	 */
	public DatabaseTableDef<T> getTable() {
		return table;
	}

	/**
	 * Returns the sample class.
	 * 
	 * @return the sample class
	 */
	public Class<T> getSampleClass() {
		return sampleClass;
	}

	/**
	 * Updates the cache with the current date.
	 * 
	 * @param todayDate the current date
	 */
	public void updateToday(LocalDate todayDate) {
		LocalDate newMinDate = todayDate.plusDays(startOffset);
		DateTime newMinTime = SyncTimeRangeRestriction.getStartTimeForDate(
				newMinDate);
		synchronized (lock) {
			// The window only moves forward; an earlier date leaves it unchanged.
			if (!newMinTime.isAfter(minTime)) {
				// not yet at the start of a new day
				return;
			}
			minDate = newMinDate;
			minTime = newMinTime;
			removeSamplesBeforeTime(minTime, samples);
		}
	}

	/**
	 * Returns whether the specified time is within the cached range.
	 *
	 * @param time the sample time
	 * @return whether the specified time is within the cached range
	 */
	public boolean containsTime(DateTime time) {
		return !time.isBefore(minTime);
	}

	/**
	 * Returns true if this cache can load a sample at the specified time
	 * (either from memory or from the database), or false if it cannot.
	 *
	 * @param time the sample time
	 * @return whether the cache can load a sample at the specified time
	 */
	public boolean canReadTime(DateTime time) {
		// A non-virtual table can always be read from the database
		return table != null || containsTime(time);
	}

	/**
	 * Returns whether the specified date is within the cached range.
	 *
	 * @param date the sample date
	 * @return whether the specified date is within the cached range
	 */
	public boolean containsDate(LocalDate date) {
		return !date.isBefore(minDate);
	}

	/**
	 * Returns true if this cache can load a sample for the specified date
	 * (either from memory or from the database), or false if it cannot.
	 * 
	 * @param date the sample date
	 * @return whether the cache can load a sample for the specified date
	 */
	public boolean canReadDate(LocalDate date) {
		// A non-virtual table can always be read from the database
		return table != null || containsDate(date);
	}

	/**
	 * Returns the samples starting at the specified time. The returned
	 * samples are sorted by sample time.
	 * 
	 * @param minTime the start time (inclusive)
	 * @param maxTime the end time (exclusive)
	 * @return the samples starting at the specified time
	 */
	public List<T> getSamples(DateTime minTime, DateTime maxTime) {
		synchronized (lock) {
			List<T> result = new ArrayList<>();
			for (T sample : samples) {
				DateTime sampleTime = sample.toDateTime();
				// Samples before the start are skipped, and the scan stops at the first sample at
				// or after the exclusive end.
				if (sampleTime.isBefore(minTime)) continue;
				if (!sampleTime.isBefore(maxTime)) break;
				result.add(sample);
			}
			return result;
		}
	}

	/**
	 * Reads the samples starting at the specified time, from the
	 * database if necessary. The returned samples are sorted by sample time.
	 * 
	 * @param db the database to read from
	 * @param minTime the start time (inclusive)
	 * @param maxTime the end time (exclusive)
	 * @return the samples starting at the specified time
	 * @throws DatabaseException if an error occurs while accessing the
	 * database
	 */
	public List<T> readSamples(Database db, String user, DateTime minTime,
			DateTime maxTime) throws DatabaseException {
		// Memory is used whenever the start lies in the window, even if the end extends past the
		// last cached sample.
		if (minTime.isBefore(this.minTime)) {
			// Read requested time range from the database
			DatabaseCriteria select = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", user),
					new DatabaseCriteria.GreaterEqual("utcTime",
							minTime.getMillis()),
					new DatabaseCriteria.LessThan("utcTime",
							maxTime.getMillis()));
			return db.select(table, select, 0, new DatabaseSort("utcTime",
					true));
		}
		// Get sample subset from memory
		return getSamples(minTime, maxTime);
	}

	/**
	 * Returns the samples starting at the specified date. The returned
	 * samples are sorted by sample time.
	 * 
	 * @param minDate the start date (inclusive)
	 * @param maxDate the end date (exclusive)
	 * @return the samples starting at the specified date
	 */
	public List<T> getSamples(LocalDate minDate, LocalDate maxDate) {
		synchronized (lock) {
			List<T> result = new ArrayList<>();
			for (T sample : samples) {
				LocalDate sampleDate = sample.toDateTime().toLocalDate();
				if (sampleDate.isBefore(minDate)) continue;
				if (!sampleDate.isBefore(maxDate)) break;
				result.add(sample);
			}
			return result;
		}
	}

	/**
	 * Reads the samples starting at the specified date, from the database
	 * if necessary. The returned samples are sorted by sample time.
	 * 
	 * @param db the database to read from
	 * @param minDate the start date (inclusive)
	 * @param maxDate end date (exclusive)
	 * @return the samples starting at the specified date
	 * @throws DatabaseException if an error occurs while accessing the
	 * database
	 */
	public List<T> readSamples(Database db, String user, LocalDate minDate,
			LocalDate maxDate) throws DatabaseException {
		// The fixed-width localTime strings sort in the same order as the times, so string
		// comparisons select the half-open date range.
		if (minDate.isBefore(this.minDate)) {
			// Read requested date range from the database
			LocalTime midnight = new LocalTime(0, 0, 0);
			LocalDateTime minTime = minDate.toLocalDateTime(midnight);
			LocalDateTime maxTime = maxDate.toLocalDateTime(midnight);
			DatabaseCriteria select = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", user),
					new DatabaseCriteria.GreaterEqual("localTime", minTime.
							toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
					new DatabaseCriteria.LessThan("localTime", maxTime.
							toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
			return db.select(table, select, 0, new DatabaseSort("localTime",
					true));
		}
		// Get sample subset from memory
		return getSamples(minDate, maxDate);
	}

	/**
	 * Returns the last sample, or {@code null} if there is no cached sample.
	 * 
	 * @return the last sample
	 */
	public T getLastSample() {
		synchronized (lock) {
			// An empty cache gives null.
			if (samples.isEmpty()) {
				return null;
			}
			return samples.get(samples.size() - 1);
		}
	}

	/**
	 * Reads the last sample from the database if no samples are cached.
	 * 
	 * @param db the database to read from
	 * @return the last sample, or {@code null} if none exists
	 */
	public T readLastSample(Database db, String user) throws DatabaseException {
		// The database is queried only when memory holds nothing; the descending sort makes
		// selectOne return the latest sample.
		T result = getLastSample();
		if (result != null) return result;

		DatabaseCriteria select = new DatabaseCriteria.Equal("user", user);
		return db.selectOne(table, select, new DatabaseSort(
				"utcTime", false));
	}

	private T getLastSampleAtDate(LocalDate date) {
		synchronized (lock) {
			// Search from back to front to find the last matching sample
			for (int i = samples.size() - 1; i >= 0; i--) {
				T sample = samples.get(i);
				DateTime sampleTime = sample.toDateTime();
				if (sampleTime.toLocalDate().isEqual(date)) {
					return sample;
				}
			}
			return null;
		}
	}

	/**
	 * Returns the last sample on the specified date, from the database if
	 * the date is before the cached range.
	 * 
	 * @param db the database to read from
	 * @param date the date
	 * @return the last sample on the specified date, or {@code null} if
	 * there is no sample
	 * @throws DatabaseException if an error occurs while accessing the
	 * database
	 */
	public T readLastSampleAtDate(Database db, String user, LocalDate date)
			throws DatabaseException {
		// Dates before the window are read from the database by localTime, one whole day, latest
		// first.
		if (date.isBefore(minDate)) {
			// Read from database
			LocalDateTime startTime = date.toLocalDateTime(new LocalTime(0, 0, 0));
			LocalDateTime endTime = startTime.plusDays(1);
			DatabaseCriteria select = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", user),
					new DatabaseCriteria.GreaterEqual("localTime", startTime.
							toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
					new DatabaseCriteria.LessThan("localTime", endTime.
							toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
			return db.selectOne(table, select, new DatabaseSort("localTime",
					false));
		}

		return getLastSampleAtDate(date);
	}

	/**
	 * Adds a sample to the cache. Samples that are before the minimum time
	 * for this cache are ignored.
	 * 
	 * @param sample the sample to add
	 */
	public void addSample(T sample) {
		synchronized (lock) {
			DateTime sampleTime = sample.toDateTime();
			// Samples are appended without re-sorting, so callers must add them in time order to
			// keep the list sorted.
			if (sampleTime.isBefore(minTime)) return;
			samples.add(sample);
		}
	}

	/**
	 * Removes from the front until the first sample at or after minTime, so the list must already
	 * be sorted.
	 */
	private void removeSamplesBeforeTime(DateTime minTime, List<T> samples) {
		while (!samples.isEmpty()) {
			if (!samples.get(0).toDateTime().isBefore(minTime)) {
				break;
			}
			samples.remove(0);
		}
	}
}
