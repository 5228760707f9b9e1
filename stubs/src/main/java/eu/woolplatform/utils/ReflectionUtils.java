/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * reflection helpers. */
package eu.woolplatform.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReflectionUtils {

	/**
	 * Returns the name of the public static int field of the class whose name starts with the
	 * prefix and whose value is the specified value. If there is none, it returns the value as a
	 * string.
	 */
	public static String findConstantInt(Class<?> clazz, String prefix,
			int value) {
		for (Map.Entry<String,Integer> entry :
				getConstantIntMap(clazz, prefix).entrySet()) {
			if (entry.getValue() == value)
				return entry.getKey();
		}
		return Integer.toString(value);
	}

	/**
	 * Returns a map from field name to value of all public static int fields of the class whose
	 * name starts with the prefix.
	 */
	public static Map<String,Integer> getConstantIntMap(Class<?> clazz,
			String prefix) {
		Map<String,Integer> result = new LinkedHashMap<>();
		for (Field field : clazz.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) ||
					field.getType() != Integer.TYPE ||
					!field.getName().startsWith(prefix)) {
				continue;
			}
			try {
				result.put(field.getName(), field.getInt(null));
			} catch (IllegalAccessException ex) {
				throw new RuntimeException("Can't read field " +
						field.getName() + ": " + ex.getMessage(), ex);
			}
		}
		return result;
	}

	/**
	 * Returns the value of the public static field with the specified name.
	 *
	 * @throws NoSuchFieldException if the field does not exist
	 */
	public static <T> T getStaticField(Class<?> clazz, Class<T> type,
			String name) throws NoSuchFieldException {
		Field field = clazz.getField(name);
		if (!Modifier.isStatic(field.getModifiers()))
			throw new NoSuchFieldException("Field is not static: " + name);
		try {
			return type.cast(field.get(null));
		} catch (IllegalAccessException ex) {
			throw new RuntimeException("Can't read field " + name + ": " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Creates an instance with the no-arg constructor of the class.
	 *
	 * @throws InstantiationException if the class has no accessible no-arg constructor or can't
	 * be instantiated
	 * @throws InvocationTargetException if the constructor throws an exception
	 */
	public static <T> T newInstance(Class<T> clazz)
			throws InstantiationException, InvocationTargetException {
		Constructor<T> constructor;
		try {
			constructor = clazz.getConstructor();
		} catch (NoSuchMethodException ex) {
			throw new InstantiationException("No public no-arg constructor: " +
					clazz.getName());
		}
		try {
			return constructor.newInstance();
		} catch (IllegalAccessException ex) {
			throw new InstantiationException("Can't access constructor of " +
					clazz.getName() + ": " + ex.getMessage());
		}
	}
}
