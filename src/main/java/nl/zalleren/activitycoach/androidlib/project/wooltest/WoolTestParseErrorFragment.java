package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

/**
 * A fragment shown when parsing a WOOL file failed. It informs the user about
 * a parse error and gives the user the opportunity to retry parsing the WOOL
 * file, in case that they fixed an error in the file.
 *
 */
public class WoolTestParseErrorFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup
			container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wooltest_parseerror,
				container, false);

		Context context = getContext();
		// Set error text
		((TextView)view.findViewById(R.id.error)).setText(I18n.t(context,
				"project_wooltest_wool_parse_error"));
		// Set retry button
		Button retryButton = view.findViewById(R.id.button);
		retryButton.setText(I18n.t(context, "retry"));
		retryButton.setOnClickListener(event -> onRetryClick());

		return view;
	}

	private void onRetryClick() {
		// The retry runs through postClickHandler, and performRetryClick does the actual work.
		postClickHandler(this::performRetryClick);
	}

	private void performRetryClick() {
		MainActivity activity = (MainActivity) getActivity();
		// Finds the WoolTestFragment through the main fragment. reloadProject clears the WOOL
		// state and swaps this screen for the wait screen.
		WoolTestFragment fragment = activity.getMainFragment().
				findFragmentForClass(WoolTestFragment.class);
		fragment.reloadProject();
	}
}
