package nl.zalleren.activitycoach.androidlib.project;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.project.bionic.BionicProjectUI;
import nl.zalleren.activitycoach.androidlib.project.bionicagenteval.BionicAgentEvalProjectUI;
import nl.zalleren.activitycoach.androidlib.project.defaultproject.DefaultProjectUI;
import nl.zalleren.activitycoach.androidlib.project.diarytaakgroep.DiaryTaakgroepProjectUI;
import nl.zalleren.activitycoach.androidlib.project.gotit.GotItProjectUI;
import nl.zalleren.activitycoach.androidlib.project.smartwork.SmartWorkProjectUI;
import nl.zalleren.activitycoach.androidlib.project.virtualcoach.VirtualCoachProjectUI;
import nl.zalleren.activitycoach.androidlib.project.wooltest.WoolTestProjectUI;
import nl.zalleren.activitycoach.androidlib.project.zgthealthymind.ZGTHealthyMindProjectUI;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;

/**
 * Registry of all project UIs, built once on first use.
 */
public class ProjectUIRepository {
	private static final Object LOCK = new Object();
	private static List<BaseProjectUI> projects = null;

	/**
	 * Returns all defined project UI instances.
	 *
	 * @return the project UIs
	 */
	public static List<BaseProjectUI> getProjects() {
		// The list is built once under LOCK. Later calls return the same list instance.
		synchronized (LOCK) {
			if (projects != null) return projects;

			projects = new ArrayList<>();
			// Loaded by name because these classes may be absent from the build. Absent classes
			// are skipped, so the list contents depend on which modules are present.
			addFromClassName(
					"nl.zalleren.activitycoach.airplay.AirPlayProjectUI");
			projects.add(new BionicProjectUI());
			projects.add(new BionicAgentEvalProjectUI());
			projects.add(new DefaultProjectUI());
			projects.add(new DiaryTaakgroepProjectUI());
			projects.add(new GotItProjectUI());
			projects.add(new SmartWorkProjectUI());
			projects.add(new VirtualCoachProjectUI());
			projects.add(new WoolTestProjectUI());
			addFromClassName(
					"nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterProjectUI");
			projects.add(new ZGTHealthyMindProjectUI());
			return projects;
		}
	}

	/**
	 * Writes the static list, so it is only called from getProjects while LOCK is held.
	 */
	private static void addFromClassName(String className) {
		BaseProjectUI project = fromClassName(className);
		if (project != null) {
			projects.add(project);
		}
	}

	private static BaseProjectUI fromClassName(String className) {
		try {
			Class<?> cls = Class.forName(className);
			// A class that is not a BaseProjectUI throws ClassCastException, which is not caught
			// here.
			Class<? extends BaseProjectUI> projectCls = cls.asSubclass(
					BaseProjectUI.class);
			// The class needs an accessible no-argument constructor. Otherwise the error is logged
			// and the project is skipped.
			return projectCls.newInstance();
		} catch (ClassNotFoundException e) {
			// The dependency is not present, so ignore this class
			return null;
		} catch (IllegalAccessException|InstantiationException e) {
			AppComponents.getLogger("ActivityCoach").error("Can't load " +
					"project class " + className + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the {@link BaseProjectUI} for the specified project code. Returns
	 * null if no {@link BaseProjectUI} can be found with this code.
	 *
	 * @param code the code
	 *
	 * @return the project UI, or null
	 */
	public static BaseProjectUI findProjectByCode(String code) {
		for (BaseProjectUI project : getProjects()) {
			// The first project with an equal code wins. A null code finds nothing.
			if (project.getCode().equals(code)) return project;
		}
		return null;
	}

	/**
	 * Filters and returns the app projects that have a UI. The list is
	 * filtered first using the {@link MobileAppConfig}, and then using the
	 * following criteria:
	 *
	 * - There must be a {@link BaseProjectUI} for the project.
	 * - The project must have a linked_sensors table and app_notifications
	 *   table.
	 *
	 * If any of these criteria is not met, the AppProject is ignored (not
	 * shown).
	 *
	 * @param originalCodes the app project codes loaded from the
	 *                         database
	 * @return the filtered list of app projects
	 */
	public static List<String> filterAppProjects(List<String> originalCodes) {
		// The MobileAppConfig filter runs first, and the order of codes is kept.
		List<String> codes = MobileAppConfig.getInstance().filterAppProjects(
				originalCodes);
		List<String> result = new ArrayList<>();
		for (String code : codes) {
			// Check for no UI
			BaseProjectUI ui = ProjectUIRepository.findProjectByCode(code);
			if (ui == null) continue;

			// Check for missing linked_sensors / app_notifications table
			BaseProject project = ProjectRepository.findProjectByCode(code);
			// Table names must match exactly. A project missing either table is hidden.
			if (project.findSampleTable("linked_sensors_v1") == null ||
					project.findSampleTable("app_notifications") == null)
				continue;

			result.add(code);
		}
		return result;
	}
}
