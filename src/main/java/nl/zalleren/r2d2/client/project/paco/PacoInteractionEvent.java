/*
 * A UTC-timestamped sample for one user that records which module and element an interaction
 * touched, plus optional free text. The three annotated fields are the ones declared to the
 * database layer, each with its column type.
 */
package nl.zalleren.r2d2.client.project.paco;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class PacoInteractionEvent extends UTCSample {
	/**
	 * Suggested values for module. setModule accepts any string, and nothing here checks it
	 * against this list.
	 */
	public static final String MODULE_GOALS = "goals";
	public static final String MODULE_FOOD = "food";
	public static final String MODULE_RECIPES = "recipes";
	public static final String MODULE_CHAT = "chat";
	public static final String MODULE_STORIES = "stories";
	public static final String MODULE_OTHER = "other";

	@DatabaseField(DatabaseType.STRING)
	private String module;
	@DatabaseField(DatabaseType.STRING)
	private String element;
	/**
	 * Typed TEXT_MB4 rather than STRING, unlike module and element. It stays null unless setExtra
	 * is called.
	 */
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String extra = null;
	
	public PacoInteractionEvent() {
		super();
	}
	
	public PacoInteractionEvent(String userId, DateTime datetime) {
		super(userId, datetime);
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getElement() {
		return element;
	}

	public void setElement(String element) {
		this.element = element;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
