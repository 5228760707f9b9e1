/*
 * Hosts the Bionic project's main screen and picks which child screen fills the container inside
 * the main fragment: a start screen, the sensor link setup, a notification dialogue, or the home
 * screen. updateFragment makes that choice from the persisted "startShown" property, whether a
 * Bionic sensor is linked locally, and any pending notification dialogue. currentScreen remembers
 * the last choice so that repeated calls do not rebuild the same screen. While resumed, the
 * fragment listens for local linked-sensor broadcasts and posts an R2D2 job that checks the
 * server's Bionic link. Callback URIs from new intents go to an open link setup screen, or are
 * held until one is created.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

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
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.URLReceiver;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic.SetupBionicFragment;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobAdapter;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.project.bionic.BionicProjectLink;

public class BionicFragment extends ActivityCoachFragment {
	/**
	 * The screen last shown by updateFragment; null means nothing has been shown yet, or the value
	 * was reset so that the next update rebuilds the screen.
	 */
	private enum CurrentScreen {START, BIONIC_LINK, MAIN, NOTIFICATION}

	/**
	 * The first resume builds the screen through updateFragment; later resumes only re-evaluate it
	 * through updateNotifications.
	 */
	private boolean firstResume = true;
	/**
	 * Set only in onCreateView; InitBionicR2D2Job passes them to its R2D2ClientJob base
	 * constructor.
	 */
	private String r2d2BaseUrl, user, token;
	/**
	 * A callback URI that arrived while no link setup screen was open; updateFragment hands it to
	 * the next SetupBionicFragment it creates and then clears it.
	 */
	private Uri receivedBionicCallback = null;
	private CurrentScreen currentScreen = null;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * When false, linked-sensor broadcasts no longer trigger updateFragment.
	 */
	private boolean updateOnBionicLink = true;
	/**
	 * The notification and its dialogue ID shown on the NOTIFICATION screen; a non-null dialogue
	 * ID makes updateFragment pick that screen once a sensor is linked.
	 */
	private AppNotification currentNotification = null;
	private String notificationDialogueId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_bionic, container, false);

		// When the project main fragment is not visible, the server URL and credentials stay null,
		// and onResume posts no init job.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) {
			return root;
		}
		AppState appState = AppState.getInstance();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
		user = appState.getUserid();
		token = appState.getToken();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();

		// Register a broadcast receiver for when the linked sensors change
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onLinkedSensorsChanged();
			}
		};
		IntentFilter intentFilter =
				new IntentFilter("nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
				intentFilter);

		if (firstResume) {
			firstResume = false;
			updateFragment();
		} else {
			// On later resumes the screen is re-evaluated only from MAIN, and updateFragment then
			// changes it only when the start flag, the sensor link or the pending dialogue has
			// changed.
			updateNotifications();
		}

		// On every resume with a server URL, ask the server for the Bionic link. If the server has
		// none, onInitBionicR2D2 unlinks the local sensor.
		if (r2d2BaseUrl != null) {
			postR2D2ClientJob(new InitBionicR2D2Job(), new InitBionicR2D2Listener());
		}
	}

	@Override
	public void onPause() {
		Context context = getContext();

		// Unregister the broadcast receiver
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}

		super.onPause();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The receiveUri override forwards the intent's URI to onNewCallbackIntent, whose boolean
		// reports whether this fragment handled it.
		URLReceiver receiver = new URLReceiver() {
			@Override
			protected boolean receiveUri(Uri uri) {
				return onNewCallbackIntent(uri);
			}
		};
		receiver.receive(intent);
	}

	/**
	 * Returns false when SetupBionicFragment cannot process the URI in the MAIN setup context.
	 * Otherwise the URI goes straight to an open link screen, or is stored for the next one, and
	 * true is returned.
	 */
	private boolean onNewCallbackIntent(Uri uri) {
		if (!SetupBionicFragment.canProcessCallbackIntent(getContext(),
				SetupBionicFragment.SetupContext.MAIN, uri)) return false;
		SetupBionicFragment fragment = findLinkFragment();
		if (fragment != null) {
			fragment.onCallbackIntent(uri);
		} else {
			receivedBionicCallback = uri;
		}
		return true;
	}

	public void setUpdateOnBionicLink(boolean updateOnBionicLink) {
		this.updateOnBionicLink = updateOnBionicLink;
	}

	private void onLinkedSensorsChanged() {
		if (updateOnBionicLink) {
			updateFragment();
		}
	}

	/**
	 * Returns the main fragment's SetupBionicFragment child only while the link screen is current
	 * and the fragment is attached to an activity; otherwise it returns null.
	 */
	private SetupBionicFragment findLinkFragment() {
		if (currentScreen != CurrentScreen.BIONIC_LINK) {
			return null;
		}
		MainActivity activity = (MainActivity)getActivity();
		if (activity == null) {
			return null;
		}
		MainFragment mainFragment = activity.getMainFragment();
		return (SetupBionicFragment)mainFragment.findFragmentForClass(
				SetupBionicFragment.class);
	}

	private void updateNotifications() {
		if (currentScreen == CurrentScreen.MAIN) {
			updateFragment();
		}
	}

	/**
	 * Cancels the finished dialogue's notification first, so notificationDialogueId is null and
	 * updateFragment moves on to the home screen when a sensor is linked.
	 */
	public void onCloseDialogue(String dialogueId) {
		closeNotificationOnCloseDialogue();
		updateFragment();
	}

	private void closeNotificationOnCloseDialogue() {
		// With no active notification dialogue there is nothing to cancel, so repeated calls do
		// nothing.
		if (currentNotification == null) return;

		AppComponents.getLogger(getClass().getSimpleName()).info(
				"Notification dialogue ended, close notification: " + currentNotification);
		AppNotification notification = currentNotification;
		// The fields are cleared before the cancel is posted, so the next updateFragment no longer
		// selects the NOTIFICATION screen.
		currentNotification = null;
		notificationDialogueId = null;

		Context context = getContext();
		ProjectNotificationManager notificationManager =
				AppComponents.get(ProjectNotificationManager.class);
		notificationManager.postCancelNotification(context, notification, null);
	}

	/**
	 * If a dialogue is already showing, its notification is cancelled and currentScreen is reset
	 * to null. Without the reset, the duplicate-screen guard in updateFragment would skip the new
	 * dialogue.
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
	 * Checks run in this order: the start screen until "startShown" is true, then link setup while
	 * no Bionic sensor is linked, then a pending dialogue, and finally the home screen. Every
	 * branch except START returns early when its screen is already current. Nothing happens while
	 * the project main fragment is not visible or the WOOL initialisation failed.
	 */
	public void updateFragment() {
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		if (ACWoolState.isInitFailed()) return;
		AppState appState = AppState.getInstance();
		Boolean startShown = (Boolean)appState.getPersistentProjectProperty("startShown");
		// A property that was never set (null) counts as not shown.
		if (startShown == null || !startShown) {
			currentScreen = CurrentScreen.START;
			showFragment(new BionicStartFragment());
			return;
		}
		LinkedSensor bionic = appState.findLinkedSensor(SensorProduct.BIONIC);
		if (bionic == null) {
			if (currentScreen == CurrentScreen.BIONIC_LINK) return;
			currentScreen = CurrentScreen.BIONIC_LINK;
			SetupBionicFragment fragment = new SetupBionicFragment(
					SetupBionicFragment.SetupContext.MAIN);
			// The held callback reaches the new fragment before it is shown and is cleared, so it
			// is delivered only once.
			if (receivedBionicCallback != null) {
				fragment.onCallbackIntent(receivedBionicCallback);
				receivedBionicCallback = null;
			}
			showFragment(fragment);
			return;
		}

		if (notificationDialogueId != null) {
			if (currentScreen == CurrentScreen.NOTIFICATION) return;
			currentScreen = CurrentScreen.NOTIFICATION;
			showFragment(new BionicDialogueHomeFragment(notificationDialogueId));
			return;
		}

		if (currentScreen == CurrentScreen.MAIN) return;
		currentScreen = CurrentScreen.MAIN;
		showFragment(new BionicHomeFragment(R.id.bionic_fragment_container));
	}

	/**
	 * Replaces the content of R.id.bionic_fragment_container through the main fragment's child
	 * fragment manager. Needs this fragment to be attached to a MainActivity.
	 */
	public void showFragment(Fragment fragment) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();

		// The filter keeps this BionicFragment, which hosts the container, while its sibling
		// children are removed.
		removeChildFragments(mainFragment, true,
				f -> f.getClass() != BionicFragment.class);

		FragmentManager childFragmentManager = mainFragment.getChildFragmentManager();
		FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.bionic_fragment_container, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Called from InitBionicR2D2Job.runR2D2ClientJob; it stores the server's reply on the job for
	 * onInitBionicR2D2 to read.
	 */
	private void runInitBionicR2D2(InitBionicR2D2Job job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException, IOException {
		job.bionicProjectLink = client.sensorBionicGetLink(null, true);
	}

	/**
	 * Runs on job success and unlinks the local Bionic sensor only when one is linked locally and
	 * the job holds no server link.
	 */
	private void onInitBionicR2D2(InitBionicR2D2Job job) {
		Context context = getContext();
		AppState appState = AppState.getInstance();
		LinkedSensor bionicLink = appState.findLinkedSensor(SensorProduct.BIONIC);
		if (bionicLink != null && job.bionicProjectLink == null) {
			LinkedSensorSaver linkedSensorSaver = new LinkedSensorSaver(context);
			linkedSensorSaver.unlinkSensor(bionicLink, null);
		}
	}

	/**
	 * An inner class, so its constructor can read the fragment's URL and credentials; onResume
	 * creates it only when r2d2BaseUrl is non-null.
	 */
	private class InitBionicR2D2Job extends R2D2ClientJob<Object> {
		private BionicProjectLink bionicProjectLink = null;

		public InitBionicR2D2Job() {
			super(r2d2BaseUrl, user, token);
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String authUserId)
				throws R2D2ClientException, HttpClientException, ParseException, IOException {
			runInitBionicR2D2(this, client);
			return null;
		}
	}

	/**
	 * Only onSuccess is overridden. The cast holds because onResume always pairs this listener
	 * with an InitBionicR2D2Job.
	 */
	private class InitBionicR2D2Listener extends R2D2ClientJobAdapter<Object> {
		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onInitBionicR2D2((InitBionicR2D2Job)job);
		}
	}
}
