package nl.zalleren.activitycoach.androidlib.view.scaled.xml;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.DisplayMetrics;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.zalleren.activitycoach.androidlib.ResourceReader;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

import org.xml.sax.Attributes;

/**
 * Abstract base class for SAX handlers that read project resources.
 */
public abstract class AbstractResourceSAXHandler<T> extends
		AbstractSimpleSAXHandler<T> {
	private Context context;

	public AbstractResourceSAXHandler(Context context) {
		this.context = context;
	}

	/**
	 * Reads a project color attribute.
	 *
	 * @param attributes the attributes
	 * @param attrName the attribute name
	 * @return the color
	 * @throws ParseException if the color value is invalid
	 */
	protected int readProjectColorAttribute(Attributes attributes,
			String attrName)
			throws ParseException {
		String attrValue = readAttribute(attributes, attrName);
		return ProjectViewUtils.parseProjectColor(context, attrValue);
	}

	/**
	 * Reads a color attribute.
	 *
	 * @param attributes the attributes
	 * @param attrName the attribute name
	 * @return the color
	 * @throws ParseException if the color value is invalid
	 */
	protected int readColorAttribute(Attributes attributes, String attrName)
			throws ParseException {
		String attrValue = readAttribute(attributes, attrName);
		// A value starting with "@" is resolved as a resource name of type "color";
		// readResourceIdAttribute reads the same attribute again.
		if (attrValue.startsWith("@")) {
			int colorId = readResourceIdAttribute(attributes, attrName, "color");
			return context.getResources().getColor(colorId);
		}
		if (attrValue.startsWith("#")) {
			return readHexColor(attrValue, attrName);
		}
		throw new ParseException(String.format("Invalid value of attribute " +
				"\"%s\"", attrName) + ": Invalid color value: " + attrValue);
	}

	/**
	 * Accepts "#RRGGBB" or "#AARRGGBB" and returns an ARGB int. Six digits get an "ff" alpha
	 * prefix, so "#336699" becomes 0xff336699 (opaque). The value is parsed as a long because 8
	 * digits with the top bit set do not fit a signed int. The cast keeps the low 32 bits, so
	 * "#80ff0000" becomes a negative int.
	 */
	private int readHexColor(String attrValue, String attrName)
			throws ParseException {
		String value = attrValue.substring(1);
		String errorMessage = String.format("Invalid value of attribute " +
				"\"%s\"", attrName) + ": Invalid color value: " + attrValue;
		try {
			if (value.length() == 6) {
				return (int)Long.parseLong("ff" + value, 16);
			}
			if (value.length() == 8) {
				return (int)Long.parseLong(value, 16);
			}
		}
		catch (NumberFormatException e) {
			throw new ParseException(errorMessage + ": " + e.getMessage(), e);
		}
		// Reached for any other digit count, including an empty value after "#".
		throw new ParseException(errorMessage);
	}

	/**
	 * Reads a color state list attribute.
	 *
	 * @param attributes the attributes
	 * @param attrName the attribute name
	 * @return the color state list
	 * @throws ParseException if the color state list value is invalid
	 */
	protected ColorStateList readColorStateListAttribute(Attributes attributes,
			String attrName)
			throws ParseException {
		String attrValue = readAttribute(attributes, attrName);
		if (attrValue.startsWith("@")) {
			int colorStateListId = readResourceIdAttribute(attributes, attrName,
					"color");
			return context.getResources().getColorStateList(colorStateListId);
		}
		if (attrValue.startsWith("#")) {
			// A single empty state set matches every state, so the list always yields this one
			// color.
			int[][] states = new int[][]{new int[0]};
			int[] colors = new int[]{readHexColor(attrValue, attrName)};
			return new ColorStateList(states, colors);
		}
		throw new ParseException(String.format("Invalid value of attribute " +
				"\"%s\"", attrName) + ": Invalid color value: " + attrValue);
	}

	/**
	 * Reads a dimension attribute.
	 *
	 * @param attributes the attributes
	 * @param attrName the attribute name
	 * @return the dimension (in pixels)
	 * @throws ParseException if the dimension value is invalid
	 */
	protected float readDimensionAttribute(Attributes attributes,
			String attrName)
			throws ParseException {
		String attrValue = readAttribute(attributes, attrName);
		if (attrValue.startsWith("@")) {
			int dimenId = readResourceIdAttribute(attributes, attrName, "dimen");
			return context.getResources().getDimension(dimenId);
		}

		// Parse "<value><unit>" expression
		Pattern dimenPattern = Pattern.compile("^([0-9.-]+)([a-z]+)$");
		Matcher m = dimenPattern.matcher(attrValue);
		if (!m.matches()) {
			throw new ParseException(String.format("Invalid value of attribute" +
					" \"%s\"", attrName) + ": Invalid dimension value: " +
					attrValue);
		}
		float value;
		try {
			value = Float.parseFloat(m.group(1));
		}
		catch (NumberFormatException e) {
			throw new ParseException(String.format("Invalid value of attribute" +
					" \"%s\"", attrName) + ": Invalid dimension value: " +
					attrValue);
		}

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// "px" is returned unscaled. "dp" is multiplied by density and "sp" by scaledDensity; for
		// example, "10dp" at density 2.0 gives 20 px.
		float scale = 0.0F;
		String unit = m.group(2);
		switch (unit) {
			case "px":
				return value;
			case "dp":
				scale = dm.density;
				break;
			case "sp":
				scale = dm.scaledDensity;
				break;
			default:
				throw new ParseException(String.format("Invalid value of " +
						"attribute \"%s\"", attrName) + ": Unknown dimension " +
						"unit: " + unit);
		}
		return value * scale;
	}

	/**
	 * Reads a resource identifier attribute.
	 *
	 * @param attributes the attributes
	 * @param attrName the attribute name
	 * @param resourceType the resource type that the attribute may indicate
	 * @return the resource identifier
	 * @throws ParseException if the attribute resource identifier value is
	 * invalid
	 */
	protected int readResourceIdAttribute(Attributes attributes,
			String attrName, String resourceType)
			throws ParseException {
		String value = readAttribute(attributes, attrName);
		return readResourceIdValue(attrName, value, resourceType);
	}

	/**
	 * Rethrows the parse error with the attribute name prepended, keeping the cause.
	 */
	private int readResourceIdValue(String attrName, String value,
			String resourceType)
			throws ParseException {
		try {
			return ResourceReader.readResourceIdFullName(context, value,
					resourceType);
		}
		catch (ParseException e) {
			throw new ParseException(String.format("Invalid value of attribute" +
					" \"%s\"", attrName) + ": " + e.getMessage(), e);
		}
	}
}
