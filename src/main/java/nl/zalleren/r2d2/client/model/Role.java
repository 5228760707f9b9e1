package nl.zalleren.r2d2.client.model;

/**
 * A user's role.
 */
public enum Role {
	/**
	 * The constant names are the string form, so renaming one changes it.
	 */
	ADMIN,
	PROFESSIONAL,
	PATIENT
}
