/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * status of a dialogue for a user. */
package eu.woolplatform.wool.model;

public enum DialogueStatus {
	NOT_STARTED,
	STARTED,
	COMPLETED
}
