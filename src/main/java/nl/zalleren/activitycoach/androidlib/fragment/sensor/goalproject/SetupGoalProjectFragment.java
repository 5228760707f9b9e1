package nl.zalleren.activitycoach.androidlib.fragment.sensor.goalproject;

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
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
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
import nl.zalleren.r2d2.client.goalproject.GOALProjectLink;
import nl.zalleren.r2d2.client.goalproject.api.GOALCreateThirdPartyLoginResult;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

import org.slf4j.Logger;

/**
 * Links a GOAL platform account. The GOAL application credentials are kept at the R2D2 server,
 * so the server starts a GOAL third-party login at
 * {@code /project/{project}/sensor/goal-project/login}. The user logs in on the returned login
 * page, which redirects to the callback URI. Then the server completes the login and creates the
 * link at {@code /project/{project}/sensor/goal-project/link}, and the linked sensor is saved
 * with the link details as sensor specs.
 */
public class SetupGoalProjectFragment extends ActivityCoachFragment {
	public static final String LOGTAG = "SetupGoalProjectFragment";

	public static final String CALLBACK_PATH = "/goalproject_callback";

	/**
	 * Persistent project property with the login token of the GOAL login in progress.
	 */
	private static final String PROP_LOGIN_TOKEN = "goalProjectLoginToken";

	private MainActivity activity;
	private ScaledProgressCheckView connectingProgress;
	private TextView errorView;
	private Button actionButton;

	private Uri receivedCallback = null;
	private boolean firstResumed = false;
	private R2D2Action r2d2Action = null;
	private LinkedSensorSaver sensorSaver = null;
	private boolean destroyed = false;

	public SetupGoalProjectFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor_goalproject_setup,
				container, false);
		Context context = getContext();
		TextView titleView = view.findViewById(R.id.title);
		titleView.setText(I18n.t(context, "setup_goalplatform"));
		TextView textView = view.findViewById(R.id.text);
		textView.setText(I18n.t(context, "setup_goalplatform_intro"));
		connectingProgress = view.findViewById(R.id.connecting_progress);
		TextView connectingText = view.findViewById(R.id.connecting_text);
		connectingText.setText(I18n.t(context, "goalplatform_connecting"));
		errorView = view.findViewById(R.id.error);
		actionButton = view.findViewById(R.id.action);
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		connectingProgress.setState(ScaledProgressCheckView.State.IDLE);
		actionButton.setText(I18n.t(context, "next"));
		actionButton.setOnClickListener(v -> startLogin());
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
				processCallback();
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
	 * app: the path is the GOAL callback path, GOAL setup is supported, and a GOAL login was
	 * started from this app.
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
		if (!isGoalProjectSupported(context)) {
			logger.info("Can't process GOAL callback: GOAL platform not " +
					"supported in current state");
			return false;
		}
		if (AppState.getInstance().getPersistentProjectProperty(
				PROP_LOGIN_TOKEN) == null) {
			logger.info("Can't process GOAL callback: login token not found");
			return false;
		}
		return true;
	}

	/**
	 * Returns whether GOAL platform setup is supported: the initial project sync has been done
	 * and the project has a GOAL project sensor for the user.
	 *
	 * @param context the context
	 * @return whether GOAL platform setup is supported
	 */
	public static boolean isGoalProjectSupported(Context context) {
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) return false;
		return ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode())
				.findProjectSensor(context, appState.getUserid(),
				SensorProduct.GOAL_PROJECT) != null;
	}

	/**
	 * Notifies this fragment that a GOAL callback was received.
	 *
	 * @param callbackUri the callback URI
	 */
	public void onCallbackIntent(Uri callbackUri) {
		receivedCallback = callbackUri;
		if (firstResumed)
			processCallback();
	}

	private void onBackClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	private String getSensorUrl(String path) {
		return MobileAppConfig.getInstance().getR2D2BaseUrl() + "/v" +
				R2D2Client.API_VERSION + "/project/" +
				AppState.getInstance().getProject().getCode() +
				"/sensor/goal-project" + path;
	}

	private <T> T postJson(R2D2Client client, String path,
			Map<String,Object> body, Class<T> resultClass)
			throws HttpClientException, ParseException, IOException {
		HttpClient http = client.getHttpClientForUrl(getSensorUrl(path),
				client.getAuthToken(), false);
		try {
			return http.setMethod("POST").writeJson(body).readJson(resultClass);
		} finally {
			client.closeHttpClient(http);
		}
	}

	private void startLogin() {
		if (!isGoalProjectSupported(getContext())) return;
		cleanup();
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.INVISIBLE);
		r2d2Action = new StartLoginAction(activity);
		r2d2Action.start();
	}

	private void onLoginStarted(GOALCreateThirdPartyLoginResult result) {
		if (destroyed) return;
		AppState.getInstance().setPersistentProjectProperty(getContext(),
				PROP_LOGIN_TOKEN, result.getLoginToken());
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
				result.getLoginUrl())));
	}

	private void processCallback() {
		Context context = getContext();
		cleanup();
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.INVISIBLE);
		connectingProgress.setState(ScaledProgressCheckView.State.IN_PROGRESS);
		AppState appState = AppState.getInstance();
		String loginToken = (String)appState.getPersistentProjectProperty(
				PROP_LOGIN_TOKEN);
		// The login token is used once.
		appState.setPersistentProjectProperty(context, PROP_LOGIN_TOKEN, null);
		if (loginToken == null) {
			showError(I18n.t(context, "device_link_error"));
			return;
		}
		r2d2Action = new CreateLinkAction(activity, loginToken);
		r2d2Action.start();
	}

	private void onLinkCreated(GOALProjectLink link) {
		if (destroyed) return;
		String specs = JsonMapper.generate(new DatabaseObjectMapper().objectToMap(
				link, false));
		sensorSaver = new LinkedSensorSaver(getContext());
		sensorSaver.linkSensor(SensorProduct.GOAL_PROJECT, specs,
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
		if (destroyed || !isResumed()) return;
		connectingProgress.setState(ScaledProgressCheckView.State.COMPLETE);
		actionButton.setText(I18n.t(getContext(), "ok"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(v -> onBackClick());
	}

	private void showError(CharSequence error) {
		if (destroyed) return;
		connectingProgress.setState(ScaledProgressCheckView.State.FAILED);
		errorView.setText(error);
		errorView.setVisibility(View.VISIBLE);
		// Retry starts the GOAL login again.
		actionButton.setText(I18n.t(getContext(), "retry"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(v -> startLogin());
	}

	private class StartLoginAction extends R2D2ForegroundAction {
		private GOALCreateThirdPartyLoginResult result = null;

		public StartLoginAction(MainActivity activity) {
			super(activity);
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				R2D2Action.ActionException {
			Map<String,Object> body = new LinkedHashMap<>();
			body.put("returnUrl", String.format("%s://%s%s", "exampleapp",
					"app.example", CALLBACK_PATH));
			result = postJson(client, "/login", body,
					GOALCreateThirdPartyLoginResult.class);
		}

		@Override
		public void onSuccess() {
			onLoginStarted(result);
		}

		@Override
		protected void showError(CharSequence error) {
			SetupGoalProjectFragment.this.showError(error);
		}
	}

	private class CreateLinkAction extends R2D2ForegroundAction {
		private String loginToken;
		private GOALProjectLink link = null;

		public CreateLinkAction(MainActivity activity, String loginToken) {
			super(activity);
			this.loginToken = loginToken;
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				R2D2Action.ActionException {
			Map<String,Object> body = new LinkedHashMap<>();
			body.put("loginToken", loginToken);
			link = postJson(client, "/link", body, GOALProjectLink.class);
		}

		@Override
		public void onSuccess() {
			onLinkCreated(link);
		}

		@Override
		protected void showError(CharSequence error) {
			SetupGoalProjectFragment.this.showError(error);
		}
	}
}
