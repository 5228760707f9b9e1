package nl.zalleren.r2d2.client.project.zgtdiameter;

/**
 * The target of the message.
 */
public enum ZGTDiameterMessageTarget {
	/**
	 * The start and end filters compare messages against START and END. OTHER is matched only when
	 * both filters are false.
	 */
	START, END, OTHER
}
