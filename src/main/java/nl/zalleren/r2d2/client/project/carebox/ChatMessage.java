/*
 * Persisted chat record built on UTCSample, which takes the user and time, with a sender, a
 * recipient, the message text and a seen flag; unknown JSON properties are ignored when Jackson
 * reads it.
 */
package nl.zalleren.r2d2.client.project.carebox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Chat message between the user and a carer (table "chat_messages"). The sample time is
 * the time the message was sent.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ChatMessage extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String sender;
	@DatabaseField(DatabaseType.STRING)
	private String recipient;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String message;
	/**
	 * A boolean stored under the BYTE database type. It defaults to false, so a new message starts
	 * unseen.
	 */
	@DatabaseField(DatabaseType.BYTE)
	private boolean seen;

	/**
	 * No-argument constructor for Jackson, which fills the fields afterwards.
	 */
	public ChatMessage() {
	}

	/**
	 * Sets only the user and time through UTCSample. Sender, recipient and message stay null until
	 * their setters run.
	 */
	public ChatMessage(String user, DateTime time) {
		super(user, time);
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}
}
