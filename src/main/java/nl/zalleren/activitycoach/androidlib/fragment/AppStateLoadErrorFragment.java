/*
 * Builds an error page that tells the user the application state failed to load, followed by a
 * network error message.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

/**
 * A fragment that shows a message that the application state could not be
 * loaded.
 */
public class AppStateLoadErrorFragment extends ActivityCoachFragment {
	/**
	 * Overrides onCreateView without calling super, so the text is shown at once rather than after
	 * the base class waits for application init.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_text_message,
				container, false);
		Context context = getContext();
		TextView text = view.findViewById(R.id.text);
		// Adding the separator twice leaves a blank line between the two messages.
		String endl = System.getProperty("line.separator");
		text.setText(I18n.t(context, "load_app_state_failed") + endl + endl +
				I18n.t(context, "network_error"));
		return view;
	}
}
