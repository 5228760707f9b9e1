/*
 * Shows a keypad screen for entering a new body weight, next to the current weight passed in as an
 * argument. Each key press updates the input view, then re-checks whether the entered value is
 * non-zero, which enables or disables the save button. Saving converts the entry to an integer
 * scaled by 1000 and inserts it as an IntSample into the "manual_weight" table through a
 * background DatabaseJob. On success it pops the back stack. The saving flag blocks a second save
 * until the job reports success, cancellation or an error.
 */
package nl.zalleren.activitycoach.androidlib.fragment.weight;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.text.DecimalFormat;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.scaled.NumericInputView;
import nl.zalleren.activitycoach.androidlib.view.scaled.NumericKeyPad;
import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;

public class WeightManualInputFragment extends ActivityCoachFragment {
	private static final String ARG_CURRENT_WEIGHT = "currentWeight";

	private NumericInputView numInput;
	private Button saveButton;
	/**
	 * Set when a save job is posted; every SaveWeightListener callback clears it again, so a
	 * failed save can be retried.
	 */
	private boolean saving = false;

	private String project;
	private String user;

	private MainActivity activity;

	public WeightManualInputFragment() {}

	/**
	 * The weight goes into the arguments Bundle, so it is still available if the framework
	 * recreates the fragment through the no-arg constructor.
	 */
	public WeightManualInputFragment(int currentWeight) {
		Bundle args = new Bundle();
		args.putInt(ARG_CURRENT_WEIGHT, currentWeight);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_weight_manual_input,
				container, false);

		Context context = getContext();
		// On this early return, numInput, saveButton, project and user are never assigned.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return view;
		}

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		Bundle args = getArguments();
		// A missing argument defaults to 0, which is shown as "?" below.
		int currentWeight = args.getInt(ARG_CURRENT_WEIGHT, 0);

		TextView headerTextView = view.findViewById(R.id.weight_title);
		headerTextView.setText(I18n.t(context, "body_weight"));

		TextView currentWeightValueView =
				view.findViewById(R.id.current_weight_value);
		if (currentWeight == 0) {
			currentWeightValueView.setText("?");
		} else {
			// The stored value is scaled by 1000, e.g. 72500 is shown as "72.5".
			String text = new DecimalFormat("0.0").format(currentWeight / 1000f);
			currentWeightValueView.setText(text);
		}

		TextView currentWeightUnitView =
				view.findViewById(R.id.current_weight_unit);
		// Strips the %s placeholder from the localized weight format, leaving only the unit label.
		String weightUnit = I18n.ts(context, "weight_kg").replaceAll("%s", "").trim();
		currentWeightUnitView.setText(weightUnit + " – " + I18n.ts(context, "current_weight"));

		TextView inputUnitView = view.findViewById(R.id.input_weight_unit);
		inputUnitView.setText(weightUnit);

		numInput = view.findViewById(R.id.num_input);

		NumericKeyPad keypad = view.findViewById(R.id.num_keypad);
		keypad.setOnKeyPressListener(new NumericKeyListener());

		Button backButton = view.findViewById(R.id.back_button);
		backButton.setText(I18n.t(context, "back__general"));
		backButton.setOnClickListener(v -> onBackClick());

		saveButton = view.findViewById(R.id.save_button);
		saveButton.setText(I18n.t(context, "save"));
		saveButton.setOnClickListener(v -> onSaveClick());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Captured here because the SaveWeightListener constructor passes it to the error adapter.
		activity = (MainActivity)getActivity();
	}

	private void onNumericInputUpdate() {
		float floatValue =
				Float.parseFloat(numInput.getNormalizedValue());
		// A value that rounds to zero after scaling, e.g. 0.0004 × 1000 = 0.4 → 0, keeps the save
		// button disabled.
		int weight = Math.round(floatValue * 1000f);
		saveButton.setEnabled(weight != 0);
	}

	@Override
	public boolean handleBackKey() {
		// Pops immediately rather than through postClickHandler, and returns true to mark the key
		// as handled.
		performBackClick();
		return true;
	}

	private void onBackClick() {
		postClickHandler(this::performBackClick);
	}

	private void performBackClick() {
		// Pops the main fragment's child back stack, where the month chart's edit action added
		// this screen.
		FragmentManager fm = ((MainActivity)getActivity()).getMainFragment()
				.getChildFragmentManager();
		fm.popBackStack();
	}

	private void onSaveClick() {
		postClickHandler(this::performSaveClick);
	}

	private void performSaveClick() {
		// A second press while a job is pending is ignored.
		if (saving) return;
		saving = true;

		float floatValue =
				Float.parseFloat(numInput.getNormalizedValue());
		// Same scaling as onNumericInputUpdate, e.g. 72.5 becomes 72500.
		int weight = Math.round(floatValue * 1000f);
		postDatabaseJob(new SaveWeightJob(weight), new SaveWeightListener());
	}

	/**
	 * On success it clears the flag and leaves the screen. On failure the adapter handles the
	 * error first, then the flag is cleared and the screen stays open.
	 */
	private class SaveWeightListener
			extends DatabaseJobErrorAdapter<Object> {
		public SaveWeightListener() {
			super(activity);
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			saving = false;

			performBackClick();
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
			super.onCancelled(job);
			saving = false;
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			super.onIOException(job, e);
			saving = false;
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			super.onDatabaseException(job, e);
			saving = false;
		}
	}

	private class SaveWeightJob extends DatabaseJob<Object> {
		private int weight;

		public SaveWeightJob(int weight) {
			// Captures the fragment's project and user at construction time.
			super(project, user);
			this.weight = weight;
		}

		@Override
		protected Object runDatabaseJob(
				DatabaseConnection connection, String project, String userid)
				throws DatabaseException {
			// Uses the fragment's own project and user fields, not the parameters passed in here.
			runSaveWeight(this, connection);
			return null;
		}
	}

	/**
	 * Forwards each key to the input view first, so that onNumericInputUpdate reads the updated
	 * value.
	 */
	private class NumericKeyListener
			implements NumericKeyPad.OnKeyPressListener {
		@Override
		public void onNumericKeyPress(NumericKeyPad keypad, int digit) {
			numInput.onNumericKeyPress(keypad, digit);
			onNumericInputUpdate();
		}

		@Override
		public void onBackspacePress(NumericKeyPad keypad) {
			numInput.onBackspacePress(keypad);
			onNumericInputUpdate();
		}

		@Override
		public void onDecimalPointPress(NumericKeyPad keypad) {
			numInput.onDecimalPointPress(keypad);
			onNumericInputUpdate();
		}
	}

	private void runSaveWeight(SaveWeightJob job,
			DatabaseConnection connection) throws DatabaseException {
		// The sample is timestamped with the moment the job runs, not the moment the button was
		// pressed.
		DatabaseLoader.initSampleDatabase(connection, project)
				.insert("manual_weight",
				new IntSample(user, new DateTime(), job.weight));
	}
}
