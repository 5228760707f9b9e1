/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * writes bean properties through their setters. */
package eu.woolplatform.utils.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class PropertyWriter {

	/**
	 * Writes a property through its public one-argument setter (e.g. property "fat" through
	 * setFat()). A number is converted to the numeric type of the setter's parameter. Any failure
	 * results in a RuntimeException.
	 */
	public static void writeProperty(Object obj, String property,
			Object value) {
		String setterName = "set" + property.substring(0, 1).toUpperCase() +
				property.substring(1);
		Method setter = null;
		Object arg = null;
		for (Method method : obj.getClass().getMethods()) {
			if (!method.getName().equals(setterName) ||
					method.getParameterCount() != 1 ||
					Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			Class<?> type = method.getParameterTypes()[0];
			Object converted = convertValue(value, type);
			if (converted != null || (value == null && !type.isPrimitive())) {
				setter = method;
				arg = converted;
				break;
			}
		}
		if (setter == null) {
			throw new RuntimeException(String.format(
					"Setter for property \"%s\" with value %s not found in class %s",
					property, value, obj.getClass().getName()));
		}
		try {
			setter.invoke(obj, arg);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException("Can't access setter " + setterName +
					": " + ex.getMessage(), ex);
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			throw new RuntimeException("Error in setter " + setterName + ": " +
					cause.getMessage(), cause);
		}
	}

	/**
	 * Converts the value to the specified type, or returns null if that is not possible.
	 */
	private static Object convertValue(Object value, Class<?> type) {
		if (value == null)
			return null;
		if (value instanceof Number) {
			Number n = (Number)value;
			if (type == Double.TYPE || type == Double.class)
				return n.doubleValue();
			if (type == Float.TYPE || type == Float.class)
				return n.floatValue();
			if (type == Long.TYPE || type == Long.class)
				return n.longValue();
			if (type == Integer.TYPE || type == Integer.class)
				return n.intValue();
			if (type == Short.TYPE || type == Short.class)
				return n.shortValue();
			if (type == Byte.TYPE || type == Byte.class)
				return n.byteValue();
		}
		if (type.isPrimitive()) {
			if (type == Boolean.TYPE && value instanceof Boolean)
				return value;
			if (type == Character.TYPE && value instanceof Character)
				return value;
			return null;
		}
		return type.isInstance(value) ? value : null;
	}
}
