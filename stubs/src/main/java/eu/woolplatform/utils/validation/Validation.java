/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * validation of input values. */
package eu.woolplatform.utils.validation;

public class Validation {
	private static final String EMAIL_REGEX =
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*" +
			"@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?" +
			"(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+";

	/**
	 * Validates an email address: a local part of allowed characters, "@" and a domain of at
	 * least two labels.
	 *
	 * @return the email address
	 * @throws ValidationException if the email address is invalid
	 */
	public static String validateEmail(String email) throws ValidationException {
		if (email == null || !email.matches(EMAIL_REGEX))
			throw new ValidationException("Invalid email address: " + email);
		return email;
	}
}
