/*
 * Stores one logged dialogue as a time-stamped per-user sample that implements the WOOL
 * logged-dialogue interface. The interactions and extra data are held as objects (interactionList,
 * extraObject), which Jackson writes under "interactions" and "extra". The database columns get
 * JSON text that getInteractions/getExtra generate from those objects and that
 * setInteractions/setExtra parse back into them. The language is not a column of its own: it lives
 * inside the extra object.
 */
package nl.zalleren.r2d2.client.model.wool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.wool.model.WoolLoggedDialogue;
import eu.woolplatform.wool.model.WoolLoggedInteraction;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoggedDialogue extends UTCSample implements WoolLoggedDialogue {
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String dialogueName;
	@DatabaseField(DatabaseType.BYTE)
	private boolean completed;
	@DatabaseField(DatabaseType.BYTE)
	private boolean cancelled = false;
	@DatabaseField(DatabaseType.TEXT_MB4)
	@JsonIgnore
	private String interactions;
	@JsonProperty("interactions")
	private List<WoolLoggedInteraction> interactionList = new ArrayList<>();
	@DatabaseField(DatabaseType.TEXT_MB4)
	@JsonIgnore
	private String extra;
	@JsonProperty("extra")
	private LoggedDialogueExtra extraObject = null;

	public LoggedDialogue() {
	}

	public LoggedDialogue(String user, DateTime time) {
		super(user, time);
	}

	@Override
	public String getDialogueName() {
		return dialogueName;
	}

	@Override
	public void setDialogueName(String dialogueName) {
		this.dialogueName = dialogueName;
	}

	@Override
	public String getLanguage() {
		// A dialogue without an extra object has no language, so this returns null rather than
		// creating one.
		if (extraObject == null) return null;
		return extraObject.getLanguage();
	}

	@Override
	public void setLanguage(String language) {
		// The extra object is created on demand so that setting a language works on a new
		// dialogue; from then on getExtra returns JSON instead of null.
		if (extraObject == null) extraObject = new LoggedDialogueExtra();
		extraObject.setLanguage(language);
	}

	@Override
	public boolean isCompleted() {
		return completed;
	}

	@Override
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * This is built from interactionList on each call, so the column value always matches the list
	 * currently held.
	 */
	public String getInteractions() {
		return JsonMapper.generate(interactionList);
	}

	/**
	 * The whole list is replaced; if parsing throws ParseException, the assignment never happens
	 * and the previous list stays.
	 */
	public void setInteractions(String interactions) throws ParseException {
		this.interactionList = JsonMapper.parse(interactions,
				new TypeReference<List<WoolLoggedInteraction>>() {
				});
	}

	@Override
	public List<WoolLoggedInteraction> getInteractionList() {
		return interactionList;
	}

	@Override
	public void setInteractionList(List<WoolLoggedInteraction> interactions) {
		this.interactionList = interactions;
	}

	/**
	 * Null stands for "no extra object" in both directions: this returns null, and setExtra(null)
	 * clears the object, so a null column survives a round trip.
	 */
	public String getExtra() {
		if (extraObject == null) return null;
		return JsonMapper.generate(extraObject);
	}

	public void setExtra(String extra) throws ParseException {
		if (extra == null) {
			this.extraObject = null;
		} else {
			this.extraObject = JsonMapper.parse(extra, LoggedDialogueExtra.class);
		}
	}

	public LoggedDialogueExtra getExtraObject() {
		return extraObject;
	}

	public void setExtraObject(LoggedDialogueExtra extra) {
		this.extraObject = extra;
	}
}
