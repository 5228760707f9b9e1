package nl.zalleren.r2d2.client.sensor.fitbit;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Used for Fitbit resource update samples. The update samples store which
 * resource has been queried for which date. The date from which data was
 * being queried is stored in the queriedDate field.
 */
public class FitbitResourceUpdateSample extends UTCSample {
	/**
	 * Indexed, matching the queriedDate index the update tables create in their upgrade steps.
	 */
	@DatabaseField(index = true, value = DatabaseType.DATE)
	private LocalDate queriedDate;
	@DatabaseField(value = DatabaseType.STRING)
	private String resource;
	/**
	 * Null until set; this column was added by a later upgrade of the activity intraday update
	 * table, so older rows may hold no value.
	 */
	@DatabaseField(value = DatabaseType.LONG)
	private Long lastSampleTime = null;

	public FitbitResourceUpdateSample() {
	}

	public FitbitResourceUpdateSample(String userId, DateTime collectionTime) {
		super(userId, collectionTime);
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public LocalDate getQueriedDate() {
		return queriedDate;
	}

	public void setQueriedDate(LocalDate queriedDate) {
		this.queriedDate = queriedDate;
	}

	public Long getLastSampleTime() {
		return lastSampleTime;
	}

	public void setLastSampleTime(Long lastSampleTime) {
		this.lastSampleTime = lastSampleTime;
	}
}
