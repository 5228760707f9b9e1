/*
 * Stores the inactivity periods for one id and one calendar date as a sample timestamped at
 * midnight of that date. The periods live in a Data object. getData and setData turn it into JSON
 * and back each time they are called, for the TEXT column named data. Periods are added one at a
 * time with addPeriod, as start and end pairs.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class InactivityPeriodDate extends LocalTimeSample {
	@DatabaseField(DatabaseType.TEXT)
	private String data;

	private InactivityPeriodDate.Data dataObject = null;

	public InactivityPeriodDate() {
		super();
	}

	public InactivityPeriodDate(String id, LocalDate date) {
		// Midnight of the date is the timestamp, so all periods of one day are kept under one
		// sample time.
		super(id, date.toLocalDateTime(new LocalTime(0, 0, 0)));
	}

	public String getData() {
		if (dataObject == null) return null;
		// Returns null for a missing dataObject, and setData(null) clears it, so null passes both
		// ways.
		return JsonMapper.generate(dataObject);
	}

	public void setData(String data) throws ParseException {
		// A ParseException from bad JSON leaves the existing dataObject in place, since the field
		// is only assigned after parsing succeeds.
		if (data == null) dataObject = null;
		else dataObject = JsonMapper.parse(data,
				InactivityPeriodDate.Data.class);
	}

	public InactivityPeriodDate.Data getDataObject() {
		return dataObject;
	}

	public void setDataObject(InactivityPeriodDate.Data dataObject) {
		this.dataObject = dataObject;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Data extends JsonObject {
		private List<TimePeriod> periods = new ArrayList<>();

		public List<TimePeriod> getPeriods() {
			return periods;
		}

		public void setPeriods(List<TimePeriod> periods) {
			this.periods = periods;
		}

		/**
		 * Wraps the two times in a new TimePeriod and appends it to the current list without
		 * checking order or overlap; it throws NullPointerException if setPeriods(null) was called
		 * earlier.
		 */
		public void addPeriod(LocalDateTime start, LocalDateTime end) {
			periods.add(new TimePeriod(start, end));
		}
	}
}
