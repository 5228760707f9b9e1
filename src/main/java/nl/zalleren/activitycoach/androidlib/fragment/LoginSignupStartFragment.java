/*
 * Builds the first page of the log-in/sign-up wizard, the one the wizard finds by the frame_start
 * view id. The inflated layout is added to the wizard container and its header and buttons are
 * labelled with translated strings. Each button hands its click to postClickHandler together with
 * a perform method, and that method opens another wizard page: the log-in page or the
 * create-account e-mail page.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;

/**
 * Fragment which shows the selection between log-in or sign-up with the option
 * to go to the next page.
 */
public class LoginSignupStartFragment extends WizardFragment {
	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_start;
	}

	@Override
	public void onCreateViewPostInit(LayoutInflater inflater, ScaledFrameLayout wizardContainer, Bundle savedInstanceState) {
		// The layout is inflated without attaching it and is then added to the wizard container by
		// hand, so the container's own layout parameters apply.
		View view = inflater.inflate(R.layout.fragment_login_signup_start, wizardContainer, false);
		wizardContainer.addView(view);
		Context context = getContext();
		TextView header = view.findViewById(R.id.frame_start_header);
		// The header comes from a project-specific string, while the other labels come from the
		// shared I18n translations.
		header.setText(ProjectViewUtils.getProjectString(context, "welcome_to_app"));
		Button signInBtn = view.findViewById(R.id.frame_start_sign_in);
		signInBtn.setText(I18n.t(context, "log_in"));
		// The click is not handled here. postClickHandler receives the method that opens the next
		// page.
		signInBtn.setOnClickListener(v -> onSignInClick());
		TextView noAccount = view.findViewById(R.id.frame_start_no_account);
		noAccount.setText(I18n.t(context, "no_account"));
		Button createAccountBtn = view.findViewById(R.id.frame_start_create_account);
		createAccountBtn.setText(I18n.t(context, "sign_up"));
		createAccountBtn.setOnClickListener(v -> onCreateAccountClick());
	}

	private void onCreateAccountClick() {
		postClickHandler(this::performCreateAccountClick);
	}

	private void performCreateAccountClick() {
		openWizardPage(R.id.frame_create_account_email);
	}

	private void onSignInClick() {
		postClickHandler(this::performSignInClick);
	}

	private void performSignInClick() {
		openWizardPage(R.id.frame_login);
	}

}
