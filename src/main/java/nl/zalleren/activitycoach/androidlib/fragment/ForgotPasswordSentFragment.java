/*
 * Confirmation wizard page shown after a reset email is requested, with a localized message naming
 * the address and a button back to the login page. The address arrives through setSentEmail and is
 * saved in the instance state. It is set again from there when the fragment is recreated.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class ForgotPasswordSentFragment extends WizardFragment {
	private static final String STATE_KEY_SENT_EMAIL =
			ForgotPasswordSentFragment.class.getName() + "_sentEmail";

	private String sentEmail = null;

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_forgot_password_sent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password_sent,
				container, false);
		Context context = getContext();

		TextView headerTxt =
				view.findViewById(R.id.frame_forgot_password_sent_header);
		headerTxt.setText(I18n.t(context, "check_your_email"));

		Button loginBtn =
				view.findViewById(R.id.frame_forgot_password_sent_sign_in);
		loginBtn.setText(I18n.t(context, "back_to_login"));
		loginBtn.setOnClickListener((view2) -> onSignInClick());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restores the address only when one was saved, which onSaveInstanceState does only for a
		// non-null value.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_SENT_EMAIL)) {
				setSentEmail(savedInstanceState.getString(STATE_KEY_SENT_EMAIL));
			}
		}
	}

	private void onSignInClick() {
		postClickHandler(this::performSignInClick);
	}

	private void performSignInClick() {
		openWizardPage(R.id.frame_login);
	}

	public void setSentEmail(String sentEmail) {
		this.sentEmail = sentEmail;

		Activity activity = getActivity();
		TextView messageTxt =
				activity.findViewById(R.id.frame_forgot_password_sent_message);
		messageTxt.setText(I18n.ts(getContext(), "forgot_password_sent")
				.replace("{email}", sentEmail));
		messageTxt.invalidate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (sentEmail != null) {
			outState.putString(STATE_KEY_SENT_EMAIL, sentEmail);
		}
	}
}
