package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import eu.woolplatform.utils.exception.ParseException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ResourceReader;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;

/**
 * Colors, drawables and strings are looked up under a project-specific name first, falling back to
 * the generic name.
 */
public class ProjectViewUtils {
	/**
	 * Finds the resource ID for the specified resource name. It first tries
	 * the resource name with the project prefix and falls back to the plain
	 * resource name.
	 * @param context the Android context
	 * @param resType the resource type ('color', 'drawable', etc)
	 * @param resName the resource name
	 * @return the Android resource ID
	 * @throws eu.woolplatform.utils.exception.ParseException if the resource was not found
	 */
	private static int parseProjectResourceId(Context context, String resType, String resName)
			throws ParseException {
		String parsedResName = getProjectResName(context, resName);
		try {
			return ResourceReader.readResourceId(context, resType, parsedResName);
		} catch (ParseException e) {
			// If the prefixed name is not found, the plain name is tried. A ParseException from
			// this second lookup is the one that reaches the caller.
			return ResourceReader.readResourceId(context, resType, resName);
		}
	}

	/**
	 * Parse the project color resource ID to an Android color value.
	 * @param context the Android context
	 * @param colorCode the color code for which the Android color value will be returned
	 * @return the Android color value
	 * @throws ParseException if the color resource was not found
	 */
	public static int parseProjectColor(Context context, String colorCode) throws ParseException {
		int colorId = parseProjectResourceId(context, "color", colorCode);
		return context.getResources().getColor(colorId);
	}

	/**
	 * Get the project color Android value. This method is similar to parseProjectColor(), but will
	 * throw a RuntimeException if the color value can't be parsed.
	 * @param context the Android context
	 * @param colorCode the color code for which the Android color value will be returned
	 * @return the Android color value
	 * @throws RuntimeException if the color value can't be resolved
	 */
	public static int getProjectColor(Context context, String colorCode) {
		try {
			return parseProjectColor(context, colorCode);
		} catch (ParseException e) {
			// The checked exception is wrapped so callers need not handle it. The message keeps
			// the requested code.
			throw new RuntimeException("Invalid project color: " + colorCode + ": " +
					e.getMessage(), e);
		}
	}

	public static Drawable getProjectDrawable(Context context, String code) {
		try {
			int drawableId = parseProjectResourceId(context, "drawable", code);
			return ContextCompat.getDrawable(context, drawableId);
		} catch (ParseException e) {
			throw new RuntimeException("Invalid project drawable: " + code + ": " +
					e.getMessage(), e);
		}
	}

	public static CharSequence getProjectString(Context context, String resName) {
		// Same prefix-then-plain order as for resource ids. A null translation of the prefixed
		// name makes it use the plain name.
		String parsedResName = getProjectResName(context, resName);
		CharSequence resValue = I18n.translate(context, parsedResName, null);
		if (resValue != null) return resValue;
		return I18n.t(context, resName);
	}

	/**
	 * Add any necessary project values to the resource name.
	 * @param context the Android context
	 * @param resName the original resource name
	 * @return the resource name with the project prefix added (if available)
	 */
	private static String getProjectResName(Context context, String resName) {
		String project = null;
		AppState appState = AppState.getInstance();
		MobileAppConfig appConfig = MobileAppConfig.getInstance();

		// Use the current project if the project main fragment is visible,
		// otherwise use the project from MobileAppConfig if exactly one
		// project is available.
		if (ScreenManager.isProjectMainFragmentVisible(context)) {
			project = appState.getProject().getCode();
		} else if (appConfig.getProjects() != null && appConfig.getProjects().size() == 1) {
			// Without a visible project screen, a project is chosen only when exactly one is
			// configured. With none or several, names stay unprefixed.
			project = appConfig.getProjects().get(0);
		}
		if (project != null) {
			// Example: project "abc" and name "header_bg" give "project_abc_header_bg".
			return "project_" + project + "_" + resName;
		}
		return resName;
	}
}
