/*
 * Stores a list of inactivity notifications for one id and one calendar date, as a sample
 * timestamped at midnight of that date. Code works with the Data object. getData and setData
 * convert it to and from a JSON string each time they are called, for the TEXT column named data.
 * The Data list starts empty and grows through the list returned by getNotifications.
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
import org.joda.time.LocalTime;

public class InactivityNotificationDate extends LocalTimeSample {
	@DatabaseField(DatabaseType.TEXT)
	private String data;

	private InactivityNotificationDate.Data dataObject = null;

	public InactivityNotificationDate() {
		super();
	}

	public InactivityNotificationDate(String id, LocalDate date) {
		// The sample time is the given date at 00:00:00, so every record for a date shares one
		// timestamp whatever time it was created.
		super(id, date.toLocalDateTime(new LocalTime(0, 0, 0)));
	}

	public String getData() {
		// A null dataObject becomes a null string, and setData(null) clears dataObject, so null
		// passes both ways unchanged.
		if (dataObject == null) return null;
		return JsonMapper.generate(dataObject);
	}

	/**
	 * If parse throws ParseException for text that is not valid Data JSON, dataObject keeps its
	 * previous value, because the assignment only runs after parse returns.
	 */
	public void setData(String data) throws ParseException {
		if (data == null) dataObject = null;
		else dataObject = JsonMapper.parse(data, InactivityNotificationDate.Data.class);
	}

	public InactivityNotificationDate.Data getDataObject() {
		return dataObject;
	}

	public void setDataObject(InactivityNotificationDate.Data dataObject) {
		this.dataObject = dataObject;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Data extends JsonObject {
		/**
		 * Starts empty, so a new Data produces an empty notifications array; setNotifications may
		 * still replace it with null.
		 */
		private List<InactivityNotification> notifications = new ArrayList<>();

		public List<InactivityNotification> getNotifications() {
			return notifications;
		}

		public void setNotifications(List<InactivityNotification> notifications) {
			this.notifications = notifications;
		}
	}
}
