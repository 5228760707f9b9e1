package nl.zalleren.activitycoach.androidlib.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonObject;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
 * Mobile app configuration parameters. The parameters are stored in file appconfig.xml in the
 * assets folder.
 */
public class MobileAppConfig {
	private static final String CONFIG_FILE = "appconfig.xml";
	/**
	 * These defaults are kept when the element is missing or blank.
	 */
	private static final String DEFAULT_R2D2_BASE_URL = "https://api.example/r2d2";
	private static final String DEFAULT_R2D2_PROJECT_BASE_URL =
			"https://api.example/r2d2project";

	/**
	 * Stays null until createInstance has run, so getInstance returns null before that.
	 */
	private static MobileAppConfig instance = null;
	private static final Object LOCK = new Object();

	private String r2d2BaseUrl = DEFAULT_R2D2_BASE_URL;
	private String r2d2ProjectBaseUrl = DEFAULT_R2D2_PROJECT_BASE_URL;
	private String signupProject = null;
	private List<String> projects = null;
	private String emailDomain = null;

	private MobileAppConfig() {
	}

	/**
	 * Returns the global instance of the app configuration.
	 *
	 * @return the global instance
	 */
	public static MobileAppConfig getInstance() {
		synchronized (LOCK) {
			return instance;
		}
	}

	/**
	 * Creates and returns the global instance of the app configuration. The configuration is read
	 * from assets/appconfig.xml.
	 *
	 * @param context the Android context
	 * @return the new instance
	 */
	public static MobileAppConfig createInstance(Context context) {
		synchronized (LOCK) {
			// Only the first call reads the file. Later calls return the same instance, whatever
			// context they pass.
			if (instance == null) instance = read(context);
			return instance;
		}
	}

	/**
	 * Returns the base URL to the R2D2 REST services.
	 *
	 * @return the base URL
	 */
	@JsonProperty("r2d2BaseUrl")
	public String getR2D2BaseUrl() {
		return r2d2BaseUrl;
	}

	/**
	 * Returns the project base URL to the R2D2 REST services.
	 *
	 * @return the project base URL
	 */
	@JsonProperty("r2d2ProjectBaseUrl")
	public String getR2D2ProjectBaseUrl() {
		return r2d2ProjectBaseUrl;
	}

	/**
	 * Returns the project used for signup, or null if it is not configured.
	 *
	 * @return the signup project
	 */
	public String getSignupProject() {
		return signupProject;
	}

	/**
	 * Returns the list of all projects in this app. If no projects are configured null is returned.
	 *
	 * @return the list of all projects in this app or null for none
	 */
	public List<String> getProjects() {
		return projects;
	}

	/**
	 * Returns the email domain of this app. If no domain is configured null is returned.
	 *
	 * @return the email domain
	 */
	public String getEmailDomain() {
		return emailDomain;
	}

	/**
	 * Given a list of project codes the method filters out the codes that are not an app project.
	 * If no app projects are configured the project list is not filtered. The result is a list
	 * of only those project codes that are both in the app configuration and in the input.
	 *
	 * @param projects the list of projects to filter
	 * @return the filtered list of project codes (may be the input list)
	 */
	public List<String> filterAppProjects(List<String> projects) {
		// With no configured projects, the caller's own list reference is returned unchanged.
		if (this.projects != null) {
			List<String> result = new ArrayList<>();
			// The input must not be null here. The result keeps the input order and any
			// duplicates.
			for (String project : projects) {
				if (this.projects.contains(project)) result.add(project);
			}
			projects = result;
		}
		return projects;
	}

	@Override
	public String toString() {
		return JsonObject.toString(this);
	}

	/**
	 * Reads and returns the configuration from the appconfig.xml in the assets. If the file cannot
	 * be read a runtime exception will be thrown.
	 *
	 * @param context the Android context
	 * @return the app configuration
	 */
	private static MobileAppConfig read(Context context) {
		try {
			// Any read or parse failure becomes a RuntimeException, so a missing or invalid config
			// file fails createInstance.
			InputStream in = context.getAssets().open(CONFIG_FILE);
			try {
				XMLHandler handler = new XMLHandler();
				SimpleSAXParser<MobileAppConfig> parser = new SimpleSAXParser<>(handler);
				return parser.parse(new InputSource(in));
			} finally {
				// The stream is closed whether parsing succeeds or throws.
				in.close();
			}
		} catch (ParseException e) {
			throw new RuntimeException("Can't parse asset \"" + CONFIG_FILE + "\": " +
					e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException("Can't read asset \"" + CONFIG_FILE + "\": " +
					e.getMessage(), e);
		}
	}

	private static class XMLHandler
			extends AbstractSimpleSAXHandler<MobileAppConfig> {
		private MobileAppConfig config = new MobileAppConfig();
		private String currentValue = null;

		@Override
		public void startElement(String name, Attributes attribs, List<String> path)
				throws ParseException {
			// In startElement the path holds only the ancestors: it is empty for the root and has
			// one entry for its children. Anything nested deeper is rejected.
			if (path.size() == 1) {
				// Root child element
				currentValue = "";
			} else if (path.size() > 1) {
				throw new ParseException("Unexpected element: " + name);
			}
		}

		@Override
		public void endElement(String name, List<String> path) throws ParseException {
			if (path.size() == 1) {
				// Root child element
				String value = currentValue.trim();
				currentValue = null;
				switch (name) {
				case "r2d2BaseUrl":
					// A blank value keeps the default or null. A repeated element overwrites the
					// earlier value.
					if (value.length() > 0) config.r2d2BaseUrl = value;
					break;
				case "r2d2ProjectBaseUrl":
					if (value.length() > 0) config.r2d2ProjectBaseUrl = value;
					break;
				case "signupProject":
					if (value.length() > 0) config.signupProject = value;
					break;
				case "projects":
					// For example "a  b\n c" gives [a, b, c]. Arrays.asList returns a fixed-size
					// list, so callers can't add or remove items.
					if (value.length() > 0) config.projects = Arrays.asList(value.split("\\s+"));
					break;
				case "emailDomain":
					if (value.length() > 0) config.emailDomain = value;
					break;
				default:
					// An unknown element fails the whole parse, and read turns that into a
					// RuntimeException.
					throw new ParseException("Unknown config field: " + name);
				}
			}
		}

		@Override
		public void characters(String s, List<String> path) throws ParseException {
			// Here the path includes the current element. Text may arrive in several chunks, so it
			// is appended.
			if (path.size() == 2) {
				// Value of root child element
				currentValue += s;
			}
		}

		@Override
		public MobileAppConfig getObject() {
			return config;
		}
	}
}
