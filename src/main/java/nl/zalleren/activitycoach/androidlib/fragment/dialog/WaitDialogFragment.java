/*
 * Shows a WaitProcess's wait text with a spinner while the process's run method executes on a new
 * background thread, then switches on the UI thread to the process's result text and button label.
 * The button cancels a process that is still running, dismisses the dialog and forwards the click
 * to the process's own listener. The flags procRunning and destroyed link the lifecycle to the
 * thread. destroyed keeps the result from being posted after onDestroy, and procRunning makes
 * cancel happen at most once and never after the result has been applied.
 */
package nl.zalleren.activitycoach.androidlib.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachDialogFragment;
import nl.zalleren.activitycoach.androidlib.view.WaitCycle;

/**
 * Dialog that shows that an action is running in the background. Upon
 * completion, a text is shown with a button.
 */
public class WaitDialogFragment extends ActivityCoachDialogFragment {
	/**
	 * Must be set through setWaitProcess before the dialog is created; otherwise onCreateDialog
	 * returns an empty dialog and starts no thread.
	 */
	private WaitProcess waitProcess;

	private TextView textView;
	private WaitCycle waitCycle;
	private Button button;
	/**
	 * Starts true and is cleared either by cancelling or by applying the result, so
	 * cancelWaitProcess acts at most once.
	 */
	private boolean procRunning = true;
	private boolean destroyed = false;

	public WaitDialogFragment() {
	}

	public WaitProcess getWaitProcess() {
		return waitProcess;
	}

	public void setWaitProcess(WaitProcess waitProcess) {
		this.waitProcess = waitProcess;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(
				R.layout.fragment_wait_dialog, null);
		// With no process there is nothing to run, so a dialog without the inflated view is
		// returned.
		if (waitProcess == null) {
			return builder.create();
		}
		builder.setView(dialogView);

		textView = dialogView.findViewById(R.id.text);
		textView.setText(waitProcess.getWaitText());
		waitCycle = dialogView.findViewById(R.id.wait_cycle);

		button = dialogView.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleButtonClick();
			}
		});

		// A new thread is started each time onCreateDialog runs with a process set.
		Thread procThread = new Thread() {
			@Override
			public void run() {
				waitProcess.run();

				Activity activity = getActivity();
				// Nothing is posted once the fragment is destroyed or detached; getActivity
				// returns null after detach.
				if (destroyed || activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setWaitProcessResult();
					}
				});
			}
		};
		procThread.start();

		return builder.create();
	}

	@Override
	public void onDestroy() {
		// Setting the flag first means that a thread which finishes run afterwards sees it and
		// posts no result.
		destroyed = true;
		cancelWaitProcess();
		super.onDestroy();
	}

	private void handleButtonClick() {
		// Cancelling first stops a running process; once the result is shown, procRunning is false
		// and cancel is skipped.
		cancelWaitProcess();
		dismiss();

		View.OnClickListener listener =
				waitProcess.getOnResultButtonClickListener();
		if (listener != null) {
			listener.onClick(button);
		}
	}

	private void cancelWaitProcess() {
		if (procRunning && waitProcess != null) {
			waitProcess.cancel();
			AppComponents.getLogger("ActivityCoach").debug(
					"WaitDialogFragment cancelled wait process: " +
							waitProcess.getClass().getName());
			procRunning = false;
		}
	}

	/**
	 * Runs on the UI thread. Clearing procRunning here means a later button click or onDestroy no
	 * longer cancels a finished process.
	 */
	private void setWaitProcessResult() {
		procRunning = false;

		textView.setText(waitProcess.getResultText());
		textView.invalidate();

		waitCycle.setVisibility(View.GONE);

		button.setText(waitProcess.getResultButtonText());
		button.invalidate();
	}
}
