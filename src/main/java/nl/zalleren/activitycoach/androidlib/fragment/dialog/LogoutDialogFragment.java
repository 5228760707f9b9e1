/*
 * Runs the sign-out sequence behind a dialog. onCreate starts a final R2D2 database sync; when it
 * completes, push-token unregistration is posted through FcmTokenRegistrationRunner; when that
 * completes, the dialog dismisses itself and runs the optional postLogout callback. An error in
 * either step cancels the sync, shows the failure text and reveals retry and force-close buttons.
 * Retry restarts the whole sequence from the sync, and force close jumps straight to the
 * completion step. The destroyed flag, set in onDestroy, turns the completion and error handlers
 * into no-ops once the fragment is gone.
 */
package nl.zalleren.activitycoach.androidlib.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import eu.woolplatform.utils.schedule.Job;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachDialogFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.service.FcmTokenRegistrationRunner;
import nl.zalleren.activitycoach.androidlib.service.R2D2DatabaseSynchronizer;
import nl.zalleren.activitycoach.androidlib.view.WaitCycle;

/**
 * A dialog that shows a text while synchronizing the R2D2 database and
 * unregistering push notifications.
 */
public class LogoutDialogFragment extends ActivityCoachDialogFragment {
	private TextView textView;
	private WaitCycle waitCycle;
	private Button forceCloseButton;
	private Button retryButton;
	/**
	 * Runs after dismissal on both a successful and a forced sign-out; when it is null the dialog
	 * is only dismissed.
	 */
	private Runnable postLogout = null;
	private boolean destroyed;
	/**
	 * The sync in progress, kept so that onDestroy or an error can cancel it; null when no sync is
	 * running.
	 */
	private R2D2DatabaseSynchronizer r2d2Sync = null;

	public void setPostLogout(Runnable postLogout) {
		this.postLogout = postLogout;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(
				R.layout.fragment_logout_dialog, null);
		Context context = getContext();

		builder.setView(dialogView);

		textView = dialogView.findViewById(R.id.text);
		textView.setText(I18n.t(context, "signout_wait"));

		waitCycle = dialogView.findViewById(R.id.wait_cycle);

		Button cancel = dialogView.findViewById(R.id.cancel);
		// Cancel only dismisses the dialog, so postLogout is not run.
		cancel.setOnClickListener(view -> dismiss());

		forceCloseButton = dialogView.findViewById(R.id.force_close);
		forceCloseButton.setText(I18n.t(context, "force_signout"));
		// Force close skips sync and unregistration and runs the same completion as a successful
		// sign-out.
		forceCloseButton.setOnClickListener(view ->
				onUnregisterPushComplete());

		retryButton = dialogView.findViewById(R.id.retry);
		retryButton.setText(I18n.t(context, "retry"));
		retryButton.setOnClickListener(view -> onRetryClick());

		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The sync starts when the fragment is created, before onCreateDialog builds the views.
		r2d2Sync = new R2D2DatabaseSynchronizer(getContext());
		r2d2Sync.startSync(R2D2DatabaseSynchronizer.SyncType.FINAL_SYNC,
				new SyncListener());
	}

	@Override
	public void onDestroy() {
		// Set before cancelling so that callbacks arriving during or after cancellation are
		// ignored.
		destroyed = true;
		if (r2d2Sync != null) {
			r2d2Sync.cancel();
			r2d2Sync = null;
		}
		super.onDestroy();
	}

	/**
	 * Second step, reached only after the sync reported completion.
	 */
	private void onSyncComplete() {
		if (destroyed) {
			return;
		}
		Context context = getContext();
		FcmTokenRegistrationRunner runner =
				FcmTokenRegistrationRunner.getInstance();
		runner.postUnregister(context,
				new FcmTokenRegistrationRunner.RegistrationListener() {
			@Override
			public void jobCompleted(Job job) {
				onUnregisterPushComplete();
			}

			@Override
			public void jobCancelled(Job job) {}

			@Override
			public void jobError(Job job, Exception exception) {
				// Unregistration errors share the sync error screen, so a retry repeats the sync
				// as well.
				handleSyncError();
			}
		});
	}

	private void onUnregisterPushComplete() {
		if (destroyed) {
			return;
		}
		dismiss();
		if (postLogout != null) {
			postLogout.run();
		}
	}

	private void handleSyncError() {
		if (destroyed) {
			return;
		}
		// The failed synchronizer is cancelled and dropped so that a retry starts with a new one.
		if (r2d2Sync != null) {
			r2d2Sync.cancel();
			r2d2Sync = null;
		}

		Context context = getContext();
		// These three visibility changes switch to the failure state; onRetryClick reverses
		// exactly the same three.
		forceCloseButton.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		waitCycle.setVisibility(View.GONE);

		textView.setText(I18n.t(context, "signout_failed"));
		textView.invalidate();
	}

	private void onRetryClick() {
		Context context = getContext();
		forceCloseButton.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		waitCycle.setVisibility(View.VISIBLE);

		textView.setText(I18n.t(context, "signout_wait"));
		textView.invalidate();

		// Each attempt uses a new synchronizer, since the previous one was cancelled and cleared
		// in handleSyncError.
		r2d2Sync = new R2D2DatabaseSynchronizer(getContext());
		r2d2Sync.startSync(R2D2DatabaseSynchronizer.SyncType.FINAL_SYNC,
				new SyncListener());
	}

	/**
	 * Routes sync callbacks into the fragment. Cancellation needs no UI change because cancel is
	 * only called from onDestroy or handleSyncError.
	 */
	private class SyncListener implements R2D2DatabaseSynchronizer.SyncListener {
		@Override
		public void syncComplete() {
			onSyncComplete();
		}

		@Override
		public void syncCancelled() {}

		@Override
		public void syncError(Exception exception) {
			handleSyncError();
		}
	}
}
