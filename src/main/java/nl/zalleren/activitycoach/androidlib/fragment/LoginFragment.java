/*
 * Wizard login page with an account field and a password field, whose watcher enables the login
 * button. It also links to the forgot-password and sign-up pages and has a back button to the
 * start page. Signing in builds the account name, then a background thread logs in, may add the
 * user to the configured project and fetches the user record, all on one fresh R2D2Client. Results
 * reach the UI thread and count only while that client is still in r2d2Client and the fragment is
 * not destroyed. Success stores the credentials and refreshes services and the screen; failure
 * shows a toast.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.service.ServiceManager;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LoginUsernameResult;
import nl.zalleren.r2d2.client.model.Role;
import nl.zalleren.r2d2.client.model.User;

import org.slf4j.Logger;

public class LoginFragment extends WizardFragment {
	private MainActivity activity;
	private boolean destroyed = false;
	private ScaledIconTextEdit emailEdit, passwordEdit;
	private Button loginBtn;

	/**
	 * The client of the login in flight, or null. Callbacks compare their own client to it by
	 * identity, so clearing or replacing it makes older replies stale.
	 */
	private R2D2Client r2d2Client = null;
	private MobileAppConfig appConfig = MobileAppConfig.getInstance();

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_login;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		Context context = getContext();

		TextView headerTxt = view.findViewById(R.id.frame_login_header);
		headerTxt.setText(I18n.t(context, "log_in"));

		emailEdit = view.findViewById(R.id.frame_login_email_edit);
		emailEdit.setHint(I18n.t(context, "email_or_username"));
		emailEdit.getEditText().addTextChangedListener(new LoginTextWatcher());

		passwordEdit = view.findViewById(R.id.frame_login_password_edit);
		passwordEdit.setHint(I18n.t(context, "password"));
		passwordEdit.getEditText().addTextChangedListener(new LoginTextWatcher());
		// The keyboard go action on the password field signs in through the same path as the
		// button.
		passwordEdit.getEditText().setOnEditorActionListener(
				(textView, actionId, event) -> {
					if (actionId == EditorInfo.IME_ACTION_GO) {
						onSignInClick();
						return true;
					}
					return false;
				}
		);

		TextView forgotPwdTxt =
				view.findViewById(R.id.frame_login_forgot_password);
		forgotPwdTxt.setText(I18n.t(context, "forgot_password"));
		forgotPwdTxt.setOnClickListener(
				(view2) -> onForgotPasswordClick());

		loginBtn = view.findViewById(R.id.frame_login_sign_in);
		loginBtn.setText(I18n.t(context, "log_in"));
		loginBtn.setOnClickListener((view2) -> onSignInClick());

		// With an email domain configured, only the part before the @ is typed, so the hint
		// becomes a username; performSignInClick appends the domain.
		if (appConfig.getEmailDomain() != null) {
			emailEdit.setHint(I18n.t(context, "username"));
		}

		TextView noAccountTxt =
				view.findViewById(R.id.frame_login_no_account);
		noAccountTxt.setText(I18n.t(context, "no_account"));

		TextView signupLink =
				view.findViewById(R.id.frame_login_sign_up_link);
		signupLink.setText(I18n.t(context, "sign_up"));
		signupLink.setOnClickListener((view2) -> onSignUpClick());

		ImageView backBtn = view.findViewById(R.id.frame_login_back);
		backBtn.setOnClickListener((view2) -> onBackClick());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity)getActivity();
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();
		emailEdit.requestFocus();
	}

	@Override
	protected void onWizardPageClose() {
		super.onWizardPageClose();

		InputMethodManager inputManager = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the page goes away.
		inputManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

		// The pointer is dropped before closing, so a reply still on its way fails the identity
		// check in showErrorThread or finishLogin.
		if (r2d2Client != null) {
			R2D2Client client = r2d2Client;
			r2d2Client = null;
			closeR2D2Client(client);
		}
	}

	@Override
	public void onDestroy() {
		handleDestroy();
		super.onDestroy();
	}

	private void handleDestroy() {
		// Called from both onDestroy and onDetach. The flag runs the close work once and is set
		// first, so later callbacks see destroyed.
		if (destroyed) return;
		destroyed = true;
		onWizardPageClose();
	}

	@Override
	public void onDetach() {
		handleDestroy();
		super.onDetach();
	}

	@Override
	public boolean handleBackKey() {
		// Takes the back key only while this page is shown; otherwise it returns false.
		if (!isWizardPageVisible()) return false;
		onBackClick();
		return true;
	}

	private void onBackClick() {
		openWizardPage(R.id.frame_start);
	}

	private void onForgotPasswordClick() {
		openWizardPage(R.id.frame_forgot_password);
	}

	private void onSignUpClick() {
		openWizardPage(R.id.frame_create_account_email);
	}

	private void onSignInClick() {
		postClickHandler(this::performSignInClick);
	}

	private void performSignInClick() {
		// The keyboard go action reaches here even while the button is disabled; this check stops
		// a login with an empty field.
		if (!loginBtn.isEnabled()) return;

		// A new attempt supersedes any earlier one still running.
		if (r2d2Client != null) {
			R2D2Client client = r2d2Client;
			r2d2Client = null;
			closeR2D2Client(client);
		}

		InputMethodManager inputManager = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

		String emailOrUsername =
				emailEdit.getEditText().getText().toString().trim();
		if (emailOrUsername.matches("demopatient[0-9]+")) {
			// Demo patient usernames get an example.com address
			emailOrUsername += "@example.com";
		} else if (appConfig.getEmailDomain() != null) {
			emailOrUsername += "@" + appConfig.getEmailDomain();
		}
		// Unlike the account name, the password is not trimmed, so any spaces in it are kept.
		String password = passwordEdit.getEditText().getText().toString();

		// Stored before the thread starts so the callbacks can match it; the thread closes the
		// client in finally on every outcome.
		r2d2Client = new R2D2Client(appConfig.getR2D2BaseUrl());
		R2D2Client client = r2d2Client;
		String finalEmailOrUsername = emailOrUsername;
		new Thread() {
			@Override
			public void run() {
				try {
					runLogin(client, finalEmailOrUsername, password);
				} finally {
					client.close();
				}
			}
		}.start();
	}

	private void runLogin(R2D2Client client, String emailOrUsername,
			String password) {
		Context context = getContext();
		Logger logger = AppComponents.getLogger("ActivityCoach");
		LoginUsernameResult loginUsernameResult;
		try {
			// The login and the project step share these handlers, so a failure while adding the
			// user to a project is reported like a failed login.
			loginUsernameResult = client.loginUsername(emailOrUsername,
					password, null, false, false);

			// Add the user to the project if exactly one is configured
			if (appConfig.getProjects() != null &&
					appConfig.getProjects().size() == 1) {
				client.addUserToProject(loginUsernameResult.getUser(),
						appConfig.getProjects().get(0), Role.PATIENT);
			}
		} catch (R2D2ClientException e) {
			// Known server error codes get their own messages; a null or any other code is logged
			// and shown as unexpected.
			String errorCode = e.getHttpError().getCode();
			if (errorCode != null && errorCode.equals("INVALID_CREDENTIALS")) {
				// The wording follows what the user could type: an email or a username when no
				// email domain is set, otherwise only a username.
				String message = (appConfig.getEmailDomain() == null)
						? I18n.t(context, "invalid_email_or_username_credentials")
						: I18n.t(context, "invalid_username_credentials");
				showErrorThread(client, message);
				return;
			} else if (errorCode != null && errorCode.equals("ACCOUNT_INACTIVE")) {
				showErrorThread(client, I18n.t(context, "account_inactive"));
				return;
			} else if (errorCode != null && errorCode.equals("ACCOUNT_BLOCKED")) {
				showErrorThread(client, I18n.t(context, "account_blocked"));
				return;
			}
			logger.error("R2D2 error at login: " + e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "unexpected_error"));
			return;
		} catch (HttpClientException e) {
			logger.error("HTTP error at login: " + e.getMessage(),
					e);
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		} catch (ParseException e) {
			logger.error("Response parse error at login: " +
					e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "unexpected_error"));
			return;
		} catch (IOException e) {
			logger.error("I/O error at login: " + e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		}

		User user;
		try {
			// Fetches the full user record with the logged-in client; finishLogin stores it with
			// the credentials.
			user = client.getUser(loginUsernameResult.getUser());
		} catch (R2D2ClientException e) {
			logger.error("R2D2 error: " + e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "unexpected_error"));
			return;
		} catch (HttpClientException e) {
			logger.error("HTTP error: " + e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		} catch (ParseException e) {
			logger.error("Response parse error: " + e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "unexpected_error"));
			return;
		} catch (IOException e) {
			logger.error("Network error: " + e.getMessage());
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		}

		// Reached only after both phases succeed; the result is applied on the UI thread.
		activity.runOnUiThread(() -> {
			finishLogin(client, loginUsernameResult.getUser(),
					loginUsernameResult.getToken(), loginUsernameResult.getEmail(),
					user);
		});
	}

	private void showErrorThread(R2D2Client client, CharSequence message) {
		activity.runOnUiThread(() -> {
			// Drops the error if the request was superseded or the fragment destroyed; otherwise
			// it marks the request finished and shows the message.
			if (destroyed || r2d2Client != client) return;

			r2d2Client = null;
			ToastManager.showToast(activity, message, ToastManager.LENGTH_LONG);
		});
	}

	private void closeR2D2Client(R2D2Client client) {
		new Thread() {
			@Override
			public void run() {
				client.close();
			}
		}.start();
	}

	private void finishLogin(R2D2Client client, String userId, String token,
			String email, User user) {
		// The same staleness check as showErrorThread, so only the current request can complete
		// the login.
		if (destroyed || r2d2Client != client) return;

		r2d2Client = null;
		// The credentials are stored first, then the active services and the screen are updated,
		// in that order.
		AppState.getInstance().setCredentials(activity, userId, token, email,
				user);
		AppComponents.get(ServiceManager.class).updateActiveServices(activity);
		activity.getScreenManager().updateScreen();
	}

	private void checkButtonEnabled() {
		String email = emailEdit.getEditText().getText().toString().trim();
		String password = passwordEdit.getEditText().getText().toString();
		// Both fields must be non-empty. The account name is trimmed first, so spaces alone leave
		// the button disabled.
		loginBtn.setEnabled(email.length() != 0 && password.length() != 0);
	}

	private class LoginTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			checkButtonEnabled();
		}
	}
}
