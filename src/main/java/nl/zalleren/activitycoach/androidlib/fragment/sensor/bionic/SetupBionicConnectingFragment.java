/*
 * Takes the callback URI the parent sets through setBionicCallbackUri, and on page open reads its
 * "code" parameter. A CreateLinkAction sends that code and the persisted code verifier to the R2D2
 * client, and onLinkCreated hands the returned link as JSON to a LinkedSensorSaver, whose listener
 * leads to onFinished. The pending jobs are kept in fields so that cleanup can cancel them on page
 * close or destroy, and canContinueProcess guards each asynchronous step. onActivityCreated must
 * run before the page opens, because it sets activity and isSettingsContext, which later steps
 * read.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.validation.MapReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.project.bionic.BionicFragment;
import nl.zalleren.activitycoach.androidlib.service.R2D2DatabaseSynchronizer;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledProgressCheckView;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.project.bionic.BionicProjectLink;

import org.slf4j.Logger;

/**
 * A wizard page that processes the callback from Bionic after the account is
 * linked. It creates the link at R2D2 and saves the linked sensor. Upon
 * failure, it shows an error message and a "retry" button to the redirect
 * page. Upon success, it shows an "ok" button to end the process.
 */
public class SetupBionicConnectingFragment extends WizardFragment {
	/**
	 * Filled in onCreateView and switched on or off in onActivityCreated, depending on the
	 * parent's setup context.
	 */
	private List<View> mainContextViews = new ArrayList<>();
	private List<View> settingsContextViews = new ArrayList<>();

	private MainActivity activity;
	/**
	 * Decides whether the back key is consumed and where the final "ok" button leads.
	 */
	private boolean isSettingsContext;

	/**
	 * Must be set before onWizardPageOpen runs, which calls toString on it.
	 */
	private Uri callbackUri;

	private ScaledProgressCheckView connectingProgress;
	private TextView errorView;
	private Button actionButton;

	/**
	 * Pending jobs are held here so that cleanup() can cancel whichever is still running.
	 */
	private R2D2Action r2d2Action = null;
	private LinkedSensorSaver sensorSaver = null;
	private R2D2DatabaseSynchronizer r2d2Sync = null;
	/**
	 * Set in onDestroy so that results arriving afterwards are dropped by canContinueProcess.
	 */
	private boolean destroyed = false;

	public void setBionicCallbackUri(Uri uri) {
		callbackUri = uri;
	}

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_setup_bionic_connecting;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_sensor_bionic_setup_connecting, container,
				false);
		Context context = getContext();

		((TextView)view.findViewById(R.id.title))
				.setText(I18n.t(context, "project_bionic_setup_bionic_link"));
		((TextView)view.findViewById(R.id.connecting_text)).setText(I18n.t(
				context, "project_bionic_bionic_link_connecting"));

		connectingProgress = view.findViewById(R.id.connecting_progress);
		errorView = view.findViewById(R.id.error);
		actionButton = view.findViewById(R.id.action);

		// The back arrow belongs to the settings context only, so it is hidden in the main
		// context.
		View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(v -> performBackClick());
		settingsContextViews.add(backView);

		mainContextViews.add(view.findViewById(R.id.main_context_margin));

		return view;
	}

	@Override
	public boolean handleBackKey() {
		// Returns false outside the settings context or when hidden, so the caller handles the key
		// itself.
		if (!isWizardPageVisible() || !isSettingsContext) {
			return false;
		}
		performBackClick();
		return true;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity)getActivity();

		SetupBionicFragment parentFragment =
				(SetupBionicFragment)getParentFragment();
		// The parent must be a SetupBionicFragment, or this cast throws.
		isSettingsContext = (parentFragment.getSetupContext() ==
				SetupBionicFragment.SetupContext.SETTINGS);
		for (View view : settingsContextViews) {
			view.setVisibility(isSettingsContext ? View.VISIBLE : View.GONE);
		}
		for (View view : mainContextViews) {
			view.setVisibility(isSettingsContext ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();

		// In the main context, BionicFragment's update on link stays off while linking runs; it is
		// switched back on in onWizardPageClose or on the "ok" click.
		if (!isSettingsContext) {
			setUpdateOnBionicLink(false);
		}

		// Resets the error, button and progress, so reopening the page after a failure starts from
		// a blank state.
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.INVISIBLE);
		connectingProgress.setState(ScaledProgressCheckView.State.IDLE);

		processCallback(callbackUri.toString());
	}

	/**
	 * Assumes the main fragment holds a BionicFragment.
	 */
	private void setUpdateOnBionicLink(boolean update) {
		activity.getMainFragment().findFragmentForClass(BionicFragment.class)
				.setUpdateOnBionicLink(update);
	}

	/**
	 * Each job is cancelled and its field nulled, so a second call skips it.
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
		// Clearing pairStateCode makes canProcessCallbackIntent return false afterwards, so late
		// results and a replayed callback are both rejected.
		Context context = getContext();
		AppState.getInstance().setPersistentProjectProperty(context,
				"pairCodeVerifier", null);
		AppState.getInstance().setPersistentProjectProperty(context,
				"pairStateCode", null);

		setUpdateOnBionicLink(true);
		cleanup();
		super.onWizardPageClose();
	}

	@Override
	public void onDestroy() {
		// Set before cleanup so that any callback racing with destruction already sees the flag.
		destroyed = true;
		cleanup();
		super.onDestroy();
	}

	private void onBackClick() {
		postClickHandler(this::performBackClick);
	}

	private void performBackClick() {
		// Leaves the wizard by popping the menu fragment's child back stack.
		activity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * Checks if the callback process can continue: the fragment must not be
	 * destroyed, the wizard page must be visible and the callback must still
	 * be processable.
	 *
	 * @return whether the process can continue
	 */
	private boolean canContinueProcess() {
		if (destroyed || !isWizardPageVisible()) {
			return false;
		}

		SetupBionicFragment parentFragment =
				(SetupBionicFragment)getParentFragment();
		SetupBionicFragment.SetupContext setupContext =
				parentFragment.getSetupContext();
		// Re-validates the callback against persisted state. After onWizardPageClose clears
		// pairStateCode, this returns false, so a result that arrives late is ignored.
		if (destroyed || !isWizardPageVisible() ||
				!SetupBionicFragment.canProcessCallbackIntent(getContext(),
						setupContext, callbackUri)) {
			return false;
		}
		return true;
	}

	private void processCallback(String uriString) {
		Context context = getContext();
		Logger logger = AppComponents.getLogger(
				SetupBionicFragment.LOGTAG);
		// Read from persisted project state and passed on as is, even if null.
		String codeVerifier = (String)AppState.getInstance()
				.getPersistentProjectProperty("pairCodeVerifier");

		connectingProgress.setState(ScaledProgressCheckView.State.IN_PROGRESS);

		String authCode;
		try {
			// A missing "code" parameter gives a null authCode, which is still sent; only a parse
			// failure stops here.
			Map<String,String> params =
					URLParameters.extractParameters(uriString);
			MapReader reader = new MapReader(params);
			authCode = reader.readString("code", null);
		} catch (ParseException e) {
			logger.error("Can't parse Bionic callback: "+e.getMessage(), e);
			// The retry button that showError adds leads back to the redirect page.
			showError(I18n.t(context, "unexpected_error"), connectingProgress);
			return;
		}

		logger.info("User authorized access to Bionic");

		// Stored so that cleanup can cancel the request if the page closes first.
		r2d2Action = new CreateLinkAction(activity, codeVerifier, authCode);
		r2d2Action.start();
	}

	private BionicProjectLink createLink(R2D2Client r2d2Client,
			String codeVerifier, String authCode) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return r2d2Client.sensorBionicCreateLink(null, codeVerifier, authCode);
	}

	private void onLinkCreated(BionicProjectLink link) {
		// Ignores the link if the fragment was destroyed, the page is hidden or the state code no
		// longer matches.
		if (!canContinueProcess()) {
			return;
		}
		connectingProgress.setState(ScaledProgressCheckView.State.COMPLETE);
		if (!canContinueProcess()) {
			return;
		}
		// The link is stored as JSON under SensorProduct.BIONIC by the sensor saver.
		String linkJson = JsonMapper.generate(link);

		sensorSaver = new LinkedSensorSaver(getContext());
		sensorSaver.linkSensor(SensorProduct.BIONIC, linkJson,
				new SensorSaverListener());
	}

	private void onSaveLinkedSensorComplete() {
		onFinished();
	}

	/**
	 * Shows "ok". In the settings context it pops the back stack; in the main context it switches
	 * updates back on and refreshes BionicFragment.
	 */
	private void onFinished() {
		if (!canContinueProcess()) {
			return;
		}

		Context context = getContext();
		actionButton.setText(I18n.t(context, "ok"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.invalidate();
		if (isSettingsContext) {
			actionButton.setOnClickListener(v -> onBackClick());
		} else {
			actionButton.setOnClickListener(v ->
					onMainContextActionClick());
		}
	}

	private void onMainContextActionClick() {
		postClickHandler(this::performMainContextActionClick);
	}

	private void performMainContextActionClick() {
		setUpdateOnBionicLink(true);

		// Update to show the new status
		((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(BionicFragment.class).updateFragment();
	}

	/**
	 * Marks the given progress view as failed and replaces the action with "retry", which reopens
	 * the redirect page to start the link again.
	 */
	private void showError(CharSequence message,
			ScaledProgressCheckView progressView) {
		Context context = getContext();

		progressView.setState(ScaledProgressCheckView.State.FAILED);
		errorView.setText(message);
		errorView.setVisibility(View.VISIBLE);
		actionButton.setText(I18n.t(context, "retry"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.invalidate();
		actionButton.setOnClickListener(v -> openWizardPage(
				R.id.frame_setup_bionic_redirect));
	}

	/**
	 * run() calls createLink on the R2D2 client and keeps the result, and onSuccess passes it to
	 * onLinkCreated. Errors go to the fragment's showError with the connecting progress view.
	 */
	private class CreateLinkAction extends R2D2ForegroundAction {
		private String codeVerifier;
		private String authCode;
		private BionicProjectLink link = null;

		public CreateLinkAction(MainActivity activity,
				String codeVerifier, String authCode) {
			super(activity);
			this.codeVerifier = codeVerifier;
			this.authCode = authCode;
		}

		@Override
		public void run(R2D2Client r2D2Client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				R2D2Action.ActionException {
			link = createLink(r2D2Client, codeVerifier, authCode);
		}

		@Override
		public void onSuccess() {
			onLinkCreated(link);
		}

		@Override
		protected void showError(CharSequence message) {
			SetupBionicConnectingFragment.this.showError(message,
					connectingProgress);
		}
	}

	/**
	 * Unlink errors are ignored, a save error shows a generic message with retry, and completion
	 * leads to onFinished.
	 */
	private class SensorSaverListener
			implements LinkedSensorSaver.ResultListener {
		@Override
		public void onUnlinkError(String errorMessage) {
			// ignore
		}

		@Override
		public void onSaveError(Exception error) {
			Context context = getContext();
			showError(I18n.t(context, "unexpected_error"), connectingProgress);
		}

		@Override
		public void onComplete(LinkedSensor linkedSensor) {
			onSaveLinkedSensorComplete();
		}
	}
}
