/*
 * Describes the MOX2 activity sensor: its sample tables, IMA as the unit for both minute and day
 * values, and a formula for turning minute values into steps. Daily step counts come from the
 * steps-day table, read either from a local database or through an R2D2Client. When the recorded
 * days do not reach back to the start date, the base class estimates steps for the gap. The
 * recorded days are then appended after those estimates.
 */
package nl.zalleren.r2d2.client.sensor.mox2;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.client.model.sample.NumericSample;
import nl.zalleren.r2d2.client.sensor.ActivityUnit;
import nl.zalleren.r2d2.client.sensor.BaseActivitySensor;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class Mox2Sensor extends BaseActivitySensor {
	public Mox2Sensor() {
		super(SensorProduct.MOX2);
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		// Returns the minute, day, steps and battery tables in a new list on each call.
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new Mox2ImaMinuteTable());
		result.add(new Mox2ImaDayTable());
		result.add(new Mox2StepsDayTable());
		result.add(new Mox2BatteryTable());
		return result;
	}

	@Override
	public ActivityUnit getMinuteUnit() {
		return ActivityUnit.IMA;
	}

	@Override
	public ActivityUnit getDayUnit() {
		return ActivityUnit.IMA;
	}

	/**
	 * The steps are estimated in the following way: First subtract the offset
	 * (30) from the activity level count. Next multiply the result with 0.1
	 * (which is the conversion factor to get from MOX activity units to steps).
	 * 
	 * @param imaValue the activity level count of the minute.
	 * @return the number of steps for this minute.
	 */
	@Override
	public int convertMinuteToSteps(int imaValue) {
		// Math.max clamps results below the offset to zero. For example, 125 gives round(95 × 0.1)
		// = round(9.5) = 10, while 20 gives round(-1.0) = -1, which is clamped to 0.
		return Math.max(0, Math.round((float)(imaValue - 30) * 0.1f));
	}

	@Override
	public DatabaseTableDef<? extends NumericSample<?>> getMinuteSampleTable() {
		return new Mox2ImaMinuteTable();
	}

	@Override
	public DatabaseTableDef<? extends NumericSample<?>> getDaySampleTable() {
		return new Mox2ImaDayTable();
	}

	@Override
	public List<? extends NumericSample<?>> readDayStepSamples(Database database,
			String userId, LocalDate startDate, LocalDate endDate)
					throws DatabaseException {
		// Both bounds are set to midnight, so the query covers startDate inclusive up to endDate
		// exclusive.
		LocalTime zeroTime = new LocalTime(0, 0, 0);
		LocalDateTime startDateTime = startDate.toLocalDateTime(zeroTime);
		LocalDateTime endDateTime = endDate.toLocalDateTime(zeroTime);
		
		// The bounds are passed as text in a fixed-width pattern, in which text order matches time
		// order.
		DatabaseCriteria queryCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", userId),
				new DatabaseCriteria.GreaterEqual("localTime",
						startDateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						endDateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Sorting ascending on localTime makes records.get(0) the earliest day, which the gap
		// check below relies on.
		DatabaseSort[] sort = new DatabaseSort[] {
			new DatabaseSort("localTime", true)
		};
		List<IntSample> records = database.select(
				new Mox2StepsDayTable(), queryCriteria, 0, sort);
		
		LocalDate firstRecordDate = null;
		if (records.isEmpty() == false) {
			firstRecordDate = records.get(0).toDateTime().toLocalDate();
		}
		
		// Because the query uses GreaterEqual on startDate, "not after" here means the first
		// record falls exactly on startDate. Example: with the start on day 1 and the first record
		// on day 4, the base class is asked for days 1 to 4, and the records are added after. With
		// no records at all, the base class covers the whole range up to endDate.
		if (firstRecordDate == null || firstRecordDate.isAfter(startDate)) {
			// No step records from the start date, estimate the missing steps
			List<NumericSample<?>> result = new ArrayList<>();
			result.addAll(super.readDayStepSamples(
					database, userId, startDate,
					firstRecordDate != null ? firstRecordDate : endDate));
			// The recorded samples are appended after the estimated ones.
			result.addAll(records);
			return result;
		}
		
		// The records already begin on startDate, so no estimate is needed.
		return records;
	}

	@Override
	public List<? extends NumericSample<?>> readDayStepSamples(
			R2D2Client client, String sensorUserId, String userId,
			LocalDate startDate, LocalDate endDate)
					throws R2D2ClientException, HttpClientException,
					ParseException, IOException {
		// Uses the same gap-filling logic as the database variant, but no sort is requested here.
		// records.get(0) is taken as the earliest day in whatever order the client returns.
		Mox2StepsDayTable stepsDayTable = new Mox2StepsDayTable();
		List<IntSample> records = client.getRecords(sensorUserId,
				stepsDayTable.getName(), userId, startDate, endDate,
				stepsDayTable.getDataClass(), false);
		
		LocalDate firstRecordDate = null;
		if (records.isEmpty() == false) {
			firstRecordDate = records.get(0).toDateTime().toLocalDate();
		}
		
		if (firstRecordDate == null || firstRecordDate.isAfter(startDate)) {
			// No step records from the start date, estimate the missing steps
			List<NumericSample<?>> result = new ArrayList<>();
			result.addAll(super.readDayStepSamples(client, sensorUserId,
					userId, startDate,
					firstRecordDate != null ? firstRecordDate : endDate));
			result.addAll(records);
			return result;
		}
		
		return records;
	}
}
