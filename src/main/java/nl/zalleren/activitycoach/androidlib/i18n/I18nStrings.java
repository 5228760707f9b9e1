package nl.zalleren.activitycoach.androidlib.i18n;

import eu.woolplatform.utils.ReflectionUtils;

/**
 * Allows retrieving localized strings.
 */
public class I18nStrings {
	/**
	 * Obtains the resource ID for a localized string using Java reflection.
	 * 
	 * @param r the R class (e.g. R.java class file in the app)
	 * @param key the string key
	 * @return the resource ID for the localized string
	 */
	public static int getResourceId(Class<?> r, String key) {
		// The key must exactly match a static field name in r. A missing field becomes an
		// unchecked RuntimeException that names the key.
		try {
			return ReflectionUtils.getStaticField(r, Integer.class, key)
					.intValue();
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(String.format(
					"String resource %s not found", key) + ": " +
					e.getMessage(), e);
		}
	}
}
