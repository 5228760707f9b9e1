/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * base class of objects whose toString() gives their JSON code. */
package eu.woolplatform.utils.json;

public class JsonObject {

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Returns the JSON code of the specified object.
	 */
	public static String toString(Object obj) {
		return JsonMapper.generate(obj);
	}
}
