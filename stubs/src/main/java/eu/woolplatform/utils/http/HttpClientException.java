/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * HTTP error response (status not 2xx) received by HttpClient. */
package eu.woolplatform.utils.http;

public class HttpClientException extends Exception {
	private static final long serialVersionUID = 1L;

	private int statusCode;
	private String statusMessage;
	private String errorContent;

	/**
	 * @param statusCode the HTTP status code
	 * @param statusMessage the HTTP status message (can be null)
	 * @param errorContent the content of the error response (empty if there is none)
	 */
	public HttpClientException(int statusCode, String statusMessage,
			String errorContent) {
		super("HTTP error " + statusCode +
				(statusMessage == null ? "" : " " + statusMessage) +
				(errorContent.isEmpty() ? "" : ": " + errorContent));
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.errorContent = errorContent;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getErrorContent() {
		return errorContent;
	}
}
