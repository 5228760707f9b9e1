/*
 * Shows a start screen with a translated welcome text and a continue button, and handles the
 * button tap by persistently recording that the start screen was shown and then asking the
 * enclosing BionicFragment to refresh itself. The texts and the click listener are only set up
 * when the project main fragment is visible. The tap is routed through postClickHandler before the
 * activity is touched.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class BionicStartFragment extends ActivityCoachFragment {
	@Nullable
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bionic_start,
				container, false);
		Context context = getContext();
		// When the project main fragment is not visible, the bare layout is returned, with no
		// texts and no listener, so the button does nothing.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;
		TextView welcome = view.findViewById(R.id.welcome);
		welcome.setText(I18n.t(context, "welcome_to"));
		Button button = view.findViewById(R.id.button);
		button.setText(I18n.t(context, "continue"));
		button.setOnClickListener(v -> onButtonClick());
		return view;
	}

	private void onButtonClick() {
		postClickHandler(this::performButtonClick);
	}

	private void performButtonClick() {
		MainActivity activity = (MainActivity)getActivity();
		// The flag is stored before the parent refresh is requested below.
		AppState.getInstance().setPersistentProjectProperty(activity,
				BionicState.KEY_START_SHOWN, true);
		// Relies on the activity being a MainActivity whose main fragment holds a BionicFragment.
		BionicFragment bionicFragment = (BionicFragment)activity
				.getMainFragment().findFragmentForClass(BionicFragment.class);
		bionicFragment.updateFragment();
	}
}
