package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.i18n.I18nResourceFinder;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.AssetResourceLocator;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseDefinition;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseProgram;
import nl.zalleren.r2d2.client.project.bionic.BionicGoalType;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDate;
import org.xml.sax.InputSource;

/**
 * Host of the Bionic exercise program screens. It reads the exercise state of the current week
 * and shows the program, a workout dialogue or the training in its container. The child screens
 * find this fragment with {@link #findExercisesFragment(Fragment)} and ask it to change screens.
 */
public class BionicExercisesFragment extends ActivityCoachFragment {
	public interface OnWeekStateChangeListener {
		void onWeekStateChange(BionicExerciseWeekState weekState);
	}

	private BionicExerciseWeekState weekState = null;
	private List<OnWeekStateChangeListener> weekStateListeners =
			new ArrayList<>();
	private boolean allowVideoOverMobile = false;
	private LoadWeekStateJob loadJob = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bionic_exercises, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Child screens need the week state, which is read again after a restore, so restored
		// child screens are removed before they start.
		if (savedInstanceState != null) {
			FragmentManager fm = getChildFragmentManager();
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction transaction = fm.beginTransaction();
			for (Fragment child : fm.getFragments()) {
				transaction.remove(child);
			}
			transaction.commitNow();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		loadExercises();
		if (getChildFragmentManager().findFragmentById(
				R.id.bionic_exercise_fragment_container) == null) {
			loadWeekState(this::showStateScreen);
		} else {
			loadWeekState(null);
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		activity.getMainFragment().findFragmentForClass(BaseHomeFragment.class)
				.onCloseWidget();
		return false;
	}

	/**
	 * Reads the exercise definitions (localised asset project/{code}/exercises.xml) and the
	 * program of each goal type (exercise_program_{goal type}.xml) into the runtime, unless it
	 * already holds those of the same resource.
	 */
	private void loadExercises() {
		BionicRuntime runtime = BionicRuntime.getInstance();
		Context context = getContext();
		String project = AppState.getInstance().getProject().getCode();
		I18nResourceFinder finder = new I18nResourceFinder("project/" + project + "/exercises");
		finder.setExtension("xml");
		finder.setUserLocale(Locale.getDefault());
		finder.setResourceLocator(new AssetResourceLocator(context));
		if (!finder.find())
			throw new RuntimeException("Resource file exercises.xml not found");
		if (runtime == null || finder.getName().equals(runtime.getExercisesResource()))
			return;
		Map<BionicGoalType,BionicExerciseProgram> programs = new EnumMap<>(BionicGoalType.class);
		runtime.setExercises(parseAsset(context, finder.getName(),
				new BionicExerciseDefinition.XMLHandler()));
		for (BionicGoalType goalType : BionicGoalType.values()) {
			programs.put(goalType, parseAsset(context, "project/" + project +
					"/exercise_program_" + goalType.name().toLowerCase() + ".xml",
					new BionicExerciseProgram.XMLHandler()));
		}
		runtime.setExercisePrograms(programs);
		runtime.setExercisesResource(finder.getName());
	}

	private static <T> T parseAsset(Context context, String resource,
			AbstractSimpleSAXHandler<T> handler) {
		try (InputStream in = context.getAssets().open(resource)) {
			return new SimpleSAXParser<>(handler).parse(new InputSource(in));
		} catch (ParseException | IOException e) {
			throw new RuntimeException("Failed to read resource " + resource + ": " +
					e.getMessage(), e);
		}
	}

	/**
	 * Returns the exercises fragment that contains the specified fragment, or null if there is
	 * none.
	 *
	 * @param fragment the fragment
	 * @return the exercises fragment or null
	 */
	public static BionicExercisesFragment findExercisesFragment(
			Fragment fragment) {
		Fragment current = fragment.getParentFragment();
		while (current != null) {
			if (current instanceof BionicExercisesFragment)
				return (BionicExercisesFragment)current;
			current = current.getParentFragment();
		}
		return null;
	}

	public BionicExerciseWeekState getWeekState() {
		return weekState;
	}

	public void addOnWeekStateChangeListener(OnWeekStateChangeListener listener) {
		weekStateListeners.add(listener);
	}

	public void removeOnWeekStateChangeListener(
			OnWeekStateChangeListener listener) {
		weekStateListeners.remove(listener);
	}

	public boolean isAllowVideoOverMobile() {
		return allowVideoOverMobile;
	}

	public void setAllowVideoOverMobile(boolean allowVideoOverMobile) {
		this.allowVideoOverMobile = allowVideoOverMobile;
	}

	/**
	 * Shows a workout dialogue, such as the introduction of a training.
	 *
	 * @param dialogueId the dialogue ID
	 */
	public void requestWorkoutDialogue(String dialogueId) {
		showChildFragment(new BionicDialogueExerciseFragment(dialogueId));
	}

	/**
	 * Called when a dialogue is closed. It returns to the exercise program.
	 */
	public void onCloseDialogue() {
		loadWeekState(this::showProgram);
	}

	/**
	 * Starts the training with the next exercise.
	 */
	public void requestStartExercise() {
		showChildFragment(new BionicExerciseTrainingFragment());
	}

	/**
	 * Called when an exercise was saved and the training continues with the next exercise.
	 */
	public void requestNextExercise() {
		loadWeekState(this::requestStartExercise);
	}

	/**
	 * Called when an exercise was saved and the training is complete. It shows the dialogue for
	 * the new state, or the exercise program.
	 */
	public void onExerciseComplete() {
		loadWeekState(this::showStateScreen);
	}

	/**
	 * Stops the training and returns to the exercise program.
	 */
	public void requestStopExercise() {
		loadWeekState(this::showProgram);
	}

	private void showStateScreen() {
		String dialogueId = weekState.getDialogueForState();
		if (dialogueId != null)
			requestWorkoutDialogue(dialogueId);
		else
			showProgram();
	}

	private void showProgram() {
		showChildFragment(new BionicExerciseProgramFragment());
	}

	/**
	 * Replaces the screen in the container. Screens on the back stack, such as a video, are
	 * removed.
	 */
	private void showChildFragment(Fragment fragment) {
		if (!isResumed()) return;
		FragmentManager fm = getChildFragmentManager();
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.bionic_exercise_fragment_container, fragment);
		transaction.commit();
	}

	/**
	 * Reads the week state from the database. When it's read, the listeners are notified and
	 * then the specified code is run, if it's not null.
	 */
	private void loadWeekState(Runnable onLoaded) {
		AppState appState = AppState.getInstance();
		LoadWeekStateJob job = new LoadWeekStateJob(
				appState.getProject().getCode(), appState.getUserid(),
				onLoaded);
		loadJob = job;
		postDatabaseJob(job, new LoadWeekStateListener());
	}

	private void onWeekStateLoaded(LoadWeekStateJob job) {
		if (job != loadJob) return;
		loadJob = null;
		weekState = job.weekState;
		for (OnWeekStateChangeListener listener :
				new ArrayList<>(weekStateListeners)) {
			listener.onWeekStateChange(weekState);
		}
		if (job.onLoaded != null)
			job.onLoaded.run();
	}

	private void onWeekStateError(DatabaseJob<BionicExerciseWeekState> job) {
		if (job != loadJob) return;
		loadJob = null;
		MainActivity activity = (MainActivity)getActivity();
		ToastManager.showToast(activity, I18n.t(activity, "unexpected_error"),
				ToastManager.LENGTH_SHORT);
	}

	private static class LoadWeekStateJob
			extends DatabaseJob<BionicExerciseWeekState> {
		private Runnable onLoaded;
		private BionicExerciseWeekState weekState = null;

		public LoadWeekStateJob(String project, String user,
				Runnable onLoaded) {
			super(project, user);
			this.onLoaded = onLoaded;
		}

		@Override
		protected BionicExerciseWeekState runDatabaseJob(
				DatabaseConnection conn, String project, String user)
				throws DatabaseException {
			BionicExerciseWeekState state = new BionicExerciseWeekState(
					new LocalDate());
			state.readDb(DatabaseLoader.initSampleDatabase(conn, project), user);
			weekState = state;
			return state;
		}
	}

	private class LoadWeekStateListener
			implements DatabaseJobListener<BionicExerciseWeekState> {
		@Override
		public void onSuccess(DatabaseJob<BionicExerciseWeekState> job,
				BionicExerciseWeekState result) {
			onWeekStateLoaded((LoadWeekStateJob)job);
		}

		@Override
		public void onCancelled(DatabaseJob<BionicExerciseWeekState> job) {
			if (job == loadJob) loadJob = null;
		}

		@Override
		public void onIOException(DatabaseJob<BionicExerciseWeekState> job,
				IOException exception) {
			onWeekStateError(job);
		}

		@Override
		public void onDatabaseException(
				DatabaseJob<BionicExerciseWeekState> job,
				DatabaseException exception) {
			onWeekStateError(job);
		}
	}
}
