package nl.zalleren.activitycoach.androidlib.fragment.sensor;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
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

/**
 * Base of the setup screens that link an account on a sensor's website. The user authorizes
 * access in the browser, which redirects to a callback URI of the app. Then the R2D2 server
 * creates the link at {@code /project/{project}/sensor/{sensor}/...} and the linked sensor is
 * saved. Subclasses start the authorization and process the callback.
 */
public abstract class AbstractSetupAccountLinkFragment extends ActivityCoachFragment {
	private final int layoutId;
	private final String titleKey;
	private final String introKey;
	private final String connectingKey;
	private final String sensorPath;

	private MainActivity activity;
	private ScaledProgressCheckView connectingProgress;
	private TextView errorView;
	private Button actionButton;

	private Uri receivedCallback = null;
	private boolean firstResumed = false;
	private R2D2Action r2d2Action = null;
	private LinkedSensorSaver sensorSaver = null;
	private boolean destroyed = false;

	/**
	 * @param layoutId the layout with the views title, text, connecting_progress,
	 * connecting_text, error, action and back
	 * @param titleKey the I18n key of the title
	 * @param introKey the I18n key of the intro text
	 * @param connectingKey the I18n key of the text beside the progress view
	 * @param sensorPath the sensor in the server URLs, e.g. "nokia-scale"
	 */
	protected AbstractSetupAccountLinkFragment(int layoutId, String titleKey,
			String introKey, String connectingKey, String sensorPath) {
		this.layoutId = layoutId;
		this.titleKey = titleKey;
		this.introKey = introKey;
		this.connectingKey = connectingKey;
		this.sensorPath = sensorPath;
	}

	/**
	 * Starts the authorization, from the intro and on retry.
	 */
	protected abstract void startAuthorization();

	/**
	 * Processes a callback URI, once this fragment has been resumed.
	 *
	 * @param callbackUri the callback URI
	 */
	protected abstract void processCallback(Uri callbackUri);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId, container, false);
		Context context = getContext();
		TextView titleView = view.findViewById(R.id.title);
		titleView.setText(I18n.t(context, titleKey));
		TextView textView = view.findViewById(R.id.text);
		textView.setText(I18n.t(context, introKey));
		connectingProgress = view.findViewById(R.id.connecting_progress);
		TextView connectingText = view.findViewById(R.id.connecting_text);
		connectingText.setText(I18n.t(context, connectingKey));
		errorView = view.findViewById(R.id.error);
		actionButton = view.findViewById(R.id.action);
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		connectingProgress.setState(ScaledProgressCheckView.State.IDLE);
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setText(I18n.t(context, "next"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(v -> startAuthorization());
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

	protected boolean isDestroyedFragment() {
		return destroyed;
	}

	protected boolean canContinueProcess() {
		return !destroyed && isResumed();
	}

	/**
	 * Returns whether the initial project sync has been done and the project has the specified
	 * sensor for the user.
	 *
	 * @param context the context
	 * @param product the sensor
	 * @return whether setup of the sensor is supported
	 */
	protected static boolean isSensorSupported(Context context,
			SensorProduct product) {
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) return false;
		return ProjectUIRepository.findProjectByCode(
				appState.getProject().getCode())
				.findProjectSensor(context, appState.getUserid(), product) != null;
	}

	protected static String getRedirectUri(String callbackPath) {
		return String.format("%s://%s%s", "exampleapp", "app.example",
				callbackPath);
	}

	/**
	 * Notifies this fragment that a callback was received.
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

	/**
	 * Cancels what is running and hides the error and the action button.
	 */
	protected void hideActions() {
		cleanup();
		errorView.setVisibility(View.INVISIBLE);
		actionButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Cancels what is running, hides the error and the action button and shows progress.
	 */
	protected void showConnecting() {
		hideActions();
		connectingProgress.setState(ScaledProgressCheckView.State.IN_PROGRESS);
	}

	protected String getSensorUrl(String path) {
		return MobileAppConfig.getInstance().getR2D2BaseUrl() + "/v" +
				R2D2Client.API_VERSION + "/project/" +
				AppState.getInstance().getProject().getCode() +
				"/sensor/" + sensorPath + path;
	}

	protected <T> T postJson(R2D2Client client, String path,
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

	/**
	 * Work at the R2D2 server, run in the background by {@link #startAction}.
	 */
	protected interface ServerTask<T> {
		T run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				R2D2Action.ActionException;
	}

	/**
	 * Receives the result of a {@link ServerTask} on the UI thread.
	 */
	protected interface ResultHandler<T> {
		void onResult(T result);
	}

	/**
	 * Runs the task in the background. On success the handler gets the result; errors are shown
	 * with {@link #showError(CharSequence)}.
	 */
	protected <T> void startAction(ServerTask<T> task, ResultHandler<T> handler) {
		r2d2Action = new R2D2ForegroundAction(activity) {
			private T result = null;

			@Override
			public void run(R2D2Client client) throws R2D2ClientException,
					HttpClientException, ParseException, IOException,
					R2D2Action.ActionException {
				result = task.run(client);
			}

			@Override
			public void onSuccess() {
				handler.onResult(result);
			}

			@Override
			protected void showError(CharSequence error) {
				AbstractSetupAccountLinkFragment.this.showError(error);
			}
		};
		r2d2Action.start();
	}

	protected void saveLinkedSensor(SensorProduct product, String specs) {
		sensorSaver = new LinkedSensorSaver(getContext());
		sensorSaver.linkSensor(product, specs,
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

	protected void showError(CharSequence error) {
		if (destroyed) return;
		connectingProgress.setState(ScaledProgressCheckView.State.FAILED);
		errorView.setText(error);
		errorView.setVisibility(View.VISIBLE);
		// Retry starts the authorization again.
		actionButton.setText(I18n.t(getContext(), "retry"));
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setOnClickListener(v -> startAuthorization());
	}
}
