/*
 * Hosts the GotIt project's main screen and switches one child container between a sensor setup
 * dialogue, a connecting screen and the home screen, depending on whether AppState's FITBIT linked
 * sensor is linked. updateFragment makes that choice and records it in currentScreen, so repeated
 * calls leave a screen that is already shown in place. It runs on resume, on a linked-sensors
 * broadcast while resumed, and when a dialogue closes. A callback URI arriving through onNewIntent
 * must pass canProcessCallbackIntent before the connecting screen opens, and showFragment performs
 * every switch.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.validation.MapReader;

import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.MainMenuController;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.URLReceiver;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.slf4j.Logger;

public class GotItFragment extends ActivityCoachFragment {
	public static final String FITBIT_CALLBACK_PATH = "/fitbit_callback";
	/**
	 * Last screen this fragment chose; null means none yet, or reset by onCloseDialogue so the
	 * next updateFragment decides afresh.
	 */
	private CurrentScreen currentScreen = null;
	/**
	 * Non-null only between onResumePostInit and onPause; clearing it in onPause keeps a second
	 * pause from unregistering twice.
	 */
	private BroadcastReceiver broadcastReceiver = null;

	private enum CurrentScreen {
		FITBIT_CONNECTION,
		FITBIT_CONNECTING,
		MAIN
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_gotit, container, false);
	}

	@Override
	protected void onResumePostInit() {
		super.onResumePostInit();
		Context context = getContext();
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onLinkedSensorsChanged();
			}
		};
		LocalBroadcastManager localBroadcastManager =
				LocalBroadcastManager.getInstance(context);
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		// Registered on each resume and removed in onPause, so broadcasts are handled only while
		// the fragment is resumed.
		localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
		updateFragment();
	}

	@Override
	public void onPause() {
		Context context = getContext();
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Receive the intent from the data-uri.
		URLReceiver receiver = new URLReceiver() {
			@Override
			protected boolean receiveUri(Uri uri) {
				return onNewCallbackIntent(uri);
			}
		};
		// receiveUri reports whether this fragment accepted the URI; a different path or a failed
		// check yields false.
		receiver.receive(intent);
	}

	private boolean onNewCallbackIntent(Uri uri) {
		if (!canProcessCallbackIntent(uri)) {
			return false;
		}
		
		// Marking the screen as connecting first stops updateFragment from replacing it with the
		// setup dialogue while the sensor is still unlinked.
		this.currentScreen = CurrentScreen.FITBIT_CONNECTING;
		showFragment(new GotItFitbitConnectingFragment(uri));
		return true;
	}

	/**
	 * Static so a URI can be tested without a fragment instance. It accepts only when the path is
	 * the callback path, a request code is stored in the persistent project properties, the URI's
	 * state parameter parses, and it equals that code; each failure except a path mismatch is
	 * logged.
	 */
	public static boolean canProcessCallbackIntent(Uri uri) {
		if (!uri.getPath().equals(FITBIT_CALLBACK_PATH)) {
			return false;
		}
		
		Logger logger = AppComponents.getLogger(GotItFragment.class.getSimpleName());
		String requestCode = (String)AppState.getInstance().getPersistentProjectProperty(
				GotItState.KEY_FITBIT_REQUEST_CODE);
		if (requestCode == null) {
			logger.info("Can't process Fitbit callback: link request code not found");
			return false;
		}
		
		String callbackRequestCode;
		try {
			Map<String,String> parameters = URLParameters.extractParameters(uri.toString());
			MapReader reader = new MapReader(parameters);
			callbackRequestCode = reader.readString("state");
		} catch (ParseException e) {
			logger.error("Can't parse Fitbit callback: " + e.getMessage(), e);
			return false;
		}
		if (!callbackRequestCode.equals(requestCode)) {
			logger.info("Can't process Fitbit callback: expected state code \"{}\", found "+
					"\"{}\"", requestCode, callbackRequestCode);
			return false;
		}
		
		return true;
	}

	private void onLinkedSensorsChanged() {
		LinkedSensor fitbitSensor = AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT);
		// Only a missing or unlinked sensor triggers an update here, e.g. leaving MAIN for the
		// setup dialogue after unlinking; a newly linked sensor switches to home on the next
		// resume or dialogue close.
		if (fitbitSensor == null || !fitbitSensor.isLinked()) {
			updateFragment();
		}
	}

	/**
	 * Called when a dialogue is closed. Resets the current screen and updates
	 * the fragment.
	 *
	 * @param dialogueName the dialogue name
	 */
	public void onCloseDialogue(String dialogueName) {
		// With the screen reset, updateFragment chooses again: home if now paired, otherwise the
		// setup dialogue once more.
		currentScreen = null;
		updateFragment();
	}

	/**
	 * Shows the Fitbit setup dialogue if Fitbit is not paired, or else the home
	 * fragment. Does nothing if the appropriate screen is already shown.
	 */
	public void updateFragment() {
		// While the project main fragment is hidden or ACWoolState reports a failed init, nothing
		// changes and currentScreen keeps its old value.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) {
			return;
		}
		if (ACWoolState.isInitFailed()) {
			return;
		}
		MainMenuController controller = ((MainActivity)getActivity()).getScreenManager()
				.getMainMenuController();
		if (!isFitbitPaired()) {
			if (currentScreen == CurrentScreen.FITBIT_CONNECTION ||
					currentScreen == CurrentScreen.FITBIT_CONNECTING) {
				return;
			}
			// Bottom menu items are cleared only on the switch to the setup dialogue.
			controller.clearBottomMenuItems();
			currentScreen = CurrentScreen.FITBIT_CONNECTION;
			showFragment(new GotItDialogueFragment("amelia-coaching-sensors-fitbit-setup"));
			return;
		}
		if (currentScreen == CurrentScreen.MAIN) {
			// Don't do anything
			return;
		}
		currentScreen = CurrentScreen.MAIN;
		showFragment(new GotItHomeFragment(R.id.gotit_fragment_container));
	}

	private boolean isFitbitPaired() {
		LinkedSensor fitbitSensor = AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT);
		if (fitbitSensor == null) return false;
		return fitbitSensor.isLinked();
	}

	public void showFragment(Fragment fragment) {
		MainFragment mainFragment;
		// Remove all fragments except this, so there are no fragments in the back
		// stack
		mainFragment = ((MainActivity)getActivity()).getMainFragment();
		// The predicate compares exact classes, so only instances of GotItFragment itself are
		// kept; a subclass instance would be removed.
		removeChildFragments(mainFragment, true, (f) -> {
			return f.getClass()!=GotItFragment.class;
		});
		
		FragmentManager manager = mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.gotit_fragment_container, fragment);
		// The replace is not added to the back stack.
		transaction.commit();
	}
}
