/*
 * Records one app message as a UTCSample with its scheduled time, message id, text, close details
 * and cancelled flag, each stored as a database column. The extra column holds JSON text, and
 * parseExtraData and setExtraData convert between that text and the nested ExtraData, which
 * records when the message was triggered and opened. Both methods are hidden from JSON mapping, so
 * only the raw extra string is serialized.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Message shown in the app.
 */
public class ZGTDiameterMessage extends UTCSample {
	@DatabaseField(index = true, value = DatabaseType.DATETIME)
	private LocalDateTime scheduledTime;
	@DatabaseField(value = DatabaseType.STRING)
	private String messageId;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String text;
	@DatabaseField(DatabaseType.ISOTIME)
	private DateTime closedTime = null;
	@DatabaseField(DatabaseType.STRING)
	private String closeButton = null;
	@DatabaseField(DatabaseType.BYTE)
	private boolean cancelled = false;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String extra = null;

	public ZGTDiameterMessage() {
	}

	public ZGTDiameterMessage(String id, DateTime time) {
		super(id, time);
	}

	public LocalDateTime getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(LocalDateTime scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public DateTime getClosedTime() {
		return closedTime;
	}

	public void setClosedTime(DateTime closedTime) {
		this.closedTime = closedTime;
	}

	public String getCloseButton() {
		return closeButton;
	}

	public void setCloseButton(String closeButton) {
		this.closeButton = closeButton;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@JsonIgnore
	public ExtraData parseExtraData() {
		// Null text, empty text and text that fails to parse all yield null, so callers cannot
		// tell missing data from malformed data.
		if (extra == null || extra.isEmpty())
			return null;
		try {
			// Parses a new object on every call, so changes to the returned ExtraData are only
			// stored once it is passed back to setExtraData.
			return JsonMapper.parse(extra, ExtraData.class);
		} catch (ParseException e) {
			return null;
		}
	}

	@JsonIgnore
	public void setExtraData(ExtraData data) {
		// Null clears the column, the reverse of the null result from parseExtraData.
		if (data == null) {
			extra = null;
		} else {
			extra = JsonMapper.generate(data);
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ExtraData {
		/**
		 * Serializers from the utils library handle these LocalDateTime fields, which carry no
		 * time zone.
		 */
		@JsonDeserialize(using = LocalDateTimeDeserializer.class)
		@JsonSerialize(using = LocalDateTimeSerializer.class)
		private LocalDateTime triggeredTime = null;
		@JsonDeserialize(using = LocalDateTimeDeserializer.class)
		@JsonSerialize(using = LocalDateTimeSerializer.class)
		private LocalDateTime openedTime = null;

		public LocalDateTime getTriggeredTime() {
			return triggeredTime;
		}

		public void setTriggeredTime(LocalDateTime triggeredTime) {
			this.triggeredTime = triggeredTime;
		}

		public LocalDateTime getOpenedTime() {
			return openedTime;
		}

		public void setOpenedTime(LocalDateTime openedTime) {
			this.openedTime = openedTime;
		}
	}
}
