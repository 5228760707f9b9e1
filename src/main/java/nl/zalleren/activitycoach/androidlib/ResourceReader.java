/*
 * Parses a reference of the form "@type/name" and checks its type against an optional expected
 * type. It then reads the integer field through reflection on the app's R class, or on this
 * library's R class when the app's class can't be loaded. Every failure is reported as a
 * ParseException.
 */
package nl.zalleren.activitycoach.androidlib;

import android.content.Context;

import eu.woolplatform.utils.ReflectionUtils;
import eu.woolplatform.utils.exception.ParseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceReader {
	public static int readResourceIdFullName(Context context, String id,
			String expectedType) throws ParseException {
		// The type must be lowercase letters and the name letters, digits or underscores.
		// "@string/app_name" gives type "string" and name "app_name", while "@android:string/ok"
		// does not match.
		Pattern pattern = Pattern.compile("@([a-z]+)/([0-9A-Za-z_]+)");
		Matcher matcher = pattern.matcher(id);
		if (!matcher.matches()) {
			throw new ParseException("Invalid resource ID: " + id);
		}
		String type = matcher.group(1);
		// A null expected type accepts any type.
		if (expectedType != null && !(expectedType.equals(type))) {
			throw new ParseException(String.format(
					"Expected resource type \"%s\", found: %s", expectedType,
					type));
		}
		return readResourceId(context, type, matcher.group(2));
	}

	public static int readResourceId(Context context, String type, String name)
			throws ParseException {
		// The R class is looked up under the package name of the given context.
		String rClass = context.getPackageName() + ".R";
		Class<?> rType;
		try {
			rType = Class.forName(rClass);
		}
		catch (ClassNotFoundException e) {
			// Fall back to the R class of this library
			rType = R.class;
		}
		Class<?> typeClass = findResourceTypeClass(rType, type);
		try {
			return ReflectionUtils.getStaticField(typeClass, Integer.class,
					name);
		}
		catch (NoSuchFieldException e) {
			throw new ParseException(String.format("Resource not found: @%s/%s",
					type, name));
		}
	}

	private static Class<?> findResourceTypeClass(Class<?> rType, String type)
			throws ParseException {
		// Matches the nested class by simple name, so type "drawable" finds R.drawable.
		for (Class<?> typeClass : rType.getClasses()) {
			if (typeClass.getSimpleName().equals(type)) return typeClass;
		}
		throw new ParseException("Resource type not found: " + type);
	}
}
