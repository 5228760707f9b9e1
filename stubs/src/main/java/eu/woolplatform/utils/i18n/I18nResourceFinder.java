/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * finds the localized variant of a resource. */
package eu.woolplatform.utils.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import eu.woolplatform.utils.io.ResourceLocator;

/**
 * Finds the variant of a resource for the user locale (by default the default locale). For base
 * name "license/license", extension "html" and locale nl_NL, it tries
 * license/license_nl_NL.html, license/license_nl.html and license/license.html, in that order.
 */
public class I18nResourceFinder {
	private String baseName;
	private String extension = null;
	private Locale userLocale = Locale.getDefault();
	private ResourceLocator resourceLocator = null;
	private String name = null;

	public I18nResourceFinder(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * Sets the file extension without the dot, for example "xml".
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setUserLocale(Locale userLocale) {
		this.userLocale = userLocale;
	}

	public void setResourceLocator(ResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

	/**
	 * Tries the candidate names for the user locale and returns whether a resource was found.
	 * After that, {@link #getName()} returns the name of the found resource.
	 */
	public boolean find() {
		name = null;
		String ext = extension == null || extension.isEmpty() ? "" :
				"." + extension;
		List<String> candidates = new ArrayList<>();
		String language = userLocale.getLanguage();
		String country = userLocale.getCountry();
		if (!language.isEmpty()) {
			if (!country.isEmpty())
				candidates.add(baseName + "_" + language + "_" + country + ext);
			candidates.add(baseName + "_" + language + ext);
		}
		candidates.add(baseName + ext);
		for (String candidate : candidates) {
			if (resourceLocator.resourceExists(candidate)) {
				name = candidate;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the name of the resource that was found, or null if no resource was found.
	 */
	public String getName() {
		return name;
	}
}
