/*
 * Asks whether the user has a research code, with all texts taken from I18n. Yes opens the wizard
 * page frame_input. No starts a SetDefaultProjectAction, which adds the current user to the
 * project with code "default" as a patient and looks that project up in the project list; on
 * success it stores the project in AppState and refreshes the screen. The r2d2Action field holds
 * the pending action, which a new No click, closing the page or destroying the fragment cancels.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.Role;

public class ResearchCodeSelectFragment extends WizardFragment {
	private String user;

	private R2D2Action r2d2Action = null;
	/**
	 * Guards onDestroy so the cleanup through onWizardPageClose runs at most once.
	 */
	private boolean destroyed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_research_code_select, container, false);
		AppState appState = AppState.getInstance();
		// Without a userid the view is returned with no texts and no click listeners, so neither
		// button does anything.
		if (appState.getUserid() == null) {
			return view;
		}
		user = appState.getUserid();
		Context context = getContext();

		TextView header = view.findViewById(R.id.frame_select_header);
		header.setText(I18n.t(context, "research_code"));
		TextView question = view.findViewById(R.id.frame_select_text);
		question.setText(I18n.t(context, "research_code_question"));

		Button yes = view.findViewById(R.id.frame_select_yes);
		yes.setText(I18n.t(context, "yes"));
		yes.setOnClickListener(view1 -> onYesClick());
		Button no = view.findViewById(R.id.frame_select_no);
		no.setText(I18n.t(context, "no"));
		no.setOnClickListener(view1 -> onNoClick());

		return view;
	}

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_select;
	}

	@Override
	protected void onWizardPageClose() {
		super.onWizardPageClose();
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (destroyed) return;
		destroyed = true;
		onWizardPageClose();
	}

	private void onYesClick() {
		postClickHandler(this::performYesClick);
	}

	private void performYesClick() {
		openWizardPage(R.id.frame_input);
	}

	private void onNoClick() {
		// Cancels any earlier action before starting a new one, so repeated taps leave only the
		// latest request pending.
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
		r2d2Action = new SetDefaultProjectAction();
		r2d2Action.start();
	}

	private void runSetDefaultProject(SetDefaultProjectAction action,
			R2D2Client client) throws R2D2ClientException, HttpClientException,
				ParseException, IOException {
		// If no listed project has code "default", action.project stays null and onSuccess does
		// nothing.
		client.addUserToProject(user, "default", Role.PATIENT);
		for (Project project : client.getProjectList()) {
			if (project.getCode().equals("default")) {
				action.project = project;
				break;
			}
		}
	}

	private void onSetDefaultProject(Project project) {
		MainActivity activity = (MainActivity)getActivity();
		AppState.getInstance().setProject(activity, project, null);
		activity.getScreenManager().updateScreen();
	}

	private class SetDefaultProjectAction extends R2D2ForegroundAction {
		private Project project = null;

		public SetDefaultProjectAction() {
			super((MainActivity) ResearchCodeSelectFragment.this.getActivity());
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				ActionException {
			runSetDefaultProject(this, client);
		}

		@Override
		public void onActionComplete(boolean success) {
			// Clears the fragment's reference whether or not the action succeeded, so a later page
			// close has nothing to cancel.
			r2d2Action = null;
		}

		@Override
		public void onSuccess() {
			if (project != null) {
				onSetDefaultProject(project);
			}
		}
	}
}
