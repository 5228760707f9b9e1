package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

/**
 * <p>
 * A default implementation of {@link R2D2ClientJobListener} which shows a
 * message to the user if an unexpected exception occurred.
 *
 * @param <T> the type returned by the R2D2 client job if successful
 */
public class R2D2ClientJobErrorAdapter<T> extends R2D2ClientJobAdapter<T> {
	private MainActivity activity;

	/**
	 * Constructs a new R2D2 client job error adapter.
	 *
	 * @param activity the activity for which to display an error message
	 */
	public R2D2ClientJobErrorAdapter(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * onJobFinished is called after every outcome, success and cancellation included, so a
	 * subclass can undo UI state in one place.
	 */
	@Override
	public void onSuccess(R2D2ClientJob<T> job, T result) {
		onJobFinished();
	}

	@Override
	public void onCancelled(R2D2ClientJob<T> job) {
		onJobFinished();
	}

	@Override
	public void onR2D2ClientException(R2D2ClientJob<T> job,
			R2D2ClientException e) {
		// The toast is shown before onJobFinished runs.
		showUnexpectedError();
		onJobFinished();
	}

	@Override
	public void onHttpClientException(R2D2ClientJob<T> job,
			HttpClientException e) {
		showUnexpectedError();
		onJobFinished();
	}

	@Override
	public void onParseException(R2D2ClientJob<T> job, ParseException e) {
		showUnexpectedError();
		onJobFinished();
	}

	/**
	 * An IOException is reported as network_error; the other three failure types share
	 * unexpected_error.
	 */
	@Override
	public void onIOException(R2D2ClientJob<T> job, IOException e) {
		showNetworkError();
		onJobFinished();
	}

	/**
	 * Is called when the job has finished, either as a success or an error.
	 * Override this method if you want to, for example, hide a progress
	 * indicator.
	 */
	public void onJobFinished() {
	}

	private void showUnexpectedError() {
		ToastManager.showToast(activity,
				I18n.t(activity, "unexpected_error"), ToastManager.LENGTH_SHORT);
	}

	private void showNetworkError() {
		ToastManager.showToast(activity,
				I18n.t(activity, "network_error"), ToastManager.LENGTH_SHORT);
	}
}
