/*
 * Connects the bionicagenteval project to the app. It names BionicAgentEvalFragment as the main
 * screen, limits which sample tables are synced for phone and watch reads and writes, and offers
 * one menu item that schedules a questionnaire immediately. It also registers questionnaire
 * notifications and builds a WOOL init job whose config creates BionicAgentEvalUserService
 * instances. Unloading the project clears the WOOL state.
 */
package nl.zalleren.activitycoach.androidlib.project.bionicagenteval;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.menu.MainMenuOption;
import nl.zalleren.activitycoach.androidlib.fragment.menu.SimpleOption;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireNotificationClass;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolProjectInitJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.SyncRestriction;

import org.joda.time.LocalDateTime;

public class BionicAgentEvalProjectUI extends BaseProjectUI {
	public BionicAgentEvalProjectUI() {
		super("bionicagenteval");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return BionicAgentEvalFragment.class;
	}

	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction result = new SyncRestriction();
		// The phone reads only linked_sensors_v1, and object sync is switched off for both phone
		// restrictions.
		result.getSampleTableRestriction().setIncludeTables("linked_sensors_v1");
		result.setObjectSyncEnabled(false);
		return result;
	}

	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction result = new SyncRestriction();
		result.getSampleTableRestriction().setIncludeTables("user_interaction");
		result.setObjectSyncEnabled(false);
		return result;
	}

	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		// The object sync flag is left untouched for the watch, so the SyncRestriction default
		// applies.
		SyncRestriction result = new SyncRestriction();
		result.getSampleTableRestriction().setIncludeTables(
				"yarrdn_user_models", "yarrdn_logged_dialogues",
				"yarrdn_questionnaire_data", "questionnaire_data",
				"app_notifications");
		return result;
	}

	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction result = new SyncRestriction();
		// The watch writes the same five tables as it reads, plus linked_sensors_v1.
		result.getSampleTableRestriction().setIncludeTables(
				"yarrdn_user_models", "yarrdn_logged_dialogues",
				"yarrdn_questionnaire_data", "questionnaire_data",
				"app_notifications", "linked_sensors_v1");
		return result;
	}

	@Override
	public List<MainMenuOption> getMainMenuItems(Context context) {
		List<MainMenuOption> result = new ArrayList<>();
		Resources resources = context.getResources();
		// The label comes from the rrddemo_trigger_questionnaire string resource.
		SimpleOption triggerQuestionnaire = new SimpleOption(context,
				ResourcesCompat.getDrawable(resources,
						R.drawable.icon_settings_questionnaire, null),
				resources.getString(R.string.rrddemo_trigger_questionnaire));
		triggerQuestionnaire.setOnClickListener(
				view -> onTriggerQuestionnaireClick(view.getContext()));
		result.add(triggerQuestionnaire);
		return result;
	}

	/**
	 * Casts the clicked view's context to MainActivity to close the settings screen after
	 * scheduling.
	 */
	private void onTriggerQuestionnaireClick(Context context) {
		String userid = AppState.getInstance().getUserid();
		QuestionnaireManager manager = AppComponents
				.get(QuestionnaireManager.class);
		// One timestamp is passed twice, so both time arguments get the same moment.
		LocalDateTime now = new LocalDateTime();
		manager.scheduleQuestionnaire(context, userid,
				"introduction_questionnaire", now, null, now);
		((MainActivity)context).getScreenManager().closeSettings();
	}

	@Override
	public AppNotificationClassRepository getAppNotificationClassRepository() {
		AppNotificationClassRepository result =
				new AppNotificationClassRepository();
		result.addAppNotificationClass(
				new QuestionnaireNotificationClass());
		return result;
	}

	@Override
	public ProjectInitJob getInitProjectJob(Context context) {
		// The project code is used both for the init job and for the service manager config.
		AppState state = AppState.getInstance();
		String projectCode = state.getProject().getCode();
		String userid = state.getUserid();
		return new ACWoolProjectInitJob(context, projectCode, userid,
				new BionicAgentEvalServiceManagerConfig(projectCode));
	}

	@Override
	public void unloadProject(Context context) {
		// Unloading only clears the WOOL state.
		ACWoolState.clear();
	}
}
