/*
 * Carries out the Fitbit linking steps after the authorization callback, showing only a centred
 * wait spinner meanwhile. On the first resume, the callback URI from the arguments is parsed. An
 * unparsable URI or an error parameter ends the process at once. Otherwise a chain runs: create
 * the link on the server with the auth code, wait for the server's data sync unless it is already
 * done, run a normal local database sync, then save the linked sensor. Completion handlers check
 * canContinueProcess. Success and most failures end in showLinkResult, which records the outcome
 * and shows a completion dialogue. The step in flight is held in a field so onDestroy can cancel
 * it.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.validation.MapReader;

import java.io.IOException;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.service.R2D2DatabaseSynchronizer;
import nl.zalleren.activitycoach.androidlib.view.WaitCycle;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkDetails;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitWaitDataSyncResult;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class GotItFitbitConnectingFragment extends ActivityCoachFragment {
	private static final String ARG_CALLBACK_URI = "callbackUri";

	private MainActivity activity;
	/**
	 * These three fields hold the step in flight. Each is set when its step starts, and cleanup
	 * cancels and clears it.
	 */
	private R2D2Action r2d2Action = null;
	private LinkedSensorSaver sensorSaver = null;
	private R2D2DatabaseSynchronizer r2d2Sync = null;
	private Uri callbackUri;
	private String project;
	/**
	 * Set in onDestroy. Late callbacks see it through canContinueProcess and drop their results.
	 */
	private boolean destroyed = false;
	/**
	 * Survives repeated resumes of the same instance, so the callback is processed only once.
	 */
	private boolean callbackProcessed = false;

	public GotItFitbitConnectingFragment() {
	}

	/**
	 * @param callbackUri de callback-URI met autorisatiegegevens van Fitbit
	 */
	public GotItFitbitConnectingFragment(Uri callbackUri) {
		Bundle args = new Bundle();
		// Stored as a string and parsed again in onResumePostInit.
		args.putString(ARG_CALLBACK_URI, callbackUri.toString());
		setArguments(args);
	}

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout viewRoot, Bundle savedInstanceState) {
		super.onCreateViewPostInit(inflater, viewRoot, savedInstanceState);
		Context context = getContext();
		FrameLayoutBuilder builder = FrameLayoutBuilder.create(context)
				.setPageRoot();
		viewRoot.addView(builder.getView());
		WaitCycle waitCycle = new WaitCycle(context);
		new ViewBuilder(waitCycle).setScaledSize(48, 48)
				.setLayoutGravity(Gravity.CENTER);
		builder.addView(waitCycle);
	}

	@Override
	protected void onStartPostInit() {
		super.onStartPostInit();
		// Captured here because both server actions are built with the activity, and
		// showLinkResult uses it to find GotItFragment.
		activity = (MainActivity)getActivity();
	}

	@Override
	protected void onResumePostInit() {
		super.onResumePostInit();
		// Both values are refreshed on every resume, before the first-resume guard.
		// canContinueProcess and createLink read these fields.
		callbackUri = Uri.parse(getArguments().getString(ARG_CALLBACK_URI));
		project = AppState.getInstance().getProject().getCode();
		// Runs only on the first resume.
		if (callbackProcessed) return;
		callbackProcessed = true;
		processCallback(callbackUri.toString());
	}

	private void cleanup() {
		Context context = getContext();
		AppState appState = AppState.getInstance();
		// Clears the request code stored when authorization was requested. This runs on destroy
		// whatever the outcome was.
		appState.setPersistentProjectProperty(context, "fitbitRequestCode",
				null);
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
		if (r2d2Sync != null) {
			r2d2Sync.cancel();
			r2d2Sync = null;
		}
		if (sensorSaver != null) {
			sensorSaver.cancel();
			sensorSaver = null;
		}
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		// destroyed is set before the cancellations, so any callback fired during or after them is
		// dropped by canContinueProcess.
		cleanup();
		super.onDestroy();
	}

	private boolean canContinueProcess() {
		return !destroyed
				&& GotItFragment.canProcessCallbackIntent(callbackUri);
	}

	private void processCallback(String callbackUrl) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		String authCode, error, errorDescription;
		try {
			// Keys missing from the URL read as null.
			Map<String,String> params =
					URLParameters.extractParameters(callbackUrl);
			MapReader reader = new MapReader(params);
			authCode = reader.readString("code", null);
			error = reader.readString("error", null);
			errorDescription = reader.readString("error_description", null);
		} catch (ParseException e) {
			logger.error("Can't parse fitbit callback: " + e.getMessage(), e);
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
			return;
		}
		// An error parameter wins even when a code is present. For example, error access_denied
		// with description x logs "Fitbit authorization error: access_denied: x".
		if (error != null) {
			String msg = "Fitbit authorization error: " + error;
			if (errorDescription != null) msg += ": " + errorDescription;
			logger.error(msg);
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
			return;
		}
		logger.info("User authorized access to Fitbit");
		// authCode is passed on as read, so it is null when the URL carries neither a code nor an
		// error.
		r2d2Action = new CreateLinkAction(activity, authCode);
		r2d2Action.start();
	}

	/**
	 * Runs createLink through the client. On success it passes the link on. Any reported failure
	 * becomes an ERROR result, and the message is discarded.
	 */
	private class CreateLinkAction extends R2D2ForegroundAction {
		private String authCode;
		private FitbitLinkDetails link = null;

		public CreateLinkAction(MainActivity activity, String authCode) {
			super(activity);
			this.authCode = authCode;
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				ActionException {
			link = createLink(client, authCode);
		}

		@Override
		public void onSuccess() {
			onLinkCreated(link);
		}

		@Override
		protected void showError(CharSequence message) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}
	}

	private FitbitLinkDetails createLink(R2D2Client client, String authCode)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return client.sensorFitbitCreateLink(project, null, authCode);
	}

	private void onLinkCreated(FitbitLinkDetails link) {
		if (!canContinueProcess()) return;
		// When the server reports its data already synced, the waiting step is skipped.
		if (link.isDataSynced()) {
			onServerDataSyncSuccess();
		} else {
			r2d2Action = new WaitServerDataSyncAction(activity);
			r2d2Action.start();
		}
	}

	private class WaitServerDataSyncAction extends R2D2ForegroundAction {
		private FitbitWaitDataSyncResult syncResult;

		public WaitServerDataSyncAction(MainActivity activity) {
			super(activity);
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				ActionException {
			syncResult = waitServerDataSync(client);
		}

		@Override
		public void onSuccess() {
			onWaitServerDataSyncFinished(syncResult);
		}

		@Override
		protected void showError(CharSequence message) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}
	}

	/**
	 * Calls sensorFitbitWaitDataSync again and again inside the action's run until the answer is
	 * anything other than IN_PROGRESS, then returns that final result.
	 */
	private FitbitWaitDataSyncResult waitServerDataSync(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FitbitWaitDataSyncResult result =
				FitbitWaitDataSyncResult.IN_PROGRESS;
		while (result == FitbitWaitDataSyncResult.IN_PROGRESS) {
			result = client.sensorFitbitWaitDataSync(project, null);
		}
		return result;
	}

	private void onWaitServerDataSyncFinished(FitbitWaitDataSyncResult result) {
		if (!canContinueProcess()) return;
		// COMPLETE moves on to the local sync. The listed failures are recorded as they are, so
		// the dialogue variable names the exact reason. A constant not listed here leaves the
		// spinner showing.
		switch (result) {
		case COMPLETE:
			onServerDataSyncSuccess();
			break;
		case NO_LINK:
		case NO_PERMISSION:
		case NO_TRACKER:
		case INVALID_TOKEN:
		case ERROR:
			showLinkResult(result);
			break;
		}
	}

	private void onServerDataSyncSuccess() {
		// Starts a NORMAL_SYNC. R2D2DataSyncListener continues with onR2D2DataSyncComplete or with
		// onR2D2SyncError.
		r2d2Sync = new R2D2DatabaseSynchronizer(getContext());
		r2d2Sync.startSync(
				R2D2DatabaseSynchronizer.SyncType.NORMAL_SYNC,
				new R2D2DataSyncListener());
	}

	private void onR2D2DataSyncComplete() {
		if (!canContinueProcess()) return;
		sensorSaver = new LinkedSensorSaver(getContext());
		// Records a FITBIT sensor. SensorSaverListener ends the process with COMPLETE, or with
		// ERROR if saving fails.
		sensorSaver.linkSensor(SensorProduct.FITBIT, null,
				new SensorSaverListener());
	}

	private void onSaveLinkedSensorComplete() {
		showLinkResult(FitbitWaitDataSyncResult.COMPLETE);
	}

	private void onR2D2SyncError(Exception e) {
		if (e instanceof HttpClientException || e instanceof IOException) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		} else {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}
	}

	private void showLinkResult(FitbitWaitDataSyncResult result) {
		// After destroy, or once the callback is no longer accepted, nothing is recorded or shown.
		if (!canContinueProcess()) return;
		// The result is stored under its enum name, for example NO_TRACKER, with the current time.
		ACWoolState.getUserService().variableStore.setValue("fitbitLinkResult",
				result.toString(), true, new DateTime());
		// Asks GotItFragment to show a dialogue fragment for the completion dialogue id.
		GotItFragment gotIt = (GotItFragment)activity.getMainFragment()
				.findFragmentForClass(GotItFragment.class);
		gotIt.showFragment(new GotItDialogueFragment(
				"amelia-coaching-sensors-fitbit-completed"));
	}

	private class R2D2DataSyncListener
			implements R2D2DatabaseSynchronizer.SyncListener {
		@Override
		public void syncComplete() {
			onR2D2DataSyncComplete();
		}

		@Override
		public void syncError(Exception e) {
			onR2D2SyncError(e);
		}

		@Override
		public void syncCancelled() {
		}
	}

	private class SensorSaverListener
			implements LinkedSensorSaver.ResultListener {
		@Override
		public void onComplete(LinkedSensor sensor) {
			onSaveLinkedSensorComplete();
		}

		@Override
		public void onSaveError(Exception e) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}

		@Override
		public void onUnlinkError(String errorMessage) {
		}
	}
}
