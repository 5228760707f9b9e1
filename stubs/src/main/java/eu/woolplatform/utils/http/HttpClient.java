/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * one HTTP request over java.net.HttpURLConnection. */
package eu.woolplatform.utils.http;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

/**
 * Builds and runs one HTTP request. Set the method, headers, query parameters and body with the
 * builder methods, then read the response with readString(), readJson() or getResponse(). The
 * request is sent once, at the first read. A response status other than 2xx results in an
 * {@link HttpClientException} with the status and the error content. close() releases the
 * connection and can be called from another thread to abort a running request.
 */
public class HttpClient {
	private final Object lock = new Object();

	private String url;
	private String method = "GET";
	private Map<String,String> queryParams = new LinkedHashMap<>();
	private List<String[]> headers = new ArrayList<>();
	private ByteArrayOutputStream body = null;
	private String bodyContentType = null;
	private StringBuilder postParams = null;

	private HttpURLConnection connection = null;
	private boolean closed = false;
	private boolean responseRead = false;
	private HttpClientException responseError = null;

	public HttpClient(String url) {
		this.url = url;
	}

	/**
	 * Returns the URL including the query parameters.
	 */
	public String getUrl() {
		if (queryParams.isEmpty())
			return url;
		return url + (url.contains("?") ? "&" : "?") +
				URLParameters.getParameterString(queryParams);
	}

	public HttpClient setMethod(String method) {
		this.method = method;
		return this;
	}

	public HttpClient addHeader(String name, String value) {
		headers.add(new String[] { name, value });
		return this;
	}

	public HttpClient addQueryParam(String name, String value) {
		queryParams.put(name, value);
		return this;
	}

	/**
	 * Adds a parameter to a form-encoded request body
	 * (application/x-www-form-urlencoded).
	 */
	public HttpClient writePostParam(String name, String value) {
		if (postParams == null)
			postParams = new StringBuilder();
		else
			postParams.append('&');
		postParams.append(URLParameters.encode(name));
		postParams.append('=');
		postParams.append(URLParameters.encode(value));
		return this;
	}

	/**
	 * Writes the JSON code of the specified object to the request body
	 * (application/json).
	 */
	public HttpClient writeJson(Object obj) throws IOException {
		String json;
		try {
			json = JsonMapper.generate(obj);
		} catch (RuntimeException ex) {
			throw new IOException("Can't write JSON: " + ex.getMessage(), ex);
		}
		writeBody(json.getBytes(StandardCharsets.UTF_8),
				"application/json; charset=UTF-8");
		return this;
	}

	/**
	 * Writes bytes to the request body (application/octet-stream).
	 */
	public HttpClient writeBytes(byte[] bytes) throws IOException {
		writeBody(bytes, "application/octet-stream");
		return this;
	}

	private void writeBody(byte[] bytes, String contentType) {
		if (body == null) {
			body = new ByteArrayOutputStream();
			bodyContentType = contentType;
		}
		body.write(bytes, 0, bytes.length);
	}

	/**
	 * Sends the request if that was not done yet and returns the connection after the response
	 * has arrived, so the response headers can be read.
	 *
	 * @throws HttpClientException if the response status is not 2xx
	 * @throws IOException if a connection error occurs or the client was closed
	 */
	public HttpURLConnection getResponse() throws HttpClientException,
			IOException {
		HttpURLConnection conn;
		synchronized (lock) {
			if (closed)
				throw new IOException("HTTP client closed");
			if (responseError != null)
				throw responseError;
			if (connection != null)
				return connection;
			conn = (HttpURLConnection)new URL(getUrl()).openConnection();
			connection = conn;
		}
		conn.setRequestMethod(method);
		boolean hasContentType = false;
		for (String[] header : headers) {
			conn.addRequestProperty(header[0], header[1]);
			if (header[0].equalsIgnoreCase("Content-Type"))
				hasContentType = true;
		}
		byte[] content = null;
		String contentType = null;
		if (body != null) {
			content = body.toByteArray();
			contentType = bodyContentType;
		} else if (postParams != null) {
			content = postParams.toString().getBytes(StandardCharsets.UTF_8);
			contentType = "application/x-www-form-urlencoded; charset=UTF-8";
		}
		try {
			if (content != null) {
				if (!hasContentType)
					conn.setRequestProperty("Content-Type", contentType);
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(content);
				}
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				String errorContent = "";
				InputStream errorStream = conn.getErrorStream();
				if (errorStream != null) {
					try (InputStream in = errorStream) {
						errorContent = new String(readAll(in),
								getCharset(conn));
					}
				}
				HttpClientException error = new HttpClientException(status,
						conn.getResponseMessage(), errorContent);
				synchronized (lock) {
					responseError = error;
				}
				throw error;
			}
		} catch (IOException ex) {
			synchronized (lock) {
				if (closed)
					throw new IOException("HTTP client closed", ex);
			}
			throw ex;
		}
		return conn;
	}

	/**
	 * Sends the request and returns the response body as a string.
	 */
	public String readString() throws HttpClientException, IOException {
		HttpURLConnection conn = getResponse();
		synchronized (lock) {
			if (responseRead)
				throw new IOException("Response already read");
			responseRead = true;
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(readAll(in), getCharset(conn));
		} catch (IOException ex) {
			synchronized (lock) {
				if (closed)
					throw new IOException("HTTP client closed", ex);
			}
			throw ex;
		}
	}

	/**
	 * Sends the request and parses the JSON response body.
	 *
	 * @throws ParseException if the response is not valid JSON for the specified type
	 */
	public <T> T readJson(Class<T> type) throws HttpClientException,
			ParseException, IOException {
		return JsonMapper.parse(readString(), type);
	}

	/**
	 * Sends the request and parses the JSON response body.
	 *
	 * @throws ParseException if the response is not valid JSON for the specified type
	 */
	public <T> T readJson(TypeReference<T> type) throws HttpClientException,
			ParseException, IOException {
		return JsonMapper.parse(readString(), type);
	}

	/**
	 * Closes the connection. If a request is running in another thread, it is aborted. This
	 * method can be called more than once.
	 */
	public void close() {
		HttpURLConnection conn;
		synchronized (lock) {
			if (closed)
				return;
			closed = true;
			conn = connection;
		}
		if (conn != null)
			conn.disconnect();
	}

	private static Charset getCharset(HttpURLConnection conn) {
		String contentType = conn.getContentType();
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				param = param.trim();
				if (param.toLowerCase(Locale.ROOT).startsWith("charset=")) {
					try {
						return Charset.forName(param.substring(8).replace(
								"\"", "").trim());
					} catch (IllegalArgumentException ex) {
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
