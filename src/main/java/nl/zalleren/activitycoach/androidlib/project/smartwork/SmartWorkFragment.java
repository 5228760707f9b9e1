package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.expressions.Value;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.validation.MapReader;
import eu.woolplatform.wool.execution.WoolVariableStore;

import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.URLReceiver;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WaitFragment;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

/**
 * Main fragment for the SmartWork app.
 */
public class SmartWorkFragment extends ActivityCoachFragment {
	public static final String AGENT_NAME = "Amelia";
	/**
	 * The path of the Fitbit authorization callback URI.
	 */
	public static final String FITBIT_CALLBACK_PATH = "/fitbit_callback";

	/**
	 * Tracks the screen on display. updateFragment uses it to avoid re-creating a screen that is
	 * already shown, and updateNotifications uses it to refresh only MAIN and REMINDER.
	 */
	private static enum CurrentScreen {
		START,
		INTRO,
		INTAKE,
		FITBIT_CALLBACK,
		MAIN,
		REMINDER,
		NOTIFICATION
	}

	/**
	 * The first resume builds the screen. Later resumes only refresh notifications, so an intake
	 * or dialogue screen is not replaced.
	 */
	private boolean firstResume = true;
	private BroadcastReceiver broadcastReceiver = null;
	private CurrentScreen currentScreen = null;

	/**
	 * If the current screen is {@link CurrentScreen#NOTIFICATION} then this value is an app
	 * notification that should be cancelled when the dialogue ends.
	 */
	private AppNotification currentNotification = null;

	/**
	 * If the current screen is {@link CurrentScreen#NOTIFICATION} then this value is the ID of the
	 * dialogue used to explain the notification to the user.
	 */
	private String notificationDialogueId = null;
	private String requestedModule = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_smartwork, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		// A new receiver is registered on each resume and removed in onPause, so notification
		// updates arrive only while the fragment is resumed.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNotifications();
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
				intentFilter);
		if (firstResume) {
			firstResume = false;
			updateFragment();
		} else {
			updateNotifications();
		}
	}

	@Override
	public void onPause() {
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		new URLReceiver() {
			@Override
			protected boolean receiveUri(Uri uri) {
				return onNewCallbackIntent(uri);
			}
		}.receive(intent);
	}

	/**
	 * FITBIT_CALLBACK is set before the connecting screen is shown, so updateFragment leaves that
	 * screen in place until showFitbitCompleted.
	 */
	private boolean onNewCallbackIntent(Uri callbackUri) {
		if (!canProcessCallbackIntent(callbackUri)) return false;
		currentScreen = CurrentScreen.FITBIT_CALLBACK;
		showFragment(new SmartWorkFitbitConnectingFragment(callbackUri));
		return true;
	}

	/**
	 * Returns true if the application can process the specified callback URI received after Fitbit
	 * authorization.
	 *
	 * @param callbackUri the callback URI
	 * @return true if the application can process the callback
	 */
	public static boolean canProcessCallbackIntent(Uri callbackUri) {
		// A callback is accepted only if the path matches, a request code is persisted, and the
		// state parameter equals that code. The connecting fragment clears the code in cleanup, so
		// the same callback is not accepted twice.
		if (!callbackUri.getPath().equals(FITBIT_CALLBACK_PATH)) return false;
		Logger logger = AppComponents.getLogger(SmartWorkFragment.class.getSimpleName());
		String fitbitRequestCode = (String)AppState.getInstance().getPersistentProjectProperty(
				"fitbitRequestCode");
		if (fitbitRequestCode == null) {
			logger.info("Can't process Fitbit callback: link request code not found");
			return false;
		}
		String callbackCode;
		try {
			Map<String,String> params = URLParameters.extractParameters(
					callbackUri.toString());
			MapReader reader = new MapReader(params);
			callbackCode = reader.readString("state");
		} catch (ParseException e) {
			logger.error("Can't parse Fitbit callback: " + e.getMessage(), e);
			return false;
		}
		if (!callbackCode.equals(fitbitRequestCode)) {
			logger.info("Can't process Fitbit callback: expected state code \"{}\", found \"{}\"",
					fitbitRequestCode, callbackCode);
			return false;
		}
		return true;
	}

	/**
	 * Sets a module that should be opened as soon as the home screen is shown.
	 *
	 * @param module the module to open (see
	 * {@linkplain SmartWorkHomeFragment#openModule(String)})
	 */
	public void setRequestedModule(String module) {
		requestedModule = module;
	}

	/**
	 * Other screens, such as intake or an open notification dialogue, are not rebuilt on
	 * notification changes. From MAIN, updateFragment may still switch to a reminder.
	 */
	private void updateNotifications() {
		if (currentScreen == CurrentScreen.MAIN || currentScreen == CurrentScreen.REMINDER) {
			updateFragment();
		}
	}

	/**
	 * Called when the current dialogue is closed, which can be a reminder dialogue or an app
	 * notification dialogue.
	 *
	 * @param dialogueId the ID of the dialogue that is being closed
	 */
	public void onCloseDialogue(String dialogueId) {
		Context context = getContext();
		if (currentScreen == CurrentScreen.REMINDER) {
			// Cancel all active notifications so that the reminder doesn't immediately restart after
			// this dialogue has ended
			SmartWorkPlanReminder.cancelActiveNotifications(context);
		} else if (currentScreen == CurrentScreen.NOTIFICATION) {
			closeNotificationOnCloseDialogue();
		}
		// In both cases plan notifications are updated and the screen is re-evaluated.
		SmartWorkPlanReminder.updateNotifications(context);
		updateFragment();
	}

	/**
	 * Opens a dialogue to display the specified app notification.
	 *
	 * @param notification the app notification
	 * @param dialogueId the ID of the dialogue to explain the notification to the user
	 */
	public void showNotificationDialogue(AppNotification notification, String dialogueId) {
		if (currentScreen == CurrentScreen.NOTIFICATION) {
			closeNotificationOnCloseDialogue();
			currentScreen = null;
		}
		currentNotification = notification;
		notificationDialogueId = dialogueId;
		updateFragment();
	}

	/**
	 * Cancels the current app notification, called from {@link #onCloseDialogue(String)} if
	 * necessary.
	 */
	private void closeNotificationOnCloseDialogue() {
		if (currentNotification == null) return;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Notification dialogue ended, close notification: " + currentNotification);
		AppNotification notification = currentNotification;
		// Cleared before the cancel is posted, so updateFragment no longer selects the
		// notification dialogue.
		currentNotification = null;
		notificationDialogueId = null;
		Context context = getContext();
		ProjectNotificationManager notificationManager = AppComponents.get(
				ProjectNotificationManager.class);
		notificationManager.postCancelNotification(context, notification, null);
	}

	/**
	 * Chooses the screen in a fixed priority: start, intro, intake, start date, reminder,
	 * notification dialogue, home. After the intro, a pending Fitbit callback holds the screen. A
	 * screen that is already shown is not re-created.
	 */
	public void updateFragment() {
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		if (ACWoolState.isInitFailed()) return;
		Boolean started = (Boolean)AppState.getInstance().getPersistentProjectProperty("startShown");
		if (started == null || !started) {
			currentScreen = CurrentScreen.START;
			showFragment(new SmartWorkStartFragment());
			return;
		}
		WoolVariableStore variableStore = ACWoolState.getUserService().variableStore;
		Value introduction = new Value(variableStore.getValue("userCompletedIntroductionAmelia"));
		if (!introduction.asBoolean()) {
			currentScreen = CurrentScreen.INTRO;
			showFragment(new SmartWorkDialogueFragment("amelia-intro"));
			return;
		}
		// Don't interrupt the Fitbit link procedure by showing another screen
		if (currentScreen == CurrentScreen.FITBIT_CALLBACK) return;
		if (!SmartWorkIntakeFragment.isIntakeCompleted()) {
			currentScreen = CurrentScreen.INTAKE;
			showFragment(new SmartWorkIntakeFragment());
			return;
		}
		Object startDateObject = variableStore.getValue("userStartDate");
		LocalDate startDate = null;
		try {
			// A missing value, a non-string value or a value not in yyyy-MM-dd form all leave
			// startDate null.
			if (startDateObject instanceof String) {
				String startDateString = (String)startDateObject;
				DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
				startDate = dateFormat.parseLocalDate(startDateString);
			}
		} catch (IllegalArgumentException e) {
			// Ignore
		}
		// currentScreen is left unchanged. setStartDate writes today's date and calls
		// updateFragment again when it is done.
		if (startDate == null) {
			showFragment(new WaitFragment());
			setStartDate();
			return;
		}
		String reminderDialogueName = getActiveReminderDialogue();
		if (reminderDialogueName != null) {
			// Returning here keeps the running dialogue open instead of restarting it on every
			// notification update.
			if (currentScreen == CurrentScreen.REMINDER) return;
			currentScreen = CurrentScreen.REMINDER;
			showFragment(new SmartWorkDialogueFragment(reminderDialogueName));
			return;
		}
		if (notificationDialogueId != null) {
			if (currentScreen == CurrentScreen.NOTIFICATION) return;
			currentScreen = CurrentScreen.NOTIFICATION;
			showFragment(new SmartWorkDialogueFragment(notificationDialogueId));
			return;
		}
		if (currentScreen == CurrentScreen.MAIN) return;
		currentScreen = CurrentScreen.MAIN;
		SmartWorkHomeFragment homeFragment = new SmartWorkHomeFragment(
				R.id.smartwork_fragment_container);
		showFragment(homeFragment);
		// The requested module is consumed once, and only when the home screen is newly created.
		if (requestedModule != null) {
			homeFragment.openModule(requestedModule);
			requestedModule = null;
		}
	}

	private void setStartDate() {
		new Thread(this::runSetStartDate).start();
	}

	/**
	 * The variable store write runs off the UI thread. updateFragment is then posted back to the
	 * UI thread.
	 */
	private void runSetStartDate() {
		DateTime currentDate = new DateTime();
		DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
		String startDate = currentDate.toString(dateFormat);
		ACWoolState.getUserService().variableStore.setValue("userStartDate", startDate, true,
				currentDate);
		MainActivity activity = (MainActivity)getContext();
		if (activity == null) return;
		activity.runOnUiThread(this::updateFragment);
	}

	/**
	 * Returns the ID of the reminder dialogue if there is an active plan notification, or null
	 * otherwise.
	 *
	 * @return the dialogue ID or null
	 */
	private String getActiveReminderDialogue() {
		DateTime currentTime = new DateTime();
		ProjectNotificationManager notificationManager = AppComponents.get(
				ProjectNotificationManager.class);
		// A reminder dialogue is returned only if an active plan notification exists and a check
		// dialogue is available.
		String notificationClassId = new SmartWorkPlanNotificationClass().getNotificationClassId();
		if (notificationManager.findActiveNotificationsWithClassId(notificationClassId,
				currentTime).isEmpty())
			return null;
		SmartWorkPlanDialogues.CheckDialogueResult check =
				SmartWorkPlanDialogues.getCheckDialogue();
		if (check == null) return null;
		return check.getDialogue();
	}

	public void showFitbitCompleted() {
		// Leaving FITBIT_CALLBACK releases the hold in updateFragment, so later updates continue
		// with the normal screen order.
		currentScreen = CurrentScreen.INTAKE;
		showFragment(new SmartWorkDialogueFragment("amelia-coaching-sensors-fitbit-completed"));
	}

	/**
	 * Shows the given fragment inside the app's fragment container.
	 *
	 * @param fragment the fragment to show
	 */
	public void showFragment(Fragment fragment) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		// Removes every child fragment of the main fragment except SmartWorkFragment itself before
		// the container is replaced.
		removeChildFragments(mainFragment, true, (childFragment) ->
				childFragment.getClass() != SmartWorkFragment.class);
		FragmentTransaction transaction = mainFragment.getChildFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.smartwork_fragment_container, fragment);
		transaction.commit();
	}
}
