/*
 * Welcome screen shown before the SmartWork main content. Its button stores a persistent "start
 * shown" flag and asks the SmartWorkFragment to refresh itself.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class SmartWorkStartFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle bundle) {
		View view = layoutInflater.inflate(R.layout.fragment_smartwork_start,
				container, false);
		Context context = getContext();
		// When the project main fragment is not visible, the inflated view is returned without
		// texts or a click listener.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;
		TextView welcomeTextView = view.findViewById(R.id.welcome);
		welcomeTextView.setText(I18n.t(context, "welcome_to"));
		Button continueButton = view.findViewById(R.id.button);
		continueButton.setText(I18n.t(context, "continue"));
		continueButton.setOnClickListener(view1 -> onButtonClick());
		return view;
	}

	private void onButtonClick() {
		postClickHandler(this::performButtonClick);
	}

	private void performButtonClick() {
		MainActivity activity = (MainActivity) getActivity();
		AppState appState = AppState.getInstance();
		// The flag is written before the refresh is requested, so the refreshed SmartWorkFragment
		// can read the new value.
		appState.setPersistentProjectProperty(activity,
				SmartWorkState.KEY_START_SHOWN, true);
		activity.getMainFragment().findFragmentForClass(
				SmartWorkFragment.class).updateFragment();
	}
}
