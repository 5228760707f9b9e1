package nl.zalleren.r2d2.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts between database objects and maps of column values, using the
 * fields annotated with {@link DatabaseField} and the ID (key "id").
 *
 * <p>There are two representations. The database representation (json =
 * false) contains only null, String, Integer, Long, Float and Double:
 * booleans are 0/1, enums their toString(), LocalDate "yyyy-MM-dd",
 * LocalTime "HH:mm:ss.SSS", LocalDateTime "yyyy-MM-dd HH:mm:ss" (the text that
 * DATETIME columns are looked up by),
 * DateTime ISO 8601 with offset. This is what the database stores and what
 * database events contain. The JSON representation (json = true) is the same
 * but booleans are Boolean and fields with json = true contain the parsed
 * JSON value instead of a string.</p>
 *
 * <p>Reading (mapToObject) accepts either representation, numbers of any
 * type, and ignores unknown keys. The class needs a no-arg constructor. Any
 * error results in an IllegalArgumentException.</p>
 */
public class DatabaseObjectMapper {
	private static final Map<Class<?>,List<FieldInfo>> FIELDS =
			new ConcurrentHashMap<>();
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final DateTimeFormatter LOCAL_DATE_TIME_FORMAT =
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter LOCAL_TIME_FORMAT =
			DateTimeFormat.forPattern("HH:mm:ss.SSS");
	private static final DateTimeFormatter DATE_TIME_FORMAT =
			ISODateTimeFormat.dateTime();
	private static final DateTimeFormatter DATE_TIME_PARSER =
			ISODateTimeFormat.dateTimeParser().withOffsetParsed();

	/**
	 * A database field. Its value is read with the getter (getName() or
	 * isName()) and written with the setter (setName(value)) if the class
	 * has them, because many classes keep the column value in another form
	 * (for example a list that the getter writes as JSON). Otherwise the
	 * field itself is read and written.
	 */
	static class FieldInfo {
		final Field field;
		final String name;
		final DatabaseType type;
		final boolean index;
		final boolean json;
		final Method getter;
		final Method setter;

		FieldInfo(Class<?> clazz, Field field, DatabaseField annotation) {
			this.field = field;
			this.name = field.getName();
			this.type = annotation.value();
			this.index = annotation.index();
			this.json = annotation.json();
			String cap = Character.toUpperCase(name.charAt(0)) +
					name.substring(1);
			Method getter = findMethod(clazz, "get" + cap, null);
			if (getter == null)
				getter = findMethod(clazz, "is" + cap, null);
			this.getter = getter;
			this.setter = findMethod(clazz, "set" + cap, field.getType());
		}

		/**
		 * Finds a non-static method in the class hierarchy, the subclass
		 * first. If paramType is null, it finds a getter whose return type
		 * fits the field, otherwise a setter with that parameter type.
		 */
		private Method findMethod(Class<?> clazz, String methodName,
				Class<?> paramType) {
			for (Class<?> c = clazz; c != null && c != Object.class;
					c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (!method.getName().equals(methodName) ||
							method.isBridge() || method.isSynthetic() ||
							Modifier.isStatic(method.getModifiers()))
						continue;
					Class<?>[] params = method.getParameterTypes();
					boolean match = paramType == null ?
							params.length == 0 &&
							field.getType().isAssignableFrom(
							method.getReturnType()) :
							params.length == 1 && params[0] == paramType;
					if (match) {
						method.setAccessible(true);
						return method;
					}
				}
			}
			return null;
		}

		Object get(Object object) {
			try {
				if (getter != null)
					return getter.invoke(object);
				return field.get(object);
			} catch (InvocationTargetException ex) {
				throw new IllegalArgumentException("Can't read field \"" +
						name + "\": " + ex.getCause().getMessage(),
						ex.getCause());
			} catch (IllegalAccessException ex) {
				throw new IllegalArgumentException("Can't read field \"" +
						name + "\": " + ex.getMessage(), ex);
			}
		}

		/**
		 * Sets the value. If the setter does not accept null, the object
		 * keeps its value for a null column.
		 */
		void set(Object object, Object value) {
			try {
				if (setter != null)
					setter.invoke(object, value);
				else
					field.set(object, value);
			} catch (InvocationTargetException ex) {
				if (value == null)
					return;
				throw new IllegalArgumentException("Can't set field \"" +
						name + "\" to value " + value + ": " +
						ex.getCause().getMessage(), ex.getCause());
			} catch (IllegalAccessException ex) {
				throw new IllegalArgumentException("Can't set field \"" +
						name + "\" to value " + value + ": " +
						ex.getMessage(), ex);
			}
		}
	}

	public DatabaseObjectMapper() {
	}

	/**
	 * Returns the database fields of a class, including inherited fields,
	 * superclass fields first.
	 */
	static List<FieldInfo> getFields(Class<?> clazz) {
		List<FieldInfo> result = FIELDS.get(clazz);
		if (result != null)
			return result;
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> c = clazz; c != null && c != Object.class;
				c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		result = new ArrayList<>();
		for (Class<?> c : hierarchy) {
			for (Field field : c.getDeclaredFields()) {
				DatabaseField annotation = field.getAnnotation(
						DatabaseField.class);
				if (annotation == null ||
						Modifier.isStatic(field.getModifiers()))
					continue;
				field.setAccessible(true);
				result.add(new FieldInfo(clazz, field, annotation));
			}
		}
		result = Collections.unmodifiableList(result);
		FIELDS.put(clazz, result);
		return result;
	}

	/**
	 * Returns true if the class has a database field with the specified
	 * name.
	 */
	public static boolean hasField(Class<?> clazz, String name) {
		for (FieldInfo info : getFields(clazz)) {
			if (info.name.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Converts an object to a map with the ID (if the object is a {@link
	 * DatabaseObject}) and the database fields.
	 *
	 * @param object the object
	 * @param json false for the database representation, true for the JSON
	 * representation
	 * @return the map
	 */
	public Map<String,Object> objectToMap(Object object, boolean json) {
		Map<String,Object> result = new LinkedHashMap<>();
		if (object instanceof DatabaseObject)
			result.put("id", ((DatabaseObject)object).getId());
		for (FieldInfo info : getFields(object.getClass())) {
			Object value = info.get(object);
			if (json && value instanceof Boolean) {
				result.put(info.name, value);
			} else if (json && info.json && value instanceof String) {
				try {
					result.put(info.name, JSON.readValue((String)value,
							Object.class));
				} catch (JsonProcessingException ex) {
					throw new IllegalArgumentException(
							"Invalid JSON in field \"" + info.name + "\": " +
							ex.getMessage(), ex);
				}
			} else {
				result.put(info.name, toDbValue(value));
			}
		}
		return result;
	}

	/**
	 * Converts a map with the ID and column values to an object.
	 *
	 * @param map the map
	 * @param dataClass the class of the object
	 * @param json false for the database representation, true for the JSON
	 * representation (both are accepted)
	 * @param <T> the type of object
	 * @return the object
	 */
	public <T> T mapToObject(Map<String,?> map, Class<T> dataClass,
			boolean json) {
		T result;
		try {
			Constructor<T> constructor = dataClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			result = constructor.newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException("Can't create instance of " +
					dataClass.getName() + ": " + ex.getMessage(), ex);
		}
		if (result instanceof DatabaseObject && map.containsKey("id")) {
			Object id = map.get("id");
			((DatabaseObject)result).setId(id == null ? null : id.toString());
		}
		for (FieldInfo info : getFields(dataClass)) {
			if (!map.containsKey(info.name))
				continue;
			Object value = map.get(info.name);
			Class<?> type = info.field.getType();
			if (value == null && type.isPrimitive())
				continue;
			try {
				info.set(result, toFieldValue(info, value));
			} catch (RuntimeException ex) {
				throw new IllegalArgumentException("Can't set field \"" +
						info.name + "\" of " + dataClass.getName() +
						" to value " + value + ": " + ex.getMessage(), ex);
			}
		}
		return result;
	}

	/**
	 * Converts a value to the database representation: null, String,
	 * Integer, Long, Float or Double.
	 */
	public static Object toDbValue(Object value) {
		if (value == null || value instanceof String ||
				value instanceof Integer || value instanceof Long ||
				value instanceof Float || value instanceof Double) {
			return value;
		} else if (value instanceof Boolean) {
			return (Boolean)value ? 1 : 0;
		} else if (value instanceof Byte || value instanceof Short) {
			return ((Number)value).intValue();
		} else if (value instanceof BigInteger) {
			return ((BigInteger)value).longValue();
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal)value).doubleValue();
		} else if (value instanceof Character || value instanceof Enum) {
			return value.toString();
		} else if (value instanceof LocalDate) {
			return value.toString();
		} else if (value instanceof LocalDateTime) {
			return ((LocalDateTime)value).toString(LOCAL_DATE_TIME_FORMAT);
		} else if (value instanceof LocalTime) {
			return ((LocalTime)value).toString(LOCAL_TIME_FORMAT);
		} else if (value instanceof DateTime) {
			return ((DateTime)value).toString(DATE_TIME_FORMAT);
		} else {
			try {
				return JSON.writeValueAsString(value);
			} catch (JsonProcessingException ex) {
				throw new IllegalArgumentException("Can't write value of " +
						value.getClass().getName() + " as JSON: " +
						ex.getMessage(), ex);
			}
		}
	}

	private Object toFieldValue(FieldInfo info, Object value) {
		Class<?> type = info.field.getType();
		if (value == null)
			return null;
		if (type == String.class) {
			if (value instanceof String)
				return value;
			if (info.json || value instanceof Map || value instanceof List) {
				try {
					return JSON.writeValueAsString(value);
				} catch (JsonProcessingException ex) {
					throw new IllegalArgumentException(ex.getMessage(), ex);
				}
			}
			return toDbValue(value).toString();
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean)
				return value;
			if (value instanceof Number)
				return ((Number)value).longValue() != 0;
			String s = value.toString();
			return s.equals("1") || s.equalsIgnoreCase("true");
		}
		if (type == char.class || type == Character.class)
			return value.toString().charAt(0);
		if (type.isPrimitive() || Number.class.isAssignableFrom(type))
			return toNumber(type, value);
		if (type.isEnum())
			return toEnum(type, value.toString());
		if (type == LocalDate.class)
			return value instanceof LocalDate ? value :
					LocalDate.parse(value.toString());
		if (type == LocalDateTime.class)
			return value instanceof LocalDateTime ? value :
					LocalDateTime.parse(value.toString().replace(' ', 'T'));
		if (type == LocalTime.class)
			return value instanceof LocalTime ? value :
					LocalTime.parse(value.toString());
		if (type == DateTime.class) {
			if (value instanceof DateTime)
				return value;
			if (value instanceof Number)
				return new DateTime(((Number)value).longValue());
			return DATE_TIME_PARSER.parseDateTime(value.toString());
		}
		if (type.isInstance(value))
			return value;
		try {
			if (value instanceof String)
				return JSON.readValue((String)value, type);
			return JSON.convertValue(value, type);
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	private Object toNumber(Class<?> type, Object value) {
		Number n;
		if (value instanceof Number) {
			n = (Number)value;
		} else if (value instanceof Boolean) {
			n = (Boolean)value ? 1 : 0;
		} else {
			String s = value.toString().trim();
			if (s.matches("-?\\d+"))
				n = Long.parseLong(s);
			else
				n = Double.parseDouble(s);
		}
		if (type == int.class || type == Integer.class)
			return n.intValue();
		if (type == long.class || type == Long.class)
			return n.longValue();
		if (type == short.class || type == Short.class)
			return n.shortValue();
		if (type == byte.class || type == Byte.class)
			return n.byteValue();
		if (type == float.class || type == Float.class)
			return n.floatValue();
		if (type == double.class || type == Double.class)
			return n.doubleValue();
		if (type == BigDecimal.class)
			return BigDecimal.valueOf(n.doubleValue());
		if (type == BigInteger.class)
			return BigInteger.valueOf(n.longValue());
		return n;
	}

	/**
	 * Finds the enum constant for a string: a public static method
	 * fromStringValue(String) if the enum has one, otherwise the constant
	 * whose toString() or name() equals the string.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object toEnum(Class<?> type, String value) {
		try {
			Method method = type.getMethod("fromStringValue", String.class);
			if (Modifier.isStatic(method.getModifiers()))
				return method.invoke(null, value);
		} catch (NoSuchMethodException ex) {
			// use the constants
		} catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
		for (Object constant : type.getEnumConstants()) {
			if (constant.toString().equals(value))
				return constant;
		}
		return Enum.valueOf((Class<Enum>)type, value);
	}
}
