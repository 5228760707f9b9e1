/*
 * Runs the second sign-up page: it checks the password and its repeat, requires the terms
 * checkbox, and then creates the account on a background thread using an R2D2Client. The names and
 * email are read from the email page's views, which are looked up on the activity by id, so that
 * page's layout must still be attached. Results come back to the UI thread through runOnUiThread,
 * and each UI callback first checks that the fragment is not destroyed and that the r2d2Client
 * field still holds the client that produced the result. Closing the page, starting a new attempt
 * and finishing an attempt all clear or replace that field, so late results from an abandoned
 * request are dropped.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.service.ServiceManager;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.TokenResult;
import nl.zalleren.r2d2.client.model.User;

import org.slf4j.Logger;

public class CreateAccountPasswordFragment extends WizardFragment {
	/**
	 * The shortest accepted password; it drives both the length check and the number filled into
	 * the password_too_short message.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;

	/**
	 * Set in onActivityCreated. The sign-up thread uses it to post results to the UI thread, and
	 * the form code uses it to reach the email page's views.
	 */
	private MainActivity activity;
	private ScaledViewUtils scaleUtils;
	private ScaledIconTextEdit passwordEdit, repeatPasswordEdit;
	private TextView passwordError, repeatPasswordError;
	private CheckBox acceptCheck;
	private Button continueBtn;
	/**
	 * Set once by handleDestroy; UI callbacks from the sign-up thread check it and do nothing
	 * after teardown.
	 */
	private boolean destroyed = false;
	/**
	 * The client of the request currently in flight, or null. It is read and written on the UI
	 * thread, and each callback compares its own client against it to tell whether its result is
	 * still wanted.
	 */
	private R2D2Client r2d2Client = null;
	private MobileAppConfig appConfig = MobileAppConfig.getInstance();

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_create_account_password;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_create_account_password, container, false);
		Context context = getContext();
		scaleUtils = new ScaledViewUtils(context);
		
		// Sign up
		TextView headerTitle = view.findViewById(
				R.id.frame_create_account_password_header);
		headerTitle.setText(I18n.t(context, "sign_up"));
		
		// Password
		passwordEdit =
				view.findViewById(R.id.frame_create_account_password_edit);
		passwordEdit.setHint(I18n.t(context, "password"));
		passwordEdit.getEditText().addTextChangedListener(
				new SignupTextWatcher());
		// Tapping the end icon toggles whether this field shows its password; see
		// onPasswordEyeClick.
		passwordEdit.setOnEndIconClickListener(
				(v) -> onPasswordEyeClick(passwordEdit));
		passwordError =
				view.findViewById(R.id.frame_create_account_password_error);

		// Repeat
		repeatPasswordEdit = view.findViewById(
				R.id.frame_create_account_password_repeat_edit);
		repeatPasswordEdit.setHint(I18n.t(context, "repeat_password"));
		repeatPasswordEdit.getEditText().addTextChangedListener(
				new SignupTextWatcher());
		repeatPasswordError = view.findViewById(
				R.id.frame_create_account_password_repeat_error);
		// The keyboard's go action on the last field acts as a Continue press; any other action is
		// left to the system by returning false.
		repeatPasswordEdit.getEditText().setOnEditorActionListener(
				(v, actionId, event) -> {
					if (actionId == EditorInfo.IME_ACTION_GO) {
						onContinueClick();
						return true;
					} else {
						return false;
					}
				});
		repeatPasswordEdit.setOnEndIconClickListener(
				(v) -> onPasswordEyeClick(repeatPasswordEdit));

		// Accept checkbox
		acceptCheck =
				view.findViewById(R.id.frame_create_account_password_accept_check);
		// Ticking or unticking the terms checkbox re-evaluates the button, just as text edits do.
		acceptCheck.setOnCheckedChangeListener(
				(buttonView, isChecked) -> checkButtonEnabled());
		setAcceptText(view);

		// Back link
		view.findViewById(R.id.frame_create_account_password_back)
				.setOnClickListener((v) -> onBackClick());

		// Create account button
		continueBtn =
				view.findViewById(R.id.frame_create_account_password_create);
		continueBtn.setText(I18n.t(context, "continue"));
		continueBtn.setOnClickListener((v) -> onContinueClick());

		// Already have an account?
		TextView haveAccount = view.findViewById(
				R.id.frame_create_account_password_have_account);
		haveAccount.setText(I18n.t(context, "already_have_account"));

		// Log in link
		TextView logInLink = view.findViewById(
				R.id.frame_create_account_password_log_in_link);
		logInLink.setText(I18n.t(context, "log_in"));
		logInLink.setOnClickListener((v) -> onLogInClick());

		return view;
	}

	private void setAcceptText(View view) {
		String acceptText = I18n.ts(getContext(),
				"accept_terms_and_conditions");
		int linkStart = acceptText.indexOf("{link}");
		int linkEnd = acceptText.indexOf("{/link}");
		String labelPre = acceptText.substring(0, linkStart).trim();
		String labelLink = acceptText.substring(linkStart + 6,
				linkEnd).trim();
		String labelPost = acceptText.substring(linkEnd + 7).trim();

		TextView acceptLabelPre = view.findViewById(
				R.id.frame_create_account_password_accept_check_label_pre);
		TextView acceptLabelLink = view.findViewById(
				R.id.frame_create_account_password_accept_check_label_link);
		TextView acceptLabelPost = view.findViewById(
				R.id.frame_create_account_password_accept_check_label_post);
		acceptLabelPre.setText(labelPre);
		acceptLabelLink.setText(labelLink);
		acceptLabelPost.setText(labelPost);

		// Only the middle label is clickable, and it opens the license page.
		acceptLabelLink.setOnClickListener((v) -> onTermsClick());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity)getActivity();
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();
		passwordEdit.requestFocus();
	}

	@Override
	protected void onWizardPageClose() {
		super.onWizardPageClose();

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window supplies the token for hiding the keyboard.
		imm.hideSoftInputFromWindow(repeatPasswordEdit.getWindowToken(), 0);

		clearErrors();

		// Disconnect from R2D2 server
		if (r2d2Client != null) {
			final R2D2Client theClient = r2d2Client;
			r2d2Client = null;
			closeR2D2Client(theClient);
		}
	}

	private void clearErrors() {
		ViewCompat.setBackground(passwordEdit,
				scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input));
		ViewCompat.setBackground(repeatPasswordEdit,
				scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input));
		passwordError.setVisibility(View.GONE);
		repeatPasswordError.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		handleDestroy();
		super.onDestroy();
	}

	private void handleDestroy() {
		// onDestroy and onDetach both call this method; the flag lets the close steps run only on
		// the first call.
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
		// Returns false while hidden; otherwise it goes back to the email page and consumes the
		// key.
		if (!isWizardPageVisible()) return false;
		onBackClick();
		return true;
	}

	private void onBackClick() {
		openWizardPage(R.id.frame_create_account_email);
	}

	private void onContinueClick() {
		postClickHandler(this::performContinueClick);
	}

	private void performContinueClick() {
		// Continue can also come from the keyboard's go action while the button is disabled; this
		// check makes such presses do nothing.
		if (!continueBtn.isEnabled()) return;
		Context context = getContext();

		// Close the previous R2D2 client
		if (r2d2Client != null) {
			final R2D2Client theClient = r2d2Client;
			r2d2Client = null;
			closeR2D2Client(theClient);
		}

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(repeatPasswordEdit.getWindowToken(), 0);

		clearErrors();

		List<View> errorViews = new ArrayList<>();

		// Validate password
		String password = passwordEdit.getEditText().getText().toString();
		if (password.length() < MIN_PASSWORD_LENGTH) {
			ViewCompat.setBackground(passwordEdit,
					scaleUtils.getScaledDrawable(
							R.raw.bg_icon_text_input_error));
			errorViews.add(passwordEdit);
			String msg = String.format(I18n.ts(context, "password_too_short"),
					MIN_PASSWORD_LENGTH);
			passwordError.setText(msg);
			passwordError.setVisibility(View.VISIBLE);
			passwordError.invalidate();
		}

		// Validate repeat password
		String repeatPassword = repeatPasswordEdit.getEditText().getText()
				.toString();
		// The match is compared only when the length check passed, so at most one message shows.
		// On a mismatch both fields are marked, and passwordEdit, added first, receives focus.
		if (errorViews.isEmpty() && !password.equals(repeatPassword)) {
			ViewCompat.setBackground(passwordEdit,
					scaleUtils.getScaledDrawable(
							R.raw.bg_icon_text_input_error));
			ViewCompat.setBackground(repeatPasswordEdit,
					scaleUtils.getScaledDrawable(
							R.raw.bg_icon_text_input_error));
			errorViews.add(passwordEdit);
			errorViews.add(repeatPasswordEdit);
			repeatPasswordError.setText(I18n.t(context,
					"no_repeat_password_match"));
			repeatPasswordError.setVisibility(View.VISIBLE);
			repeatPasswordError.invalidate();
		}

		String firstName = null, lastName = null, email = null;

		// If there are no errors, then get first name, last name and email
		// address fields
		if (errorViews.isEmpty()) {
			// These views belong to the email page and are found through the activity. Empty names
			// become null so that runCreateAccount can skip the name update; the email is not
			// converted.
			firstName = ((ScaledIconTextEdit)activity.findViewById(
					R.id.frame_create_account_first_name_edit))
					.getEditText().getText().toString().trim();
			if (firstName.isEmpty()) firstName = null;

			lastName = ((ScaledIconTextEdit)activity.findViewById(
					R.id.frame_create_account_last_name_edit))
					.getEditText().getText().toString().trim();
			if (lastName.isEmpty()) lastName = null;

			email = ((ScaledIconTextEdit)activity.findViewById(
					R.id.frame_create_account_email_edit))
					.getEditText().getText().toString().trim();
		}

		// If there are errors, then scroll to the top item
		if (!errorViews.isEmpty()) {
			errorViews.get(0).requestFocus();
			return;
		}

		// Create the user
		r2d2Client = new R2D2Client(appConfig.getR2D2BaseUrl());
		final R2D2Client client = r2d2Client;
		final String finalFirstName = firstName, finalLastName = lastName,
				finalEmail = email;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					runCreateAccount(client, finalFirstName, finalLastName,
							finalEmail, password);
				} finally {
					// The thread closes its client once runCreateAccount ends, whether it returns
					// normally or throws.
					client.close();
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs on the sign-up thread: it signs up first, then fetches the new user and, if a name was
	 * given, writes the names back. Each failure is logged and ends the method with a toast:
	 * HttpClientException and IOException show network_error, and the other errors show
	 * unexpected_error.
	 */
	private void runCreateAccount(R2D2Client client, String firstName,
			String lastName, String email, String password) {
		Logger logger = AppComponents.getLogger("ActivityCoach");
		Context context = getContext();
		MobileAppConfig appConfig = MobileAppConfig.getInstance();
		TokenResult tokenResult;
		try {
			tokenResult = client.signup(email, password, null, false, false,
					appConfig.getSignupProject());
		} catch (R2D2ClientException e) {
			// The USER_ALREADY_EXISTS code sends the user back to the email page; any other server
			// error becomes a generic toast.
			String code = e.getHttpError().getCode();
			if (code != null && code.equals("USER_ALREADY_EXISTS")) {
				activity.runOnUiThread(() -> onUserAlreadyExists(client));
			} else {
				logger.error("Can't create account: "+e.getMessage(), e);
				showErrorThread(client, I18n.t(context, "unexpected_error"));
			}
			return;
		} catch (HttpClientException e) {
			logger.error("HTTP error: "+e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		} catch (ParseException e) {
			logger.error("Response parse error: "+e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "unexpected_error"));
			return;
		} catch (IOException e) {
			logger.error("Network error: "+e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		}

		// Get R2D2 user object
		User r2d2User;
		try {
			r2d2User = client.getUser(tokenResult.getUser());

			// Update R2D2 user with first and last name
			if (!(firstName == null && lastName == null)) {
				// Update the user in R2D2 with the first name and last name
				r2d2User.setFirstName(firstName);
				r2d2User.setLastName(lastName);
				r2d2User = client.updateUser(tokenResult.getUser(), r2d2User);
			}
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
			logger.error("Network error: "+e.getMessage());
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		}

		// Finish the create account with the given R2D2 credentials
		final TokenResult finalTokenResult = tokenResult;
		final User finalR2D2User = r2d2User;
		// Everything the UI-thread callback needs is captured in final copies; the field check
		// inside finishCreateAccount decides whether the result still applies.
		activity.runOnUiThread(() -> finishCreateAccount(client,
				finalTokenResult.getUser(), finalTokenResult.getToken(),
				email, finalR2D2User));
	}

	/**
	 * Can be called from any thread. The toast appears only if this client is still current, and
	 * the field is then cleared so the request counts as finished.
	 */
	private void showErrorThread(R2D2Client r2d2Client,
			CharSequence errorMessage) {
		activity.runOnUiThread(() -> {
			if (destroyed || this.r2d2Client != r2d2Client) return;
			this.r2d2Client = null;
			ToastManager.showToast(activity, errorMessage, ToastManager.LENGTH_LONG);
		});
	}

	/**
	 * Closes the client on a new thread, so the caller, usually the UI thread, returns right after
	 * start.
	 */
	private void closeR2D2Client(final R2D2Client client) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				client.close();
			}
		};
		thread.start();
	}

	/**
	 * Runs on the UI thread. It opens the email page and marks that page's email field and error
	 * text directly, finding them through the activity by id.
	 */
	private void onUserAlreadyExists(R2D2Client client) {
		if (destroyed || r2d2Client != client) return;
		Context context = getContext();
		r2d2Client = null;

		// Show back to the email address page with an error that the email
		// address is already in use
		openWizardPage(R.id.frame_create_account_email);
		View emailEdit = activity.findViewById(
				R.id.frame_create_account_email_edit);
		ViewCompat.setBackground(emailEdit,
				scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input_error));
		TextView emailError = activity.findViewById(
				R.id.frame_create_account_email_error);
		emailError.setText(I18n.t(context, "create_account_email_exists"));
		emailError.setVisibility(View.VISIBLE);
		emailError.invalidate();
	}

	private void finishCreateAccount(R2D2Client client, String userId,
			String token, String email, User r2d2User) {
		// Drops the result if the fragment is gone or a newer attempt or a page close has replaced
		// the client.
		if (destroyed || r2d2Client != client) return;
		r2d2Client = null;

		// Set the account credentials in the app state
		AppState.getInstance().setCredentials(activity, userId, token, email,
				r2d2User);

		// Update the active services
		ServiceManager serviceManager =
				AppComponents.get(ServiceManager.class);
		serviceManager.updateActiveServices(activity);

		// Update the screen
		activity.getScreenManager().updateScreen();
	}

	private void onTermsClick() {
		openWizardPage(R.id.frame_create_account_license);
	}

	private void onLogInClick() {
		openWizardPage(R.id.frame_login);
	}

	private void checkButtonEnabled() {
		String password = passwordEdit.getEditText().getText().toString();
		String repeatPassword = repeatPasswordEdit.getEditText().getText()
				.toString();
		// Enabled only when both password fields are non-empty and the terms are accepted; length
		// and match are checked later, on continue.
		continueBtn.setEnabled(password.length() != 0 &&
				repeatPassword.length() != 0 && acceptCheck.isChecked());
	}

	private class SignupTextWatcher implements TextWatcher {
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

	private void onPasswordEyeClick(ScaledIconTextEdit edit) {
		Context context = getContext();
		Resources.Theme theme = context.getTheme();
		Resources rsc = getResources();

		EditText editText = edit.getEditText();
		// TYPE_MASK_VARIATION isolates the variation bits of the input type, so the class bits do
		// not affect the comparison. A hidden field becomes visible with the slashed-eye icon, and
		// any other variation switches to hidden with the plain eye icon.
		int variationCode = editText.getInputType() &
				InputType.TYPE_MASK_VARIATION;

		// Toggle between hidden and visible password
		if (variationCode == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			edit.setEndDrawable(ResourcesCompat.getDrawable(rsc,
					R.drawable.icon_eye_slash, theme));
		} else {
			editText.setInputType(InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edit.setEndDrawable(ResourcesCompat.getDrawable(rsc,
					R.drawable.icon_eye, theme));
		}
	}
}
