/*
 * Links this project to Firebase Cloud Messaging. The register and unregister calls each send one
 * POST to the project service's intervention endpoint, authenticated with the R2D2 client's token.
 * An incoming message whose data type is "intervention_update" makes the runtime's intervention
 * handler refresh the current intervention; any other message is left unhandled.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.service.ProjectFcmHandler;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

public class SmartWorkFcmHandler implements ProjectFcmHandler {
	@Override
	public void registerFcmPush(R2D2Client client, String deviceId,
			String fcmToken) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		String baseUrl = SmartWorkInterventionHandler.getProjectServiceBaseUrl()
				+ "/interventions/register";
		// The request is closed in finally, so the connection is released even when sending or
		// reading fails; readString sends the request, and the response text is not used.
		HttpClient request = new HttpClient(baseUrl);
		try {
			request.setMethod("POST");
			// Parameters go in the query string rather than a body, and the target is always
			// "mobile".
			request.addHeader("X-Auth-Token", client.getAuthToken());
			request.addQueryParam("target", "mobile");
			request.addQueryParam("deviceId", deviceId);
			request.addQueryParam("fcmToken", fcmToken);
			request.readString();
		} finally {
			request.close();
		}
	}

	@Override
	public void unregisterFcmPush(R2D2Client client, String deviceId)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		String baseUrl = SmartWorkInterventionHandler.getProjectServiceBaseUrl()
				+ "/interventions/unregister";
		// Same request as registration but to the unregister endpoint and without an fcmToken
		// parameter.
		HttpClient request = new HttpClient(baseUrl);
		try {
			request.setMethod("POST");
			request.addHeader("X-Auth-Token", client.getAuthToken());
			request.addQueryParam("target", "mobile");
			request.addQueryParam("deviceId", deviceId);
			request.readString();
		} finally {
			request.close();
		}
	}

	@Override
	public boolean receiveMessage(Context context, RemoteMessage msg) {
		if (msg.getData() == null) return false;
		Map<String,String> data = msg.getData();
		if (!data.containsKey("type")) return false;
		String type = data.get("type");
		if (type == null) return false;
		if (type.equals("intervention_update")) {
			onInterventionUpdate();
			return true;
		}
		return false;
	}

	/**
	 * When the runtime or its intervention handler is absent, the update is ignored.
	 */
	private void onInterventionUpdate() {
		SmartWorkRuntime runtime = SmartWorkRuntime.getInstance();
		if (runtime != null && runtime.getInterventionHandler() != null) {
			runtime.getInterventionHandler().updateCurrentIntervention();
		}
	}
}
