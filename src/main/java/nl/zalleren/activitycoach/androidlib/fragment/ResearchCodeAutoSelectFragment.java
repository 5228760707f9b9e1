/*
 * Joins the user to a research project without any input, but only when the app config lists
 * exactly one project. The user id and project code are read in onActivityCreated. Opening the
 * page starts a SetProjectAction, which adds the user to the project as PATIENT and looks up the
 * matching Project in the server's project list. On success the Project is stored in AppState and
 * the ScreenManager updates the screen. Closing the page or destroying the fragment cancels any
 * pending action.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.R2D2ForegroundAction;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.Role;

/**
 * Wizard fragment which selects a research project automatically.
 */
public class ResearchCodeAutoSelectFragment extends WizardFragment {
	/**
	 * project stays null unless the config has exactly one project. In that case opening the page
	 * starts nothing and only the wait layout is shown.
	 */
	private String user = null, project = null;
	private R2D2Action r2d2Action = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wait, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.user = AppState.getInstance().getUserid();
		MobileAppConfig appConfig = MobileAppConfig.getInstance();
		if (appConfig.getProjects() != null &&
				appConfig.getProjects().size() == 1) {
			project = appConfig.getProjects().get(0);
		}
	}

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_autoselect;
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();

		if (user != null && project != null) {
			r2d2Action = new SetProjectAction();
			r2d2Action.start();
		}
	}

	@Override
	protected void onWizardPageClose() {
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
		super.onWizardPageClose();
	}

	@Override
	public void onDestroy() {
		if (r2d2Action != null) {
			r2d2Action.cancel();
			r2d2Action = null;
		}
		super.onDestroy();
	}

	private void runSetProject(SetProjectAction action, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		client.addUserToProject(user, project, Role.PATIENT);

		// If no project code matches, action.project stays null and onSuccess does nothing.
		for (Project projectObj : client.getProjectList()) {
			if (projectObj.getCode().equals(project)) {
				action.project = projectObj;
				break;
			}
		}
	}

	private void onSetProject(Project project) {
		MainActivity activity = (MainActivity)getActivity();
		// No research code is passed, because the project was chosen from the config rather than
		// typed in.
		AppState.getInstance().setProject(activity, project, null);
		activity.getScreenManager().updateScreen();
	}

	private class SetProjectAction extends R2D2ForegroundAction {
		/**
		 * This field shadows the outer String project field and holds the Project object that was
		 * looked up.
		 */
		private Project project = null;

		public SetProjectAction() {
			super((MainActivity)ResearchCodeAutoSelectFragment.this.getActivity());
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				ActionException {
			runSetProject(this, client);
		}

		@Override
		public void onActionComplete(boolean success) {
			// Clearing the field stops a later page close or destroy from cancelling an action
			// that has already finished.
			r2d2Action = null;
		}

		@Override
		public void onSuccess() {
			if (project != null) {
				onSetProject(project);
			}
		}
	}

}
