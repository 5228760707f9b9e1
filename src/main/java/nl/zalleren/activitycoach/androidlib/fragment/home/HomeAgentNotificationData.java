/*
 * Holds the JSON payload of a home agent notification; parse maps the AppNotification data string
 * onto this bean through JsonMapper. Unknown JSON fields are ignored, so the payload may carry
 * more than these four properties without failing.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * {@link AppNotification#getData()} for home agent dialogue notifications.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HomeAgentNotificationData {
	private String sourceType;
	/**
	 * Starts as an empty map, so it is non-null when the JSON omits it. An explicit setter call
	 * with null replaces that.
	 */
	private Map<String, ?> sourceData = new LinkedHashMap<>();
	private String dialogueName;
	private String notificationTextId;

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public Map<String, ?> getSourceData() {
		return sourceData;
	}

	public void setSourceData(Map<String, ?> sourceData) {
		this.sourceData = sourceData;
	}

	public String getDialogueName() {
		return dialogueName;
	}

	public void setDialogueName(String dialogueName) {
		this.dialogueName = dialogueName;
	}

	public String getNotificationTextId() {
		return notificationTextId;
	}

	public void setNotificationTextId(String notificationTextId) {
		this.notificationTextId = notificationTextId;
	}

	public static HomeAgentNotificationData parse(AppNotification notification)
	throws ParseException {
		// Malformed data surfaces to the caller as ParseException.
		return JsonMapper.parse(notification.getData(), HomeAgentNotificationData.class);
	}
}
