/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * log helpers. */
package eu.woolplatform.utils.log;

public class LogUtils {

	/**
	 * Returns a string with the hexadecimal values of the bytes, for example "[01 a2 ff]".
	 */
	public static String bytesToString(byte[] bytes) {
		if (bytes == null)
			return "null";
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				result.append(' ');
			result.append(String.format("%02x", bytes[i] & 0xff));
		}
		result.append(']');
		return result.toString();
	}
}
