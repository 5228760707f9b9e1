package nl.zalleren.activitycoach.androidlib.i18n;

import android.content.Context;

import eu.woolplatform.utils.exception.ParseException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ProjectStringsLoader;
import nl.zalleren.activitycoach.androidlib.ResourceReader;
import nl.zalleren.r2d2.client.model.Project;

/**
 * Gets localized strings by key. A key is first looked up in the project strings of the current
 * project (see {@link ProjectStringsLoader}) and then in the string resources of the app. A key
 * that is a Java keyword (such as "continue") can't be a resource name, so the resource name for
 * such a key has a trailing underscore ("continue_").
 */
public final class I18n {
	private static final Object LOCK = new Object();
	private static String projectCode = null;
	private static Map<String,String> projectStrings = null;

	private I18n() {
	}

	/**
	 * Returns the localized string for the specified key.
	 *
	 * @param context the context
	 * @param key the string key
	 * @return the string
	 * @throws RuntimeException if the string is not found
	 */
	public static String t(Context context, String key) {
		return translateOrThrow(context, key).toString();
	}

	/**
	 * Returns the localized string for the specified key as a plain string, for example a format
	 * string.
	 *
	 * @param context the context
	 * @param key the string key
	 * @return the string
	 * @throws RuntimeException if the string is not found
	 */
	public static String ts(Context context, String key) {
		return translateOrThrow(context, key).toString();
	}

	/**
	 * Returns the localized string for the specified key, or the default value if the string is
	 * not found.
	 *
	 * @param context the context
	 * @param key the string key
	 * @param defaultValue the default value (may be null)
	 * @return the string or the default value
	 */
	public static CharSequence translate(Context context, String key,
			CharSequence defaultValue) {
		String projectString = getProjectStrings(context).get(key);
		if (projectString != null)
			return projectString;
		Integer resId = findResourceId(context, key);
		if (resId == null)
			resId = findResourceId(context, key + "_");
		if (resId == null)
			return defaultValue;
		return context.getText(resId);
	}

	private static CharSequence translateOrThrow(Context context, String key) {
		CharSequence result = translate(context, key, null);
		if (result == null) {
			throw new RuntimeException(String.format(
					"String resource %s not found", key));
		}
		return result;
	}

	private static Integer findResourceId(Context context, String name) {
		try {
			return ResourceReader.readResourceId(context, "string", name);
		} catch (ParseException ex) {
			return null;
		}
	}

	/**
	 * Returns the project strings of the current project. They are loaded when the project
	 * changes. If there is no project, it returns an empty map.
	 */
	private static Map<String,String> getProjectStrings(Context context) {
		Project project = AppState.getInstance().getProject();
		String code = project == null ? null : project.getCode();
		synchronized (LOCK) {
			if (projectStrings != null && (code == null ? projectCode == null :
					code.equals(projectCode))) {
				return projectStrings;
			}
			if (code == null) {
				projectStrings = new LinkedHashMap<>();
			} else {
				try {
					projectStrings = ProjectStringsLoader.load(
							context.getApplicationContext(), code);
				} catch (IOException e) {
					throw new RuntimeException("Can't load project strings: " +
							e.getMessage(), e);
				}
			}
			projectCode = code;
			return projectStrings;
		}
	}
}
