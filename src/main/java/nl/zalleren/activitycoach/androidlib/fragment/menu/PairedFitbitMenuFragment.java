/*
 * Shows the settings screen for a paired Fitbit account: the connected account name, the kinds of
 * data the link may read, and the last tracker sync time, with buttons to pair again or to unpair.
 * Each onResume copies project and user from AppState, registers a local receiver for
 * linked-sensor changes and posts a ReadUpdateJob. That job calls readUpdate with its connection,
 * and ReadUpdateListener hands the finished job to onReadUpdate, which fills the views. An unlink
 * runs through a LinkedSensorSaver; while the linkedSensorSaver field holds it, further pair and
 * unpair clicks are ignored. onPause cancels the unlink and removes the receiver.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.format.RelativeDateFormatter;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MenuFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.fitbit.SetupFitbitFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkedSensorSpecs;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSampleTable;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PairedFitbitMenuFragment extends ActivityCoachFragment {
	/**
	 * Set from the current project code in onResume and read by the ReadUpdateJob constructor, so
	 * a job must be built only after onResume has set it.
	 */
	private String project;
	private String user;
	private BroadcastReceiver broadcastReceiver;
	private TextView accountTextView;
	private TextView trackingTextView;
	private TextView updateTextView;
	/**
	 * Non-null only while an unlink runs; it is cleared on success, on error, or by onPause after
	 * cancelling.
	 */
	private LinkedSensorSaver linkedSensorSaver = null;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_menu_paired_fitbit,
				container, false);
		
		AppState appState = AppState.getInstance();
		// Before the initial project sync has finished, the layout comes back with no texts or
		// listeners and the view fields stay null. onResume returns early in the same case, so no
		// update ever touches them.
		if (!appState.isInitialProjectSync()) {
			return root;
		}
		Context context = getContext();
		
		// Set the user
		user = appState.getUserid();
		
		// Set the clickable listeners
		root.findViewById(R.id.back).setOnClickListener((v) -> onBackClick());

		// Set the headers
		TextView headerView = root.findViewById(R.id.header);
		headerView.setText(I18n.t(context, "settings"));
		TextView subheaderView = root.findViewById(R.id.subheader);
		subheaderView.setText(I18n.t(context, "paired_devices"));

		// Initialize the texts and listeners for the fitbit data
		TextView accountLabelView = root.findViewById(R.id.account_label);
		// Uses I18n.ts so the label can be joined with the trailing colon.
		accountLabelView.setText(I18n.ts(context, "connected_account")
				+ ":");
		accountTextView = root.findViewById(R.id.account_value);

		TextView trackingLabelView = root.findViewById(R.id.tracking_label);
		trackingLabelView.setText(I18n.t(context, "fitbit_tracking"));
		trackingTextView = root.findViewById(R.id.tracking_value);

		TextView updateLabelView = root.findViewById(R.id.update_label);
		updateLabelView.setText(I18n.t(context, "menu_fitbit_last_sync"));
		updateTextView = root.findViewById(R.id.update_value);

		// Set the paired button texts and listeners
		Button pairButton = root.findViewById(R.id.pair_button);
		pairButton.setText(I18n.t(context, "pair_fitbit_again"));
		pairButton.setOnClickListener((v) -> onPairClick());

		// Set the unpair button text and listener
		Button unpairButton = root.findViewById(R.id.unpair_button);
		unpairButton.setText(I18n.t(context, "unpair_fitbit"));
		unpairButton.setOnClickListener((v) -> onUnpairClick());
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) {
			return;
		}
		Context context = getContext();
		project = appState.getProject().getCode();
		user = appState.getUserid();

		// Register broadcast listener to listen if the fitbit 
		// is unlinked
		broadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						updateLinkView();
				}
		};

		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, filter);
		// First load; the receiver only catches changes made after it was registered.
		updateLinkView();
	}

	@Override
	public void onPause() {
		Context context = getContext();
		// The receiver is null if onResume returned early before the sync, so there is nothing to
		// unregister.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
		if (linkedSensorSaver != null) {
			// Cancels an unlink still in progress; clearing the field lets the buttons work again
			// after a resume.
			linkedSensorSaver.cancel();
			linkedSensorSaver = null;
		}
		super.onPause();
	}

	private void updateLinkView() {
		postDatabaseJob(new ReadUpdateJob(), new ReadUpdateListener());
	}
	
	/**
	 * Runs on the database job's side with its connection: opens the project's sample database and
	 * selects one Fitbit update row whose user column equals the current user. The row is stored
	 * in job.update for onReadUpdate.
	 */
	private void readUpdate(ReadUpdateJob job, DatabaseConnection conn)
			throws DatabaseException {
		FitbitUpdateSampleTable table = new FitbitUpdateSampleTable();
		job.update = DatabaseLoader.initSampleDatabase(conn, project)
				.selectOne(table, new DatabaseCriteria.Equal("user", user),
				null);
	}

	/**
	 * Runs when the read job succeeds. If AppState no longer has a Fitbit link, the screen closes
	 * before any view is filled.
	 */
	private void onReadUpdate(ReadUpdateJob job) {
		Context context = getContext();
		LinkedSensor linkedSensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.FITBIT);
		if (linkedSensor == null) {
			onBackClick();
			return;
		}
		
		String connectedAccount = null;
		if (job.update != null) {
			connectedAccount = job.update.getUserProfileObject().getFullName();
		}
		// Falls back to an empty text when there is no sample or the profile has no full name.
		if (connectedAccount == null) {
			connectedAccount = "";
		}

		// Set the connected account
		accountTextView.setText(connectedAccount);
		accountTextView.invalidate();

		// Add the FITBIT trackers
		String trackingString = "";
		FitbitLinkedSensorSpecs specs = FitbitLinkedSensorSpecs.parse(
				linkedSensor);
		List<String> trackers = new ArrayList<>();
		// Maps read scopes to labels in a fixed order: steps, heart rate, sleep; other scopes are
		// ignored. For example, scopes sleep and activity give "steps, sleep" in translated form.
		// Unparsable specs leave the text empty.
		if (specs != null) {
			List<String> permissions = specs.getReadScopes();
			if (permissions.contains("activity")) {
				trackers.add(I18n.ts(context, "steps"));
			}
			if (permissions.contains("heartrate")) {
				trackers.add(I18n.ts(context, "heart_rate"));
			}
			if (permissions.contains("sleep")) {
				trackers.add(I18n.ts(context, "sleep"));
			}
		}
		// Joins the labels with ", ", so three labels give "A, B, C" and one label gives just "A".
		if (!trackers.isEmpty()) {
			StringBuilder str = new StringBuilder(trackers.get(0));
			for (int i = 1; i < trackers.size(); i++) {
				str.append(", ").append(trackers.get(i));
			}
			trackingString = str.toString();
		}
		trackingTextView.setText(trackingString);
		trackingTextView.invalidate();

		// Update the last update date
		DateTime updateDateTime = null;
		if (job.update != null) {
			updateDateTime = job.update.getLastTrackerSyncTime();
		}
		// Converts the sync time to the device's default zone so both the date and the time show
		// local values.
		if (updateDateTime != null) {
			updateDateTime = updateDateTime.withZone(
					DateTimeZone.getDefault());
		}

		// If there is a data point display the date time
		String updateString;
		if (updateDateTime== null) {
			updateString = I18n.ts(context, "none");
		} else {
			// The relative formatter is given today's date to render the sync date relative to it.
			// The short-format time is then appended after a space.
			LocalDate currentDate = new LocalDate();
			I18nDateFormatter dateFormatter = new I18nDateFormatter(context,
					I18n.ts(context, "medium_date_format"));
			RelativeDateFormatter dateTextFormatter = new RelativeDateFormatter(
					getContext(), currentDate, dateFormatter);
			DateTimeFormatter timeFormat = DateTimeFormat.forPattern(
					I18n.ts(context, "short_time_format"));
			updateString = dateTextFormatter.format(
							updateDateTime.toLocalDate()) + " "
					+ timeFormat.print(updateDateTime);
		}
		updateTextView.setText(updateString);
		updateTextView.invalidate();
	}

	/**
	 * Pops the most recent entry of the menu fragment's child back stack. It is also used to leave
	 * after a successful unlink or when the link is missing.
	 */
	private void onBackClick() {
		MainActivity mainActivity = (MainActivity) getActivity();
		MenuFragment menu = mainActivity.getMenuFragment();
		FragmentManager fm = menu.getChildFragmentManager();
		fm.popBackStack();
	}
	
	private void onPairClick() {
		postClickHandler(this::performPairClick);
	}

	private void performPairClick() {
		// Ignored while an unlink is in progress.
		if (linkedSensorSaver != null) {
			return;
		}

		// Remove this fragment so that we replace it with the SetupFitbitFragment
		MainActivity mainActivity = (MainActivity) getActivity();
		MenuFragment menu = mainActivity.getMenuFragment();
		SetupFitbitFragment fragment = new SetupFitbitFragment();

		FragmentManager fm = menu.getChildFragmentManager();
		// This screen's entry is popped before the setup fragment is added in a new back-stack
		// entry, so going back from setup skips this screen.
		fm.popBackStack();
		FragmentTransaction tr = fm.beginTransaction();
		tr.add(R.id.fragment_menu_list, fragment);
		tr.addToBackStack(null);
		tr.commit();
	}

	private void onUnpairClick() {
		postClickHandler(this::performUnpairClick);
	}

	private void performUnpairClick() {
		if (linkedSensorSaver != null) {
			return;
		}

		// Unlink the linked sensor
		LinkedSensor linkedSensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.FITBIT);
		// The link is already gone, so there is nothing to unlink and the screen closes.
		if (linkedSensor == null) {
			onBackClick();
			return;
		}
		// The field is set before the unlink starts so that repeated clicks return early.
		linkedSensorSaver = new LinkedSensorSaver(getContext());
		linkedSensorSaver.unlinkSensor(linkedSensor, new UnlinkListener());
	}

	/**
	 * Clearing the saver allows a retry; the message is shown as a short toast.
	 */
	private void onUnlinkSensorError(CharSequence message) {
		linkedSensorSaver = null;
		ToastManager.showToast((MainActivity) getActivity(), message, ToastManager.LENGTH_SHORT);
	}

	private void onUnlinkSuccess() {
		linkedSensorSaver = null;
		onBackClick();
	}

	private class UnlinkListener implements LinkedSensorSaver.ResultListener {
		@Override
		public void onComplete(LinkedSensor linkedSensor) {
			onUnlinkSuccess();
		}

		@Override
		public void onUnlinkError(String errorMessage) {
			onUnlinkSensorError(errorMessage);
		}

		@Override
		public void onSaveError(Exception error) {
			// An IOException is reported as a network error, and any other exception as an
			// unexpected error.
			Context context = getContext();
			if (error instanceof IOException) {
				onUnlinkSensorError(I18n.t(context, "network_error"));
			} else {
				onUnlinkSensorError(I18n.t(context, "unexpected_error"));
			}
		}
	}

	/**
	 * Captures project and user when it is built and carries the read sample from readUpdate to
	 * onReadUpdate; the job result itself is always null.
	 */
	private class ReadUpdateJob extends DatabaseJob<Object> {
		private FitbitUpdateSample update = null;

		public ReadUpdateJob() {
			super(PairedFitbitMenuFragment.this.project,
					PairedFitbitMenuFragment.this.user);
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String project, String user) throws DatabaseException {
			readUpdate(this, conn);
			return null;
		}
	}

	/**
	 * Errors go to DatabaseJobErrorAdapter with the activity. On success the job is cast back to
	 * read its sample.
	 */
	private class ReadUpdateListener extends DatabaseJobErrorAdapter<Object> {
		public ReadUpdateListener() {
			super((MainActivity) PairedFitbitMenuFragment.this.getActivity());
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onReadUpdate((ReadUpdateJob) job);
		}
	}
}
