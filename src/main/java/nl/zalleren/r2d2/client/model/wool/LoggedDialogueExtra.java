package nl.zalleren.r2d2.client.model.wool;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra data of a logged dialogue, stored as JSON in its "extra" column.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LoggedDialogueExtra {
	private String sourceDialogue = null;
	private boolean smartDialogue = false;
	private String language = null;

	public LoggedDialogueExtra() {
	}

	/**
	 * Constructs a new instance.
	 *
	 * @param sourceDialogue the name of the dialogue from which this dialogue
	 * was started, or null if it was started directly
	 * @param smartDialogue true if the dialogue was started as a smart
	 * dialogue
	 */
	public LoggedDialogueExtra(String sourceDialogue, boolean smartDialogue) {
		this.sourceDialogue = sourceDialogue;
		this.smartDialogue = smartDialogue;
	}

	public String getSourceDialogue() {
		return sourceDialogue;
	}

	public void setSourceDialogue(String sourceDialogue) {
		this.sourceDialogue = sourceDialogue;
	}

	public boolean isSmartDialogue() {
		return smartDialogue;
	}

	public void setSmartDialogue(boolean smartDialogue) {
		this.smartDialogue = smartDialogue;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
