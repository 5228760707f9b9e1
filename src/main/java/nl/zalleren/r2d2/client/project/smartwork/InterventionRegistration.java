/*
 * Persists one intervention registration: a user, which is indexed, a device id, an FCM token, a
 * target and an optional notification with a title and a body. The notification is held as a
 * Notification object, and getNotification and setNotification turn it into JSON and back for the
 * TEXT column. readNotification builds a Notification from a stream of JSON text that holds a
 * top-level "notification" key.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.io.FileUtils;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

public class InterventionRegistration extends AbstractDatabaseObject {
	@DatabaseField(index = true, value = DatabaseType.STRING)
	private String user;
	@DatabaseField(DatabaseType.STRING)
	private String deviceId;
	@DatabaseField(DatabaseType.STRING)
	private String fcmToken;
	@DatabaseField(DatabaseType.STRING)
	private String target;
	@DatabaseField(DatabaseType.TEXT)
	private String notification;
	
	private Notification notificationData = null;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getFcmToken() {
		return fcmToken;
	}

	public void setFcmToken(String fcmToken) {
		this.fcmToken = fcmToken;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getNotification() {
		// A null notificationData gives a null string, and setNotification(null) clears it, so
		// null passes both ways.
		if (notificationData == null) return null;
		return JsonMapper.generate(notificationData);
	}

	/**
	 * If parse throws ParseException, notificationData keeps its previous value, because it is
	 * only assigned after parsing succeeds.
	 */
	public void setNotification(String notification) throws ParseException {
		if (notification == null) notificationData = null;
		else notificationData = JsonMapper.parse(notification,
				Notification.class);
	}

	public Notification getNotificationData() {
		return notificationData;
	}

	public void setNotificationData(Notification notificationData) {
		this.notificationData = notificationData;
	}

	/**
	 * Returns null if the text is empty, has no "notification" key, or sets that key to JSON null.
	 * Otherwise it converts the value, so {"notification":{"title":"a","body":"b","x":1}} gives
	 * title "a" and body "b", and x is ignored.
	 */
	public static Notification readNotification(InputStream inputStream)
			throws ParseException, IOException {
		String content = FileUtils.readFileString(inputStream);
		// Only zero-length text counts as empty; text made of whitespace alone still goes to the
		// JSON parser.
		if (content.isEmpty()) return null;
		Map<String,Object> map;
		try {
			map = JsonMapper.parse(content,
					new TypeReference<Map<String, Object>>() {});
		} catch (ParseException e) {
			// The "Invalid JSON content" prefix marks a failure to parse the whole text, while
			// "Invalid notification" below marks a failure to convert the notification value.
			throw new ParseException("Invalid JSON content: " + e.getMessage());
		}
		if (!map.containsKey("notification")) return null;
		Object objNotif = map.get("notification");
		if (objNotif == null) return null;
		try {
			return JsonMapper.convert(objNotif, Notification.class);
		} catch (ParseException e) {
			throw new ParseException("Invalid notification: " + e.getMessage());
		}
	}

	/**
	 * Unknown properties are ignored, so extra fields inside the incoming notification object do
	 * not make the conversion fail.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Notification extends JsonObject {
		private String title;
		private String body;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}
	}
}
