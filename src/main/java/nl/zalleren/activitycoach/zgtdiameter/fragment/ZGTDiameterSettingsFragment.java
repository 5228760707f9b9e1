/*
 * Edits study settings: which coaching message types are on, whether coaching interventions are
 * enabled, whether steps and calories are shown, and six glucose prediction parameters.
 * onCreateView labels the views through I18n, reads the settings from ZGTDiameterState and fills
 * the controls; when that state is missing, nothing is filled or wired, not even the back button.
 * Leaving through the back button or the back key calls createNewDbSettings, which writes the
 * control values into the loaded settings object and returns a copy, then saves that copy in a
 * background SaveSettingsJob. The fragment closes once the save has succeeded and the click has
 * been handled, in either order, tracked by two flags on the job.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.woolplatform.utils.exception.DatabaseException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledRadioButton;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterDbSettings;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterSettings;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;

public class ZGTDiameterSettingsFragment extends ActivityCoachFragment {
	/**
	 * Indexes into coachingChecks; initCoachingChecks adds the activity box first and the
	 * nutrition box second to match these values.
	 */
	private static final int COACH_ACTIVITY = 0;
	private static final int COACH_NUTRITION = 1;

	private String project, user;
	private List<CheckBox> coachingChecks = new ArrayList<>();
	/**
	 * One EditText per glucose prediction parameter in row order, so entry i here becomes
	 * parameter i when saved.
	 */
	private List<EditText> glucosePredictionEdits = new ArrayList<>();
	private ScaledRadioButton interventionsEnabledRadio, interventionsDisabledRadio;
	private TextView stepsVisibilityTextView;
	private Button stepsVisibilityButton;
	/**
	 * Local toggle state that reaches the settings object only when createNewDbSettings runs.
	 */
	private boolean stepsVisible;
	/**
	 * Null until settings load; handleBackKey treats null as nothing to save.
	 */
	private ZGTDiameterDbSettings dbSettings = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zgtdiameter_menu_settings, container, false);
		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		// Internationalize text views
		final TextView header = view.findViewById(R.id.header);
		header.setText(I18n.t(context, "project_zgtdiameter_researcher_access"));
		final TextView coachingHeader = view.findViewById(R.id.header_coaching_messages);
		coachingHeader.setText(I18n.t(context, "project_zgtdiameter_coaching_messages"));
		final TextView coachActivityLabel = view.findViewById(R.id.coaching_activity_label);
		coachActivityLabel.setText(I18n.t(context, "project_zgtdiameter_activity"));
		final TextView coachNutritionLabel = view.findViewById(R.id.coaching_nutrition_label);
		coachNutritionLabel.setText(I18n.t(context, "nutrition"));
		final TextView coachingHeader2 = view.findViewById(R.id.header_coaching_interventions);
		coachingHeader2.setText(I18n.t(context, "project_zgtdiameter_coaching_interventions"));
		final TextView glucosePredictionHeader =
				view.findViewById(R.id.header_glucose_prediction);
		glucosePredictionHeader.setText(I18n.t(context, "project_zgtdiameter_glucose_prediction_parameters"));
		final TextView enabledLabel = view.findViewById(R.id.coaching_intervention_enabled_label);
		enabledLabel.setText(I18n.t(context, "enabled"));
		final TextView disabledLabel = view.findViewById(R.id.coaching_intervention_disabled_label);
		disabledLabel.setText(I18n.t(context, "disabled"));
		final TextView visibilityStepsLabel = view.findViewById(R.id.header_visibility_steps);
		visibilityStepsLabel.setText(I18n.t(context, "project_zgtdiameter_visibility_steps_calories"));
		// Get scaled views for enabling or disabling interventions
		interventionsEnabledRadio = view.findViewById(R.id.coaching_intervention_enabled_radio);
		interventionsDisabledRadio = view.findViewById(R.id.coaching_intervention_disabled_radio);
		// Get views for showing steps and calories
		stepsVisibilityTextView = view.findViewById(R.id.visibility_steps_status);
		stepsVisibilityButton = view.findViewById(R.id.visiblity_steps_button);
		// Load settings
		ZGTDiameterState state = ZGTDiameterState.getInstance();
		// Without state the controls stay unfilled and no listeners, including the back button's,
		// are set.
		if (state == null) return view;
		dbSettings = state.getSettings();
		// Must come after dbSettings is assigned, because it reads the stored multicoaching
		// compatibility list.
		initCoachingChecks(view);
		ZGTDiameterSettings settings = dbSettings.getSettingsObj();

		// Enable or disable coaching interventions according to the settings
		interventionsEnabledRadio.setChecked(settings.isCoachingInterventionsEnabled());
		// Both radios feed one handler that keeps them mutually exclusive; the flag tells which
		// radio fired.
		interventionsEnabledRadio.setOnCheckedChangeListener((button, isChecked) ->
				onInterventionsRadioCheckedChange(true, isChecked));
		interventionsDisabledRadio.setChecked(!settings.isCoachingInterventionsEnabled());
		interventionsDisabledRadio.setOnCheckedChangeListener((button, isChecked) ->
				onInterventionsRadioCheckedChange(false, isChecked));

		// Show (or hide) steps and calories according to the settings
		stepsVisible = settings.isStepsCaloriesVisible();
		updateStepsVisibility();
		stepsVisibilityButton.setOnClickListener((v) -> onStepsVisibilityClick());

		// Set the back button click listener
		view.findViewById(R.id.back).setOnClickListener((v) -> onBackClick());

		// Create a view for every glucose prediction parameter
		LinearLayout modelList = view.findViewById(R.id.glucose_prediction_param_list);
		// Always builds six rows, however many parameters are stored; rows without a stored value
		// start empty.
		for (int i=0; i<6; i++) createGlucosePredictionParameterView(i, modelList);

		return view;
	}

	private void initCoachingChecks(View view) {
		CheckBox check = view.findViewById(R.id.coaching_activity_check);
		View checkLabel = view.findViewById(R.id.coaching_activity);
		ViewUtils.setRadioButtonLabel(checkLabel, check);
		coachingChecks.add(check);

		check = view.findViewById(R.id.coaching_nutrition_check);
		checkLabel = view.findViewById(R.id.coaching_nutrition);
		ViewUtils.setRadioButtonLabel(checkLabel, check);
		coachingChecks.add(check);

		List<String> multicoachingCompat = dbSettings.getSettingsObj()
				.getMulticoachingCompat();
		// The boxes are ticked from getMulticoachingCompat, while createNewDbSettings writes
		// getMulticoaching; a stored list holding only "nutrition" leaves the activity box
		// unticked.
		boolean selected = multicoachingCompat.contains("activity");
		coachingChecks.get(COACH_ACTIVITY).setChecked(selected);
		selected = multicoachingCompat.contains("nutrition");
		coachingChecks.get(COACH_NUTRITION).setChecked(selected);
	}

	private void updateStepsVisibility() {
		Context context = getContext();
		if (stepsVisible) {
			stepsVisibilityTextView.setText(I18n.t(context, "visible"));
			stepsVisibilityButton.setText(I18n.t(context, "project_zgtdiameter_hide_steps_calories"));
		} else {
			stepsVisibilityTextView.setText(I18n.t(context, "hidden"));
			stepsVisibilityButton.setText(I18n.t(context, "project_zgtdiameter_show_steps_calories"));
		}
		stepsVisibilityTextView.invalidate();
		stepsVisibilityButton.invalidate();
	}

	private void createGlucosePredictionParameterView(int index, LinearLayout container) {
		// Get the value for the current index
		List<Double> parameters = dbSettings.getSettingsObj().getGlucosePredictionParameters();
		Double value = null;
		// A stored list shorter than the index gives null and an empty edit; with three stored
		// values, rows 1 to 3 are filled and rows 4 to 6 stay blank.
		if (index < parameters.size()) value = parameters.get(index);
		// Inflate and configure the view
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.fragment_zgtdiameter_menu_settings_glucose_prediction,
				container, false);
		TextView name = view.findViewById(R.id.name);
		// Rows are labelled from 1, so index 0 shows as 1.
		name.setText(String.format(Locale.getDefault(), "%d", index + 1));
		// Save a reference to the edit view and set the initial value
		ScaledIconTextEdit edit = view.findViewById(R.id.edit);
		if (value != null) {
			// US symbols, no grouping and up to 340 fraction digits print the value with a dot and
			// without the default three-decimal rounding, so 0.12345 shows as 0.12345 rather than
			// 0.123.
			DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
			DecimalFormat format = new DecimalFormat();
			format.setDecimalFormatSymbols(symbols);
			format.setGroupingUsed(false);
			format.setMaximumFractionDigits(340);
			edit.getEditText().setText(format.format(value));
		}
		glucosePredictionEdits.add(edit.getEditText());
		// Add view to container
		container.addView(view);
	}

	@Override
	public boolean handleBackKey() {
		// Don't handle the back key when settings aren't loaded yet
		if (dbSettings == null) return false;
		// Builds a copy from the current controls; this local shadows the field, which still
		// points at the loaded settings.
		ZGTDiameterDbSettings dbSettings = createNewDbSettings();
		SaveSettingsJob job = new SaveSettingsJob(dbSettings);
		// Marked as click-triggered at once, so onSaveSettings closes the fragment as soon as the
		// save succeeds.
		job.clickTriggered = true;
		postDatabaseJob(job, new SaveSettingsListener());
		return true;
	}

	/**
	 * The back button is clicked. Save the settings and continue.
	 */
	private void onBackClick() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the screen is left.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		ZGTDiameterDbSettings dbSettings = createNewDbSettings();
		SaveSettingsJob job = new SaveSettingsJob(dbSettings);
		// The save is posted before the click handler, and the two meet through the job's flags:
		// whichever finishes second calls closeFragment.
		postDatabaseJob(job, new SaveSettingsListener());
		postClickHandler(() -> performBackClick(job));
	}

	private void performBackClick(SaveSettingsJob job) {
		// If the save has not finished yet, this flag lets onSaveSettings close the fragment when
		// it does.
		job.clickTriggered = true;
		// Navigate back if the settings are already saved
		if (job.settingsSaved) closeFragment();
	}

	/**
	 * Closes this fragment.
	 */
	private void closeFragment() {
		((MainActivity)getActivity()).getMenuFragment().getChildFragmentManager()
				.popBackStackImmediate();
	}

	/**
	 * Keeps the radios mutually exclusive: checking one checks the matching state on both; uncheck
	 * events return at once, so the uncheck caused by the calls below ends there.
	 */
	private void onInterventionsRadioCheckedChange(boolean enabledRadioChecked,
	                                               boolean isChecked) {
		if (!isChecked) return;
		interventionsEnabledRadio.setChecked(enabledRadioChecked);
		interventionsDisabledRadio.setChecked(!enabledRadioChecked);
	}

	private void onStepsVisibilityClick() {
		postClickHandler(this::performStepsVisibilityClick);
	}

	private void performStepsVisibilityClick() {
		// Flips only the local flag and relabels the views; nothing is saved until the user
		// leaves.
		stepsVisible = !stepsVisible;
		updateStepsVisibility();
	}

	private ZGTDiameterDbSettings createNewDbSettings() {
		// Create the new db settings
		List<Double> parameters = new ArrayList<>();
		for (EditText edit : glucosePredictionEdits) {
			// Commas become dots so a decimal comma works, so " 1,5 " parses as 1.5; empty or
			// unparsable text stores null at that position, keeping one entry per row.
			String s = edit.getText().toString().trim().replaceAll(",", ".");
			if (s.isEmpty()) {
				parameters.add(null);
				continue;
			}
			try {
				parameters.add(Double.parseDouble(s));
			} catch (NumberFormatException e) {
				parameters.add(null);
			}
		}
		// Writes into the loaded settings object itself, so the field's settings change before any
		// save runs.
		ZGTDiameterSettings settings = dbSettings.getSettingsObj();
		settings.setGlucosePredictionParameters(parameters);
		// Clears the single coaching value and rebuilds the multicoaching list from the boxes,
		// activity before nutrition.
		settings.setCoaching(null);
		settings.getMulticoaching().clear();
		// Selected coaching messages
		if (coachingChecks.get(COACH_ACTIVITY).isChecked()) {
			settings.getMulticoaching().add("activity");
		}
		if (coachingChecks.get(COACH_NUTRITION).isChecked()) {
			settings.getMulticoaching().add("nutrition");
		}
		// (De)activate coaching interventions
		settings.setCoachingInterventionsEnabled(interventionsEnabledRadio.isChecked());
		// Show (or hide) steps and calories
		settings.setStepsCaloriesVisible(stepsVisible);
		// Clone and return the settings
		ZGTDiameterDbSettings clonedSettings = new ZGTDiameterDbSettings();
		// The job gets a separate ZGTDiameterDbSettings filled through copyFrom rather than the
		// field itself.
		clonedSettings.copyFrom(dbSettings);
		return clonedSettings;
	}

	private void runSaveSettings(DatabaseConnection conn, String project,
			ZGTDiameterDbSettings dbSettings) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		// Save the new settings
		db.update("zgtdiameter_settings", dbSettings);
	}

	/**
	 * Runs on success only; if the click was already handled it closes now, otherwise
	 * performBackClick closes when it runs.
	 */
	private void onSaveSettings(SaveSettingsJob job) {
		job.settingsSaved = true;
		if (job.clickTriggered) closeFragment();
	}

	/**
	 * The task run when the user clicks the back button.
	 */
	private class SaveSettingsJob extends DatabaseJob<Object> {
		/**
		 * Set by onSaveSettings; performBackClick reads it to decide whether the save has already
		 * finished.
		 */
		private boolean settingsSaved = false;
		/**
		 * Set by performBackClick or handleBackKey; onSaveSettings reads it to decide whether to
		 * close right after saving.
		 */
		private boolean clickTriggered = false;
		private ZGTDiameterDbSettings dbSettings;

		public SaveSettingsJob(ZGTDiameterDbSettings dbSettings) {
			super(project, user);
			this.dbSettings = dbSettings;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project, String user)
				throws DatabaseException {
			runSaveSettings(conn, project, dbSettings);
			return null;
		}
	}

	/**
	 * The task listener that implements what to do when SaveSettingsJob finishes running in the
	 * background.
	 */
	private class SaveSettingsListener extends DatabaseJobAdapter<Object> {
		/**
		 * Only success is handled; a failed save leaves settingsSaved false, so the fragment stays
		 * open.
		 */
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onSaveSettings((SaveSettingsJob)job);
		}
	}
}
