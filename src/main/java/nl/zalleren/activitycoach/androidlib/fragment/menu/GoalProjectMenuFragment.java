/*
 * Shows a settings screen with two radio options for the GOAL_PROJECT linked sensor: one unlinks
 * the existing sensor, the other opens SetupGoalProjectFragment to create a link. updateViewState
 * reads the linked sensor from AppState and sets which option is checked, which info panels show
 * and which action button is expanded. It runs when the activity is created, on each local
 * "LINKED_SENSORS_CHANGED" broadcast while resumed, and after a setup callback intent. An unlink
 * runs through a single LinkedSensorSaver at a time and is cancelled on pause or on any option
 * change. Until the initial project sync is done, the view is left unwired and the settings screen
 * is closed.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.goalproject.SetupGoalProjectFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.ExpandCollapseLayout;
import nl.zalleren.activitycoach.androidlib.view.WaitCycleButton;
import nl.zalleren.r2d2.client.goalproject.GOALProjectLink;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

import org.slf4j.Logger;

public class GoalProjectMenuFragment extends ActivityCoachFragment {
	private ExpandCollapseLayout disableButtonAnim;
	private WaitCycleButton disableButton;
	private ExpandCollapseLayout setupButtonAnim;
	private RadioButton enableRadio;
	private RadioButton disableRadio;
	private View disabledInfo;
	private View disableInfo;
	private View enabledInfo;
	private View enableInfo;
	private TextView goalUserTextView;

	/**
	 * Becomes true only in onActivityCreated, after every view field is bound; callback intents
	 * check it so they don't update views that don't exist yet.
	 */
	private boolean created = false;
	/**
	 * Forces the enable option to be checked on the next updateViewState even if no sensor is
	 * linked yet, and is cleared there after one use.
	 */
	private boolean receivedGoalProjectCallback = false;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Kept in a field so checkOptionImmediate can detach it while it checks buttons in code and
	 * attach it again afterwards.
	 */
	private CompoundButton.OnCheckedChangeListener onUserChangedOptionCheckedListener =
			null;
	/**
	 * Non-null only while an unlink is in progress, so it also serves as the busy flag for
	 * onDisableClick and cancelProcesses.
	 */
	private LinkedSensorSaver linkedSensorSaver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_goal_platform, container,
				false);
		// Returns the bare layout with all view fields still null; onActivityCreated then closes
		// the settings and onResume returns early, so none of those fields are used.
		if (!AppState.getInstance().isInitialProjectSync()) {
			return view;
		}
		View backButton = view.findViewById(R.id.goal_platform_menu_back);
		disableRadio = view.findViewById(R.id.disable_goal_radio);
		setRadioButtonLabel(view.findViewById(R.id.disable_goal), disableRadio);
		disableInfo = view.findViewById(R.id.disable_goal_disable_info);
		disabledInfo = view.findViewById(R.id.disable_goal_disabled_info);
		disableButtonAnim = view.findViewById(R.id.disable_save_button_anim);
		disableButton = view.findViewById(R.id.disable_save_button);
		enableRadio = view.findViewById(R.id.enable_goal_radio);
		setRadioButtonLabel(view.findViewById(R.id.enable_goal), enableRadio);
		enableInfo = view.findViewById(R.id.enable_goal_enable_info);
		enabledInfo = view.findViewById(R.id.enable_goal_enabled_info);
		goalUserTextView = view.findViewById(R.id.goal_platform_user);
		setupButtonAnim = view.findViewById(R.id.enable_goal_setup_button_anim);
		Button setupButton = view.findViewById(R.id.enable_goal_setup_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoalProjectMenuFragment.this.onBackClick();
			}
		});
		// Not attached here; the first updateViewState call attaches it at the end of
		// checkOptionImmediate, after the initial state is set.
		onUserChangedOptionCheckedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean
					isChecked) {
				GoalProjectMenuFragment.this.onUserChangedOptionChecked(
						(RadioButton)buttonView, isChecked);
			}
		};
		disableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoalProjectMenuFragment.this.onDisableClick();
			}
		});
		setupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoalProjectMenuFragment.this.onSetupClick();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity activity = (MainActivity)getActivity();
		if (!AppState.getInstance().isInitialProjectSync()) {
			// Project is not initialized; close the settings
			activity.getScreenManager().closeSettings();
			return;
		}
		created = true;
		updateViewState();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!AppState.getInstance().isInitialProjectSync()) {
			// Project is not initialized; nothing to show
			return;
		}
		// Register for sensor state changes.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				GoalProjectMenuFragment.this.updateViewState();
			}
		};
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(broadcastReceiver, filter);
		updateLinkedUser();
	}

	@Override
	public void onPause() {
		// A running unlink is cancelled before the receiver is removed, so its spinner never stays
		// visible after the screen leaves the foreground.
		cancelProcesses();
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext())
					.unregisterReceiver(broadcastReceiver);
		}
		super.onPause();
	}

	/**
	 * Closes the fragment and opens the previous fragment.
	 */
	private void onBackClick() {
		postClickHandler(new Runnable() {
			@Override
			public void run() {
				performBackClick();
			}
		});
	}

	/**
	 * Called by {@link #onBackClick()}.
	 */
	private void performBackClick() {
		MainActivity activity = (MainActivity)getActivity();
		// Pops the menu fragment's child back stack, so this screen must have been added to that
		// stack.
		activity.getMenuFragment().getChildFragmentManager().popBackStackImmediate();
	}

	/**
	 * Only setup callbacks are handled, so the check delegates entirely to
	 * SetupGoalProjectFragment.
	 */
	public static boolean canProcessCallbackIntent(Context context, Uri data) {
		if (SetupGoalProjectFragment.canProcessCallbackIntent(context, data)) {
			return true;
		}
		return false;
	}

	public void onNewCallbackIntent(MainMenuFragment mainMenuFragment,
			Uri data) {
		if (SetupGoalProjectFragment.canProcessCallbackIntent(getContext(), data)) {
			onGoalProjectCallbackIntent(mainMenuFragment, data);
		}
	}

	private void onGoalProjectCallbackIntent(MainMenuFragment mainMenuFragment,
			Uri data) {
		// Mark that we've received a Goal Platform callback intent, so the
		// enable option is selected on the next view state update.
		receivedGoalProjectCallback = true;
		// Reuses an open setup fragment if there is one and passes it the callback data.
		SetupGoalProjectFragment setupFragment = openSetupGoalProject(
				(MainActivity)mainMenuFragment.getActivity());
		setupFragment.onCallbackIntent(data);
		// If views are not bound yet, the flag stays set and onActivityCreated applies it through
		// updateViewState.
		if (created) {
			updateViewState();
		}
	}

	private void updateViewState() {
		LinkedSensor linkedSensor = AppState.getInstance()
				.findLinkedSensor(SensorProduct.GOAL_PROJECT);
		// With a callback but no linked sensor yet, the enable option is checked and
		// updateEnableRadioState expands the setup button; after the flag is reset, a later
		// broadcast with still no sensor checks the disable option instead.
		if (receivedGoalProjectCallback || linkedSensor != null) {
			receivedGoalProjectCallback = false;
			checkOptionImmediate(true, linkedSensor);
		}
		else {
			checkOptionImmediate(false, linkedSensor);
		}
		updateDisableViewState(linkedSensor);
		updateEnableViewState(linkedSensor);
	}

	private void checkOptionImmediate(boolean disableEnabled, LinkedSensor
			linkedSensor) {
		// With the listeners detached, the setChecked calls below don't reach
		// onUserChangedOptionChecked; onChangedOptionChecked is called directly with showImmediate
		// true, so the buttons jump to their final state without animating.
		disableRadio.setOnCheckedChangeListener(null);
		enableRadio.setOnCheckedChangeListener(null);
		RadioButton uncheck = null;
		// The first argument being true means the enable option should end up checked, so the
		// disable radio is the one cleared first.
		if (disableEnabled && disableRadio.isChecked()) {
			uncheck = disableRadio;
		}
		else if (!disableEnabled && enableRadio.isChecked()) {
			uncheck = enableRadio;
		}
		if (uncheck != null) {
			uncheck.setChecked(false);
			uncheck.jumpDrawablesToCurrentState();
			onChangedOptionChecked(uncheck, false, linkedSensor, true);
		}
		RadioButton check;
		if (disableEnabled) {
			check = enableRadio;
		}
		else {
			check = disableRadio;
		}
		// Skipped when the button is already checked, so a repeated update with the same state
		// does not call onChangedOptionChecked and cancel a running unlink.
		if (!check.isChecked()) {
			check.setChecked(true);
			check.jumpDrawablesToCurrentState();
			onChangedOptionChecked(check, true, linkedSensor, true);
		}
		disableRadio.setOnCheckedChangeListener(onUserChangedOptionCheckedListener);
		enableRadio.setOnCheckedChangeListener(onUserChangedOptionCheckedListener);
	}

	private void setRadioButtonLabel(View label, final RadioButton button) {
		// The empty click listener makes the label clickable, so Android delivers the full touch
		// sequence to it rather than stopping after ACTION_DOWN.
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		label.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				onRadioLabelTouch(button, motionEvent);
				// Returning false lets the label still handle the event itself after it has been
				// forwarded.
				return false;
			}
		});
	}

	private void onRadioLabelTouch(RadioButton button, MotionEvent motionEvent) {
		Integer[] actions = {
				MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN,
				MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_EXIT,
				MotionEvent.ACTION_OUTSIDE, MotionEvent.ACTION_UP};
		// Move and other actions are dropped; only press, release, cancel and hover transitions
		// are forwarded.
		if (!Arrays.asList(actions).contains(motionEvent.getAction())) return;
		// The copy is placed at coordinates 0,0, the button's own origin, so it falls inside the
		// button and a release on the label counts as a click on the radio. The copy is recycled
		// after dispatch because obtain takes it from a shared pool.
		MotionEvent event = MotionEvent.obtain(motionEvent.getDownTime(),
				motionEvent.getEventTime(), motionEvent.getAction(), 0, 0,
				motionEvent.getMetaState());
		button.dispatchTouchEvent(event);
		event.recycle();
	}

	private void onUserChangedOptionChecked(RadioButton button, boolean
			checked) {
		LinkedSensor linkedSensor = AppState.getInstance()
				.findLinkedSensor(SensorProduct.GOAL_PROJECT);
		// The two buttons are unchecked against each other here in code; unchecking the other one
		// fires this listener again with checked false, which collapses that option's button.
		if (checked) {
			if (button == disableRadio) {
				enableRadio.setChecked(false);
			}
			else {
				disableRadio.setChecked(false);
			}
		}
		// showImmediate is false, so expand and collapse animate for user choices.
		onChangedOptionChecked(button, checked, linkedSensor, false);
	}

	private void onChangedOptionChecked(RadioButton button, boolean checked,
			LinkedSensor linkedSensor, boolean showImmediate) {
		// Changing either option abandons any unlink in progress.
		cancelProcesses();
		if (button == disableRadio) {
			updateDisableRadioState(checked, linkedSensor, showImmediate);
		}
		else if (button == enableRadio) {
			updateEnableRadioState(checked, linkedSensor, showImmediate);
		}
	}

	private void updateDisableViewState(LinkedSensor linkedSensor) {
		if (linkedSensor != null) {
			disabledInfo.setVisibility(View.GONE);
			disableInfo.setVisibility(View.VISIBLE);
		}
		else {
			disableInfo.setVisibility(View.GONE);
			disabledInfo.setVisibility(View.VISIBLE);
		}
		// The radio state is left as is; only the disable button's expansion is brought in line
		// with the current sensor.
		updateDisableRadioState(disableRadio.isChecked(), linkedSensor, true);
	}

	private void updateDisableRadioState(boolean checked, LinkedSensor linkedSensor,
			boolean showImmediate) {
		// The disable button only makes sense when there is a sensor to unlink.
		if (checked && linkedSensor != null) {
			disableButtonAnim.expand(showImmediate);
		}
		else {
			disableButtonAnim.collapse(showImmediate);
		}
	}

	private void updateEnableViewState(LinkedSensor linkedSensor) {
		if (linkedSensor != null) {
			enableInfo.setVisibility(View.GONE);
			enabledInfo.setVisibility(View.VISIBLE);
			updateLinkedUser();
		}
		else {
			enabledInfo.setVisibility(View.GONE);
			enableInfo.setVisibility(View.VISIBLE);
		}
		updateEnableRadioState(enableRadio.isChecked(), linkedSensor, true);
	}

	/**
	 * Parses the sensor's specs JSON into a map, maps it onto a GOALProjectLink, and shows a name
	 * picked from it. First and last name are joined with a space; if only one is present it is
	 * used alone; without either the email is used, and with none of these the text is empty.
	 */
	private void updateLinkedUser() {
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) {
			// Project is not initialized yet; don't try to retrieve the GOAL
			// sensor specs
			return;
		}
		LinkedSensor linkedSensor = appState.findLinkedSensor(SensorProduct.GOAL_PROJECT);
		if (linkedSensor == null) return;
		Map<String, Object> data;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		try {
			data =
					JsonMapper.parse(linkedSensor.getSensorSpecs(),
							new TypeReference<Map<String, Object>>() { });
		} catch (ParseException e) {
			// A spec that can't be parsed leaves the previous text in place.
			logger.error("Can't parse GOAL sensor specs: " + e.getMessage(), e);
			return;
		}
		DatabaseObjectMapper objectMapper = new DatabaseObjectMapper();
		GOALProjectLink link = objectMapper.mapToObject(data, GOALProjectLink.class, false);

		String username;
		if (link.getFirstname() != null && link.getLastname() != null) {
			username = link.getFirstname() + " " + link.getLastname();
		}
		else if (link.getFirstname() != null) username = link.getFirstname();
		else if (link.getLastname() != null) username = link.getLastname();
		else if (link.getEmail() != null) username = link.getEmail();
		else username = "";

		goalUserTextView.setText(username);
		goalUserTextView.invalidate();
	}

	private void updateEnableRadioState(boolean checked, LinkedSensor linkedSensor,
			boolean showImmediate) {
		// The setup button is offered only when enable is chosen and nothing is linked yet.
		if (checked && linkedSensor == null) {
			setupButtonAnim.expand(showImmediate);
		}
		else {
			setupButtonAnim.collapse(showImmediate);
		}
	}

	private void onDisableClick() {
		// Repeated clicks are ignored while an unlink is in progress.
		if (linkedSensorSaver != null) return;
		LinkedSensor linkedSensor = AppState.getInstance()
				.findLinkedSensor(SensorProduct.GOAL_PROJECT);
		disableButton.setCycleVisibility(View.VISIBLE);
		linkedSensorSaver = new LinkedSensorSaver(getContext());
		linkedSensorSaver.unlinkSensor(linkedSensor, new UnlinkListener());
	}

	/**
	 * Receives the unlink outcome; every path ends in onUnlinkFinished, which clears the saver and
	 * hides the spinner, and the error paths also show a toast.
	 */
	private class UnlinkListener implements LinkedSensorSaver.ResultListener {
		@Override
		public void onComplete(LinkedSensor sensor) {
			onUnlinkSuccess();
		}

		@Override
		public void onUnlinkError(String message) {
			onUnlinkGoalError(message);
		}

		@Override
		public void onSaveError(Exception e) {
			Context context = GoalProjectMenuFragment.this.getContext();
			// An IOException is reported as a network error; any other exception is reported as an
			// unexpected error.
			if (e instanceof IOException) {
				onUnlinkGoalError(I18n.t(context, "network_error"));
			} else {
				onUnlinkGoalError(I18n.t(context, "unexpected_error"));
			}
		}
	}

	private void onUnlinkFinished() {
		linkedSensorSaver = null;
		disableButton.setCycleVisibility(View.GONE);
	}

	private void onUnlinkGoalError(CharSequence message) {
		onUnlinkFinished();
		ToastManager.showToast((MainActivity)getActivity(), message, ToastManager.LENGTH_SHORT);
	}

	private void onUnlinkSuccess() {
		onUnlinkFinished();
	}

	private void cancelProcesses() {
		if (linkedSensorSaver != null) {
			linkedSensorSaver.cancel();
			linkedSensorSaver = null;
		}
		// disableButton is null when the view was inflated before the initial sync, and onPause
		// still calls this method.
		if (disableButton != null) {
			disableButton.setCycleVisibility(View.GONE);
		}
	}

	private void onSetupClick() {
		AppState appState = AppState.getInstance();
		LinkedSensor linkedSensor = appState.findLinkedSensor(SensorProduct.GOAL_PROJECT);
		// With a sensor already linked, the setup button does nothing.
		if (linkedSensor == null) {
			openSetupGoalProject((MainActivity)getActivity());
		}
	}

	private SetupGoalProjectFragment openSetupGoalProject(MainActivity activity) {
		// Check if fragment is already opened
		FragmentManager fragmentManager = activity.getMenuFragment().getChildFragmentManager();
		// Returning an open setup fragment keeps repeated callbacks or clicks from stacking
		// duplicate setup screens.
		for (Fragment subFragment : fragmentManager.getFragments()) {
			if (subFragment instanceof SetupGoalProjectFragment) {
				return (SetupGoalProjectFragment)subFragment;
			}
		}

		// Actually open the fragment
		SetupGoalProjectFragment sensorFragment =
				new SetupGoalProjectFragment();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(R.id.fragment_menu_list, sensorFragment);
		// The back stack entry lets a back pop on the child manager remove the setup screen again.
		ft.addToBackStack(null);
		ft.commit();
		return sensorFragment;
	}
}
