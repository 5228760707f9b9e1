package nl.zalleren.activitycoach.androidlib.fragment.sensor.goalproject;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.AbstractSetupAccountLinkFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.goalproject.GOALProjectLink;
import nl.zalleren.r2d2.client.goalproject.api.GOALCreateThirdPartyLoginResult;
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
public class SetupGoalProjectFragment extends AbstractSetupAccountLinkFragment {
	public static final String LOGTAG = "SetupGoalProjectFragment";

	public static final String CALLBACK_PATH = "/goalproject_callback";

	/**
	 * Persistent project property with the login token of the GOAL login in progress.
	 */
	private static final String PROP_LOGIN_TOKEN = "goalProjectLoginToken";

	public SetupGoalProjectFragment() {
		super(R.layout.fragment_sensor_goalproject_setup, "setup_goalplatform",
				"setup_goalplatform_intro", "goalplatform_connecting",
				"goal-project");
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
		return isSensorSupported(context, SensorProduct.GOAL_PROJECT);
	}

	@Override
	protected void startAuthorization() {
		if (!isGoalProjectSupported(getContext())) return;
		hideActions();
		startAction(client -> {
			Map<String,Object> body = new LinkedHashMap<>();
			body.put("returnUrl", getRedirectUri(CALLBACK_PATH));
			return postJson(client, "/login", body,
					GOALCreateThirdPartyLoginResult.class);
		}, this::onLoginStarted);
	}

	private void onLoginStarted(GOALCreateThirdPartyLoginResult result) {
		if (isDestroyedFragment()) return;
		AppState.getInstance().setPersistentProjectProperty(getContext(),
				PROP_LOGIN_TOKEN, result.getLoginToken());
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
				result.getLoginUrl())));
	}

	@Override
	protected void processCallback(Uri callbackUri) {
		Context context = getContext();
		showConnecting();
		AppState appState = AppState.getInstance();
		String loginToken = (String)appState.getPersistentProjectProperty(
				PROP_LOGIN_TOKEN);
		// The login token is used once.
		appState.setPersistentProjectProperty(context, PROP_LOGIN_TOKEN, null);
		if (loginToken == null) {
			showError(I18n.t(context, "device_link_error"));
			return;
		}
		startAction(client -> {
			Map<String,Object> body = new LinkedHashMap<>();
			body.put("loginToken", loginToken);
			return postJson(client, "/link", body, GOALProjectLink.class);
		}, this::onLinkCreated);
	}

	private void onLinkCreated(GOALProjectLink link) {
		if (isDestroyedFragment()) return;
		String specs = JsonMapper.generate(new DatabaseObjectMapper().objectToMap(
				link, false));
		saveLinkedSensor(SensorProduct.GOAL_PROJECT, specs);
	}
}
