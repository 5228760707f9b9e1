/*
 * Configures the virtual coach project for the app. It names VirtualCoachFragment as the main
 * screen and sets the sync rules. It builds the init job that prepares the dialogue engine with a
 * VirtualCoachServiceManagerConfig, and it clears the shared dialogue state on unload. Current
 * project and user come from the AppState singleton when the init job is created.
 */
package nl.zalleren.activitycoach.androidlib.project.virtualcoach;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolProjectInitJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.SyncRestriction;

/**
 * ProjectUI for Virtual Coach project.
 */
public class VirtualCoachProjectUI extends BaseProjectUI {
	public VirtualCoachProjectUI() {
		super("virtualcoach");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return VirtualCoachFragment.class;
	}

	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		// Normal read and write sync is turned off completely, for both samples and objects.
		restriction.setSampleSyncEnabled(false);
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.setSampleSyncEnabled(false);
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		// Watch sync, unlike normal sync, keeps sample sync on but limits it to these three
		// tables: user models, logged dialogues and questionnaire data.
		restriction.getSampleTableRestriction().setIncludeTables("yarrdn_user_models",
				"yarrdn_logged_dialogues", "yarrdn_questionnaire_data");
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.getSampleTableRestriction().setIncludeTables("yarrdn_user_models",
				"yarrdn_logged_dialogues", "yarrdn_questionnaire_data");
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public ProjectInitJob getInitProjectJob(Context context) {
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userid = appState.getUserid();
		// The config creates a VirtualCoachUserService for this user when the job builds its
		// service manager.
		return new ACWoolProjectInitJob(context, projectCode, userid,
				new VirtualCoachServiceManagerConfig(projectCode));
	}

	@Override
	public void unloadProject(Context context) {
		// Clears the shared dialogue state whose initialization VirtualCoachFragment checks before
		// it starts a dialogue.
		ACWoolState.clear();
	}
}
