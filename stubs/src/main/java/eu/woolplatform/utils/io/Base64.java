/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * Base64 encoding. */
package eu.woolplatform.utils.io;

public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data,
				android.util.Base64.NO_WRAP);
	}

	/**
	 * Decodes a Base64 string. An invalid string results in an IllegalArgumentException.
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
