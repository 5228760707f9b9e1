package nl.zalleren.activitycoach.androidlib.config;

import eu.woolplatform.utils.AppComponents;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Manages a properties file with secret information. On Android, it reads the
 * resource file "activitycoach.secret.properties" and returns the properties it
 * contains.
 */
public class SecretProperties {
	private static final String RESOURCE_NAME =
			"activitycoach.secret.properties";

	/**
	 * Reads the resource file "activitycoach.secret.properties" and returns the
	 * value assigned to the specified property(ies).
	 *
	 * @param property the property(ies) to find a value for
	 * @return the value that has been assigned to the property, or null if no
	 * value was assigned
	 */
	public static String get(String property) {
		// The resource is read again on every call; nothing is cached.
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = SecretProperties.class.getClassLoader()
					.getResourceAsStream(RESOURCE_NAME);
			// If the resource is absent, in is null and load throws NullPointerException instead
			// of the RuntimeException below.
			prop.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Can't read resource " +
					RESOURCE_NAME + ": " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// A close failure is only logged; the values already loaded are still
					// returned.
					AppComponents.getLogger("ActivityCoach").error("Can't " +
							"close resource " + RESOURCE_NAME + ": " +
							e.getMessage(), e);
				}
			}
		}
		return prop.getProperty(property);
	}
}
