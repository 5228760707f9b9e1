package nl.zalleren.r2d2.client.model;

/**
 * A user's gender.
 */
public enum Gender {
	/**
	 * The constant names are the string form, so renaming one changes it.
	 */
	MALE,
	FEMALE,
	OTHER
}
