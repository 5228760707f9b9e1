package nl.zalleren.activitycoach.androidlib.project;

import android.content.Context;

import eu.woolplatform.utils.schedule.ScheduledTask;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.menu.MainMenuOption;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.questionnaire.DefaultQuestionnaireScheduler;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireScheduleLoader;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireScheduler;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.activitycoach.androidlib.service.ProjectFcmHandler;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireSchedule;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;
import nl.zalleren.r2d2.client.sensor.BaseSensor;

/**
 * Base class for the UI side of one project. Subclasses override only the hooks they need. The
 * defaults return null, empty lists or restrictions with all sync turned off.
 */
public abstract class BaseProjectUI {
	private final String code;

	/**
	 * Creates a new base project UI.
	 *
	 * @param code the project code from {@link BaseProject#getCode()}
	 */
	public BaseProjectUI(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Returns true if the specified research code is valid for this
	 * {@link BaseProjectUI}. By default, this returns true if
	 * the project code equals {@code code}.
	 *
	 * @param code the research code
	 * @return true or false
	 */
	public boolean validateResearchCode(String code) {
		// The comparison is case sensitive. A null argument throws NullPointerException, and a
		// null project code never matches.
		return code.equals(this.code);
	}

	/**
	 * Returns the fragment class of the project's main screen.
	 *
	 * @return the fragment class
	 */
	public abstract Class<? extends ActivityCoachFragment> getMainFragment();

	/**
	 * Returns the {@link ProjectInitJob} for the project, or null if there is
	 * none.
	 *
	 * @param context the app context
	 * @return the init job, or null
	 */
	public ProjectInitJob getInitProjectJob(Context context) {
		// Null means the project needs no init job.
		return null;
	}

	/**
	 * {@link ProjectFcmHandler} runs when a firebase cloud message is
	 * received.
	 *
	 * @return the receiver
	 */
	public ProjectFcmHandler getProjectFcmHandler() {
		// Null means the project does not handle cloud messages.
		return null;
	}

	/**
	 * Returns the wear sync restriction for reading data from the wear
	 * device(s), or null if there is none.
	 *
	 * @return the sync restriction, or null
	 */
	public SyncRestriction getSyncReadRestriction() {
		return null;
	}

	/**
	 * Returns the wear sync restriction for writing data to the wear
	 * device(s), or null if there is none.
	 *
	 * @return the sync restriction, or null
	 */
	public SyncRestriction getSyncWriteRestriction() {
		return null;
	}

	/**
	 * Returns the wear sync restriction for reading data from the watch, or
	 * null if there is none.
	 *
	 * @return the sync restriction, or null
	 */
	public SyncRestriction getSyncWatchReadRestriction() {
		// Unlike the wear restrictions, which default to null, the watch default is a restriction
		// with both sample and object sync off. Each call builds a new instance, so a caller can
		// change it without affecting others.
		SyncRestriction r = new SyncRestriction();
		r.setSampleSyncEnabled(false);
		r.setObjectSyncEnabled(false);
		return r;
	}

	/**
	 * Returns the wear sync restriction for writing data to the watch, or
	 * null if there is none.
	 *
	 * @return the sync restriction, or null
	 */
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction r = new SyncRestriction();
		r.setSampleSyncEnabled(false);
		r.setObjectSyncEnabled(false);
		return r;
	}

	/**
	 * Returns the {@link QuestionnaireScheduler}s for this project, or an
	 * empty list if there are none. The default implementation loads the
	 * schedules from {@link QuestionnaireScheduleLoader} and returns a
	 * {@link DefaultQuestionnaireScheduler} for each of them.
	 *
	 * @param context the application context object
	 * @param user    the username
	 * @return the schedulers, or an empty list
	 */
	public List<QuestionnaireScheduler> getQuestionnaireSchedulers(
			Context context, String user) {
		// One scheduler per loaded schedule, in loader order. No schedules gives an empty list.
		List<QuestionnaireSchedule> questionnaireSchedules =
				QuestionnaireScheduleLoader.load(context);
		List<QuestionnaireScheduler> result = new ArrayList<>();
		for (QuestionnaireSchedule schedule : questionnaireSchedules) {
			result.add(new DefaultQuestionnaireScheduler(schedule));
		}
		return result;
	}

	/**
	 * Returns true if the project defines continuous service tasks.
	 *
	 * @param context the application context object
	 * @return true or false
	 */
	public boolean hasContinuousServiceTasks(Context context) {
		return false;
	}

	/**
	 * Returns the continuous service tasks defined by the project, or an empty
	 * list if none are defined.
	 *
	 * @param context the application context object
	 * @return the continuous service tasks
	 */
	public List<ScheduledTask> createContinuousServiceTasks(Context context) {
		// Each call returns a new list, so callers may add to it.
		return new ArrayList<>();
	}

	/**
	 * Returns the scheduled service tasks defined by the project, or an empty
	 * list if none are defined.
	 *
	 * @param context the application context object
	 * @return the scheduled service tasks
	 */
	public List<ScheduledTask> createScheduledServiceTasks(Context context) {
		return new ArrayList<>();
	}

	/**
	 * Registers the specified context object to listen to app-specific events
	 * that are relevant to the project UI. The results object can be passed to
	 * {@link #unregisterListeners(Context, Object)} to unregister the context.
	 * Not all combinations of context objects can be supported.
	 *
	 * @param context the context to register
	 * @return an object representing the registration (to be passed to
	 * {@link #unregisterListeners(Context, Object)}), or null if receiving
	 * events for the specified context object combination is not supported
	 */
	public Object registerListeners(Context context) {
		// Null tells the caller that registration is not supported. The default
		// unregisterListeners does nothing.
		return null;
	}

	/**
	 * Undos the registration by a previous call to
	 * {@link #registerListeners(Context)}.
	 *
	 * @param context the context object
	 */
	public void unregisterListeners(Context context, Object registration) {
	}

	/**
	 * Unloads the project that is loaded by the current application.
	 *
	 * @param context the context object
	 */
	public void unloadProject(Context context) {
	}

	/**
	 * Returns the menu items of the main menu.
	 *
	 * @param context this context
	 * @return the menu items
	 */
	public List<MainMenuOption> getMainMenuItems(Context context) {
		return new ArrayList<>();
	}

	/**
	 * Returns the sensors that the specified user that are relevant for the
	 * project. In particular sensors that are not supported by the mobile
	 * device are not returned.
	 *
	 * @param context the application context object
	 * @param user    the username
	 * @return a list of sensors (can be empty)
	 */
	public List<BaseSensor> getProjectSensors(Context context, String user) {
		BaseProject project = ProjectRepository.findProjectByCode(code);
		List<BaseSensor> sensors = project.getUserSensors(user);
		// A user without a sensor list is treated as having no sensors, so the result is never
		// null.
		if (sensors == null) sensors = new ArrayList<>();

		List<BaseSensor> result = new ArrayList<>();
		for (BaseSensor sensor : sensors) {
			// Keeps only sensors whose UI reports support for this device, in the project's order.
			if (SensorUIRepository.findSensor(sensor.getProduct())
					.supportsDevice(context)) result.add(sensor);
		}
		return result;
	}

	/**
	 * Finds the specified sensor for the specified user that is relevant for
	 * the project. Returns null if not found. Not found may mean that the
	 * sensor is not included in the project or the mobile device.
	 *
	 * @param context the application context object
	 * @param user    the username
	 * @return the sensor, or null
	 */
	public BaseSensor findProjectSensor(Context context, String user,
	                                    SensorProduct product) {
		// Rebuilds the filtered sensor list on every call.
		List<BaseSensor> sensors = getProjectSensors(context, user);
		for (BaseSensor sensor : sensors) {
			// Products are compared with ==, and the first match in project order wins.
			if (sensor.getProduct() == product) return sensor;
		}
		return null;
	}

	/**
	 * Returns an object which can be used to instantiate
	 * {@link nl.zalleren.activitycoach.androidlib.notification.AppNotificationType}
	 * and {@link nl.zalleren.activitycoach.androidlib.notification.AppNotificationTrigger}
	 * instances.
	 *
	 * @return the repository
	 */
	public AppNotificationClassRepository getAppNotificationClassRepository() {
		return new AppNotificationClassRepository();
	}

	/**
	 * Returns the data module UI for the project, or null if none is defined.
	 *
	 * @param context the application context object
	 * @param module  the module code
	 * @return the {@link DataModuleUI} instance, or null
	 */
	public DataModuleUI getDataModuleUI(Context context, String module) {
		return null;
	}

	/**
	 * Returns the theme ID for the project, or null if no theme is defined.
	 *
	 * @return the theme ID, or null
	 */
	public Integer getTheme() {
		// Integer rather than int, so null can mean no theme.
		return null;
	}
}
