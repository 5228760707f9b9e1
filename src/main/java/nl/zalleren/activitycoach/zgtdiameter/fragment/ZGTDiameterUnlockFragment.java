/*
 * Shows the researcher-access screen, where a code is typed on a numeric keypad. Each key press
 * goes to a NumericInputView. Once four digits are present, the value is checked against a fixed
 * code. A wrong code shows the error label and clears the input. A correct code pops this screen
 * from the menu fragment's child back stack and adds the settings fragment in its place as a new
 * back-stack entry. The back and cancel buttons both pop this screen without unlocking.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.NumericInputView;
import nl.zalleren.activitycoach.androidlib.view.scaled.NumericKeyPad;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterProjectUI;

public class ZGTDiameterUnlockFragment extends ActivityCoachFragment {
	/**
	 * The value that a completed four-digit entry must equal exactly, compared as a string.
	 */
	private static final String UNLOCK_CODE = "8359";

	private NumericInputView unlockCodeView;
	private TextView unlockCodeError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_zgtdiameter_menu_unlock, container, false);
		Context context = getContext();
		// When the project main fragment is not visible, the bare inflated layout is returned with
		// no texts or listeners set.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return rootView;

		TextView headerText = (TextView)rootView.findViewById(R.id.header);
		headerText.setText(I18n.t(context, "project_zgtdiameter_researcher_access"));
		TextView unlockCodeText = (TextView)rootView.findViewById(R.id.unlock_code_label);
		unlockCodeText.setText(I18n.t(context, "project_zgtdiameter_enter_unlock_code"));

		// The error label gets its text now but is only shown or hidden later, from the key
		// handling.
		unlockCodeError = (TextView)rootView.findViewById(R.id.unlock_code_error);
		unlockCodeError.setText(I18n.t(context, "project_zgtdiameter_unlock_code_incorrect"));
		unlockCodeView = (NumericInputView)rootView.findViewById(R.id.unlock_code_view);

		NumericKeyPad keyPad = (NumericKeyPad)rootView
				.findViewById(R.id.unlock_code_keypad);
		keyPad.setOnKeyPressListener(new UnlockCodeKeyListener());

		rootView.findViewById(R.id.back).setOnClickListener(view -> onBackClick());
		Button cancelButton = (Button)rootView.findViewById(R.id.cancel);
		cancelButton.setText(I18n.t(context, "cancel"));
		cancelButton.setOnClickListener(view -> onCancelClick());

		return rootView;
	}

	private void onBackClick() {
		closeFragment();
	}

	private void onCancelClick() {
		// Unlike back, cancel goes through the base class's postClickHandler before closing.
		postClickHandler(this::closeFragment);
	}

	private void closeFragment() {
		MainActivity activity = ((MainActivity)getActivity());
		// Pops the top entry of the menu fragment's child manager. This relies on the screen
		// having been added there with addToBackStack, and on the host activity being a
		// MainActivity, or the cast fails.
		activity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	private void onUnlockCodeEntered(String unlockCode) {
		if (!unlockCode.equals(UNLOCK_CODE)) {
			unlockCodeError.setVisibility(View.VISIBLE);
			// Clearing the input starts the next attempt from an empty value, so four new digits
			// trigger another check.
			unlockCodeView.setValue("");
			return;
		}

		// This screen is popped before settings is added, and both go through the same manager in
		// that order. So the unlock screen is not left beneath settings on the back stack.
		closeFragment();

		MainActivity activity = ((MainActivity)getActivity());
		FragmentManager parentManager = activity.getMenuFragment()
				.getChildFragmentManager();
		FragmentTransaction transaction = parentManager.beginTransaction();
		transaction.addToBackStack(ZGTDiameterProjectUI.MENU_BACK_NAME);
		transaction.add(R.id.fragment_menu_list, new ZGTDiameterSettingsFragment());
		transaction.commit();
	}

	private class UnlockCodeKeyListener implements NumericKeyPad.OnKeyPressListener {
		@Override
		public void onDecimalPointPress(NumericKeyPad keyPad) {
		}

		@Override
		public void onBackspacePress(NumericKeyPad keyPad) {
			// Backspace edits the input but leaves the error label as it is.
			unlockCodeView.onBackspacePress(keyPad);
		}

		@Override
		public void onNumericKeyPress(NumericKeyPad keyPad, int key) {
			String origValue = unlockCodeView.getValue();
			unlockCodeView.onNumericKeyPress(keyPad, key);

			String value = unlockCodeView.getValue();
			// If the key did not change the length, for example because the input view refused it,
			// nothing else happens and the error stays visible.
			if (origValue.length() == value.length()) return;

			unlockCodeError.setVisibility(View.INVISIBLE);
			// For example, "12" plus key 3 gives "123": the error is hidden and the method
			// returns. Key 4 then gives "1234", which is checked.
			if (value.length() != 4) return;

			onUnlockCodeEntered(value);
		}
	}
}
