/*
 * Defines a project's FCM push handling: registering and unregistering an FCM token through an
 * R2D2Client, and handling incoming Firebase messages. The registration calls pass client, HTTP,
 * parse and I/O failures to the caller.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

public interface ProjectFcmHandler {
    void registerFcmPush(R2D2Client client, String appName, String fcmToken)
            throws R2D2ClientException, HttpClientException, ParseException, IOException;

    void unregisterFcmPush(R2D2Client client, String fcmToken)
            throws R2D2ClientException, HttpClientException, ParseException, IOException;

    boolean receiveMessage(Context context, RemoteMessage message);
}
