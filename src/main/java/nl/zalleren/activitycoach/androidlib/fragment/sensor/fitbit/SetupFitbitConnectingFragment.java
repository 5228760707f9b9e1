/*
 * Handles the OAuth callback URI from Fitbit when its wizard page opens, then runs a chain of
 * server steps to link the sensor. The callback's code and error parameters are read. On success a
 * create-link action runs. If the server has not synced data yet, a wait action repeats until the
 * result is no longer IN_PROGRESS. A read action then verifies the link, a local database sync
 * runs, and the linked sensor is saved with its read and failed scopes as JSON specs. Every step's
 * completion handler checks canContinueProcess, so late results are dropped after the page closes
 * or the fragment is destroyed. Failures mark the current progress item failed and offer a retry
 * that reopens the redirect page.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.fitbit;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.validation.MapReader;

import java.io.IOException;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.service.R2D2DatabaseSynchronizer;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledProgressCheckView;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkDetails;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkedSensorSpecs;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitWaitDataSyncResult;

import org.slf4j.Logger;

/**
 * UI that is shown while a Fitbit sensor is being connected.
 */
public class SetupFitbitConnectingFragment extends WizardFragment {
	/**
	 * Set in onActivityCreated; needed to construct each action and for back navigation.
	 */
	private MainActivity activity;
	/**
	 * Must be set through setFitbitCallbackUri before the page opens, because onWizardPageOpen
	 * calls toString on it.
	 */
	private Uri callbackUri;
	/**
	 * Project code read on page open and passed to every server call.
	 */
	private String project;
	private ScaledProgressCheckView connectingProgress;
	private ScaledProgressCheckView importingProgress;
	private TextView errorView;
	private Button actionButton;
	/**
	 * r2d2Action holds only the step currently running and is replaced at each step, so cleanup
	 * cancels that step together with any sync or save in progress.
	 */
	private R2D2Action r2d2Action = null;
	private LinkedSensorSaver sensorSaver = null;
	private R2D2DatabaseSynchronizer r2d2Sync = null;
	/**
	 * Set in onDestroy so handlers that arrive after destruction stop the flow.
	 */
	private boolean destroyed = false;

	/**
	 * Sets the Fitbit callback URI to process.
	 *
	 * @param uri the URI
	 */
	public void setFitbitCallbackUri(Uri uri) {
		callbackUri = uri;
	}

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_setup_fitbit_connecting;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(
				R.layout.fragment_sensor_fitbit_setup_connecting, container,
				false);
		Context context = getContext();

		TextView titleView = view.findViewById(R.id.title);
		titleView.setText(I18n.t(context, "setup_fitbit"));

		TextView connectingText = view.findViewById(R.id.connecting_text);
		connectingText.setText(I18n.t(context, "fitbit_connecting"));

		TextView importingText = view.findViewById(R.id.importing_text);
		importingText.setText(I18n.t(context, "setup_fitbit_importing"));

		connectingProgress = view.findViewById(R.id.connecting_progress);
		importingProgress = view.findViewById(R.id.importing_progress);

		errorView = view.findViewById(R.id.error);
		actionButton = view.findViewById(R.id.action);

		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());

		return view;
	}

	@Override
	public boolean handleBackKey() {
		// Handles the back key only while this page is visible; returning false leaves the key to
		// other handlers.
		if (!isWizardPageVisible()) {
			return false;
		}
		onBackClick();
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Assumes the host activity is a MainActivity.
		activity = (MainActivity)getActivity();
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();

		// Resets the UI so reopening the page starts from a clean state with both items idle.
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.INVISIBLE);
		connectingProgress.setState(
				ScaledProgressCheckView.State.IDLE);
		importingProgress.setState(
				ScaledProgressCheckView.State.IDLE);

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();

		processCallback(callbackUri.toString());
	}

	/**
	 * Nulls each reference after cancelling, so repeated calls from page close and onDestroy do
	 * nothing more.
	 */
	private void cleanup() {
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
	protected void onWizardPageClose() {
		Context context = getContext();
		AppState appState = AppState.getInstance();
		// Leaving the page clears the stored Fitbit link request code.
		appState.setFitbitLinkRequestCode(context, null);

		cleanup();
		super.onWizardPageClose();
	}

	@Override
	public void onDestroy() {
		// Set before cleanup so a handler running after this point fails canContinueProcess.
		destroyed = true;
		cleanup();
		super.onDestroy();
	}

	private void onBackClick() {
		// Pops the menu fragment's child back stack, which leaves this setup flow.
		activity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	private boolean canContinueProcess() {
		// All three conditions must hold: the fragment is alive, the page is visible, and
		// SetupFitbitFragment still accepts this callback URI.
		return !destroyed && isWizardPageVisible() &&
				SetupFitbitFragment.canProcessCallbackIntent(getContext(),
						callbackUri);
	}

	private void processCallback(String uri) {
		Context context = getContext();
		Logger logger = AppComponents.getLogger(SetupFitbitFragment.LOGTAG);

		connectingProgress.setState(
				ScaledProgressCheckView.State.IN_PROGRESS);

		String authCode, error, errorDescription;
		try {
			Map<String,String> parameters = URLParameters.extractParameters(
					uri);
			MapReader parameterReader = new MapReader(parameters);
			// Missing parameters read as null, so a callback with only "code" has null error and
			// description.
			authCode = parameterReader.readString("code", null);
			error = parameterReader.readString("error", null);
			errorDescription = parameterReader.readString("error_description",
					null);
		}
		catch (ParseException e) {
			// A malformed callback marks the connecting item failed without contacting the server.
			logger.error("Can't parse fitbit callback: " + e.getMessage(), e);
			showError(I18n.t(context, "unexpected_error"),
					connectingProgress);
			return;
		}

		// An error parameter wins over any code. For example, error=access_denied with a
		// description logs "Fitbit authorization error: access_denied: " plus that description.
		if (error != null) {
			String message = "Fitbit authorization error: " + error;
			if (errorDescription != null) {
				message += ": " + errorDescription;
			}
			logger.error(message);
			showError(I18n.t(context, "unexpected_error"),
					connectingProgress);
			return;
		}

		logger.info("User authorized access to Fitbit");
		r2d2Action = new CreateLinkAction(activity, authCode);
		r2d2Action.start();
	}

	private FitbitLinkDetails createLink(R2D2Client client, String authCode)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		// The null second argument is passed the same way to every sensorFitbit call here.
		return client.sensorFitbitCreateLink(project, null, authCode);
	}

	private void onLinkCreated(FitbitLinkDetails link) {
		if (!canContinueProcess()) {
			return;
		}

		connectingProgress.setState(
				ScaledProgressCheckView.State.COMPLETE);

		// If the server already has the data, the import wait is skipped and the flow goes
		// straight to reading the link.
		if (link.isDataSynced()) {
			onServerDataSyncSuccess();
		}
		else {
			importingProgress.setState(
					ScaledProgressCheckView.State.IN_PROGRESS);
			r2d2Action = new WaitServerDataSyncAction(activity);
			r2d2Action.start();
		}
	}

	private FitbitWaitDataSyncResult waitServerDataSync(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FitbitWaitDataSyncResult syncResult =
				FitbitWaitDataSyncResult.IN_PROGRESS;
		// Repeats the server call for as long as it reports IN_PROGRESS, with no pause between
		// calls in this loop.
		while (syncResult == FitbitWaitDataSyncResult.IN_PROGRESS) {
			syncResult = client.sensorFitbitWaitDataSync(project, null);
		}
		return syncResult;
	}

	private void onWaitServerDataSyncFinished(
			FitbitWaitDataSyncResult syncResult) {
		if (!canContinueProcess()) {
			return;
		}

		Context context = getContext();
		// IN_PROGRESS cannot reach here because the wait loop only exits on other results; default
		// covers it and any later values.
		switch (syncResult) {
		case COMPLETE:
			onServerDataSyncSuccess();
			break;
		case NO_TRACKER:
			showError(I18n.t(context, "fitbit_link_no_tracker"),
					importingProgress);
			break;
		case INVALID_TOKEN:
			showError(I18n.t(context, "fitbit_link_invalid_token"),
					importingProgress);
			break;
		case NO_PERMISSION:
			showError(I18n.t(context, "fitbit_link_no_permission"),
					importingProgress);
			break;
		case NO_LINK:
			showError(I18n.t(context, "fitbit_link_gone"),
					importingProgress);
			break;
		case ERROR:
			showError(I18n.t(context, "device_link_error"),
					importingProgress);
			break;
		default:
			break;
		}
	}

	private void onServerDataSyncSuccess() {
		// Read and verify the link details
		if (!canContinueProcess()) {
			return;
		}

		r2d2Action = new ReadLinkAction(activity);
		r2d2Action.start();
	}

	private FitbitLinkDetails readLink(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return client.sensorFitbitVerifyLink(project, null);
	}

	private void onReadLink(FitbitLinkDetails link) {
		if (!canContinueProcess()) {
			return;
		}

		Context context = getContext();
		// Kept in a field so cleanup can cancel the local sync.
		r2d2Sync = new R2D2DatabaseSynchronizer(context);
		r2d2Sync.startSync(R2D2DatabaseSynchronizer.SyncType.NORMAL_SYNC,
				new R2D2DataSyncListener(link));
	}

	/**
	 * Carries the verified link into the sync completion, where its scopes become the sensor
	 * specs.
	 */
	private class R2D2DataSyncListener
			implements R2D2DatabaseSynchronizer.SyncListener {
		private FitbitLinkDetails link;

		public R2D2DataSyncListener(FitbitLinkDetails link) {
			this.link = link;
		}

		@Override
		public void syncComplete() {
			onR2D2DataSyncComplete(link);
		}

		@Override
		public void syncError(Exception exception) {
			onR2D2SyncError(exception);
		}

		/**
		 * A cancelled sync leaves the UI unchanged and the flow stops.
		 */
		@Override
		public void syncCancelled() {
		}
	}

	private void onR2D2DataSyncComplete(FitbitLinkDetails link) {
		if (!canContinueProcess()) {
			return;
		}

		// Stores the granted and failed scopes in the JSON specs saved with the linked sensor.
		FitbitLinkedSensorSpecs specs = new FitbitLinkedSensorSpecs();
		specs.setReadScopes(link.getReadScopes());
		specs.setFailedScopes(link.getFailedScopes());
		String sensorSpecs = JsonMapper.generate(specs);

		// Kept in a field so cleanup can cancel the save.
		sensorSaver = new LinkedSensorSaver(getContext());
		sensorSaver.linkSensor(SensorProduct.FITBIT, sensorSpecs,
				new SensorSaverListener());
	}

	private void onSaveLinkedSensorComplete() {
		onFinished();
	}

	private class SensorSaverListener
			implements LinkedSensorSaver.ResultListener {
		@Override
		public void onComplete(LinkedSensor linkedSensor) {
			onSaveLinkedSensorComplete();
		}

		@Override
		public void onUnlinkError(String errorMessage) {
		}

		/**
		 * Unlike the other handlers, this one has no canContinueProcess check before showing the
		 * error.
		 */
		@Override
		public void onSaveError(Exception exception) {
			Context context = getContext();
			showError(I18n.t(context, "unexpected_error"),
					importingProgress);
		}
	}

	/**
	 * Network-type failures (HttpClientException or IOException) get a network message, and
	 * anything else gets the generic one.
	 */
	private void onR2D2SyncError(Exception exception) {
		Context context = getContext();

		// R2D2 sync error
		if (exception instanceof HttpClientException ||
				exception instanceof IOException) {
			showError(I18n.t(context, "network_error"), importingProgress);
		}
		else {
			showError(I18n.t(context, "unexpected_error"),
					importingProgress);
		}
	}

	/**
	 * Completes the importing item even when the import wait was skipped, and turns the button
	 * into an OK that leaves the flow.
	 */
	private void onFinished() {
		if (!canContinueProcess()) {
			return;
		}

		Context context = getContext();

		importingProgress.setState(
				ScaledProgressCheckView.State.COMPLETE);
		actionButton.setText(I18n.t(context, "ok"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.invalidate();
		actionButton.setOnClickListener(v -> onBackClick());
	}

	/**
	 * Marks only the given item failed; the retry button restarts from the redirect page rather
	 * than repeating the failed step.
	 */
	private void showError(CharSequence error, ScaledProgressCheckView failed) {
		Context context = getContext();
		failed.setState(ScaledProgressCheckView.State.FAILED);
		errorView.setText(error);
		errorView.setVisibility(View.VISIBLE);
		actionButton.setText(I18n.t(context, "retry"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.invalidate();
		actionButton.setOnClickListener(v -> openWizardPage(
				R.id.frame_setup_fitbit_redirect));
	}

	/**
	 * In each action, showError() chooses which progress item is marked FAILED. Create marks the
	 * connecting item, and the wait and read mark the importing item.
	 */
	private class CreateLinkAction extends R2D2ForegroundAction {
		/**
		 * Authorization code from the callback; it is null if the callback carried neither code
		 * nor error.
		 */
		private String authCode;
		private FitbitLinkDetails link = null;

		public CreateLinkAction(MainActivity activity, String authCode) {
			super(activity);
			this.authCode = authCode;
		}

		@Override
		public void run(R2D2Client client)
				throws R2D2ClientException, HttpClientException,
				ParseException, IOException, R2D2Action.ActionException {
			// The result is kept in a field so onSuccess can pass it to onLinkCreated.
			link = createLink(client, authCode);
		}

		@Override
		public void onSuccess() {
			onLinkCreated(link);
		}

		@Override
		protected void showError(CharSequence error) {
			SetupFitbitConnectingFragment.this.showError(error,
					connectingProgress);
		}
	}

	/**
	 * Runs the polling loop of waitServerDataSync and passes its final result to
	 * onWaitServerDataSyncFinished.
	 */
	private class WaitServerDataSyncAction extends R2D2ForegroundAction {
		private FitbitWaitDataSyncResult syncResult;

		public WaitServerDataSyncAction(MainActivity activity) {
			super(activity);
		}

		@Override
		public void run(R2D2Client client)
				throws R2D2ClientException, HttpClientException,
				ParseException, IOException, R2D2Action.ActionException {
			syncResult = waitServerDataSync(client);
		}

		@Override
		public void onSuccess() {
			onWaitServerDataSyncFinished(syncResult);
		}

		@Override
		protected void showError(CharSequence error) {
			SetupFitbitConnectingFragment.this.showError(error,
					importingProgress);
		}
	}

	/**
	 * Verifies the link after the server sync and passes the returned details on to start the
	 * local database sync.
	 */
	private class ReadLinkAction extends R2D2ForegroundAction {
		private FitbitLinkDetails link = null;

		public ReadLinkAction(MainActivity activity) {
			super(activity);
		}

		@Override
		public void run(R2D2Client client)
				throws R2D2ClientException, HttpClientException,
				ParseException, IOException, R2D2Action.ActionException {
			link = readLink(client);
		}

		@Override
		public void onSuccess() {
			onReadLink(link);
		}

		@Override
		protected void showError(CharSequence error) {
			SetupFitbitConnectingFragment.this.showError(error,
					importingProgress);
		}
	}
}
