/*
 * Lets the user type a glucose reading on a numeric keypad and stores it, stamped with the current
 * time, in the manual_glucose table of the sample database. Save checks the entry in tenths and
 * posts a SaveSampleJob. The screen closes by popping the main fragment's child back stack only
 * after the posted click handler has run and the job has succeeded. Destroying the fragment sends
 * a local broadcast so other components can react to the input closing.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.scaled.NumericInputView;
import nl.zalleren.activitycoach.androidlib.view.scaled.NumericKeyPad;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterViewUtils;
import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ManualGlucoseInputFragment extends ActivityCoachFragment {
	/**
	 * String.valueOf on a Class includes its "class " prefix, so the action is that text followed
	 * by .DIALOG_CLOSED.
	 */
	public static final String ACTION_DIALOG_CLOSED =
			String.valueOf(ManualGlucoseInputFragment.class) + ".DIALOG_CLOSED";
	/**
	 * Limits are in tenths of the displayed unit, so the accepted range is 0.6 to 33.3.
	 */
	private static final int MIN_VALUE = 6;
	private static final int MAX_VALUE = 333;

	private NumericInputView numInput;
	private TextView inputErrorView;
	private TextView currDateView;
	private LocalDate currentDate;
	private String user;
	private String project;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_manual_glucose_input,
				container, false);
		Context context = getContext();
		// If the project main fragment is not visible the view is returned unwired, with no
		// keypad, buttons, user or project set.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return ret;
		AppState state = AppState.getInstance();
		project = state.getProject().getCode();
		user = state.getUserid();

		numInput = ret.findViewById(R.id.numeric_input);
		inputErrorView = ret.findViewById(R.id.input_error);
		currDateView = ret.findViewById(R.id.current_date);
		currentDate = new LocalDate();
		TextView headerView = ret.findViewById(R.id.header);
		headerView.setText(I18n.t(context, "project_zgtdiameter_enter_day_curve"));
		TextView unitView = ret.findViewById(R.id.glucose_unit);
		unitView.setText(I18n.t(context, "project_zgtdiameter_glucose_unit"));
		// A date change only updates the date label; a saved sample uses the time at which save is
		// pressed, not this date.
		addOnDateChangedListener((date) -> setCurrentDate(currentDate, date));
		NumericKeyPad numKeyPad = ret.findViewById(R.id.numeric_keypad);
		numKeyPad.setOnKeyPressListener(numInput);
		View backButton = ret.findViewById(R.id.back);
		backButton.setOnClickListener((view) -> onBackClick());
		View saveButton = ret.findViewById(R.id.save);
		saveButton.setOnClickListener((view) -> onSaveClick());

		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalDate newCurrentDate = new LocalDate();
		setCurrentDate(currentDate, newCurrentDate);
	}

	private void setCurrentDate(LocalDate oldDate, LocalDate newDate) {
		currentDate = newDate;
		ZGTDiameterViewUtils.showCurrentDate(getContext(), newDate, newDate,
				currDateView);
	}

	private void onBackClick() {
		postClickHandler(() -> performBackClick());
	}

	private void performBackClick() {
		MainActivity activity = (MainActivity)getActivity();
		activity.getMainFragment().getChildFragmentManager()
				.popBackStackImmediate();
	}

	private void onSaveClick() {
		inputErrorView.setVisibility(View.GONE);
		String str = numInput.getNormalizedValue();
		double dValue = Double.parseDouble(str);
		// Converted to tenths with rounding: 7.25 becomes 72.5 and then 73, which is the value
		// that is stored and checked.
		int intValue = (int)Math.round(dValue * 10);
		if (intValue < MIN_VALUE || intValue > MAX_VALUE) {
			// The limits are shown in the unit the user typed, so 6 and 333 appear as 0.6 and 33.3
			// with the locale's decimal separator.
			NumberFormat format = new DecimalFormat("0.0");
			Context context = getContext();
			String msg = I18n.ts(context,
					"project_zgtdiameter_glucose_input_invalid");
			msg = String.format(msg, format.format(MIN_VALUE / 10.0),
					format.format(MAX_VALUE / 10.0));
			inputErrorView.setText(msg);
			inputErrorView.invalidate();
			inputErrorView.setVisibility(View.VISIBLE);
			return;
		}
		DateTime now = new DateTime();
		UShortSample sample = new UShortSample(user, now, intValue);
		SaveSampleJob saveJob = new SaveSampleJob(sample);
		// The posted click handler and the database job can finish in either order; each sets its
		// own flag and calls performSaveClick.
		postClickHandler(() -> {
			saveJob.clicked = true;
			performSaveClick(saveJob);
		});
		postDatabaseJob(saveJob, new SaveSampleListener());
	}

	private void saveSample(DatabaseConnection conn, UShortSample sample)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		db.insert("manual_glucose", sample);
	}

	private void onSaveSample(SaveSampleJob job) {
		job.saved = true;
		performSaveClick(job);
	}

	private void performSaveClick(SaveSampleJob saveJob) {
		// Returns early until both flags are set, so the screen closes only after the later of the
		// two callbacks.
		if (!saveJob.saved || !saveJob.clicked) return;
		performBackClick();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager bcastManager = LocalBroadcastManager.getInstance(
				getContext());
		// Sent on every destroy, whether the screen was left by back, by save or some other way.
		bcastManager.sendBroadcast(new Intent(ACTION_DIALOG_CLOSED));
		super.onDestroy();
	}

	private void showUnexpectedError() {
		MainActivity activity = (MainActivity)getActivity();
		ToastManager.showToast(activity, I18n.t(activity, "unexpected_error"),
				ToastManager.LENGTH_SHORT);
	}

	private class SaveSampleJob extends DatabaseJob<Object> {
		private UShortSample sample;
		/**
		 * Set by the click handler and by the job's success callback; performSaveClick needs both.
		 */
		private boolean clicked = false;
		private boolean saved = false;

		public SaveSampleJob(UShortSample sample) {
			super(project, user);
			this.sample = sample;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String userid) throws DatabaseException {
			saveSample(conn, sample);
			return null;
		}
	}

	private class SaveSampleListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			SaveSampleJob saveJob = (SaveSampleJob)job;
			onSaveSample(saveJob);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job,
				IOException exception) {
			// Not expected; show generic error message if this ever happens
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException exception) {
			showUnexpectedError();
		}
	}
}
