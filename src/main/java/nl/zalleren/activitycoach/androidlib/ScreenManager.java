package nl.zalleren.activitycoach.androidlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.woolplatform.utils.AppComponents;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.AppInitFragment;
import nl.zalleren.activitycoach.androidlib.fragment.AppStateLoadErrorFragment;
import nl.zalleren.activitycoach.androidlib.fragment.LoginSignupFragment;
import nl.zalleren.activitycoach.androidlib.fragment.RequestPermissionFragment;
import nl.zalleren.activitycoach.androidlib.fragment.ResearchCodeFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WaitInitialProjectSyncFragment;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;

/**
 * Decides which main fragment, questionnaire question and menu state MainActivity shows. It keeps
 * those choices across saved instance state so a recreated activity does not reload screens that
 * are already shown.
 */
public class ScreenManager {
	private static final String STATE_KEY_MAIN_FRAGMENT =
			MainActivity.class.getName() + "_mainfragment";
	private static final String STATE_KEY_MENU_OPENED =
			MainActivity.class.getName() + "_menuOpened";
	private static final String STATE_KEY_CURRENT_QUESTIONNAIRE =
			MainActivity.class.getName() + "_loadedQuestionnaire";
	private static final String STATE_KEY_CURRENT_QUESTION =
			MainActivity.class.getName() + "_loadedQuestion";

	private MainActivity activity;
	private MainMenuController mainMenuController;
	/**
	 * Null until the first updateMainFragment() call or a restored state. It is compared by
	 * identity to decide whether to reload.
	 */
	private Class<? extends Fragment> loadedMainFragment = null;
	private String currentQuestionnaireDataId = null;
	private String currentQuestionId = null;
	private Map<String,String> projectStrings = null;

	public ScreenManager(MainActivity activity, Bundle savedInstanceState) {
		this.activity = activity;
		mainMenuController = new MainMenuController(activity);
		// Runs before state is restored. It throws a RuntimeException when the project strings of
		// the current project cannot be loaded.
		updateProjectStrings();
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_MAIN_FRAGMENT)) {
				String className = savedInstanceState.getString(
						STATE_KEY_MAIN_FRAGMENT);
				loadedMainFragment = ActivityCoachFragment.forClassName(className);
			}
			if (savedInstanceState.containsKey(STATE_KEY_CURRENT_QUESTIONNAIRE)) {
				currentQuestionnaireDataId = savedInstanceState.getString(
						STATE_KEY_CURRENT_QUESTIONNAIRE);
			}
			if (savedInstanceState.containsKey(STATE_KEY_CURRENT_QUESTION)) {
				currentQuestionId = savedInstanceState.getString(
						STATE_KEY_CURRENT_QUESTION);
			}
			// getBoolean() returns false for a missing key, so the menu stays in its layout state
			// when nothing was saved.
			if (savedInstanceState.getBoolean(STATE_KEY_MENU_OPENED)) {
				activity.findViewById(R.id.menu_container).setVisibility(View.VISIBLE);
			}
		}
	}

	public void startListeners() {
		mainMenuController.startListeners();
	}

	public void stopListeners() {
		mainMenuController.stopListeners();
	}

	/**
	 * Updates the project strings of the current active project.
	 */
	public void updateProjectStrings() {
		AppState appState = AppState.getInstance();
		if (appState.getProject() == null) {
			projectStrings = null;
			return;
		}
		String projectCode = appState.getProject().getCode();
		try {
			projectStrings = ProjectStringsLoader.load(activity, projectCode);
		} catch (IOException e) {
			throw new RuntimeException("Can't load project strings: " + e.getMessage(),
					e);
		}
	}

	public Map<String,String> getProjectStrings() {
		return projectStrings;
	}

	public void updateScreen() {
		// Nothing is queued while paused, so the next call after resume must redo all steps.
		if (activity.isPaused()) return;

		// On small screens (phones) only allow portrait orientation
		Configuration config = activity.getResources().getConfiguration();
		// Only devices narrower than 600dp are forced to portrait. A 411dp phone in landscape gets
		// forced, which causes a configuration change.
		if (config.smallestScreenWidthDp < 600 &&
				config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// On screen changes we have to:
		// 1. if the main fragment has changed, load the new one
		updateMainFragment();
		// 2. if the questionnaire has changed, load the new one
		updateQuestionnaire();
		// 3. update bottom menu
		mainMenuController.updateMenuVisibility();
	}

	/**
	 * Forwards a new intent to all embedded {@link ActivityCoachFragment}s.
	 */
	public void onNewIntent(Intent intent) {
		withActivityCoachFragments(activity.getSupportFragmentManager(), (fragment) ->
				fragment.onNewIntent(intent));
	}

	public void onSaveInstanceState(Bundle bundle) {
		if (loadedMainFragment != null) {
			// Saved as a class name and mapped back with ActivityCoachFragment.forClassName() in
			// the constructor.
			bundle.putString(STATE_KEY_MAIN_FRAGMENT, loadedMainFragment.getName());
		}
		if (currentQuestionnaireDataId != null) {
			bundle.putString(STATE_KEY_CURRENT_QUESTIONNAIRE,
					currentQuestionnaireDataId);
		}
		if (currentQuestionId != null) {
			bundle.putString(STATE_KEY_CURRENT_QUESTION, currentQuestionId);
		}
		// Requires menu_container in the activity layout, here and in handleBackKey().
		View menuContainer = activity.findViewById(R.id.menu_container);
		bundle.putBoolean(STATE_KEY_MENU_OPENED,
				(menuContainer.getVisibility() == View.VISIBLE));
	}

	/**
	 * Handles the back key event. If the menu is open, the back key is handled
	 * in the menu. Otherwise it first checks for any ActivityCoachFragments
	 * that can handle the back key, and then whether the main fragment has a
	 * back stack that can handle it.
	 * @return true if handled; false otherwise
	 */
	public boolean handleBackKey() {
		// An open menu takes the back key before any fragment in the main content sees it.
		if (activity.findViewById(R.id.menu_container).getVisibility() ==
				View.VISIBLE) {
			handleBackKeyInMenu();
			return true;
		}

		// Check whether embedded ActivityCoachFragments can handle the back
		// key, and if the current fragment has a back stack that can handle it.
		FragmentManager manager = activity.getSupportFragmentManager();
		HandleBackKeyRunner runner = new HandleBackKeyRunner();
		withActivityCoachFragments(manager, runner);
		// Stops at the first fragment that consumed the key.
		if (runner.captured) return true;
		// Only the main fragment's child back stack is popped here. Returning false leaves the key
		// to the caller.
		manager = activity.getMainFragment().getChildFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
			return true;
		}
		else {
			return false;
		}
	}

	private void handleBackKeyInMenu() {
		// Check whether embedded ActivityCoachFragments can handle the back
		// key, and if the current fragment has a back stack that can handle it.
		FragmentManager manager = activity.getMenuFragment()
				.getChildFragmentManager();
		HandleBackKeyRunner runner = new HandleBackKeyRunner();
		withActivityCoachFragments(manager, runner);
		if (runner.captured) return;
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
		}
		else {
			// With nothing left to pop in the menu, the back key closes the settings.
			closeSettings();
		}
	}

	/**
	 * Loads the main content of the activity based on the current app status.
	 */
	private void updateMainFragment() {
		Class<? extends Fragment> main =
				getMainFragmentForState(activity);
		// Same class means no reload, so the loaded fragment keeps its state.
		if (loadedMainFragment != main) {
			loadedMainFragment = main;
			// Bottom menu items are cleared before the new fragment loads, so it can add its own.
			// updateScreen() then updates menu visibility.
			mainMenuController.clearBottomMenuItems();
			activity.getMainFragment().loadFragment(main);
		}
	}

	/**
	 * Loads the fragment of the current question if the questionnaire state
	 * has changed.
	 */
	private void updateQuestionnaire() {
		// The input fragment is replaced only when the questionnaire or question changed, so an
		// unchanged question keeps its input.
		if (!updateQuestionnaireState()) return;
		activity.getUserInputFragment().loadFragment(
				AppComponents.get(QuestionnaireManager.class)
						.getCurrentQuestionFragment());
	}

	/**
	 * Updates current questionnaire and question variables. Returns true if the
	 * questionnaire or the current question have changed; false otherwise.
	 * @return true if the questionnaire or current question have changed
	 */
	private boolean updateQuestionnaireState() {
		String oldQuestionnaireDataId = this.currentQuestionnaireDataId;
		String oldQuestionId = this.currentQuestionId;
		QuestionnaireData questionnaireData = AppComponents.get(
				QuestionnaireManager.class).getQuestionnaireData();
		// Reset first, so no questionnaire data leaves both ids null.
		this.currentQuestionnaireDataId = null;
		this.currentQuestionId = null;
		if (questionnaireData != null) {
			currentQuestionnaireDataId = questionnaireData.getId();
			currentQuestionId = questionnaireData.getCurrentQuestionId();
		}

		// Compare data objects and current question ids
		if ((currentQuestionnaireDataId == null) !=
				(oldQuestionnaireDataId == null)) return true;
		// From here both ids are null or both are non-null.
		if ((currentQuestionnaireDataId != null) &&
				!currentQuestionnaireDataId.equals(oldQuestionnaireDataId)) {
			return true;
		}
		// Question ids are compared only when the questionnaire id is unchanged.
		if ((currentQuestionId == null) != (oldQuestionId == null)) return true;
		return (currentQuestionId != null) &&
				!currentQuestionId.equals(oldQuestionId);
	}

	/**
	 * Opens the settings.
	 */
	public void openSettings() {
		mainMenuController.openSettings();
	}

	/**
	 * Closes the settings.
	 */
	public void closeSettings() {
		mainMenuController.closeSettings();
	}

	public MainMenuController getMainMenuController() {
		return mainMenuController;
	}

	/**
	 * Returns the main fragment for a certain app state.
	 */
	public static Class<? extends Fragment> getMainFragmentForState(Context context) {
		// The order of checks sets the priority. A later screen is only reached when all earlier
		// conditions are met, e.g. login comes before the project code.
		if (!AppInit.isInitialized()) return AppInitFragment.class;
		AppState stateMgr = AppState.getInstance();
		if (stateMgr == null) return AppInitFragment.class;
		if (stateMgr.getLoadException() != null) {
			return AppStateLoadErrorFragment.class;
		}
		if (!stateMgr.getMissingPermissions(context).isEmpty()) {
			return RequestPermissionFragment.class;
		}
		if (stateMgr.getUserid() == null) return LoginSignupFragment.class;
		Project project = stateMgr.getProject();
		if (project == null) return ResearchCodeFragment.class;
		if (!stateMgr.isInitialProjectSync()) {
			return WaitInitialProjectSyncFragment.class;
		}
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				project.getCode());
		// Requires a BaseProjectUI registered for the project code.
		return projectUI.getMainFragment();
	}

	/**
	 * Returns true if the main fragment for the current app state is the main
	 * fragment of the current project.
	 */
	public static boolean isProjectMainFragmentVisible(Context context) {
		if (!AppInit.isInitialized()) return false;
		AppState stateMgr = AppState.getInstance();
		if (stateMgr == null) return false;
		Project project = stateMgr.getProject();
		if (project == null) return false;
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(
				project.getCode());
		// True only when every earlier check in getMainFragmentForState() passed and the project
		// screen was chosen.
		return getMainFragmentForState(context) ==
				projectUI.getMainFragment();
	}

	/**
	 * Runs the "run" method for each {@link ActivityCoachFragment} embedded in
	 * the specified fragment manager, recursively. The fragments of each
	 * manager are visited in reverse order, and each fragment is run before
	 * its child fragments.
	 */
	private void withActivityCoachFragments(FragmentManager fm,
			ActivityCoachFragmentRunner runner) {
		// getFragments() is a restricted API, hence the suppression.
		@SuppressWarnings("RestrictTo") List<Fragment> fragments =
				fm.getFragments();
		if (fragments == null) return;
		// Visited from last to first, so the most recently added fragments get the first chance,
		// e.g. at the back key.
		for (int i = fragments.size()-1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment == null) continue;
			if (fragment instanceof ActivityCoachFragment) {
				runner.run((ActivityCoachFragment)fragment);
			}
			// Only attached fragments are descended into. getChildFragmentManager() throws on a
			// fragment without a host.
			if (fragment.getActivity() != null) {
				withActivityCoachFragments(fragment.getChildFragmentManager(),
						runner);
			}
		}
	}

	private interface ActivityCoachFragmentRunner {
		void run(ActivityCoachFragment fragment);
	}

	private static class HandleBackKeyRunner implements
			ActivityCoachFragmentRunner {
		public boolean captured = false;

		@Override
		public void run(ActivityCoachFragment fragment) {
			// Once captured, later fragments are skipped, but the traversal itself still runs to
			// the end.
			if (captured) return;
			captured = fragment.handleBackKey();
		}
	}
}
