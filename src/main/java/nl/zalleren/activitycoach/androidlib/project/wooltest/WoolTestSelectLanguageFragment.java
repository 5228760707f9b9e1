/*
 * Shows one button per language from the WOOL service config in ACWoolState, plus an update
 * button. A language click calls removeChildFragments with a filter that is false only for
 * WoolTestFragment, then replaces the WOOL test container with WoolTestSelectDialogueFragment for
 * that language. The update button asks WoolTestFragment to reload, which clears WOOL state and
 * starts reading the files again.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;

/**
 * The fragment that allows the user to select a language. The user can either
 * select a language by clicking on one of the language buttons to go to the
 * next screen, or click on the update button to reload the WOOL files.
 *
 */
public class WoolTestSelectLanguageFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Context context = getContext();
		View view = inflater.inflate(R.layout.fragment_wooltest_selectlanguage,
				container, false);

		// Set the update database button
		view.findViewById(R.id.update).setOnClickListener(event ->
				onUpdateClick());

		// Set the header
		TextView header = view.findViewById(R.id.header);
		header.setText(I18n.t(context, "project_wooltest_select_language"));

		// Create language buttons
		LinearLayout buttonContainer = view.findViewById(R.id.button_container);
		WoolTestServiceManagerConfig serviceConfig =
				(WoolTestServiceManagerConfig)ACWoolState.getServiceConfig();
		for (String language : serviceConfig.getLanguages()) {
			Button button = (Button)inflater.inflate(
					R.layout.view_wooltest_select_button, buttonContainer,
					false);
			// Only the label is upper-cased, using the default locale; the click passes the
			// language string unchanged.
			button.setText(language.toUpperCase());
			button.setOnClickListener(event -> onLanguageClick(language));
			buttonContainer.addView(button);
		}

		return view;
	}

	/**
	 * Unlike the language buttons, this runs directly from the listener, without postClickHandler.
	 */
	private void onUpdateClick() {
		MainActivity activity = (MainActivity)getActivity();
		WoolTestFragment fragment = activity.getMainFragment().
				findFragmentForClass(WoolTestFragment.class);
		// reloadProject clears WOOL state and calls updateFragment, which replaces this screen
		// once the state no longer reports initialized.
		fragment.reloadProject();
	}

	private void onLanguageClick(String language) {
		postClickHandler(() -> performLanguageClick(language));
	}

	private void performLanguageClick(String language) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		// The filter is false only for WoolTestFragment, so the update button and later screens
		// can still reach it through findFragmentForClass.
		removeChildFragments(mainFragment, true,
				(fragment) -> fragment.getClass() !=
						WoolTestFragment.class);
		FragmentManager fm = mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		WoolTestSelectDialogueFragment fragment =
				new WoolTestSelectDialogueFragment(language);
		transaction.replace(R.id.wooltest_fragment_container, fragment);
		transaction.commit();
	}
}
