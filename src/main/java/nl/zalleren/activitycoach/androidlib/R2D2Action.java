package nl.zalleren.activitycoach.androidlib;

import android.os.Handler;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

import org.slf4j.Logger;

/**
 * Runs run(client) on a new thread and reports the outcome through a Handler on the thread that
 * created the action, so that thread needs a Looper. Every outcome calls onActionComplete first,
 * then one specific callback. The single client is closed after the run, so start should be called
 * only once.
 */
public abstract class R2D2Action {
	private boolean success = false;
	private R2D2ClientException authenticationError = null;
	private Exception unexpectedError = null;
	private Exception networkError = null;
	private ActionException actionError = null;
	private boolean cancelled = false;
	private final Object lock = new Object();
	private Handler handler = new Handler();
	private Logger logger = AppComponents.getLogger(getClass().getSimpleName());

	private R2D2Client client;
	private String token;

	/**
	 * The token and base URL are read here at construction, not at start.
	 */
	public R2D2Action() {
		token = AppState.getInstance().getToken();
		String r2d2Url = MobileAppConfig.getInstance().getR2D2BaseUrl();
		client = new R2D2Client(r2d2Url);
	}

	public void start() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				runThread();
			}
		};
		thread.start();
	}

	/**
	 * Only the first call has effect. The client is closed on a new thread, so cancel returns
	 * without waiting for the close. After cancel, any declared exception or normal return from
	 * run is reported as onCancelled.
	 */
	public void cancel() {
		synchronized (lock) {
			if (cancelled) return;
			cancelled = true;
			Thread thread = new Thread() {
				@Override
				public void run() {
					client.close();
				}
			};
			thread.start();
		}
	}

	public boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public R2D2ClientException getAuthenticationError() {
		return authenticationError;
	}

	public Exception getUnexpectedError() {
		return unexpectedError;
	}

	public Exception getNetworkError() {
		return networkError;
	}

	public ActionException getActionError() {
		return actionError;
	}

	private void runThread() {
		// The client is closed even when run throws an unchecked exception, but only the declared
		// exceptions get a callback.
		try {
			runWithClient(client);
		}
		finally {
			client.close();
		}
	}

	private void runWithClient(R2D2Client client) {
		// Every request carries the token in the X-Auth-Token header.
		client.setAuthToken("X-Auth-Token", token);

		try {
			run(client);
		}
		catch (R2D2ClientException e) {
			postHandleR2D2Error(e);
			return;
		}
		catch (HttpClientException | IOException e) {
			postHandleNetworkError(e);
			return;
		}
		catch (ParseException e) {
			postHandleParseError(e);
			return;
		}
		catch (ActionException e) {
			postHandleActionError(e);
			return;
		}

		handler.post(() -> {
			// Cancellation is checked when the result is delivered. A run that finished before a
			// late cancel still reports cancelled if the cancel comes before delivery.
			if (cancelled) {
				handleCancelled();
			}
			else {
				handleSuccess();
			}
		});
	}

	private void postHandleR2D2Error(R2D2ClientException e) {
		handler.post(() -> {
			if (cancelled) {
				handleCancelled();
			}
			else {
				handleR2D2Error(e);
			}
		});
	}

	private void handleR2D2Error(R2D2ClientException e) {
		// HTTP 401 counts as an authentication error. Every other R2D2 status counts as
		// unexpected.
		if (e.getStatusCode() == 401) {
			logger.error("R2D2 authentication error: " + e.getMessage(), e);
			authenticationError = e;
			onActionComplete(false);
			onAuthenticationError(e);
		}
		else {
			logger.error("R2D2 error: " + e.getMessage(), e);
			unexpectedError = e;
			onActionComplete(false);
			onUnexpectedError(e);
		}
	}

	private void postHandleParseError(ParseException e) {
		handler.post(() -> {
			if (cancelled) {
				handleCancelled();
			}
			else {
				handleParseError(e);
			}
		});
	}

	private void handleParseError(ParseException e) {
		logger.error("Response parse error: " + e.getMessage(), e);
		unexpectedError = e;
		onActionComplete(false);
		onUnexpectedError(e);
	}

	private void postHandleNetworkError(Exception e) {
		handler.post(() -> {
			if (cancelled) {
				handleCancelled();
			}
			else {
				handleNetworkError(e);
			}
		});
	}

	private void handleNetworkError(Exception e) {
		logger.error("R2D2 network error: " + e.getMessage(), e);
		networkError = e;
		onActionComplete(false);
		onNetworkError(e);
	}

	private void postHandleActionError(ActionException e) {
		handler.post(() -> {
			if (cancelled) {
				handleCancelled();
			}
			else {
				handleActionError(e);
			}
		});
	}

	private void handleActionError(ActionException e) {
		logger.error("R2D2 action error: " + e.getMessage(), e);
		actionError = e;
		onActionComplete(false);
		onActionError(e);
	}

	private void handleCancelled() {
		onActionComplete(false);
		onCancelled();
	}

	private void handleSuccess() {
		// Set before the callbacks, so isSuccess already returns true inside them.
		success = true;
		onActionComplete(true);
		onSuccess();
	}

	/**
	 * Override this method to run the action. The action should run entirely
	 * from within this method. Any of the provided exceptions can be thrown
	 * from this method, and the error handlers will be invoked when this
	 * happens with the relevant error.
	 *
	 * If the action is cancelled, the thrown error can be anything, and the
	 * {@link #onCancelled()} method will be executed.
	 *
	 * @param client an R2D2Client instance.
	 */
	public abstract void run(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException, ActionException;

	public void onActionComplete(boolean success) {
	}

	public void onSuccess() {
	}

	public void onAuthenticationError(R2D2ClientException e) {
	}

	/**
	 * Called when an unexpected error has occurred, which is anything that is
	 * not an authentication error, a network error or an action error. A parse
	 * error is considered an unexpected error, as well as an R2D2 error other
	 * than an authentication error (except when the action was cancelled).
	 */
	public void onUnexpectedError(Exception e) {
	}

	public void onNetworkError(Exception e) {
	}

	/**
	 * Called when an action-specific error has occurred. This error can be
	 * thrown from the {@link #run(R2D2Client)} method by using the {@link
	 * ActionException} class.
	 */
	public void onActionError(ActionException e) {
	}

	public void onCancelled() {
	}

	public static class ActionException extends Exception {
		public ActionException() {
		}

		public ActionException(String message) {
			super(message);
		}

		public ActionException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
