/*
 * Shows the first sign-up page, where the user enters an optional first and last name and an email
 * address, and moves on to the password page once the trimmed email passes
 * Validation.validateEmail. Each edit to the email field re-evaluates whether Continue is enabled.
 * The Continue button and the keyboard's next action both reach performContinueClick through
 * postClickHandler. A failed check switches the email field to its error background and shows a
 * message below it; clearErrors restores both on every continue attempt and whenever the page
 * closes. This page does not read the name fields itself; the password page later finds them by
 * view id.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import eu.woolplatform.utils.validation.Validation;
import eu.woolplatform.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class CreateAccountEmailFragment extends WizardFragment {
	/**
	 * Created in onCreateView and used to load both the normal and the error input backgrounds, so
	 * clearErrors and performContinueClick rely on onCreateView having run.
	 */
	private ScaledViewUtils scaleUtils;
	/**
	 * Kept as fields because focus, keyboard hiding and validation need them after onCreateView;
	 * the last-name field only gets a hint, so it stays a local.
	 */
	private ScaledIconTextEdit firstNameEdit, emailEdit;
	private TextView emailError;
	private Button continueBtn;

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_create_account_email;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_account_email,
				container, false);
		Context context = getContext();
		scaleUtils = new ScaledViewUtils(context);

		// Sign up
		TextView headerTitle = view.findViewById(
				R.id.frame_create_account_email_header);
		headerTitle.setText(I18n.t(context, "sign_up"));
		
		// First name
		firstNameEdit =
				view.findViewById(R.id.frame_create_account_first_name_edit);
		firstNameEdit.setHint(I18n.t(context, "your_first_name_optional"));

		// Last name
		ScaledIconTextEdit lastNameEdit =
				view.findViewById(R.id.frame_create_account_last_name_edit);
		lastNameEdit.setHint(I18n.t(context, "your_last_name_optional"));

		// Email address
		emailEdit = view.findViewById(R.id.frame_create_account_email_edit);
		emailEdit.setHint(I18n.t(context, "email_address"));
		EditText emailEditText = emailEdit.getEditText();
		emailEditText.addTextChangedListener(new EmailTextWatcher());
		// Treats the keyboard's next action on the email field as a Continue press. Returning true
		// consumes that action, and any other action returns false so the system handles it as
		// usual.
		emailEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				onContinueClick();
				return true;
			} else {
				return false;
			}
		});
		emailError = view.findViewById(R.id.frame_create_account_email_error);

		// Continue button
		continueBtn =
				view.findViewById(R.id.frame_create_account_email_continue);
		continueBtn.setText(I18n.t(context, "continue"));
		continueBtn.setOnClickListener((v) -> onContinueClick());

		// Already have an account?
		TextView haveAccount =
				view.findViewById(R.id.frame_create_account_email_have_account);
		haveAccount.setText(I18n.t(context, "already_have_account"));

		// Log in link
		TextView logInLink =
				view.findViewById(R.id.frame_create_account_email_log_in_link);
		logInLink.setText(I18n.t(context, "log_in"));
		logInLink.setOnClickListener((v) -> onLogInClick());

		// Back link
		view.findViewById(R.id.frame_create_account_email_back)
				.setOnClickListener((v) -> onBackClick());

		return view;
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();
		// Focus starts at the top of the form when the page opens.
		firstNameEdit.requestFocus();
	}

	@Override
	protected void onWizardPageClose() {
		super.onWizardPageClose();

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window can supply the token, so the first-name field is used whichever
		// field has focus.
		imm.hideSoftInputFromWindow(firstNameEdit.getWindowToken(), 0);

		clearErrors();
	}

	private void clearErrors() {
		ViewCompat.setBackground(emailEdit,
				scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input));
		emailError.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// Both onDestroy and onDetach call handleDestroy, so the close steps (hiding the keyboard
		// and clearing errors) may run twice; repeating them leaves the same state.
		handleDestroy();
		super.onDestroy();
	}

	private void handleDestroy() {
		onWizardPageClose();
	}

	@Override
	public void onDetach() {
		handleDestroy();
		super.onDetach();
	}

	@Override
	public boolean handleBackKey() {
		// Returns false while this page is hidden, so the back key is left to whichever page is
		// showing; otherwise it goes back to the start page and reports the key as handled.
		if (!isWizardPageVisible()) return false;
		onBackClick();
		return true;
	}

	private void onBackClick() {
		openWizardPage(R.id.frame_start);
	}

	private void onContinueClick() {
		// The button and the keyboard action both go through postClickHandler instead of calling
		// performContinueClick directly.
		postClickHandler(this::performContinueClick);
	}

	private void performContinueClick() {
		// The keyboard action can arrive while Continue is disabled, for example when the email
		// field holds only spaces and trims to an empty string; this check turns that press into a
		// no-op.
		if (!continueBtn.isEnabled()) return;
		Context context = getContext();

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(firstNameEdit.getWindowToken(), 0);

		// Errors from a previous attempt are removed first, so only the result of this attempt is
		// shown.
		clearErrors();

		// Validate email address
		List<View> errorViews = new ArrayList<>();
		String email = emailEdit.getEditText().getText().toString().trim();
		try {
			// Validation.validateEmail reports a bad address by throwing ValidationException;
			// returning normally means the address is accepted.
			Validation.validateEmail(email);
		} catch (ValidationException e) {
			ViewCompat.setBackground(emailEdit,
					scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input_error));
			errorViews.add(emailEdit);
			emailError.setText(I18n.t(context, "invalid_email_address"));
			emailError.setVisibility(View.VISIBLE);
			emailError.invalidate();
		}

		// If there are errors, then scroll to the top item
		if (!errorViews.isEmpty()) {
			// The page stays open with focus on the first marked field.
			errorViews.get(0).requestFocus();
			return;
		}

		// Open the create account password page
		openWizardPage(R.id.frame_create_account_password);
	}

	private void onLogInClick() {
		openWizardPage(R.id.frame_login);
	}

	private void checkButtonEnabled() {
		String email = emailEdit.getEditText().getText().toString().trim();
		// Enabled exactly when the trimmed email is non-empty: "a" enables it and "   " does not.
		// The names play no part because both are optional.
		continueBtn.setEnabled(email.length() != 0);
	}

	private class EmailTextWatcher implements TextWatcher {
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
