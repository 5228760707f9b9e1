/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * token of JSON code read by JsonObjectStreamReader. */
package eu.woolplatform.utils.json;

public class JsonAtomicToken {
	public enum Type {
		START_OBJECT,
		END_OBJECT,
		START_LIST,
		END_LIST,
		OBJECT_KEY_VALUE_SEPARATOR,
		OBJECT_PAIR_SEPARATOR,
		LIST_ITEM_SEPARATOR,
		STRING,
		NUMBER,
		BOOLEAN,
		NULL
	}

	private Type type;
	private Object value;

	/**
	 * @param type the token type
	 * @param value the value: a String for STRING, an Integer, Long or Double for NUMBER, a
	 * Boolean for BOOLEAN, otherwise null
	 */
	public JsonAtomicToken(Type type, Object value) {
		this.type = type;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Returns the token as JSON code.
	 */
	@Override
	public String toString() {
		switch (type) {
		case START_OBJECT:
			return "{";
		case END_OBJECT:
			return "}";
		case START_LIST:
			return "[";
		case END_LIST:
			return "]";
		case OBJECT_KEY_VALUE_SEPARATOR:
			return ":";
		case OBJECT_PAIR_SEPARATOR:
		case LIST_ITEM_SEPARATOR:
			return ",";
		case STRING:
			return JsonMapper.generate(value);
		default:
			return String.valueOf(value);
		}
	}
}
