package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.DateDuration;
import eu.woolplatform.utils.schedule.DateUnit;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobListener;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.activitycoach.androidlib.view.AnimatableView;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * All fragments in the ActivityCoach application must be descendants of this
 * class.
 */
public class ActivityCoachFragment extends Fragment {
	private final static String LOGTAG =
			ActivityCoachFragment.class.getSimpleName();

	/**
	 * Only the handler stored here may run when its delay passes. Clearing or replacing it
	 * discards any pending one.
	 */
	private Runnable postedClickHandler = null;
	private String onDateChangedTaskId = null;
	private List<OnDateChangedListener> onDateChangedListeners =
			new ArrayList<>();
	private boolean destroyed = false;
	private AndroidSerialJobRunner jobRunner;
	private Handler handler;

	public ActivityCoachFragment() {
		jobRunner = new AndroidSerialJobRunner();
		// Handler() binds to the looper of the constructing thread, so all posted callbacks below
		// run on that thread.
		handler = new Handler();
	}

	/**
	 * Add a fragment listener for dates changed events. This class keeps track
	 * of the current date, and calls
	 * {@link OnDateChangedListener#onDateChanged(LocalDate)} when the date has
	 * changed and the fragment is resumed.
	 *
	 * @param listener the dates changed listener
	 */
	public void addOnDateChangedListener(OnDateChangedListener listener) {
		// The list keeps duplicates, so adding a listener twice notifies it twice, and one remove
		// call drops only one copy.
		onDateChangedListeners.add(listener);
		updateDateChangedTask();
	}

	/**
	 * Remove a fragment listener for dates changed events.
	 *
	 * @param listener the dates changed listener
	 * @see #addOnDateChangedListener(OnDateChangedListener)
	 * @see OnDateChangedListener
	 */
	public void removeOnDateChangedListener(OnDateChangedListener listener) {
		onDateChangedListeners.remove(listener);
		updateDateChangedTask();
	}

	/**
	 * Acts only while resumed. Otherwise onResumePostInit and onPause start and stop the task, so
	 * a task never runs while paused.
	 */
	private void updateDateChangedTask() {
		boolean isResumed = isResumed();
		TaskScheduler scheduler = AppComponents.get(TaskScheduler.class);
		if (isResumed && !onDateChangedListeners.isEmpty() &&
				onDateChangedTaskId == null)
		{
			onDateChangedTaskId = scheduler.generateTaskId();
			scheduler.scheduleTask(getContext(), new DateChangedTask(),
					onDateChangedTaskId);
		} else if (isResumed && onDateChangedListeners.isEmpty() &&
				onDateChangedTaskId != null)
		{
			scheduler.cancelTask(getContext(), onDateChangedTaskId);
			onDateChangedTaskId = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Context context = getContext();

		// Delay the construction of this fragment's view until the application
		// is initialized.
		View view = FrameLayoutBuilder.create(context).setPageRoot().getView();
		// The empty page root is returned at once. Its content is built only after init completes,
		// which may be after the fragment is destroyed.
		AppInit.run(context, () -> runCreateViewPostInit(inflater,
				(ScaledFrameLayout)view, savedInstanceState));

		return view;
	}

	private void runCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout view, Bundle savedInstanceState) {
		// AppInit may finish after onDestroy, so late callbacks must not touch a destroyed
		// fragment.
		if (destroyed) return;

		// Make sure the theme is correct (initialize the view within the
		// correct theme)
		MainActivity activity = (MainActivity)getActivity();
		// The fragment may already be detached from its activity here.
		if (activity != null) {
			activity.setTheme(getCurrentTheme());
		}

		onCreateViewPostInit(inflater, view, savedInstanceState);
	}

	/**
	 * Initialize the view. This method is called after the view has been
	 * created and the application init has completed. Subclasses that need
	 * some custom action when the view is created should override this method.
	 *
	 * @param inflater the layout inflater to construct the view
	 * @param view the view that has been created in
	 * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)} and will be
	 * returned from that method
	 * @param savedInstanceState the saved instance bundle if available
	 */
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout view, Bundle savedInstanceState) {
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		AppInit.run(getContext(), () -> {
			// Same guard as in runCreateViewPostInit: init may complete after onDestroy.
			if (!destroyed) onViewStateRestoredPostInit(savedInstanceState);
		});
	}

	/**
	 * Called when the application init has completed and the fragment's state
	 * has been restored from the saved instance state. Subclasses that need to
	 * do additional initialization can override this method. The default
	 * implementation does nothing.
	 *
	 * @param savedInstanceState the saved instance bundle
	 */
	protected void onViewStateRestoredPostInit(Bundle savedInstanceState) {
	}

	@Override
	public void onStart() {
		super.onStart();

		AppInit.run(getContext(), () -> {
			if (destroyed) return;
			onStartPostInit();
		});
	}

	/**
	 * Called when this fragment has been started and the application init has
	 * completed. By default this will do the following: (1) set the theme;
	 * (2) call {@link #onNewIntent(Intent)} if there is an intent to pass to
	 * this fragment. Subclasses that need additional actions can override this
	 * method (make sure to call the super implementation as well).
	 */
	protected void onStartPostInit() {
		MainActivity activity = (MainActivity)getActivity();
		// The fragment may already be detached from its activity here.
		if (activity == null) return;
		int theme = getCurrentTheme();
		activity.setTheme(theme);

		// Intents are passed on only after both the application and the activity have finished
		// initializing.
		if (AppInit.isInitialized() && activity.isInitialized() &&
				activity.getIntent() != null) {
			onNewIntent(activity.getIntent());
		}
	}

	/**
	 * Uses the project UI theme if the project main fragment is visible and the project defines
	 * one. Otherwise it uses the application theme from the package info. Failing to find the own
	 * package is rethrown unchecked.
	 */
	private int getCurrentTheme() {
		Context context = getContext();
		Integer theme = null;
		AppState globalState = AppState.getInstance();
		if (ScreenManager.isProjectMainFragmentVisible(context)) {
			BaseProjectUI ui = ProjectUIRepository.findProjectByCode(
					globalState.getProject().getCode());
			if (ui.getTheme() != null) theme = ui.getTheme();
		}
		if (theme == null) {
			try {
				theme = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).applicationInfo.theme;
			} catch (PackageManager.NameNotFoundException ex) {
				throw new RuntimeException("Cannot find package: " +
						ex.getMessage(), ex);
			}
		}
		return theme;
	}

	/**
	 * Called when there is an intent of the main activity to pass to this
	 * fragment. By default this method does nothing. Subclasses should
	 * override this method if they want to be notified of intents.
	 *
	 * @param intent the intent
	 */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Logged at once, even if init is still pending and onResumePostInit has not run yet.
		if (isLogResumePause()) {
			UserInteractionLogger interactionLogger =
					AppComponents.get(UserInteractionLogger.class);
			interactionLogger.logResumeFragment(getClass());
		}

		AppInit.run(getContext(), () -> {
			// The fragment may have been paused before init completed. Skipping here keeps a date
			// task from being scheduled after onPause already cancelled it.
			if (!isResumed()) return;
			onResumePostInit();
		});
	}

	/**
	 * Returns whether the resume and pause of this fragment should be logged.
	 *
	 * @return true if actions should be logged based on
	 * {@link #onResume()} and {@link #onPause()}
	 */
	protected boolean isLogResumePause() {
		return true;
	}

	protected void onResumePostInit() {
		resumeAnimations(getView());

		// onPause nulls the task id, so each resume starts one fresh midnight task.
		if (!onDateChangedListeners.isEmpty() && onDateChangedTaskId == null) {
			TaskScheduler scheduler = AppComponents.get(TaskScheduler.class);
			onDateChangedTaskId = scheduler.generateTaskId();
			scheduler.scheduleTask(getContext(), new DateChangedTask(),
					onDateChangedTaskId);
		}
	}

	@Override
	public void onPause() {
		// Jobs, the pending click handler and the date task are all dropped here, so none of them
		// outlives the resumed state.
		pauseAnimations(getView());
		jobRunner.cancelJobs();
		postedClickHandler = null;
		if (onDateChangedTaskId != null) {
			TaskScheduler scheduler = AppComponents.get(TaskScheduler.class);
			scheduler.cancelTask(getContext(), onDateChangedTaskId);
			onDateChangedTaskId = null;
		}

		if (isLogResumePause()) {
			UserInteractionLogger interactionLogger =
					AppComponents.get(UserInteractionLogger.class);
			interactionLogger.logPauseFragment(getClass());
		}

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		stopAnimations(getView());

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		stopAnimations(getView());

		super.onDestroy();

		// Set after super.onDestroy so that deferred AppInit callbacks see it and return without
		// doing anything.
		destroyed = true;
		AppComponents.getLogger(LOGTAG).debug("Fragment destroyed: " +
				getClass().getName());
	}

	public boolean hasActiveJobs() {
		return !jobRunner.getJobs().isEmpty();
	}

	/**
	 * Post a job to the database thread. If this fragment is not resumed, the
	 * job is not run and the listener's onCancelled() method is called later.
	 * Posted jobs are cancelled when the fragment is paused.
	 * 
	 * @param job the database job to post
	 * @param listener the listener that gets notified after the job has been
	 * completed
	 */
	public <T> void postDatabaseJob(DatabaseJob<T> job,
			DatabaseJobListener<T> listener) {
		// The cancel callback is posted rather than called directly, so the listener is never
		// invoked from inside postDatabaseJob.
		if (!isResumed()) {
			handler.post(() -> onDatabaseJobCancelled(job, listener));
			return;
		}

		jobRunner.postJob(job, new JobListener() {
			@Override
			public void jobCompleted(Job j) {
				onDatabaseJobCompleted(job, listener);
			}

			@Override
			public void jobCancelled(Job j) {
				onDatabaseJobCancelled(job, listener);
			}
		});
	}

	/**
	 * Cancel a queued database job.
	 * 
	 * @param job the job to cancel
	 */
	public void cancelDatabaseJob(DatabaseJob<?> job) {
		// When not resumed there is nothing to cancel: onPause already cancelled every job.
		if (!isResumed()) return;

		jobRunner.cancelJobs(job);
	}

	/**
	 * A failed job's exception must be an IOException or a DatabaseException. Any other type fails
	 * the cast below.
	 */
	private <T> void onDatabaseJobCompleted(DatabaseJob<T> job,
			DatabaseJobListener<T> listener) {
		if (job.isSuccess()) {
			listener.onSuccess(job, job.getResult());
		} else if (job.getException() instanceof IOException) {
			listener.onIOException(job, (IOException)job.getException());
		} else {
			listener.onDatabaseException(job,
					(DatabaseException)job.getException());
		}
	}

	private <T> void onDatabaseJobCancelled(DatabaseJob<T> job,
			DatabaseJobListener<T> listener) {
		listener.onCancelled(job);
	}

	/**
	 * Post an R2D2 client job. If this fragment is not resumed, the job is not
	 * run and the listener's onCancelled() method is called later. Posted jobs
	 * are cancelled when the fragment is paused.
	 *
	 * @param job the R2D2 client job to post
	 * @param listener the listener that gets notified after the job has been
	 * completed
	 */
	public <T> void postR2D2ClientJob(R2D2ClientJob<T> job,
			R2D2ClientJobListener<T> listener) {
		if (!isResumed()) {
			handler.post(() -> onR2D2ClientJobCancelled(job, listener));
			return;
		}

		jobRunner.postJob(job, new JobListener() {
			@Override
			public void jobCompleted(Job j) {
				onR2D2ClientJobCompleted(job, listener);
			}

			@Override
			public void jobCancelled(Job j) {
				onR2D2ClientJobCancelled(job, listener);
			}
		});
	}

	/**
	 * Cancel a queued R2D2 client job.
	 *
	 * @param job the job to cancel
	 */
	public void cancelR2D2ClientJob(R2D2ClientJob<?> job) {
		if (!isResumed()) return;

		jobRunner.cancelJobs(job);
	}

	/**
	 * Checked in this order; an exception that matches none of the three is cast to IOException.
	 */
	private <T> void onR2D2ClientJobCompleted(R2D2ClientJob<T> job,
			R2D2ClientJobListener<T> listener) {
		if (job.isSuccess()) {
			listener.onSuccess(job, job.getResult());
		} else if (job.getException() instanceof R2D2ClientException) {
			listener.onR2D2ClientException(job,
					(R2D2ClientException)job.getException());
		} else if (job.getException() instanceof HttpClientException) {
			listener.onHttpClientException(job,
					(HttpClientException)job.getException());
		} else if (job.getException() instanceof ParseException) {
			listener.onParseException(job,
					(ParseException)job.getException());
		} else {
			listener.onIOException(job, (IOException)job.getException());
		}
	}

	private <T> void onR2D2ClientJobCancelled(R2D2ClientJob<T> job,
			R2D2ClientJobListener<T> listener) {
		listener.onCancelled(job);
	}

	/**
	 * Handle a press of the back key. If it returns true, the back key is
	 * ignored. Otherwise, default back key handling is used.
	 *
	 * @return true if the back key has been handled and should be ignored
	 */
	public boolean handleBackKey() {
		return false;
	}

	private void pauseAnimations(View view) {
		if (view instanceof AnimatableView) {
			((AnimatableView)view).pauseAnimationOnActivityPause();
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i=0; i<viewGroup.getChildCount(); i++) {
				pauseAnimations(viewGroup.getChildAt(i));
			}
		}
	}

	private void resumeAnimations(View view) {
		if (view instanceof AnimatableView) {
			((AnimatableView)view).resumeAnimationOnActivityResume();
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i=0; i<viewGroup.getChildCount(); i++) {
				resumeAnimations(viewGroup.getChildAt(i));
			}
		}
	}

	/**
	 * Set a new click handler.
	 *
	 * @param handler the new click handler
	 */
	public void postClickHandler(Runnable handler) {
		// Defaults to the platform's short animation duration.
		int delay = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		postClickHandler(handler, delay);
	}

	/**
	 * Set a new click handler with a specific delay. The handler is
	 * discarded if the fragment is paused before the delay is passed.
	 * 
	 * @param handler the new click handler
	 * @param delay the delay (ms)
	 */
	public void postClickHandler(Runnable handler, int delay) {
		// When not resumed, the handler is dropped with no callback.
		if (!isResumed()) return;

		postedClickHandler = handler;
		// Posting again replaces postedClickHandler, so the earlier delayed runnable still fires
		// but finds a mismatch and does nothing.
		this.handler.postDelayed(() -> runClickHandler(handler), delay);
	}

	/**
	 * Cancel a posted click handler.
	 */
	public void cancelClickHandler() {
		postedClickHandler = null;
	}

	private void runClickHandler(Runnable handler) {
		// The identity check skips handlers that were cancelled, superseded, or cleared by
		// onPause.
		if (postedClickHandler != handler) return;

		// Cleared before running, so the handler can post a new click handler itself.
		postedClickHandler = null;
		handler.run();
	}

	private void stopAnimations(View view) {
		if (view instanceof AnimatableView) {
			((AnimatableView)view).stopAnimationOnActivityDestroy();
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i=0; i<viewGroup.getChildCount(); i++) {
				stopAnimations(viewGroup.getChildAt(i));
			}
		}
	}

	private void onDateChanged() {
		if (onDateChangedListeners.isEmpty() || !isResumed()) return;

		LocalDate today = new LocalDate();
		// Listeners are notified from a copy, so they may add or remove listeners during the
		// callback.
		ArrayList<OnDateChangedListener> listeners =
				new ArrayList<>(onDateChangedListeners);
		for (OnDateChangedListener listener : listeners) {
			listener.onDateChanged(today);
		}
	}

	/**
	 * Throws ClassCastException from asSubclass if the class is not an ActivityCoachFragment. A
	 * missing class is rethrown unchecked.
	 */
	public static Class<? extends ActivityCoachFragment>
	forClassName(String className) {
		try {
			Class<?> fragClass = Class.forName(className);
			return fragClass.asSubclass(ActivityCoachFragment.class);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException("Class not found: " + className + ": " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Requires an accessible no-argument constructor; reflection failures are rethrown unchecked.
	 */
	public static <T extends ActivityCoachFragment> T
	newInstance(Class<T> fragClass) {
		try {
			return fragClass.newInstance();
		} catch (IllegalAccessException ex) {
			throw new RuntimeException("Illegal access of constructor of " +
					"fragment class " + fragClass.getName() + ": " +
					ex.getMessage(), ex);
		} catch (java.lang.InstantiationException ex) {
			throw new RuntimeException("Instantiation exception for fragment " +
					"class " + fragClass.getName() + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Removes matching child fragments recursively, with each match's descendants removed before
	 * the match itself. A null filter matches every fragment. Nested levels always pop their back
	 * stacks.
	 */
	public static void removeChildFragments(Fragment fragment,
			boolean popBackstack, FragmentFilter filter) {
		FragmentManager fragmentManager = fragment.getChildFragmentManager();

		if (popBackstack) {
			// popBackStack is asynchronous and the entry count does not drop inside the loop, so
			// the count is read once and popped that many times.
			int count = fragmentManager.getBackStackEntryCount();
			for (int i = 0; i < count; i++) {
				fragmentManager.popBackStack();
			}
		}

		List<Fragment> childFragments = fragmentManager.getFragments();
		if (childFragments == null) {
			return;
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for (Fragment childFragment : childFragments) {
			if (childFragment != null &&
					(filter == null || filter.matches(childFragment)))
			{
				removeChildFragments(childFragment, true, filter);
				ft.remove(childFragment);
			}
		}
		// commit is asynchronous, so the removals take effect later, not on return.
		ft.commit();
	}

	/**
	 * Depth-first search through child fragment managers. Returns the first instance of fragClass
	 * in manager order, or null if none is found.
	 */
	public static <T extends ActivityCoachFragment> T findFragmentForClass(
			Fragment fragment, Class<T> fragClass) {
		for (Fragment child :
				fragment.getChildFragmentManager().getFragments()) {
			if (fragClass.isInstance(child)) {
				return fragClass.cast(child);
			} else {
				ActivityCoachFragment found =
						findFragmentForClass(child, fragClass);
				// The recursive call returns only instances of fragClass or null, so this
				// unchecked cast holds.
				if (found != null) return (T)found;
			}
		}
		return null;
	}

	public interface FragmentFilter {
		boolean matches(Fragment fragment);
	}

	public interface OnDateChangedListener {
		/**
		 * Called when the current date changes at midnight. This method is
		 * only called if the fragment is resumed and there is at least one
		 * date listener registered with the fragment.
		 *
		 * @param today the current date
		 */
		void onDateChanged(LocalDate today);
	}

	/**
	 * First run is at the next midnight, then every day after. For example, a task created on the
	 * 5th fires at 00:00 on the 6th, then on the 7th.
	 */
	private class DateChangedTask extends AbstractScheduledTask {
		public DateChangedTask() {
			LocalDate today = new LocalDate();
			LocalDate firstRun = today.plusDays(1);
			TaskSchedule.TimeSchedule schedule = new TaskSchedule.TimeSchedule(
					firstRun, new LocalTime(0, 0, 0));
			schedule.setRepeatDate(new DateDuration(1, DateUnit.DAY));
			setSchedule(schedule);
		}

		@Override
		public String getName() {
			// getClass() here is DateChangedTask, so every fragment's task has the same name.
			return "ActivityCoachFragment." + getClass().getSimpleName();
		}

		@Override
		public void run(Object context, String taskId, DateTime scheduledTime,
				ScheduleParams scheduleParams) {
			// onDateChanged checks again that the fragment is resumed and has listeners before
			// notifying.
			onDateChanged();
		}
	}
}
