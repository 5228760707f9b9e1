/* Stand-in for com.google.firebase.messaging.RemoteMessage (not served by Maven Central): a push
 * message with its data map. */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String,String> data;

	public RemoteMessage(Map<String,String> data) {
		this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
	}

	public Map<String,String> getData() {
		return data;
	}
}
