/*
 * Wraps an HTTP failure from a GOAL call, as GOALClient's runWithClient does, so callers get the
 * raw HttpClientException and, when the error body parses, a GOALError.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;

public class GOALClientException extends Exception {
	private static final long serialVersionUID = 1L;
	private HttpClientException httpException;
	private GOALError goalError = null;

	public GOALClientException(HttpClientException ex) {
		super(ex.getMessage(), ex);
		this.httpException = ex;
		String errorBody = ex.getErrorContent();
		// A missing or unparsable error body leaves goalError null, so callers must null-check
		// getGoalError.
		if (errorBody != null) {
			try {
				goalError = JsonMapper.parse(errorBody, GOALError.class);
			} catch (ParseException ex2) {
				// ignore
			}
		}
	}

	public HttpClientException getHttpException() {
		return httpException;
	}

	public GOALError getGoalError() {
		return goalError;
	}
}
