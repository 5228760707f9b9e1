/*
 * Loads a user's food diary preferences and the last 30 days of entries in a background database
 * job, then loads the food database those preferences name through FoodDatabaseLoader. A child
 * fragment is swapped to match the progress: a wait screen while loading, a country screen when no
 * food database is selected, or the diary home once one is set. All of this lives in one
 * FoodDiaryState that other screens reach through getFoodDiaryState. onResume registers a local
 * receiver for food database changes and starts loading, and onPause unregisters it and cancels
 * any food database load still running.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WaitFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntryTable;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferences;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferencesTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.LocalDate;

/**
 * Parent fragment for the food diary. It shows a child fragment that depends
 * on the loaded food diary state.
 */
public abstract class FoodDiaryFragment extends
		ActivityCoachFragment {
	public static final String ACTION_FOOD_DIARY_CHANGED =
			FoodDiaryFragment.class.getSimpleName() + "FOOD_DIARY_CHANGED";
	/**
	 * Only this action is listened for here: onResume registers a receiver for it, and each
	 * broadcast rechecks the selected food database.
	 */
	public static final String ACTION_FOOD_DATABASE_CHANGED =
			FoodDiaryFragment.class.getSimpleName() + "FOOD_DATABASE_CHANGED";
	public static final String ACTION_FOOD_DIARY_VIEW_PROPERTIES_CHANGED =
			FoodDiaryFragment.class.getSimpleName() +
					"FOOD_DIARY_VIEW_PROPERTIES_CHANGED";

	/**
	 * Built from the Class's toString rather than getSimpleName; the stored value is the fully
	 * qualified child class name, so Class.forName can restore it.
	 */
	private static final String STATE_KEY_FRAGMENT_CLASS =
			FoodDiaryFragment.class + "_fragmentClass";
	
	/**
	 * Final, so getFoodDiaryState returns the same state object for the whole life of this
	 * fragment.
	 */
	private final FoodDiaryState foodState = new FoodDiaryState();
	/**
	 * The child class last installed; updateFragment compares against it so the child is replaced
	 * only when the state maps to a different class.
	 */
	private Class<? extends Fragment> fragmentClass = null;
	private BroadcastReceiver broadcastReceiver = null;
	private String project;
	private String user;
	/**
	 * Non-null only while a food database load is running; it is cleared on completion and
	 * cancelled in onPause.
	 */
	private FoodDatabaseLoader foodDbLoader = null;
	/**
	 * Passed on only to FoodDiaryHomeFragment, as ARG_DIALOG_CONTAINER_ID.
	 */
	private int dialogContainerId;
	private boolean nutrientsVisible = true;

	public FoodDiaryFragment(int dialogContainerId) {
		this.dialogContainerId = dialogContainerId;
	}

	/**
	 * Returns the food diary state for the specified activity.
	 * 
	 * @param activity the activity
	 * @return the food diary state
	 */
	public static FoodDiaryState getFoodDiaryState(Context activity) {
		// Requires a MainActivity context and a FoodDiaryFragment under its main fragment; if
		// findFragmentForClass returns null, reading foodState throws NullPointerException.
		MainActivity mainActivity = (MainActivity)activity;
		MainFragment mainFrag = mainActivity.getMainFragment();
		FoodDiaryFragment fragment = mainFrag.findFragmentForClass(
				FoodDiaryFragment.class);
		return fragment.foodState;
	}

	/**
	 * Returns true if nutrients are visible.
	 * 
	 * @return true if nutrients are visible
	 */
	public boolean isNutrientsVisible() {
		return nutrientsVisible;
	}

	/**
	 * Sets whether nutrients are visible.
	 *
	 * <p>When this changes, the method will broadcast
	 * {@link #ACTION_FOOD_DIARY_VIEW_PROPERTIES_CHANGED} via the
	 * local broadcast manager.
	 * 
	 * @param visible true if nutrients are visible, false otherwise
	 */
	public void setNutrientsVisible(boolean visible) {
		// Returning when nothing changed means receivers only hear real changes.
		if (nutrientsVisible == visible) return;
		nutrientsVisible = visible;
		
		// Notify fragments of property change
		Intent intent = new Intent(ACTION_FOOD_DIARY_VIEW_PROPERTIES_CHANGED);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restoring the shown class makes updateFragment skip re-adding a child that the fragment
		// manager already restores itself.
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(STATE_KEY_FRAGMENT_CLASS)) {
			String fragmentClassName = savedInstanceState.getString(
					STATE_KEY_FRAGMENT_CLASS);
			try {
				fragmentClass = Class.forName(fragmentClassName).asSubclass(
						Fragment.class);
			} catch (ClassNotFoundException ex) {
				// An unknown stored class name is turned into an unchecked exception, so restoring
				// fails loudly.
				throw new RuntimeException("Fragment class not found: " +
						fragmentClassName + ": " + ex.getMessage(), ex);
			}
		}
		return inflater.inflate(R.layout.fragment_fooddiary, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the project main fragment is hidden, project and user stay unset; onResume makes
		// the same check, so no job runs without them.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		AppState settings = AppState.getInstance();
		project = settings.getProject().getCode();
		user = settings.getUserid();
		// Each date change widens the cached entry range in foodState.
		addOnDateChangedListener(this::onDateChanged);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		
		LocalDate today = new LocalDate();
		LocalBroadcastManager localBroadcastManager =
				LocalBroadcastManager.getInstance(getContext());
		
		// A new receiver is made on each resume and unregistered in onPause, so at most one is
		// registered at a time.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onFoodDatabaseChanged();
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				ACTION_FOOD_DATABASE_CHANGED);
		localBroadcastManager.registerReceiver(broadcastReceiver,
				intentFilter);
		
		// Data already in foodState survives pause and resume, so the database job runs only until
		// one load has succeeded.
		if (!foodState.isDataLoaded()) {
			postDatabaseJob(new LoadFoodDataJob(today),
					new LoadFoodDataJobListener());
		}
		// Returns at once while data is still unloaded; onLoadFoodData calls it again after the
		// job finishes, and updateFragment shows the wait screen meanwhile.
		checkLoadFoodDatabase();
		updateFragment();
	}
	
	/**
	 * Checks whether a food database must be loaded according to the user
	 * preferences. If necessary, this method starts loading that food database.
	 */
	private void checkLoadFoodDatabase() {
		if (!foodState.isDataLoaded()) return;
		String foodDbId = foodState.getPreferences().getDataObject()
				.getFoodDbId();
		// A null id means no database is chosen: a null database marked as set makes
		// getFragmentClassForState pick the country fragment.
		if (foodDbId == null) {
			foodState.setFoodDb(null);
			foodState.setFoodDbSet(true);
			updateFragment();
			return;
		}
		
		FoodDatabase foodDb = foodState.getFoodDb();
		// The same id already loaded needs no reload, only a refresh of the child.
		if (foodState.isFoodDbSet() && foodDb != null &&
				foodDb.getId().equals(foodDbId)) {
			/* The selected food database hasn't changed */
			updateFragment();
			return;
		}
		
		// Cancelling the earlier loader keeps a previous selection's load from reporting back.
		if (foodDbLoader != null) foodDbLoader.cancel();
		AppComponents.getLogger(FoodDiaryFragment.class.getSimpleName()).info(
				"Load food database: " + foodDbId);
		foodDbLoader = new FoodDatabaseLoader();
		// Clearing the set flag before starting keeps the wait fragment visible until the loader's
		// listener reports.
		foodState.setFoodDbSet(false);
		foodState.setFoodDb(null);
		foodDbLoader.start(getContext(), foodDbId, new LoadFoodDbListener());
		updateFragment();
	}
	
	@Override
	public void onPause() {
		// Undoes onResume's registration and stops a running load, since the listeners act on this
		// fragment.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
		
		if (foodDbLoader != null) {
			foodDbLoader.cancel();
			foodDbLoader = null;
		}
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fragmentClass != null) {
			outState.putString(STATE_KEY_FRAGMENT_CLASS,
					fragmentClass.getName());
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFrag = activity.getMainFragment();
		BaseHomeFragment homeFrag = mainFrag.findFragmentForClass(
				BaseHomeFragment.class);
		if (homeFrag != null) {
			homeFrag.onCloseWidget();
		}
		return false;
	}
	
	private void onDateChanged(LocalDate date) {
		foodState.updateCacheRange(date);
	}
	
	private void onFoodDatabaseChanged() {
		checkLoadFoodDatabase();
	}
	
	/**
	 * The loaded database passed to the listener is not used here; updateFragment reads the food
	 * database state from foodState.
	 */
	private void onLoadFoodDbCompleted() {
		foodDbLoader = null;
		updateFragment();
	}
	
	/**
	 * Project and user are taken when the job is built. loadFoodData fills prefs and entries on
	 * the job's worker, and onLoadFoodData reads them after success.
	 */
	private class LoadFoodDataJob extends DatabaseJob<Object> {
		private LocalDate today;
		private FoodDiaryPreferences prefs;
		private TreeSet<FoodDiaryEntry> entries;

		public LoadFoodDataJob(LocalDate today) {
			super(FoodDiaryFragment.this.project, FoodDiaryFragment.this.user);
			this.today = today;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String userid) throws DatabaseException {
			loadFoodData(conn, this);
			// The result is null because the data travels in the job's fields.
			return null;
		}
	}
	
	private void loadFoodData(DatabaseConnection conn, LoadFoodDataJob job)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		
		DatabaseCriteria.Equal userCrit = new DatabaseCriteria.Equal("user",
				user);
		
		FoodDiaryPreferences prefs = db.selectOne(
				new FoodDiaryPreferencesTable(), userCrit, null);
		// On first use a default preferences row is created and stored, so later code always has
		// preferences.
		if (prefs == null) {
			prefs = new FoodDiaryPreferences(user);
			db.insert("food_diary_prefs", prefs);
		}
		
		// Today minus 29 up to the exclusive start of tomorrow covers 30 whole days. The bounds
		// are "yyyy-MM-ddT00:00:00.000" strings, so localTime is compared in that text form.
		LocalDate startDate = job.today.minusDays(29);
		LocalDate endDate = job.today.plusDays(1); /* Exclusive end: start
				of the next day. */
		DatabaseCriteria.And diaryCrit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						startDate.toString("yyyy-MM-dd") + "T00:00:00.000"),
				new DatabaseCriteria.LessThan("localTime",
						endDate.toString("yyyy-MM-dd") + "T00:00:00.000")
		);
		List<FoodDiaryEntry> entryList = db.select(
				new FoodDiaryEntryTable(), diaryCrit, 0, null);
		
		job.prefs = prefs;
		// The comparator keeps entries ordered and drops any it judges equal to one already added.
		job.entries = new TreeSet<FoodDiaryEntry>(
				new FoodDiaryEntry.DefaultComparator());
		job.entries.addAll(entryList);
	}
	
	private void onLoadFoodData(LoadFoodDataJob job) {
		// The loaded flag is set first because checkLoadFoodDatabase returns early without it.
		foodState.setDataLoaded(true);
		foodState.setPreferences(job.prefs);
		for (FoodDiaryEntry entry : job.entries) {
			foodState.addEntry(entry);
		}
		checkLoadFoodDatabase();
		updateFragment();
	}
	
	private void updateFragment() {
		Class<? extends ActivityCoachFragment> fragmentClass =
				getFragmentClassForState();
		// On the first call the field is null and equals gives false, so a child is always
		// installed.
		if (fragmentClass.equals(this.fragmentClass)) return;
		this.fragmentClass = fragmentClass;
		
		/* Clear previous fragment */
		FragmentManager childFrags = getChildFragmentManager();
		// Pops everything back to, and including, the home fragment's back-stack entry, so a
		// different child starts from a clean stack.
		childFrags.popBackStack(FoodDiaryHomeFragment.FRAGMENT_BACK_NAME,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		/* Also remove other food diary fragments from the main fragment */
		MainFragment mainFrag = ((MainActivity)getActivity()).getMainFragment();
		final Package fragPackage =
				FoodDiaryFragment.class.getPackage();
		// Removes fragments of this package from the main fragment, except FoodDiaryFragment
		// subclasses, which keeps this fragment itself.
		removeChildFragments(mainFrag, false, frag ->
			!(frag instanceof FoodDiaryFragment) &&
			frag.getClass().getPackage().equals(fragPackage));
		
		/* Show new fragment */
		FragmentTransaction trans = childFrags.beginTransaction();
		Fragment frag = ActivityCoachFragment.newInstance(fragmentClass);
		// Only the home fragment needs the dialog container id.
		if (frag instanceof FoodDiaryHomeFragment) {
			Bundle args = new Bundle();
			args.putInt(FoodDiaryHomeFragment.ARG_DIALOG_CONTAINER_ID,
					dialogContainerId);
			frag.setArguments(args);
		}
		trans.replace(R.id.food_diary_root, frag);
		trans.commit();
	}
	
	private Class<? extends ActivityCoachFragment> getFragmentClassForState() {
		// The child depends on two flags. Both set and database null gives the country screen,
		// both set with a database gives home, and anything else gives the wait screen.
		if (foodState.isDataLoaded() && foodState.isFoodDbSet()) {
			if (foodState.getFoodDb() == null) {
				return FoodDiaryCountryFragment.class;
			} else {
				return FoodDiaryHomeFragment.class;
			}
		}
		return WaitFragment.class;
	}
	
	private void showUnexpectedError() {
		MainActivity activity = (MainActivity)getActivity();
		String msg = I18n.t(activity, "unexpected_error");
		ToastManager.showToast(activity, msg, ToastManager.LENGTH_SHORT);
	}
	
	private class LoadFoodDataJobListener
			implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// Results arriving after a pause are dropped. dataLoaded then stays false, so the next
			// onResume posts the job again.
			if (!isResumed()) return;
			onLoadFoodData((LoadFoodDataJob)job);
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
			// Do nothing
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException ex) {
			// Failures are shown only as a short generic toast, and only while resumed.
			if (!isResumed()) return;
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException ex) {
			if (!isResumed()) return;
			showUnexpectedError();
		}
	}
	
	private class LoadFoodDbListener
			implements FoodDatabaseLoader.LoadListener {
		@Override
		public void onLoadCompleted(FoodDatabase foodDb) {
			onLoadFoodDbCompleted();
		}

		@Override
		public void onLoadError() {
			// A failed food database load leaves foodDbLoader set and the set flag false, so the
			// wait screen remains.
			showUnexpectedError();
		}
	}
}
