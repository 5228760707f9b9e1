package nl.zalleren.r2d2.client.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Error body of an R2D2 server response with an error status, for example
 * {"code": "INVALID_CREDENTIALS", "message": "...", "fieldErrors": []}.
 * Unknown properties make parsing fail, so that R2D2ProjectClient can tell an
 * HttpError body from other error content.
 */
public class HttpError {
	private String code = null;
	private String message = null;
	private List<HttpFieldError> fieldErrors = new ArrayList<>();

	public HttpError() {
	}

	public HttpError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<HttpFieldError> getFieldErrors() {
		return fieldErrors;
	}

	public void setFieldErrors(List<HttpFieldError> fieldErrors) {
		this.fieldErrors = fieldErrors;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		if (code != null)
			result.append(code);
		if (message != null && !message.isEmpty()) {
			if (result.length() > 0)
				result.append(": ");
			result.append(message);
		}
		for (HttpFieldError error : fieldErrors) {
			result.append("\n").append(error.getField()).append(": ")
					.append(error.getMessage());
		}
		return result.toString();
	}

	/**
	 * Error in one input field of a request.
	 */
	public static class HttpFieldError {
		private String field = null;
		private String message = null;

		public HttpFieldError() {
		}

		public HttpFieldError(String field, String message) {
			this.field = field;
			this.message = message;
		}

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
}
