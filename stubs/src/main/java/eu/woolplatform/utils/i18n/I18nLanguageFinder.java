/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * finds the language tag that best matches the user's locale. */
package eu.woolplatform.utils.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the language tag from a list that best matches the user locale (by default the default
 * locale). A tag with the same language and country is preferred, then a tag with the same
 * language and no country, then any tag with the same language.
 */
public class I18nLanguageFinder {
	private List<String> languageTags;
	private Locale userLocale = Locale.getDefault();

	public I18nLanguageFinder(List<String> languageTags) {
		this.languageTags = new ArrayList<>(languageTags);
	}

	public void setUserLocale(Locale userLocale) {
		this.userLocale = userLocale;
	}

	/**
	 * Returns the best matching language tag, or null if no tag has the language of the user
	 * locale.
	 */
	public String find() {
		String language = userLocale.getLanguage();
		String country = userLocale.getCountry();
		String languageOnly = null;
		String sameLanguage = null;
		for (String tag : languageTags) {
			Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
			if (!locale.getLanguage().equalsIgnoreCase(language))
				continue;
			if (!country.isEmpty() &&
					locale.getCountry().equalsIgnoreCase(country)) {
				return tag;
			}
			if (locale.getCountry().isEmpty() && languageOnly == null)
				languageOnly = tag;
			if (sameLanguage == null)
				sameLanguage = tag;
		}
		return languageOnly != null ? languageOnly : sameLanguage;
	}
}
