/*
 * Handles the redirect back from Fitbit after the participant has authorized the link. It reads
 * `code`, `error` and `error_description` from the callback URI, then asks the server to create
 * the link through `CreateLinkAction`. If the server has not yet synced Fitbit data,
 * `WaitServerDataSyncAction` waits for that sync before a local database sync runs and the Fitbit
 * sensor is saved as linked. Every outcome ends in `showLinkResult`, which stores the result and
 * switches the main fragment to the completed dialogue. The running actions are kept in fields so
 * `cleanup` can cancel them, and each step first checks `canContinueProcess`.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.service.R2D2DatabaseSynchronizer;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkDetails;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitWaitDataSyncResult;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Processes the callback from Fitbit after the participant has completed their Fitbit link
 * authorization.
 */
public class SmartWorkFitbitConnectingFragment extends ActivityCoachFragment {
	/**
	 * Key under which the callback URI is kept in the fragment arguments as a string.
	 */
	private static final String ARG_CALLBACK_URI = "callbackUri";
	private MainActivity activity;
	private Uri callbackUri;
	private String project;
	/**
	 * The three async workers are kept so `cleanup` can cancel whichever is still running;
	 * `r2d2Action` is replaced when the link step hands over to the wait step.
	 */
	private R2D2Action r2d2Action = null;
	private LinkedSensorSaver sensorSaver = null;
	private R2D2DatabaseSynchronizer r2d2Sync = null;
	/**
	 * Set in `onDestroy` so that results arriving afterwards are dropped by `canContinueProcess`.
	 */
	private boolean destroyed = false;
	/**
	 * Guards against processing the callback again when the fragment is resumed more than once.
	 */
	private boolean callbackProcessed = false;

	/**
	 * The default constructor required for all fragments. This constructor is used when the fragment
	 * is re-initialized by the Android framework. A callback URL is provided in the fragment
	 * arguments.
	 */
	public SmartWorkFitbitConnectingFragment() {
	}

	/**
	 * Storing the URI in the arguments lets a framework-recreated instance, built with the
	 * no-argument constructor, still read it in `onResume`.
	 */
	public SmartWorkFitbitConnectingFragment(Uri callbackUri) {
		Bundle args = new Bundle();
		args.putString(ARG_CALLBACK_URI, callbackUri.toString());
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_smartwork_fitbit_connecting, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity is needed to start the server actions and to find the main fragment. It is
		// set here, before `onResume` starts processing.
		activity = (MainActivity)getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The URI is read again on every resume, but the callback is processed only on the first
		// one.
		callbackUri = Uri.parse(getArguments().getString(ARG_CALLBACK_URI));
		// The project code is used by both server calls, `createLink` and `waitServerDataSync`.
		project = AppState.getInstance().getProject().getCode();
		if (callbackProcessed) return;
		callbackProcessed = true;
		processCallback(callbackUri.toString());
	}

	/**
	 * Clearing the stored `fitbitRequestCode` makes `canProcessCallbackIntent` return false from
	 * now on, so any late step stops. Each worker is cancelled and then set to null, so calling
	 * this twice does nothing more.
	 */
	private void cleanup() {
		Context context = getContext();
		AppState.getInstance().setPersistentProjectProperty(context, "fitbitRequestCode", null);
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
		cleanup();
		super.onDestroy();
	}

	/**
	 * Returns false after destroy, or when the callback's `state` no longer matches the stored
	 * request code (for example once `cleanup` has removed it).
	 */
	private boolean canContinueProcess() {
		if (destroyed) return false;
		return SmartWorkFragment.canProcessCallbackIntent(callbackUri);
	}

	/**
	 * Processes the Fitbit authorization callback.
	 *
	 * @param callback the URL of the callback
	 */
	private void processCallback(String callback) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		Map<String,String> params;
		String code;
		String error;
		String errorDescription;
		try {
			// A URI that can't be parsed ends at once with an `ERROR` result.
			params = URLParameters.extractParameters(callback);
			MapReader reader = new MapReader(params);
			code = reader.readString("code", null);
			error = reader.readString("error", null);
			errorDescription = reader.readString("error_description", null);
		} catch (ParseException e) {
			logger.error("Can't parse fitbit callback: " + e.getMessage(), e);
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
			return;
		}
		// A returned `error` takes precedence over `code`; `error_description` is added to the log
		// message only when present.
		if (error != null) {
			String message = "Fitbit authorization error: " + error;
			if (errorDescription != null) {
				message += ": " + errorDescription;
			}
			logger.error(message);
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
			return;
		}
		logger.info("User authorized access to Fitbit");
		// `code` is passed on even when it is null, which happens when the callback has neither
		// `code` nor `error`.
		r2d2Action = new CreateLinkAction(activity, code);
		r2d2Action.start();
	}

	/**
	 * Creates the server link and passes the details to `onLinkCreated`. Any failure is reduced to
	 * an `ERROR` result, and the error message is not shown.
	 */
	private class CreateLinkAction extends R2D2ForegroundAction {
		private String authCode;
		private FitbitLinkDetails link = null;

		public CreateLinkAction(MainActivity activity, String authCode) {
			super(activity);
			this.authCode = authCode;
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException, HttpClientException,
				ParseException, IOException, ActionException {
			link = createLink(client, authCode);
		}

		@Override
		public void onSuccess() {
			onLinkCreated(link);
		}

		@Override
		protected void showError(CharSequence errorMessage) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}
	}

	/**
	 * Waits until the server's Fitbit data sync finishes and then hands the final result to
	 * `onWaitServerDataSyncFinished`. Failures become `ERROR`.
	 */
	private class WaitServerDataSyncAction extends R2D2ForegroundAction {
		private FitbitWaitDataSyncResult syncResult;

		public WaitServerDataSyncAction(MainActivity activity) {
			super(activity);
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException, HttpClientException,
				ParseException, IOException, ActionException {
			syncResult = waitServerDataSync(client);
		}

		@Override
		public void onSuccess() {
			onWaitServerDataSyncFinished(syncResult);
		}

		@Override
		protected void showError(CharSequence errorMessage) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}
	}

	private FitbitLinkDetails createLink(R2D2Client r2d2Client, String authCode)
			throws R2D2ClientException, HttpClientException, ParseException, IOException {
		return r2d2Client.sensorFitbitCreateLink(project, null, authCode);
	}

	private void onLinkCreated(FitbitLinkDetails link) {
		if (!canContinueProcess()) return;
		// If the server already has the data, the wait step is skipped and the local sync starts
		// directly.
		if (link.isDataSynced()) {
			onServerDataSyncSuccess();
		} else {
			// Replacing `r2d2Action` makes `cleanup` cancel this wait step rather than the
			// finished link step.
			r2d2Action = new WaitServerDataSyncAction(activity);
			r2d2Action.start();
		}
	}

	private FitbitWaitDataSyncResult waitServerDataSync(R2D2Client r2d2Client)
			throws R2D2ClientException, HttpClientException, ParseException, IOException {
		FitbitWaitDataSyncResult result = FitbitWaitDataSyncResult.IN_PROGRESS;
		// Calls the server repeatedly, so the method only returns a result other than
		// `IN_PROGRESS`.
		while (result == FitbitWaitDataSyncResult.IN_PROGRESS) {
			result = r2d2Client.sensorFitbitWaitDataSync(project, null);
		}
		return result;
	}

	private void onWaitServerDataSyncFinished(FitbitWaitDataSyncResult result) {
		if (!canContinueProcess()) return;
		// Only `COMPLETE` continues to the local sync. The listed failure results are stored as
		// they are, and `IN_PROGRESS` never reaches here because of the loop in
		// `waitServerDataSync`.
		switch (result) {
		case COMPLETE:
			onServerDataSyncSuccess();
			break;
		case NO_TRACKER:
		case INVALID_TOKEN:
		case NO_PERMISSION:
		case NO_LINK:
		case ERROR:
			showLinkResult(result);
			break;
		}
	}

	private void onServerDataSyncSuccess() {
		Context context = getContext();
		// Kept in `r2d2Sync` so `cleanup` can cancel it. The listener continues with
		// `onR2D2DataSyncComplete` or reports an error.
		r2d2Sync = new R2D2DatabaseSynchronizer(context);
		r2d2Sync.startSync(R2D2DatabaseSynchronizer.SyncType.NORMAL_SYNC,
				new R2D2DataSyncListener());
	}

	private void onR2D2DataSyncComplete() {
		if (!canContinueProcess()) return;
		Context context = getContext();
		// Kept in `sensorSaver` for cancellation. `SensorSaverListener` turns the save outcome
		// into `COMPLETE` or `ERROR`.
		sensorSaver = new LinkedSensorSaver(context);
		sensorSaver.linkSensor(SensorProduct.FITBIT, null, new SensorSaverListener());
	}

	private void onSaveLinkedSensorComplete() {
		showLinkResult(FitbitWaitDataSyncResult.COMPLETE);
	}

	private void onR2D2SyncError(Exception error) {
		if (error instanceof HttpClientException || error instanceof IOException) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		} else {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}
	}

	private void showLinkResult(FitbitWaitDataSyncResult result) {
		// After destroy, or once the request code is gone, no result is stored and the screen is
		// left as it is.
		if (!canContinueProcess()) return;
		ACWoolState.getUserService().variableStore.setValue("fitbitLinkResult",
				result.toString(), true, new DateTime());
		// The completed dialogue is shown for every result, error or not. The outcome is only told
		// apart by the stored `fitbitLinkResult` value.
		SmartWorkFragment smartWorkFragment = activity.getMainFragment().findFragmentForClass(
				SmartWorkFragment.class);
		smartWorkFragment.showFitbitCompleted();
	}

	/**
	 * A cancelled sync ends the process silently, without storing a result.
	 */
	private class R2D2DataSyncListener implements R2D2DatabaseSynchronizer.SyncListener {
		@Override
		public void syncComplete() {
			onR2D2DataSyncComplete();
		}

		@Override
		public void syncError(Exception error) {
			onR2D2SyncError(error);
		}

		@Override
		public void syncCancelled() {
		}
	}

	/**
	 * Unlink errors are not acted on here.
	 */
	private class SensorSaverListener implements LinkedSensorSaver.ResultListener {
		@Override
		public void onComplete(LinkedSensor addedSensor) {
			onSaveLinkedSensorComplete();
		}

		@Override
		public void onSaveError(Exception error) {
			showLinkResult(FitbitWaitDataSyncResult.ERROR);
		}

		@Override
		public void onUnlinkError(String errorMessage) {
		}
	}
}
