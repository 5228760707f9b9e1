/*
 * Project UI for the project registered as "diarytaakgroep". It names its main fragment and limits
 * sample sync to the questionnaire data and app notification tables. Object sync is off in every
 * restriction it builds. Server writes are fully off, and only questionnaire notifications are
 * registered.
 */
package nl.zalleren.activitycoach.androidlib.project.diarytaakgroep;

import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireNotificationClass;
import nl.zalleren.r2d2.client.SyncRestriction;

public class DiaryTaakgroepProjectUI extends BaseProjectUI {
	public DiaryTaakgroepProjectUI() {
		super("diarytaakgroep");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return DiaryTaakgroepFragment.class;
	}

	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction r = new SyncRestriction();
		// Server reads take only the questionnaire and notification tables.
		String[] includeTables = new String[] {
				"questionnaire_data",
				"app_notifications"
		};
		r.getSampleTableRestriction().setIncludeTables(includeTables);
		r.setObjectSyncEnabled(false);
		return r;
	}

	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction r = new SyncRestriction();
		// Both sample and object sync are switched off, so no data is pushed to the server.
		r.setSampleSyncEnabled(false);
		r.setObjectSyncEnabled(false);
		return r;
	}

	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction r = new SyncRestriction();
		String[] includeTables = new String[] {
				"questionnaire_data",
				"app_notifications"
		};
		r.getSampleTableRestriction().setIncludeTables(includeTables);
		r.setObjectSyncEnabled(false);
		return r;
	}

	@Override
	public AppNotificationClassRepository getAppNotificationClassRepository() {
		AppNotificationClassRepository repository =
				new AppNotificationClassRepository();
		// Only the questionnaire notification class is registered.
		repository.addAppNotificationClass(
				new QuestionnaireNotificationClass());
		return repository;
	}
}
