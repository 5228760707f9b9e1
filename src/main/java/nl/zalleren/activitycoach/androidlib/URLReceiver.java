package nl.zalleren.activitycoach.androidlib;

import android.content.Intent;
import android.net.Uri;

/**
 * Receives callback URIs that are passed to the app in a VIEW intent, for example after an
 * OAuth authorization in the browser. Fragments get the activity intent again at every start,
 * so an intent whose URI was handled is consumed: its action and data are cleared.
 */
public abstract class URLReceiver {

	/**
	 * Processes the URI of a VIEW intent. It returns true if the URI was handled, so the intent
	 * should not be processed again.
	 *
	 * @param uri the URI
	 * @return true if the URI was handled, false otherwise
	 */
	protected abstract boolean receiveUri(Uri uri);

	/**
	 * Passes the data URI of a VIEW intent to {@link #receiveUri(Uri)}. If that handles the URI,
	 * the intent is consumed.
	 *
	 * @param intent the intent
	 */
	public void receive(Intent intent) {
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()))
			return;
		Uri uri = intent.getData();
		if (uri == null)
			return;
		if (receiveUri(uri)) {
			intent.setAction(null);
			intent.setData(null);
		}
	}
}
