package nl.zalleren.activitycoach.androidlib.fragment.sensor.nokiascale;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.AbstractSetupAccountLinkFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.R2D2Client;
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
public class SetupNokiaScaleFragment extends AbstractSetupAccountLinkFragment {
	public static final String LOGTAG = "SetupNokiaScaleFragment";

	public static final String CALLBACK_PATH = "/nokia_callback";
	public static final String CLIENT_ID = "YOUR_NOKIA_CLIENT_ID";

	public SetupNokiaScaleFragment() {
		super(R.layout.fragment_sensor_nokiascale_setup, "setup_nokia_scale",
				"setup_nokia_scale_intro", "nokia_connecting", "nokia-scale");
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
		return isSensorSupported(context, SensorProduct.NOKIA_SCALE);
	}

	@Override
	protected void startAuthorization() {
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
				Collections.singletonList("user.metrics"),
				getRedirectUri(CALLBACK_PATH), code.toString());
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	protected void processCallback(Uri callbackUri) {
		Context context = getContext();
		Logger logger = AppComponents.getLogger(LOGTAG);
		showConnecting();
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
		startAction(client -> createLink(client, authCode),
				this::onLinkCreated);
	}

	private NokiaLinkDetails createLink(R2D2Client client, String authCode)
			throws HttpClientException, ParseException, IOException {
		Map<String,Object> body = new LinkedHashMap<>();
		body.put("authCode", authCode);
		return postJson(client, "/link", body, NokiaLinkDetails.class);
	}

	private NokiaWaitDataSyncResult waitDataSync(R2D2Client client)
			throws HttpClientException, ParseException, IOException {
		NokiaWaitDataSyncResult result = NokiaWaitDataSyncResult.IN_PROGRESS;
		while (result == NokiaWaitDataSyncResult.IN_PROGRESS) {
			HttpClient http = client.getHttpClientForUrl(
					getSensorUrl("/wait-data-sync"), client.getAuthToken(), false);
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
			startAction(this::waitDataSync, this::onWaitDataSyncFinished);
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
		saveLinkedSensor(SensorProduct.NOKIA_SCALE, null);
	}
}
