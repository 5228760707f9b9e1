/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * identifies one dialogue in one language. */
package eu.woolplatform.wool.model;

import java.util.Objects;

public class WoolDialogueDescription {
	private final String language;
	private final String dialogueName;

	public WoolDialogueDescription(String language, String dialogueName) {
		this.language = language;
		this.dialogueName = dialogueName;
	}

	public String getLanguage() {
		return language;
	}

	public String getDialogueName() {
		return dialogueName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WoolDialogueDescription))
			return false;
		WoolDialogueDescription other = (WoolDialogueDescription)obj;
		return Objects.equals(language, other.language) &&
				Objects.equals(dialogueName, other.dialogueName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(language, dialogueName);
	}

	@Override
	public String toString() {
		return language + "/" + dialogueName;
	}
}
