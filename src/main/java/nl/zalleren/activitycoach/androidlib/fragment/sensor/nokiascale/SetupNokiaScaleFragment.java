package nl.zalleren.activitycoach.androidlib.fragment.sensor.nokiascale;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.http.URLParameters;
import eu.woolplatform.utils.validation.MapReader;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledProgressCheckView;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.nokia.NokiaLinkDetails;
import nl.zalleren.r2d2.client.sensor.nokia.NokiaWaitDataSyncResult;
import nl.zalleren.r2d2.client.sensor.nokia.api.NokiaApi;

import org.slf4j.Logger;

/**
 * Links a Nokia (Withings) scale account. The user authorizes access on the Nokia website, which
 * redirects to the callback URI with an authorization code. The R2D2 server exchanges that code
 * at {@code /project/{project}/sensor/nokia-scale/link}, the same way as for Fitbit, and then the
 * linked sensor is saved.
 */
public class SetupNokiaScaleFragment extends ActivityCoachFragment {
	public static final String LOGTAG = "SetupNokiaScaleFragment";

	public static final String CALLBACK_PATH = "/nokia_callback";
	public static final String CLIENT_ID = "YOUR_NOKIA_CLIENT_ID";

	private MainActivity activity;
	private TextView textView;
	private ScaledProgressCheckView connectingProgress;
	private TextView connectingText;
	private TextView errorView;
	private Button actionButton;

	private Uri receivedCallback = null;
	private boolean firstResumed = false;
	private R2D2Action r2d2Action = null;
	private LinkedSensorSaver sensorSaver = null;
	private boolean destroyed = false;

	public SetupNokiaScaleFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor_nokiascale_setup,
				container, false);
		Context context = getContext();
		TextView titleView = view.findViewById(R.id.title);
		titleView.setText(I18n.t(context, "setup_nokia_scale"));
		textView = view.findViewById(R.id.text);
		textView.setText(I18n.t(context, "setup_nokia_scale_intro"));
		connectingProgress = view.findViewById(R.id.connecting_progress);
		connectingText = view.findViewById(R.id.connecting_text);
		connectingText.setText(I18n.t(context, "nokia_connecting"));
		errorView = view.findViewById(R.id.error);
		actionButton = view.findViewById(R.id.action);
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		showIntro();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity)getActivity();
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();
		if (!firstResumed) {
			firstResumed = true;
			if (receivedCallback != null)
				processCallback(receivedCallback);
		}
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		cleanup();
		super.onDestroy();
	}

	private void cleanup() {
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
		if (sensorSaver != null) {
			sensorSaver.cancel();
			sensorSaver = null;
		}
	}

	/**
	 * Tests whether the specified callback URI can be processed in the current state of the
	 * app: the path is the Nokia callback path, Nokia setup is supported, and the state parameter
	 * matches the link request code that was stored when the authorization was started.
	 *
	 * @param context the context
	 * @param callbackUri the callback URI
	 * @return true if the callback can be processed, false otherwise
	 */
	public static boolean canProcessCallbackIntent(Context context,
			Uri callbackUri) {
		Logger logger = AppComponents.getLogger(LOGTAG);
		String path = callbackUri.getPath();
		if (path == null || !path.equals(CALLBACK_PATH)) return false;
		if (!isNokiaScaleSupported(context)) {
			logger.info("Can't process Nokia callback: Nokia scale not " +
					"supported in current state");
			return false;
		}
		String requestCode = AppState.getInstance().getNokiaLinkRequestCode();
		if (requestCode == null) {
			logger.info("Can't process Nokia callback: link request code " +
					"not found");
			return false;
		}
		String callbackCode;
		try {
			Map<String,String> params = URLParameters.extractParameters(
					callbackUri.toString());
			callbackCode = new MapReader(params).readString("state");
		} catch (ParseException e) {
			logger.error("Can't parse Nokia callback: " + e.getMessage(), e);
			return false;
		}
		if (!callbackCode.equals(requestCode)) {
			logger.info("Can't process Nokia callback: state code mismatch");
			return false;
		}
		return true;
	}

	/**
	 * Returns whether Nokia scale setup is supported: the initial project sync has been done and
	 * the project has a Nokia scale sensor for the user.
	 *
	 * @param context the context
	 * @return whether Nokia scale setup is supported
	 */
	public static boolean isNokiaScaleSupported(Context context) {
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) return false;
		return ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode())
				.findProjectSensor(context, appState.getUserid(),
				SensorProduct.NOKIA_SCALE) != null;
	}

	/**
	 * Notifies this fragment that a Nokia callback was received.
	 *
	 * @param callbackUri the callback URI
	 */
	public void onCallbackIntent(Uri callbackUri) {
		if (firstResumed)
			processCallback(callbackUri);
		else
			receivedCallback = callbackUri;
	}

	private void onBackClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	private void showIntro() {
		Context context = getContext();
		connectingProgress.setState(ScaledProgressCheckView.State.IDLE);
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setText(I18n.t(context, "next"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(v -> openAuthorizeUrl());
	}

	private String getRedirectUri() {
		return String.format("%s://%s%s", "exampleapp", "app.example",
				CALLBACK_PATH);
	}

	private void openAuthorizeUrl() {
		Context context = getContext();
		if (!isNokiaScaleSupported(context)) return;
		byte[] rawKey = new byte[16];
		new SecureRandom().nextBytes(rawKey);
		StringBuilder code = new StringBuilder();
		for (byte b : rawKey) {
			code.append(String.format("%02x", b & 0xFF));
		}
		AppState.getInstance().setNokiaLinkRequestCode(context,
				code.toString());
		String url = NokiaApi.getAuthorizeUrl(CLIENT_ID,
				Collections.singletonList("user.metrics"), getRedirectUri(),
				code.toString());
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private boolean canContinueProcess() {
		return !destroyed && isResumed();
	}

	private void processCallback(Uri callbackUri) {
		Context context = getContext();
		Logger logger = AppComponents.getLogger(LOGTAG);
		cleanup();
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.INVISIBLE);
		connectingProgress.setState(ScaledProgressCheckView.State.IN_PROGRESS);
		String authCode, error;
		try {
			Map<String,String> params = URLParameters.extractParameters(
					callbackUri.toString());
			MapReader reader = new MapReader(params);
			authCode = reader.readString("code", null);
			error = reader.readString("error", null);
		} catch (ParseException e) {
			logger.error("Can't parse Nokia callback: " + e.getMessage(), e);
			showError(I18n.t(context, "unexpected_error"));
			return;
		}
		// The request code is used once.
		AppState.getInstance().setNokiaLinkRequestCode(context, null);
		if (error != null || authCode == null) {
			logger.error("Nokia authorization error: " + error);
			showError(I18n.t(context, "device_link_error"));
			return;
		}
		logger.info("User authorized access to Nokia");
		r2d2Action = new CreateLinkAction(activity, authCode);
		r2d2Action.start();
	}

	private String getLinkUrl(String path) {
		return MobileAppConfig.getInstance().getR2D2BaseUrl() + "/v" +
				R2D2Client.API_VERSION + "/project/" +
				AppState.getInstance().getProject().getCode() +
				"/sensor/nokia-scale" + path;
	}

	private NokiaLinkDetails createLink(R2D2Client client, String authCode)
			throws HttpClientException, ParseException, IOException {
		Map<String,Object> body = new LinkedHashMap<>();
		body.put("authCode", authCode);
		HttpClient http = client.getHttpClientForUrl(getLinkUrl("/link"),
				client.getAuthToken(), false);
		try {
			return http.setMethod("POST").writeJson(body).readJson(
					NokiaLinkDetails.class);
		} finally {
			client.closeHttpClient(http);
		}
	}

	private NokiaWaitDataSyncResult waitDataSync(R2D2Client client)
			throws HttpClientException, ParseException, IOException {
		NokiaWaitDataSyncResult result = NokiaWaitDataSyncResult.IN_PROGRESS;
		while (result == NokiaWaitDataSyncResult.IN_PROGRESS) {
			HttpClient http = client.getHttpClientForUrl(
					getLinkUrl("/wait-data-sync"), client.getAuthToken(), false);
			String value;
			try {
				value = http.readJson(String.class);
			} finally {
				client.closeHttpClient(http);
			}
			try {
				result = NokiaWaitDataSyncResult.valueOf(value);
			} catch (IllegalArgumentException | NullPointerException ex) {
				throw new ParseException("Invalid Nokia wait data sync " +
						"result: " + value, ex);
			}
		}
		return result;
	}

	private void onLinkCreated(NokiaLinkDetails link) {
		if (!canContinueProcess()) return;
		if (link.isDataSynced()) {
			onDataSynced();
		} else {
			r2d2Action = new WaitDataSyncAction(activity);
			r2d2Action.start();
		}
	}

	private void onWaitDataSyncFinished(NokiaWaitDataSyncResult result) {
		if (!canContinueProcess()) return;
		Context context = getContext();
		switch (result) {
		case COMPLETE:
			onDataSynced();
			break;
		case NO_LINK:
			showError(I18n.t(context, "nokia_link_gone"));
			break;
		default:
			showError(I18n.t(context, "device_link_error"));
			break;
		}
	}

	private void onDataSynced() {
		sensorSaver = new LinkedSensorSaver(getContext());
		sensorSaver.linkSensor(SensorProduct.NOKIA_SCALE, null,
				new LinkedSensorSaver.ResultListener() {
			@Override
			public void onComplete(LinkedSensor linkedSensor) {
				onFinished();
			}

			@Override
			public void onUnlinkError(String errorMessage) {
			}

			@Override
			public void onSaveError(Exception exception) {
				showError(I18n.t(getContext(), "unexpected_error"));
			}
		});
	}

	private void onFinished() {
		if (!canContinueProcess()) return;
		connectingProgress.setState(ScaledProgressCheckView.State.COMPLETE);
		actionButton.setText(I18n.t(getContext(), "ok"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(v -> onBackClick());
	}

	private void showError(CharSequence error) {
		if (destroyed) return;
		Context context = getContext();
		connectingProgress.setState(ScaledProgressCheckView.State.FAILED);
		errorView.setText(error);
		errorView.setVisibility(View.VISIBLE);
		// Retry starts the authorization again.
		actionButton.setText(I18n.t(context, "retry"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(v -> openAuthorizeUrl());
	}

	private class CreateLinkAction extends R2D2ForegroundAction {
		private String authCode;
		private NokiaLinkDetails link = null;

		public CreateLinkAction(MainActivity activity, String authCode) {
			super(activity);
			this.authCode = authCode;
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				R2D2Action.ActionException {
			link = createLink(client, authCode);
		}

		@Override
		public void onSuccess() {
			onLinkCreated(link);
		}

		@Override
		protected void showError(CharSequence error) {
			SetupNokiaScaleFragment.this.showError(error);
		}
	}

	private class WaitDataSyncAction extends R2D2ForegroundAction {
		private NokiaWaitDataSyncResult result;

		public WaitDataSyncAction(MainActivity activity) {
			super(activity);
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				R2D2Action.ActionException {
			result = waitDataSync(client);
		}

		@Override
		public void onSuccess() {
			onWaitDataSyncFinished(result);
		}

		@Override
		protected void showError(CharSequence error) {
			SetupNokiaScaleFragment.this.showError(error);
		}
	}
}
