/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * who made a logged interaction. */
package eu.woolplatform.wool.model;

public enum WoolMessageSource {
	AGENT,
	USER
}
