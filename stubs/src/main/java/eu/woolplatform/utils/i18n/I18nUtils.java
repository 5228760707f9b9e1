/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * conversion between locales and language tags. */
package eu.woolplatform.utils.i18n;

import java.util.Locale;

import eu.woolplatform.utils.exception.ParseException;

public class I18nUtils {

	/**
	 * Converts a language tag such as "en", "nl-NL" or "nl_NL" to a locale.
	 *
	 * @throws ParseException if the tag is invalid
	 */
	public static Locale languageTagToLocale(String tag) throws ParseException {
		if (tag == null ||
				!tag.matches("[A-Za-z]{2,8}([-_][A-Za-z0-9]{1,8})*")) {
			throw new ParseException("Invalid language tag: " + tag);
		}
		try {
			return new Locale.Builder().setLanguageTag(tag.replace('_', '-'))
					.build();
		} catch (java.util.IllformedLocaleException ex) {
			throw new ParseException("Invalid language tag \"" + tag + "\": " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Converts a locale to a language tag such as "en" or "nl-NL".
	 */
	public static String localeToLanguageTag(Locale locale) {
		return locale.toLanguageTag();
	}
}
