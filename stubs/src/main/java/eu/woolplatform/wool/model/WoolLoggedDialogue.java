/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a logged run of a dialogue. */
package eu.woolplatform.wool.model;

import java.util.List;

/**
 * A logged run of a dialogue, stored by the application. The interactions point to their
 * predecessor by index (-1 for none).
 */
public interface WoolLoggedDialogue {
	String getId();

	String getDialogueName();

	void setDialogueName(String dialogueName);

	String getLanguage();

	void setLanguage(String language);

	boolean isCompleted();

	void setCompleted(boolean completed);

	boolean isCancelled();

	void setCancelled(boolean cancelled);

	List<WoolLoggedInteraction> getInteractionList();

	void setInteractionList(List<WoolLoggedInteraction> interactions);
}
