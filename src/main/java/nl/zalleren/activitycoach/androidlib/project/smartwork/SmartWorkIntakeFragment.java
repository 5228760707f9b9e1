/*
 * Builds the smartwork intake screen: a dialogue screen with a fixed opening statement, four
 * checklist buttons (one per intake step) and a continue button. The four addOption methods run in
 * a fixed order and share the nextIntake field, so the first step found unfinished claims it and
 * gets the only click listener. A click on that button or on continue goes through
 * postClickHandler. It then dispatches on nextIntake to open the matching dialogue in the parent
 * SmartWorkFragment, or asks that parent to update once every step is done. The static
 * isIntakeCompleted checks the sensor, preferences and plan steps without building any view, but
 * not the goal step.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.expressions.Value;
import eu.woolplatform.wool.execution.WoolVariableStore;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledMultipleChoiceButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDialogueScreenView;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.wool.UserData;

public class SmartWorkIntakeFragment extends ActivityCoachFragment {
	/**
	 * Minimum button height and bottom margin in unscaled units; addOptionButton converts them
	 * with sizeScaledToPx and rounds them to whole pixels.
	 */
	private static final int BUTTON_HEIGHT = 48;
	private static final int BUTTON_MARGIN = 6;

	/**
	 * First unfinished intake step, set by whichever addOption method first finds its step
	 * unfinished; it stays null when all four are done, which performContinueClick treats as a
	 * finished intake.
	 */
	private NextIntake nextIntake = null;
	private ScaledViewUtils scaleUtils;
	private ACWoolDialogueScreenView dialogueScreen;

	/**
	 * Inflates the layout and fills it only while the project main fragment is visible. Otherwise
	 * the bare layout is returned, scaleUtils and dialogueScreen stay null and the continue button
	 * gets no listener.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_smartwork_intake,
				container, false);
		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return view;
		Resources res = getResources();

		scaleUtils = new ScaledViewUtils(context);

		dialogueScreen = view.findViewById(R.id.dialogue_screen);
		dialogueScreen.setAgentName("Amelia");
		dialogueScreen.setAgentImage(ResourcesCompat.getDrawable(res,
				R.drawable.project_smartwork_agent_dialogue, null));
		dialogueScreen.setStatement(I18n.t(context,
				"project_smartwork_intake_start"));

		// Order matters, since each call sees nextIntake as left by the calls before it. For
		// example, with the sensor linked but no long-term goal set, the goal call sets SET_GOAL,
		// so the preferences and plan buttons get no listener even if they are unfinished.
		addOptionConnectWristbandSensor();
		addOptionSetPhysicalActivityGoal();
		addOptionIdentifyPreferences();
		addOptionMakePlan();

		Button continueButton = view.findViewById(R.id.continue_button);
		continueButton.setText(I18n.t(context, "continue"));
		// Continue acts on the same nextIntake as the active step button, so both open the same
		// dialogue.
		continueButton.setOnClickListener(v -> onContinueClick());

		return view;
	}

	/**
	 * Returns whether the user completed the intake.
	 *
	 * @return whether the intake is completed
	 */
	public static boolean isIntakeCompleted() {
		// Three checks must pass: a linked Fitbit sensor, the end-preferences dialogue among the
		// user's completed dialogues, and a plan; the long-term goal flag is not checked here.
		LinkedSensor sensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.FITBIT);
		if (sensor == null || !sensor.isLinked())
			return false;

		UserData data = ACWoolState.getUserService().knowledgeBase.userModel
				.getDataObject();
		if (data == null || data.getCompletedDialogues() == null
				|| !data.getCompletedDialogues().contains(
						"amelia-coaching-end-preferences"))
			return false;

		SmartWorkPlanDialogues.PlanDialogueResult plan =
				SmartWorkPlanDialogues.getPlanDialogue();
		// A null plan result does not block completion; only a result that exists and is not
		// planned does.
		if (plan != null && !plan.isPlanned())
			return false;

		return true;
	}

	/**
	 * Adds the wristband item, ticked when a Fitbit sensor exists and is linked.
	 */
	private void addOptionConnectWristbandSensor() {
		Context context = getContext();
		LinkedSensor sensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.FITBIT);
		boolean isLinked = (sensor != null && sensor.isLinked());

		// Item 1: connect wristband sensor
		View.OnClickListener connectSensor = null;
		// Claims nextIntake only if no earlier step has, so at most one of the four buttons gets a
		// listener.
		if (nextIntake == null && !isLinked) {
			connectSensor = v -> onContinueClick();
			nextIntake = NextIntake.CONNECT_SENSOR;
		}
		addOptionButton(
				I18n.ts(context, "project_smartwork_connect_wristband_sensor"),
				isLinked, connectSensor);
	}

	private void addOptionSetPhysicalActivityGoal() {
		Context context = getContext();
		WoolVariableStore variableStore =
				ACWoolState.getUserService().variableStore;
		// Reads the goal flag from the dialogue variable store, wrapped in Value so that asBoolean
		// can interpret it.
		Value isLongTermSet = new Value(variableStore.getValue(
				"paUserLongTermGoalSet"));

		// Item 2: set physical activity goal
		View.OnClickListener setGoal = null;
		if (nextIntake == null && !isLongTermSet.asBoolean()) {
			setGoal = v -> onContinueClick();
			nextIntake = NextIntake.SET_GOAL;
		}
		addOptionButton(I18n.ts(context, "project_smartwork_set_" +
				"physical_activity_goal"), isLongTermSet.asBoolean(), setGoal);
	}

	private void addOptionIdentifyPreferences() {
		Context context = getContext();
		UserData data = ACWoolState.getUserService().knowledgeBase.userModel
				.getDataObject();
		// Preferences count as done once the end-preferences dialogue is recorded as completed; a
		// missing data object or list counts as not done.
		boolean isCompleted = (data != null &&
				data.getCompletedDialogues() != null &&
				data.getCompletedDialogues().contains(
						"amelia-coaching-end-preferences"));

		// Item 3: identify preferences
		View.OnClickListener identifyPrefs = null;
		if (nextIntake == null && !isCompleted) {
			identifyPrefs = v -> onContinueClick();
			nextIntake = NextIntake.IDENTIFY_PREFS;
		}
		addOptionButton(I18n.ts(context,
				"project_smartwork_identify_preferences"), isCompleted,
				identifyPrefs);
	}

	private void addOptionMakePlan() {
		Context context = getContext();
		// The plan result sets both the checked state here and, in startMakePlan, which dialogue
		// to open.
		SmartWorkPlanDialogues.PlanDialogueResult result =
				SmartWorkPlanDialogues.getPlanDialogue();

		// Item 4: make plan
		View.OnClickListener makePlan = null;
		if (nextIntake == null && !result.isPlanned()) {
			makePlan = v -> onContinueClick();
			nextIntake = NextIntake.MAKE_PLAN;
		}
		addOptionButton(I18n.ts(context, "project_smartwork_make_plan"),
				result.isPlanned(), makePlan);
	}

	/**
	 * Adds one full-width checklist button to the reply container of the dialogue screen, with the
	 * scaled height, margin and background, ticked when isChecked is true.
	 */
	private void addOptionButton(String text, boolean isChecked,
			View.OnClickListener listener) {
		Context context = getContext();
		ScaledMultipleChoiceButton button =
				new ScaledMultipleChoiceButton(context);
		button.setCircleGravity(Gravity.END);
		button.setMinHeight(Math.round(
				scaleUtils.sizeScaledToPx(BUTTON_HEIGHT)));
		Drawable background = scaleUtils.getScaledDrawable(
				R.raw.project_smartwork_intake_button);
		button.setBackground(background);
		button.setText(text);
		button.setChecked(isChecked);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = Math.round(
				scaleUtils.sizeScaledToPx(BUTTON_MARGIN));
		dialogueScreen.getReplyContainer().addView(button, layoutParams);
		// Finished steps, and unfinished steps after the active one, pass a null listener and so
		// stay unclickable.
		if (listener != null) {
			button.setOnClickListener(v -> {
				// Uncheck the button as soon as it is clicked
				button.setChecked(false);
				listener.onClick(v);
			});
		}
	}

	/**
	 * Defers through postClickHandler of ActivityCoachFragment rather than acting at once; both
	 * the continue button and the active step button end up here.
	 */
	private void onContinueClick() {
		postClickHandler(this::performContinueClick);
	}

	private void performContinueClick() {
		// All intake items are completed
		if (nextIntake == null) {
			finishIntake();
			return;
		}
		// Each case opens the dialogue for its step inside the parent SmartWorkFragment.
		switch (nextIntake) {
		case CONNECT_SENSOR:
			startConnectSensor();
			break;
		case SET_GOAL:
			startSetGoal();
			break;
		case IDENTIFY_PREFS:
			startIdentifyPrefs();
			break;
		case MAKE_PLAN:
			startMakePlan();
			break;
		default:
			finishIntake();
		}
	}

	private void startConnectSensor() {
		showFragment(new SmartWorkDialogueFragment(
				"amelia-coaching-sensors-fitbit-setup"));
	}

	private void startSetGoal() {
		showFragment(new SmartWorkDialogueFragment(
				"amelia-coaching-goals-long-term-set"));
	}

	/**
	 * Preferences are gathered over several dialogues. Checked in order A1 to A4, the first one
	 * whose completion flag is not true is opened. Only when all four flags are true is the
	 * end-preferences dialogue opened, and its completion is what marks the step done in
	 * addOptionIdentifyPreferences.
	 */
	private void startIdentifyPrefs() {
		WoolVariableStore variableStore =
				ACWoolState.getUserService().variableStore;

		// A1
		Value completedEnvironment = new Value(
				variableStore.getValue(
						"paUserCompletedGatherInformationEnvironment"));
		if (!completedEnvironment.asBoolean()) {
			showFragment(new SmartWorkDialogueFragment(
					"amelia-coaching-gather-information-physicalenvironment"));
			return;
		}

		// A2
		Value completedDog = new Value(
				variableStore.getValue(
						"paUserCompletedGatherInformationDog"));
		if (!completedDog.asBoolean()) {
			showFragment(new SmartWorkDialogueFragment(
					"amelia-coaching-gather-information-dog"));
			return;
		}

		// A3
		Value completedWalkCycle = new Value(
				variableStore.getValue(
						"paUserCompletedGatherInformationWalkCycleRoutine" +
								"Enjoyment"));
		if (!completedWalkCycle.asBoolean()) {
			showFragment(new SmartWorkDialogueFragment(
					"amelia-coaching-gather-information-walk-cycle-routine-" +
							"enjoyment"));
			return;
		}

		// A4
		Value completedSportsGroup = new Value(
				variableStore.getValue(
						"paUserCompletedGatherInformationSportsGroup"));
		if (!completedSportsGroup.asBoolean()) {
			showFragment(new SmartWorkDialogueFragment(
					"amelia-coaching-gather-information-sports-group"));
			return;
		}

		// A5
		showFragment(new SmartWorkDialogueFragment(
				"amelia-coaching-end-preferences"));
	}

	/**
	 * Opens whichever dialogue the current plan result names.
	 */
	private void startMakePlan() {
		showFragment(new SmartWorkDialogueFragment(SmartWorkPlanDialogues
				.getPlanDialogue().getDialogue()));
	}

	/**
	 * Finds the SmartWorkFragment inside the main fragment of the host MainActivity and has it
	 * display the given fragment; the cast requires the host activity to be a MainActivity.
	 */
	private void showFragment(ActivityCoachFragment fragment) {
		((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(SmartWorkFragment.class)
				.showFragment(fragment);
	}

	/**
	 * Asks the parent SmartWorkFragment to update itself once every intake step is finished.
	 */
	private void finishIntake() {
		((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(SmartWorkFragment.class)
				.updateFragment();
	}

	/**
	 * Constants follow the order of the four checklist items and of the addOption calls.
	 */
	private enum NextIntake {
		CONNECT_SENSOR, SET_GOAL, IDENTIFY_PREFS, MAKE_PLAN
	}
}
