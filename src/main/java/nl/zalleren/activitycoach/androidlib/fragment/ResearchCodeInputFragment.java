/*
 * A wizard page where the user types a research code to join a project. The continue button is
 * enabled only while the trimmed text is non-empty. Continue, or the keyboard's Go action, hides
 * the keyboard, clears the error styling and starts a SetResearchCodeAction with the trimmed,
 * lowercased code. In the background the code is matched to an app project by longest prefix,
 * checked by that project's UI, and the user is added as PATIENT. The Project is then looked up on
 * the server. Afterwards the page either shows an error or stores the project and code in AppState
 * and updates the screen.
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

import androidx.core.view.ViewCompat;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.Role;

/**
 * Wizard fragment which allows you to input a research code. Will set the
 * current project.
 */
public class ResearchCodeInputFragment extends WizardFragment {
	private ScaledViewUtils scaleUtils;
	private String user;
	private ScaledIconTextEdit edit;
	private TextView codeError;
	private Button continueBtn;
	private boolean destroyed = false;
	private R2D2Action r2d2Action = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_research_code_input,
				container, false);
		AppState appState = AppState.getInstance();
		// Without a user id nothing is bound and the view fields stay null. onWizardPageClose
		// returns early on a null edit for this reason.
		if (appState.getUserid() == null) return view;
		user = appState.getUserid();

		Context context = getContext();
		scaleUtils = new ScaledViewUtils(context);
		TextView header = view.findViewById(R.id.frame_input_header);
		header.setText(I18n.t(context, "research_code"));
		TextView text = view.findViewById(R.id.frame_input_text);
		text.setText(I18n.t(context, "research_code_explanation"));
		edit = view.findViewById(R.id.frame_input_edit);
		edit.setHint(I18n.t(context, "research_code"));
		edit.getEditText().addTextChangedListener(new EditTextWatcher());
		edit.getEditText().setOnEditorActionListener((tv, actionId, keyEvent) -> {
			// The keyboard's Go action is handled exactly like the continue button. Returning true
			// consumes the event.
			if (actionId == EditorInfo.IME_ACTION_GO) {
				onContinueClick();
				return true;
			}
			return false;
		});
		codeError = view.findViewById(R.id.frame_input_code_error);
		continueBtn = view.findViewById(R.id.frame_input_continue);
		continueBtn.setText(I18n.t(context, "continue"));
		continueBtn.setOnClickListener(v -> onContinueClick());
		TextView noCode = view.findViewById(R.id.frame_input_no_code);
		noCode.setText(I18n.t(context, "no_research_code"));
		TextView back = view.findViewById(R.id.frame_input_back_link);
		back.setText(I18n.t(context, "back__general"));
		back.setOnClickListener(v -> onBackClick());
		ImageView backImg = view.findViewById(R.id.frame_input_back);
		backImg.setOnClickListener(v -> onBackClick());
		return view;
	}

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_input;
	}

	@Override
	protected void onWizardPageClose() {
		super.onWizardPageClose();
		// This covers a view that was inflated with no user id and so has no bound fields.
		if (edit == null) return;
		Context context = getContext();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		clearErrors();
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
	}

	private void clearErrors() {
		ViewCompat.setBackground(edit, scaleUtils.getScaledDrawable(
				R.raw.bg_icon_text_input));
		codeError.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The destroyed flag makes onDestroy run the close cleanup only once.
		if (destroyed) return;
		destroyed = true;
		onWizardPageClose();
	}

	private void onBackClick() {
		openWizardPage(R.id.frame_select);
	}

	private void onContinueClick() {
		// The Go action also passes this check, so an empty code cannot start an action once the
		// watcher has disabled the button.
		if (!continueBtn.isEnabled()) return;

		// Cancelling any earlier request keeps at most one research-code action running.
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
		Context context = getContext();
		InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		clearErrors();
		// For example, "  ABC123 " becomes "abc123". Prefix matching below is case-sensitive, so
		// the lowercasing is what allows mixed-case input to match.
		String code = edit.getEditText().getText().toString().trim().toLowerCase();
		r2d2Action = new SetResearchCodeAction(code);
		r2d2Action.start();
	}

	private void runSetResearchCode(SetResearchCodeAction action, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		List<String> availableProjects = new ArrayList<>();
		for (BaseProjectUI ui : ProjectUIRepository.getProjects()) {
			availableProjects.add(ui.getCode());
		}
		availableProjects = ProjectUIRepository.filterAppProjects(availableProjects);
		// Select the longest project code that prefixes the research code
		String projectCode = null;
		for (String testProjectCode : availableProjects) {
			if (action.researchCode.startsWith(testProjectCode)) {
				if (projectCode == null || testProjectCode.length() >
						projectCode.length()) projectCode = testProjectCode;
			}
		}
		// Returning without setting action.project makes onSetResearchCode show the invalid-code
		// error.
		if (projectCode == null) return;
		BaseProjectUI project = ProjectUIRepository.findProjectByCode(projectCode);
		// If the project's validation fails, the user is never added on the server and the same
		// error path follows.
		if (!project.validateResearchCode(action.researchCode)) return;

		client.addUserToProject(user, projectCode, Role.PATIENT);

		for (Project projectObj : client.getProjectList()) {
			if (projectObj.getCode().equals(projectCode)) {
				action.project = projectObj;
				break;
			}
		}
	}

	private void onSetResearchCode(SetResearchCodeAction action) {
		Context context = getContext();
		// A null project means there was no prefix match, validation failed, or the server's
		// project list did not contain the code.
		if (action.project == null) {
			ViewCompat.setBackground(edit, scaleUtils.getScaledDrawable(
					R.raw.bg_icon_text_input_error));
			codeError.setText(I18n.t(context, "invalid_research_code"));
			codeError.setVisibility(View.VISIBLE);
			codeError.invalidate();
			edit.requestFocus();
			return;
		}
		AppState appState = AppState.getInstance();
		// Unlike the auto-select page, this stores the typed research code along with the project.
		appState.setProject(context, action.project, action.researchCode);
		MainActivity activity = (MainActivity)getActivity();
		activity.getScreenManager().updateScreen();
	}

	private void checkButtonEnabled() {
		String codeText = edit.getEditText().getText().toString().trim();
		// Whitespace-only input counts as empty and keeps the button disabled.
		continueBtn.setEnabled(!codeText.isEmpty());
	}

	private class EditTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i,
				int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1,
				int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			checkButtonEnabled();
		}
	}

	private class SetResearchCodeAction extends R2D2ForegroundAction {
		private Project project = null;
		private String researchCode;

		public SetResearchCodeAction(String researchCode) {
			super((MainActivity)ResearchCodeInputFragment.this.getActivity());
			this.researchCode = researchCode;
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				ActionException {
			runSetResearchCode(this, client);
		}

		@Override
		public void onActionComplete(boolean success) {
			// Clearing the field stops a later page close or destroy from cancelling an action
			// that has already finished.
			r2d2Action = null;
		}

		@Override
		public void onSuccess() {
			// This is called even when no project was found. onSetResearchCode handles a null
			// project by showing the error.
			onSetResearchCode(this);
		}
	}

}
