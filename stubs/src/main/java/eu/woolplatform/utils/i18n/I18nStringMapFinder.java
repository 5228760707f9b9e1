/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * finds the string map for the user's language. */
package eu.woolplatform.utils.i18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the string map for the default locale in a map from language tag to string map.
 */
public class I18nStringMapFinder {
	private Map<String,Map<String,String>> stringMaps;

	public I18nStringMapFinder(Map<String,Map<String,String>> stringMaps) {
		this.stringMaps = stringMaps;
	}

	/**
	 * Returns the string map of the language that best matches the default locale. If no
	 * language matches, it returns the first string map. If there are no string maps, it returns
	 * an empty map.
	 */
	public Map<String,String> find() {
		if (stringMaps == null || stringMaps.isEmpty())
			return new LinkedHashMap<>();
		I18nLanguageFinder finder = new I18nLanguageFinder(new ArrayList<>(
				stringMaps.keySet()));
		finder.setUserLocale(Locale.getDefault());
		String language = finder.find();
		Map<String,String> result = language != null ?
				stringMaps.get(language) :
				stringMaps.values().iterator().next();
		return result != null ? result : new LinkedHashMap<>();
	}
}
