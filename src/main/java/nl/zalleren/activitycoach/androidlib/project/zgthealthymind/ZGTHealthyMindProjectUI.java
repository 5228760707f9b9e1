/*
 * Describes the "zgthealthymind" project to the app: its main screen, its background questionnaire
 * scheduler, its sync restrictions and its notification classes. registerListeners returns the
 * scheduler as an opaque object, and unregisterListeners expects that same object back so it can
 * close it.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireNotificationClass;
import nl.zalleren.r2d2.client.SyncRestriction;

public class ZGTHealthyMindProjectUI extends BaseProjectUI {
    public ZGTHealthyMindProjectUI() {
        super("zgthealthymind");
    }

    @Override
    public Class<? extends ActivityCoachFragment> getMainFragment() {
        return ZGTHealthyMindFragment.class;
    }

    @Override
    public Object registerListeners(Context context) {
        return new ZGTHealthyMindQuestionnaireScheduler(context);
    }

    /**
     * The argument must be the object that registerListeners returned; anything else fails the
     * cast.
     */
    @Override
    public void unregisterListeners(Context context, Object listeners) {
        ((ZGTHealthyMindQuestionnaireScheduler)listeners).close(context);
    }

    @Override
    public SyncRestriction getSyncReadRestriction() {
        // Reads and watch writes sync only the questionnaire_data and app_notifications sample
        // tables and no objects. getSyncWriteRestriction turns off both sample and object sync.
        SyncRestriction result = new SyncRestriction();
        result.getSampleTableRestriction().setIncludeTables(
                "questionnaire_data", "app_notifications");
        result.setObjectSyncEnabled(false);
        return result;
    }

    @Override
    public SyncRestriction getSyncWriteRestriction() {
        SyncRestriction result = new SyncRestriction();
        result.setSampleSyncEnabled(false);
        result.setObjectSyncEnabled(false);
        return result;
    }

    @Override
    public SyncRestriction getSyncWatchWriteRestriction() {
        SyncRestriction result = new SyncRestriction();
        result.getSampleTableRestriction().setIncludeTables(
                "questionnaire_data", "app_notifications");
        result.setObjectSyncEnabled(false);
        return result;
    }

    @Override
    public AppNotificationClassRepository getAppNotificationClassRepository() {
        // Add questionnaire notification class
        AppNotificationClassRepository result =
                new AppNotificationClassRepository();
        // Only the questionnaire notification class is registered.
        result.addAppNotificationClass(new QuestionnaireNotificationClass());
        return result;
    }
}
