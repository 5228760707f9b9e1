package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

/**
 * <p>
 * A default implementation of {@link DatabaseJobListener} which shows a message
 * to the user if an unexpected exception occurred.
 *
 * @param <T> the type returned by the database job if successful
 */
public class DatabaseJobErrorAdapter<T> extends DatabaseJobAdapter<T> {
	private MainActivity activity;

	/**
	 * Constructs a new database job error adapter.
	 *
	 * @param activity the activity for which to display an error message
	 */
	public DatabaseJobErrorAdapter(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Both failure kinds show the same unexpected_error toast; onSuccess and onCancelled stay the
	 * inherited no-ops.
	 */
	@Override
	public void onIOException(DatabaseJob<T> job, IOException e) {
		showUnexpectedError();
	}

	@Override
	public void onDatabaseException(DatabaseJob<T> job, DatabaseException e) {
		showUnexpectedError();
	}

	/**
	 * The message is looked up through I18n for the activity given to the constructor.
	 */
	private void showUnexpectedError() {
		ToastManager.showToast(activity,
				I18n.t(activity, "unexpected_error"), ToastManager.LENGTH_SHORT);
	}
}
