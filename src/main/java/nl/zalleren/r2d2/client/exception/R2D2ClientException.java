/*
 * Combines the HTTP status code, optional status text and HttpError body into one exception
 * message, and keeps all three so callers can read the parts separately.
 */
package nl.zalleren.r2d2.client.exception;

/**
 * Thrown when the R2D2 server answers a request with an error status and an
 * {@link HttpError HttpError} body.
 */
public class R2D2ClientException extends Exception {
	private static final long serialVersionUID = 1L;

	private int statusCode;
	private String statusMessage;
	private HttpError httpError;

	public R2D2ClientException(int statusCode, String statusMessage,
			HttpError httpError) {
		super(createMessage(statusCode, statusMessage, httpError));
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.httpError = httpError;
	}

	/**
	 * For example, status 401 with status text "Unauthorized" and code INVALID_CREDENTIALS with an
	 * empty message gives "HTTP 401 Unauthorized: INVALID_CREDENTIALS".
	 */
	private static String createMessage(int statusCode, String statusMessage,
			HttpError httpError) {
		String result = "HTTP " + statusCode;
		if (statusMessage != null && !statusMessage.isEmpty())
			result += " " + statusMessage;
		// The error body must not be null, since toString is called on it here.
		String error = httpError.toString();
		if (!error.isEmpty())
			result += ": " + error;
		return result;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public HttpError getHttpError() {
		return httpError;
	}
}
