/*
 * Wizard page where a user asks for a password reset email. A text watcher enables the send
 * button. The button or the keyboard send action validates the address, then starts a background
 * thread that sends the reset request on a fresh R2D2Client. Results come back on the UI thread
 * and count only while that client is still the one in r2d2Client and the fragment is not
 * destroyed. Success passes the address to the sent page and opens it, and failures show a toast;
 * closing the page or destroying the fragment drops and closes any pending client.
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
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.validation.Validation;
import eu.woolplatform.utils.validation.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

import org.slf4j.Logger;

public class ForgotPasswordFragment extends WizardFragment {
	private MainActivity activity;
	/**
	 * Set once by handleDestroy; the UI-thread callbacks check it so results that arrive after
	 * destruction are dropped.
	 */
	private boolean destroyed = false;
	private ScaledViewUtils scaleUtils;
	private ScaledIconTextEdit emailEdit;
	private TextView emailError;
	private Button sendBtn;

	/**
	 * The client of the request in flight, or null. Callbacks compare their own client to this
	 * field by identity, so replacing or clearing it makes an earlier request's result stale and
	 * ignored.
	 */
	private R2D2Client r2d2Client = null;
	private MobileAppConfig appConfig = MobileAppConfig.getInstance();

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_forgot_password;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password,
				container, false);
		Context context = getContext();
		scaleUtils = new ScaledViewUtils(context);

		TextView headerTxt =
				view.findViewById(R.id.frame_forgot_password_header);
		headerTxt.setText(I18n.t(context, "forgot_password"));

		TextView instructionsTxt =
				view.findViewById(R.id.frame_forgot_password_instructions);
		instructionsTxt.setText(I18n.t(context, "forgot_password_instructions"));

		TextView noteTxt = view.findViewById(R.id.frame_forgot_password_note);
		noteTxt.setText(I18n.t(context, "forgot_password_note"));

		emailEdit = view.findViewById(R.id.frame_forgot_password_email_edit);
		emailEdit.setHint(I18n.t(context, "email_address"));
		// Each edit re-runs checkButtonEnabled, keeping the send button in step with the field.
		emailEdit.getEditText().addTextChangedListener(new EmailTextWatcher());
		emailEdit.getEditText().setOnEditorActionListener(
				(textView, actionId, event) -> {
					// The keyboard send action takes the same path as the button, including the
					// enabled check in performSendClick.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						onSendClick();
						return true;
					}
					return false;
				}
		);

		emailError = view.findViewById(
				R.id.frame_forgot_password_email_error);

		View backBtn = view.findViewById(R.id.frame_forgot_password_back);
		backBtn.setOnClickListener((view2) -> onBackClick());

		sendBtn = view.findViewById(R.id.frame_forgot_password_send);
		sendBtn.setText(I18n.t(context, "send"));
		sendBtn.setOnClickListener((view2) -> onSendClick());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept because the background callbacks need it to post back to the UI thread.
		activity = (MainActivity)getActivity();
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();

		ScaledIconTextEdit loginEmailEdit =
				activity.findViewById(R.id.frame_login_email_edit);
		// Prefills from the login page's field, found through the activity because it belongs to
		// another fragment. Setting the selection to the text length puts the cursor after the
		// copied text, e.g. at position 9 for a 9-character address.
		emailEdit.getEditText().setText(loginEmailEdit.getEditText().getText());
		emailEdit.getEditText().setSelection(
				emailEdit.getEditText().getText().length());
		emailEdit.requestFocus();
	}

	@Override
	protected void onWizardPageClose() {
		super.onWizardPageClose();

		InputMethodManager inputManager = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);

		// The pointer is cleared before closing, so a late reply from this client fails the
		// identity check in showErrorThread or finishRequestResetPassword and is discarded.
		clearErrors();
		if (r2d2Client != null) {
			R2D2Client client = r2d2Client;
			r2d2Client = null;
			closeR2D2Client(client);
		}
	}

	private void clearErrors() {
		// Restores the normal input background and hides the message that performSendClick shows
		// for an invalid address.
		ViewCompat.setBackground(emailEdit,
				scaleUtils.getScaledDrawable(R.raw.bg_icon_text_input));
		emailError.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		handleDestroy();
		super.onDestroy();
	}

	private void handleDestroy() {
		// onDestroy and onDetach both call this, and the flag makes the close work run once. The
		// flag is set before onWizardPageClose, so any callback queued later sees destroyed.
		if (destroyed) return;
		destroyed = true;
		onWizardPageClose();
	}

	@Override
	public void onDetach() {
		handleDestroy();
		super.onDetach();
	}

	private void closeR2D2Client(R2D2Client client) {
		// close() runs on its own thread, so the caller, often the UI thread, does not wait for
		// it.
		new Thread() {
			@Override
			public void run() {
				client.close();
			}
		}.start();
	}

	@Override
	public boolean handleBackKey() {
		// Takes the back key only while this page is shown; otherwise it returns false so another
		// handler can take it.
		if (!isWizardPageVisible()) return false;
		onBackClick();
		return true;
	}

	private void onBackClick() {
		openWizardPage(R.id.frame_login);
	}

	private void onSendClick() {
		postClickHandler(this::performSendClick);
	}

	private void performSendClick() {
		// Guards the keyboard path: the send action reaches here even while the button is
		// disabled, e.g. when the trimmed field is empty.
		if (!sendBtn.isEnabled()) return;

		Context context = getContext();
		// A new send supersedes any earlier request, whose result will no longer match r2d2Client.
		if (r2d2Client != null) {
			R2D2Client client = r2d2Client;
			r2d2Client = null;
			closeR2D2Client(client);
		}

		InputMethodManager inputManager = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);

		clearErrors();

		String email = emailEdit.getEditText().getText().toString().trim();

		List<View> errorViews = new ArrayList<>();
		try {
			Validation.validateEmail(email);
		} catch (ValidationException e) {
			ViewCompat.setBackground(emailEdit, scaleUtils.getScaledDrawable(
					R.raw.bg_icon_text_input_error));
			errorViews.add(emailEdit);
			emailError.setText(I18n.t(context, "invalid_email_address"));
			emailError.setVisibility(View.VISIBLE);
			emailError.invalidate();
		}

		// If any field is marked invalid, nothing is sent and focus moves to the first marked
		// field.
		if (!errorViews.isEmpty()) {
			errorViews.get(0).requestFocus();
			return;
		}

		// The field is set before the thread starts so the callbacks can match this client. The
		// thread closes the client in finally, whether the request succeeds or fails.
		r2d2Client = new R2D2Client(appConfig.getR2D2BaseUrl());
		R2D2Client client = r2d2Client;
		new Thread() {
			@Override
			public void run() {
				try {
					runRequestResetPassword(client, email);
				} finally {
					client.close();
				}
			}
		}.start();
	}

	private void runRequestResetPassword(R2D2Client client, String email) {
		Logger logger = AppComponents.getLogger("ActivityCoach");
		Context context = getContext();
		try {
			client.requestResetPassword(email, Locale.getDefault());
		} catch (R2D2ClientException e) {
			// A 404 from the server is shown as an unknown address; every other server error is
			// logged and reported as unexpected.
			if (e.getStatusCode() == 404) {
				showErrorThread(client, I18n.t(context, "email_not_found"));
				return;
			}
			logger.error("R2D2 error at request reset password: " +
					e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "unexpected_error"));
			return;
		} catch (HttpClientException e) {
			logger.error("HTTP error at request reset password: " +
					e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		} catch (ParseException e) {
			logger.error(
					"Response parse error at request reset password: " +
							e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "unexpected_error"));
			return;
		} catch (IOException e) {
			logger.error("I/O error at request reset password: " +
					e.getMessage(), e);
			showErrorThread(client, I18n.t(context, "network_error"));
			return;
		}

		// Reached only when no exception was thrown; the outcome is handed to the UI thread, where
		// the field is read and written.
		activity.runOnUiThread(() -> finishRequestResetPassword(client, email));
	}

	private void showErrorThread(R2D2Client client, CharSequence message) {
		activity.runOnUiThread(() -> {
			// Ignores results after destruction or from a superseded or closed request; clearing
			// the field marks the request finished.
			if (destroyed || r2d2Client != client) return;

			r2d2Client = null;
			ToastManager.showToast(activity, message, ToastManager.LENGTH_LONG);
		});
	}

	private void finishRequestResetPassword(R2D2Client client, String email) {
		if (destroyed || r2d2Client != client) return;
		r2d2Client = null;

		// Passes the address to the sent page before opening it, so its message names the address
		// the reset was requested for.
		ForgotPasswordSentFragment sentFragment =
				(ForgotPasswordSentFragment)findWizardFragment(
						R.id.frame_forgot_password_sent);
		sentFragment.setSentEmail(email);

		openWizardPage(R.id.frame_forgot_password_sent);
	}

	private void checkButtonEnabled() {
		String email = emailEdit.getEditText().getText().toString().trim();
		// Enables send for any non-blank text; the address format is checked only when send is
		// pressed.
		sendBtn.setEnabled(email.length() != 0);
	}

	/**
	 * Only afterTextChanged does work; the other two callbacks are required by TextWatcher and
	 * left empty.
	 */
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
