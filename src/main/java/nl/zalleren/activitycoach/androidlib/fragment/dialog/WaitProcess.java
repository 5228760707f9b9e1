package nl.zalleren.activitycoach.androidlib.fragment.dialog;

import android.view.View;

/**
 * The functions that must be implemented for an indefinite wait process
 * in a {@link WaitDialogFragment}.
 */
public interface WaitProcess {
	/**
	 * Returns the text to show during the wait.
	 *
	 * @return The text
	 */
	String getWaitText();

	/**
	 * Returns the text to show when the process has finished.
	 *
	 * @return The text
	 */
	String getResultText();

	/**
	 * Returns the text for the result button.
	 *
	 * @return The text
	 */
	String getResultButtonText();

	/**
	 * Returns the {@link View.OnClickListener} to call when the result
	 * button is clicked.
	 *
	 * @return The listener or null
	 */
	View.OnClickListener getOnResultButtonClickListener();

	/**
	 * Runs the wait process. This is called on a background thread.
	 */
	void run();

	/**
	 * Cancels the wait process.
	 */
	void cancel();
}
