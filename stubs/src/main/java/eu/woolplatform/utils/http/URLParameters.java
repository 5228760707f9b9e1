/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * URL query parameters. */
package eu.woolplatform.utils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import eu.woolplatform.utils.exception.ParseException;

public class URLParameters {

	/**
	 * Returns the decoded query parameters of a URL. If the URL has no query, it returns an
	 * empty map.
	 *
	 * @throws ParseException if the query contains an invalid encoding
	 */
	public static Map<String,String> extractParameters(String url)
			throws ParseException {
		Map<String,String> result = new LinkedHashMap<>();
		int start = url.indexOf('?');
		if (start == -1)
			return result;
		String query = url.substring(start + 1);
		int end = query.indexOf('#');
		if (end != -1)
			query = query.substring(0, end);
		if (query.isEmpty())
			return result;
		for (String param : query.split("&")) {
			if (param.isEmpty())
				continue;
			int sep = param.indexOf('=');
			String key = sep == -1 ? param : param.substring(0, sep);
			String value = sep == -1 ? "" : param.substring(sep + 1);
			try {
				result.put(decode(key),
						decode(value));
			} catch (IllegalArgumentException ex) {
				throw new ParseException("Invalid URL parameter \"" + param +
						"\": " + ex.getMessage(), ex);
			}
		}
		return result;
	}

	/**
	 * Returns a URL-encoded parameter string "key1=value1&key2=value2" in the order of the map.
	 */
	public static String getParameterString(Map<String,String> params) {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String,String> param : params.entrySet()) {
			if (result.length() > 0)
				result.append('&');
			result.append(encode(param.getKey()));
			result.append('=');
			if (param.getValue() != null) {
				result.append(encode(param.getValue()));
			}
		}
		return result.toString();
	}

	/**
	 * URL-encodes a string with UTF-8.
	 */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 not supported", ex);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 not supported", ex);
		}
	}
}
