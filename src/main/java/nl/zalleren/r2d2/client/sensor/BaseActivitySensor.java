/*
 * Reads a user's activity samples, per minute and per day, either from a local sample database or
 * through a remote client, and can present them as step counts. Each source has matching read
 * methods that use the table definitions subclasses supply from getMinuteSampleTable and
 * getDaySampleTable. Minute-to-step conversion only runs when the minute unit is not STEPS. Day
 * step totals are handled once in doReadDayStepSamples through a small SampleReader interface,
 * with one reader per source that calls back into this sensor.
 */
package nl.zalleren.r2d2.client.sensor;

import eu.woolplatform.utils.ReflectionUtils;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.sample.NumericSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Base abstract class for an activity sensor.
 */
public abstract class BaseActivitySensor extends BaseSensor
		implements ActivitySensor {
	/**
	 * Constructs a new object.
	 *
	 * @param product the sensor product
	 */
	public BaseActivitySensor(SensorProduct product) {
		super(product);
	}

	/**
	 * Both units default to STEPS, so unless a subclass overrides them, the step readers return
	 * the raw samples unchanged.
	 */
	@Override
	public ActivityUnit getMinuteUnit() {
		return ActivityUnit.STEPS;
	}

	@Override
	public ActivityUnit getDayUnit() {
		return ActivityUnit.STEPS;
	}

	/**
	 * This is only consulted by convertMinuteSamplesToSteps, and only when the minute unit is not
	 * STEPS.
	 */
	@Override
	public boolean canReadSteps() {
		return true;
	}

	@Override
	public DateTime readLastMinuteSampleTime(Database sampleDb, String user)
			throws DatabaseException {
		DatabaseCriteria criteria = new DatabaseCriteria.Equal("user", user);
		// Sorting on utcTime descending makes selectOne return the user's newest minute sample.
		DatabaseSort[] sort = {new DatabaseSort("utcTime", false)};
		NumericSample sample = sampleDb.selectOne(getMinuteSampleTable(),
				criteria, sort);
		if (sample == null) return null;
		return sample.toDateTime();
	}

	@Override
	public List<? extends NumericSample<?>> readMinuteSamples(Database sampleDb,
			String user, DateTime startTime, DateTime endTime)
			throws DatabaseException {
		// The range is half-open, [startTime, endTime), in UTC epoch milliseconds, so adjacent
		// windows such as 10:00–10:05 and 10:05–10:10 never return the same sample twice.
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("utcTime",
				startTime.getMillis()),
				new DatabaseCriteria.LessThan("utcTime", endTime.getMillis()));
		DatabaseSort[] sort = {new DatabaseSort("utcTime", true)};
		return sampleDb.select(getMinuteSampleTable(), criteria, 0, sort);
	}

	@Override
	public List<? extends NumericSample<?>> readMinuteSamples(Database sampleDb,
			String user, LocalDate date) throws DatabaseException {
		// The day is selected on the localTime string, not on UTC. The fixed-width, zero-padded
		// pattern makes string order match time order, so date D covers D at 00:00:00.000 up to,
		// but excluding, D+1 at 00:00:00.000.
		LocalDateTime startTime = date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime endTime = startTime.plusDays(1);
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
				startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
				endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = {new DatabaseSort("localTime", true)};
		return sampleDb.select(getMinuteSampleTable(), criteria, 0, sort);
	}

	@Override
	public List<? extends NumericSample<?>> readDaySamples(Database sampleDb,
			String user, LocalDate startDate, LocalDate endDate)
			throws DatabaseException {
		// endDate is exclusive, because its midnight is the LessThan bound; a start and end of D
		// and D+1 select only day D.
		LocalTime midnight = new LocalTime(0, 0, 0);
		LocalDateTime startTime = startDate.toLocalDateTime(midnight);
		LocalDateTime endTime = endDate.toLocalDateTime(midnight);
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
				startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
				endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = {new DatabaseSort("localTime", true)};
		return sampleDb.select(getDaySampleTable(), criteria, 0, sort);
	}


	@Override
	public List<? extends NumericSample<?>> readMinuteStepSamples(
			Database sampleDb, String user, DateTime startTime,
			DateTime endTime) throws DatabaseException {
		List<? extends NumericSample<?>> samples = readMinuteSamples(sampleDb,
				user, startTime, endTime);
		return convertMinuteSamplesToSteps(samples);
	}

	@Override
	public List<? extends NumericSample<?>> readMinuteStepSamples(
			Database sampleDb, String user, LocalDate date)
			throws DatabaseException {
		List<? extends NumericSample<?>> samples = readMinuteSamples(sampleDb,
				user, date);
		return convertMinuteSamplesToSteps(samples);
	}

	/**
	 * When the unit is already STEPS, the same list instance is returned. Otherwise each sample is
	 * copied into a new object of its own class, so the source list is never modified.
	 */
	private List<? extends NumericSample<?>> convertMinuteSamplesToSteps(
			List<? extends NumericSample<?>> samples) {
		if (getMinuteUnit() == ActivityUnit.STEPS) return samples;
		if (!canReadSteps()) {
			throw new RuntimeException("Can't convert minute samples to " +
					"steps");
		}
		List<NumericSample<?>> result = new ArrayList<>();
		for (NumericSample<?> sample : samples) {
			NumericSample newSample;
			try {
				// The copy is created with the sample's runtime class, so the result holds the
				// same concrete sample type as the input.
				newSample = ReflectionUtils.newInstance(sample.getClass());
			} catch (InstantiationException e) {
				throw new RuntimeException("Can't construct class " +
						sample.getClass() + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				// The constructor's own exception is unwrapped, so the message and cause show the
				// real failure rather than the reflection wrapper.
				throw new RuntimeException("Constructor of class " +
						sample.getClass() + " threw exception: " +
						e.getCause().getMessage(), e.getCause());
			}
			newSample.copyFrom(sample);
			// The id is cleared so the converted copy is not tied to the id of the record it came
			// from.
			newSample.setId(null);
			newSample.setIntValue(
					convertMinuteToSteps(sample.getValue().intValue()));
			result.add(newSample);
		}
		return result;
	}

	@Override
	public List<? extends NumericSample<?>> readDayStepSamples(Database sampleDb,
			String user, LocalDate startDate, LocalDate endDate)
			throws DatabaseException {
		// The shared helper declares the client exceptions because of SampleReader, but this
		// method may only throw DatabaseException, so the other checked exceptions are wrapped as
		// RuntimeException.
		try {
			return doReadDayStepSamples(new DatabaseSampleReader(sampleDb),
					user, startDate, endDate);
		} catch (R2D2ClientException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (HttpClientException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * When the day unit is STEPS, the stored day samples are returned directly. Otherwise one
	 * sample is built per day from startDate up to, but excluding, endDate, each holding the sum
	 * of that day's minute step values. For example, a start of D and an end of D+3 gives three
	 * samples, for D, D+1 and D+2. If startDate is not before endDate, the result is an empty
	 * list.
	 */
	public List<? extends NumericSample<?>> doReadDayStepSamples(
			SampleReader reader, String user, LocalDate startDate,
			LocalDate endDate) throws DatabaseException, R2D2ClientException,
			HttpClientException, ParseException, IOException {
		if (getDayUnit() == ActivityUnit.STEPS) {
			return reader.readDaySamples(user, startDate, endDate);
		}
		// A raw list is used because the day data class is only known as a wildcard type.
		List result = new ArrayList();
		while (startDate.isBefore(endDate)) {
			int steps = 0;
			List<? extends NumericSample<?>> minuteSamples =
					reader.readMinuteStepSamples(user, startDate);
			for (NumericSample<?> sample : minuteSamples) {
				steps += sample.getValue().intValue();
			}
			// The object is built from the day table's data class, so the computed totals have the
			// same type as stored day samples.
			Class<? extends NumericSample> dataClass =
					getDaySampleTable().getDataClass();
			NumericSample sample;
			try {
				sample = ReflectionUtils.newInstance(dataClass);
			} catch (InstantiationException e) {
				throw new RuntimeException("Can't construct class " +
						dataClass + ": " + e.getMessage(), e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException("Constructor of class " +
						dataClass + " threw exception: " +
						e.getCause().getMessage(), e.getCause());
			}
			sample.setUser(user);
			// The day sample is stamped at the start of startDate in the default time zone.
			sample.updateDateTime(startDate.toDateTimeAtStartOfDay());
			sample.setIntValue(steps);
			result.add(sample);
			// startDate is a local copy, so advancing it here does not affect the caller.
			startDate = startDate.plusDays(1);
		}
		return result;
	}

	@Override
	public DateTime readLastMinuteSampleTime(R2D2Client client, String project,
			String user) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		// This mirrors the database variant, but asks the client for the last record of the minute
		// table by its name and data class.
		DatabaseTableDef<? extends NumericSample<?>> minuteSampleTable =
				getMinuteSampleTable();
		NumericSample lastRecord = client.getLastRecord(project,
				minuteSampleTable.getName(), user,
				minuteSampleTable.getDataClass(), false);
		if (lastRecord == null) return null;
		return lastRecord.toDateTime();
	}

	@Override
	public List<? extends NumericSample<?>> readMinuteSamples(R2D2Client client,
			String project, String user, DateTime startTime, DateTime endTime)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		DatabaseTableDef<? extends NumericSample<?>> minuteSampleTable =
				getMinuteSampleTable();
		return client.getRecords(project, minuteSampleTable.getName(), user,
				startTime, endTime, minuteSampleTable.getDataClass(), false);
	}

	@Override
	public List<? extends NumericSample<?>> readMinuteSamples(R2D2Client client,
			String project, String user, LocalDate date)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		DatabaseTableDef<? extends NumericSample<?>> minuteSampleTable =
				getMinuteSampleTable();
		// The range passed to the client is date to date+1, which requests a single day.
		return client.getRecords(project, minuteSampleTable.getName(), user,
				date, date.plusDays(1), minuteSampleTable.getDataClass(), false);
	}

	@Override
	public List<? extends NumericSample<?>> readDaySamples(R2D2Client client,
			String project, String user, LocalDate startDate, LocalDate endDate)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		DatabaseTableDef<? extends NumericSample<?>> daySampleTable =
				getDaySampleTable();
		return client.getRecords(project, daySampleTable.getName(), user,
				startDate, endDate, daySampleTable.getDataClass(), false);
	}

	@Override
	public List<? extends NumericSample<?>> readMinuteStepSamples(
			R2D2Client client, String project, String user, DateTime startTime,
			DateTime endTime) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		List<? extends NumericSample<?>> samples = readMinuteSamples(client,
				project, user, startTime, endTime);
		return convertMinuteSamplesToSteps(samples);
	}

	@Override
	public List<? extends NumericSample<?>> readMinuteStepSamples(
			R2D2Client client, String project, String user, LocalDate date)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		List<? extends NumericSample<?>> samples = readMinuteSamples(client,
				project, user, date);
		return convertMinuteSamplesToSteps(samples);
	}

	@Override
	public List<? extends NumericSample<?>> readDayStepSamples(R2D2Client client,
			String project, String user, LocalDate startDate, LocalDate endDate)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		try {
			// The client reader never touches a database, which is why DatabaseException is only
			// wrapped here.
			return doReadDayStepSamples(new R2D2ClientSampleReader(client,
					project), user, startDate, endDate);
		} catch (DatabaseException e) {
			// never happens since method won't read from database
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * By default, every minute value becomes 0 steps. This is reached only when getMinuteUnit is
	 * not STEPS and canReadSteps is true.
	 */
	protected int convertMinuteToSteps(int minuteValue) {
		return 0;
	}

	/**
	 * The returned table's name selects the records, and its data class sets the type of the
	 * samples that are read.
	 */
	protected abstract DatabaseTableDef<? extends NumericSample<?>>
		getMinuteSampleTable();

	/**
	 * The data class of this table is also instantiated by doReadDayStepSamples when it builds
	 * computed day totals.
	 */
	protected abstract DatabaseTableDef<? extends NumericSample<?>>
		getDaySampleTable();

	/**
	 * Each method declares the union of both sources' exceptions, so doReadDayStepSamples can use
	 * either source through one signature.
	 */
	private interface SampleReader {
		List<? extends NumericSample<?>> readDaySamples(String user,
				LocalDate startDate, LocalDate endDate) throws DatabaseException,
				R2D2ClientException, HttpClientException, ParseException,
				IOException;

		List<? extends NumericSample<?>> readMinuteStepSamples(String user,
				LocalDate date) throws DatabaseException, R2D2ClientException,
				HttpClientException, ParseException, IOException;
	}

	/**
	 * This is an inner (non-static) class, so its calls go through the enclosing sensor, and any
	 * subclass overrides of the read methods apply.
	 */
	private class DatabaseSampleReader implements SampleReader {
		private Database sampleDb;

		public DatabaseSampleReader(Database sampleDb) {
			this.sampleDb = sampleDb;
		}

		@Override
		public List<? extends NumericSample<?>> readDaySamples(String user,
				LocalDate startDate, LocalDate endDate)
				throws DatabaseException, R2D2ClientException, IOException {
			return BaseActivitySensor.this.readDaySamples(sampleDb, user,
					startDate, endDate);
		}

		@Override
		public List<? extends NumericSample<?>> readMinuteStepSamples(
				String user, LocalDate date) throws DatabaseException,
				R2D2ClientException, IOException {
			return BaseActivitySensor.this.readMinuteStepSamples(sampleDb, user,
					date);
		}
	}

	/**
	 * It holds the client and project so that the per-day calls in doReadDayStepSamples need only
	 * the user and dates.
	 */
	private class R2D2ClientSampleReader implements SampleReader {
		private R2D2Client client;
		private String project;

		public R2D2ClientSampleReader(R2D2Client client, String project) {
			this.client = client;
			this.project = project;
		}

		@Override
		public List<? extends NumericSample<?>> readDaySamples(String user,
				LocalDate startDate, LocalDate endDate)
				throws DatabaseException, R2D2ClientException, HttpClientException,
				ParseException, IOException {
			return BaseActivitySensor.this.readDaySamples(client, project, user,
					startDate, endDate);
		}

		@Override
		public List<? extends NumericSample<?>> readMinuteStepSamples(
				String user, LocalDate date) throws DatabaseException,
				R2D2ClientException, HttpClientException, ParseException,
				IOException {
			return BaseActivitySensor.this.readMinuteStepSamples(client, project,
					user, date);
		}
	}
}
