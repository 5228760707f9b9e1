package nl.zalleren.r2d2.client.model;

/**
 * A user's marital status.
 */
public enum MaritalStatus {
	/**
	 * The constant names are the string form, so renaming one changes it.
	 */
	SINGLE,
	PARTNER,
	MARRIED,
	DIVORCED,
	WIDOW
}
