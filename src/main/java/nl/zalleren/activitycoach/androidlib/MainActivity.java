/*
 * Hosts the main screen and routes the real work of each lifecycle callback through AppInit.run as
 * a callback step. onCreatePostInit builds the SensorViewController and ScreenManager; onStart and
 * onStop add and remove the screen update receiver and listeners. The onResume and onPause
 * callbacks keep the paused flag that decides whether the screen is redrawn. Each step checks
 * destroyed or paused when it runs rather than relying on the state when the callback was made, so
 * steps arriving after onDestroy or a new pause do little or nothing.
 */
package nl.zalleren.activitycoach.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MenuFragment;
import nl.zalleren.activitycoach.androidlib.fragment.UserInputFragment;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.androidlib.service.ServiceManager;
import nl.zalleren.activitycoach.androidlib.view.scaled.SensorConnectionBackground;

import org.slf4j.Logger;

/**
 * The main activity.
 */
public class MainActivity extends AppCompatActivity {
	private BroadcastReceiver updateScreenReceiver = null;
	private ScreenManager screenManager = null;
	private SensorViewController sensorViewController = null;
	/**
	 * Starts true, so nothing redraws the screen before onResume has run.
	 */
	private boolean paused = true;
	private boolean destroyed = false;
	/**
	 * Set only at the end of onCreatePostInit, after the views and managers exist.
	 */
	private boolean initialized = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved state is captured in the lambda so the ScreenManager can restore from it once
		// init has run.
		AppInit.run(this, () -> onCreatePostInit(savedInstanceState));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// screenManager is still null if onCreatePostInit has not run yet.
		if (screenManager != null) screenManager.onSaveInstanceState(outState);
	}
	
	private void onCreatePostInit(Bundle savedInstanceState) {
		// Skips building views for an activity already destroyed by the time this step runs.
		if (destroyed) return;
		
		Logger logger = AppComponents.getLogger("ActivityCoach");
		logger.info("Create main activity: " + this);
		
		setContentView(R.layout.activity_main);
		
		// Find sensor connection views
		View topMenuSensorConnection =
				findViewById(R.id.topmenu_sensor_connection);
		ImageView topMenuSensorConnectionSensor =
				findViewById(R.id.topmenu_sensor_connection_sensor);
		ImageView topMenuSensorConnectionBattery =
				findViewById(R.id.topmenu_sensor_connection_battery);
		SensorConnectionBackground sensorStateListBox =
				findViewById(R.id.sensor_state_list_box);
		ListView sensorStateList = findViewById(R.id.sensor_state_list);
		
		// Initialize sensor view controller
		sensorViewController = new SensorViewController(this,
				topMenuSensorConnection, topMenuSensorConnectionSensor,
				topMenuSensorConnectionBattery, sensorStateListBox,
				sensorStateList);
		
		// Update active services
		ServiceManager serviceManager =
				AppComponents.get(ServiceManager.class);
		// Called again on each resume, so the active services follow the current app state.
		serviceManager.updateActiveServices(this);
		
		// Initialize screen manager
		screenManager = new ScreenManager(this, savedInstanceState);
		
		// Set toast view onClick listener
		TextView toastView = findViewById(R.id.toast_view);
		toastView.setOnClickListener(view -> ToastManager.hideToast(this));
		
		Configuration config = getResources().getConfiguration();
		// Stays null for any orientation other than landscape or portrait, and is logged as null.
		String orientationStr = null;
		switch (config.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientationStr = "land";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientationStr = "port";
			break;
		}
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		logger.info("Screen properties: {orientation: {}, " +
						"smallestScreenWidthDp: {}, screenWidthDp: {}, screenHeightDp: {}, " +
						"density: {}}", orientationStr, config.smallestScreenWidthDp,
				config.screenWidthDp, config.screenHeightDp, displayMetrics.density);
		
		// If onResume has already happened, its own step may have found no screen manager, so the
		// screen is drawn here.
		if (!paused) {
			screenManager.updateScreen();
		}
		
		// The launch intent goes through the same path as later intents from onNewIntent.
		if (getIntent() != null) {
			processIntentPostInit(getIntent());
		}
		
		initialized = true;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppInit.run(this, () -> processIntentPostInit(intent));
	}
	
	private void processIntentPostInit(Intent intent) {
		// screenManager exists once onCreatePostInit has run, so this step relies on that having
		// run first.
		if (destroyed) return;
		screenManager.onNewIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppInit.run(this, this::onStartPostInit);
	}
	
	private void onStartPostInit() {
		if (destroyed) return;
		
		// Register local broadcast to update screen
		IntentFilter updateScreenFilter = new IntentFilter();
		updateScreenFilter.addAction(
				"nl.zalleren.activitycoach.LOAD_NEW_FRAGMENT");
		updateScreenFilter.addAction(
				"nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED");
		// Either action triggers a redraw, whether or not the activity is paused.
		updateScreenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				screenManager.updateScreen();
			}
		};
		LocalBroadcastManager local =
				LocalBroadcastManager.getInstance(this);
		local.registerReceiver(updateScreenReceiver, updateScreenFilter);
		
		// Start listening to sensor events
		sensorViewController.startListener();
		// Start the screen manager listeners
		screenManager.startListeners();
		// Redraws at once only if the activity is already resumed.
		if (!paused) screenManager.updateScreen();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set before handing off, so the post-init step sees the resumed state.
		paused = false;
		AppInit.run(this, this::onResumePostInit);
	}
	
	private void onResumePostInit() {
		UserInteractionLogger logger =
				AppComponents.get(UserInteractionLogger.class);
		logger.logResumeActivity();
		// The resume is always logged, but the redraw is skipped if the activity was paused again
		// before this step ran.
		if (paused) return;
		
		ServiceManager serviceManager =
				AppComponents.get(ServiceManager.class);
		serviceManager.updateActiveServices(this);
		screenManager.updateScreen();
	}
	
	@Override
	protected void onPause() {
		// Set before handing off, so a resume step still pending sees the pause and skips its
		// redraw.
		paused = true;
		AppInit.run(this, this::onPausePostInit);
		super.onPause();
	}
	
	private void onPausePostInit() {
		UserInteractionLogger logger =
				AppComponents.get(UserInteractionLogger.class);
		logger.logPauseActivity();
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	@Override
	protected void onStop() {
		AppInit.run(this, this::onStopPostInit);
		super.onStop();
	}
	
	private void onStopPostInit() {
		// Each part is checked for null because onStartPostInit or onCreatePostInit may not have
		// run.
		if (updateScreenReceiver != null) {
			LocalBroadcastManager local =
					LocalBroadcastManager.getInstance(this);
			local.unregisterReceiver(updateScreenReceiver);
			updateScreenReceiver = null;
		}
		if (sensorViewController != null) {
			sensorViewController.stopListener();
		}
		if (screenManager != null) {
			screenManager.stopListeners();
		}
	}
	
	@Override
	public void finish() {
		AppInit.run(this, this::onFinishPostInit);
		super.finish();
	}
	
	private void onFinishPostInit() {
		AppComponents.getLogger("ActivityCoach").info(
				"Finish main activity: " +
						this);
	}
	
	@Override
	protected void onDestroy() {
		// Set directly, not through AppInit, so post-init steps still pending see it and return
		// early.
		destroyed = true;
		AppComponents.getLogger("ActivityCoach").info(
				"Destroy main activity: " + this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Before AppInit has finished there is no screen manager to ask, so back simply closes the
		// activity.
		if (!AppInit.isInitialized()) {
			finish();
			return;
		}
		
		UserInteractionLogger logger =
				AppComponents.get(UserInteractionLogger.class);
		logger.logBackPressed();
		
		// Let screen manager handle back press
		if (!screenManager.handleBackKey()) {
			// If the event was not handled, use the default behaviour
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns the screen manager for this activity.
	 *
	 * @return the screen manager
	 */
	public ScreenManager getScreenManager() {
		// Null until onCreatePostInit has run.
		return screenManager;
	}
	
	/**
	 * Returns the main fragment for this activity.
	 *
	 * @return the main fragment instance
	 */
	public MainFragment getMainFragment() {
		// Returns null if no fragment with that id is attached.
		return (MainFragment)getSupportFragmentManager().findFragmentById(
				R.id.fragment_main);
	}
	
	/**
	 * Returns the user input fragment for this activity.
	 *
	 * @return the user input fragment instance
	 */
	public UserInputFragment getUserInputFragment() {
		return (UserInputFragment)getSupportFragmentManager()
				.findFragmentById(R.id.fragment_user_input);
	}
	
	/**
	 * Returns the menu fragment for this activity.
	 *
	 * @return the menu fragment instance
	 */
	public MenuFragment getMenuFragment() {
		return (MenuFragment)getSupportFragmentManager().findFragmentById(
				R.id.fragment_menu);
	}
	
	/**
	 * Returns the sensor view controller for this activity.
	 *
	 * @return the sensor view controller
	 */
	public SensorViewController getSensorViewController() {
		return sensorViewController;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		// Redraws after every permission result so the screen matches the granted or denied
		// permissions, whether or not the activity is paused.
		screenManager.updateScreen();
	}
}
