/*
 * Hosts the WOOL test screen and drives its loading through two database jobs. When WOOL state is
 * not yet initialized, onResume posts WoolTestInitJob, which reads the user's WOOL files and
 * variables. Its listener builds a WoolTestFileLoader and a service config from them and posts
 * ACWoolInitJob. When that job finishes, a failure is flagged in ACWoolState, and updateFragment
 * swaps the child screen to language selection, the parse error screen or a wait screen.
 * reloadProject clears the state and restarts the same chain, and both jobs run under the project
 * and user read in onActivityCreated.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.ReflectionUtils;
import eu.woolplatform.utils.exception.DatabaseException;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WaitFragment;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolInitJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolInitListener;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.WoolTestFile;
import nl.zalleren.r2d2.client.model.wool.WoolTestFileTable;
import nl.zalleren.r2d2.client.model.wool.WoolTestVariables;
import nl.zalleren.r2d2.client.model.wool.WoolTestVariablesTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

/**
 * The main fragment for the WOOL test project screen.
 *
 */
public class WoolTestFragment extends ActivityCoachFragment {
	/**
	 * Class of the child screen last placed in the container, so that updateFragment skips
	 * replacing it with another instance of the same class.
	 */
	private Class<? extends ActivityCoachFragment> loadedFragmentClass = null;
	private String project;
	private String user;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wooltest_main, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Project and user are read only while the project main fragment is visible; onResume
		// checks the same condition before posting the jobs that use them.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		AppState appState = AppState.getInstance();
		this.project = appState.getProject().getCode();
		this.user = appState.getUserid();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		updateFragment();
		if (!ACWoolState.isInitialized()) {
			postDatabaseJob(new WoolTestInitJob(), new WoolTestInitListener());
		}
	}

	public void reloadProject() {
		// Clearing first means onWoolTestInitSuccess will not stop at its initialized check when
		// the new job completes.
		ACWoolState.clear();
		updateFragment();
		postDatabaseJob(new WoolTestInitJob(), new WoolTestInitListener());
	}

	private void updateFragment() {
		Class<? extends ActivityCoachFragment> fragmentClass;
		if (ACWoolState.isInitialized()) {
			fragmentClass = WoolTestSelectLanguageFragment.class;
		} else if (ACWoolState.isInitFailed()) {
			fragmentClass = WoolTestParseErrorFragment.class;
		} else {
			fragmentClass = WaitFragment.class;
		}
		// Repeated calls while the state is unchanged, such as a second onResume during loading,
		// keep the screen already shown.
		if (loadedFragmentClass == fragmentClass) return;
		Fragment newFragment;
		try {
			newFragment = (Fragment)ReflectionUtils.newInstance(fragmentClass);
		} catch (java.lang.InstantiationException | InvocationTargetException cause) {
			throw new RuntimeException("Failed to create fragment " +
					fragmentClass.getName() + ": " + cause.getMessage(),
					cause);
		}
		loadedFragmentClass = fragmentClass;
		MainFragment mainFragment = ((MainActivity)getActivity()).
				getMainFragment();
		// The filter passed to removeChildFragments is false only for this fragment; the chosen
		// screen then goes into the WOOL test container of the main fragment's child manager.
		removeChildFragments(mainFragment, true, fragment -> fragment != this);
		FragmentManager childFragmentManager =
				mainFragment.getChildFragmentManager();
		FragmentTransaction transaction =
				childFragmentManager.beginTransaction();
		transaction.replace(R.id.wooltest_fragment_container, newFragment);
		transaction.commit();
	}

	private void onWoolTestInitSuccess(WoolTestInitJob initJob) {
		// A completed init job is ignored once WOOL state is initialized, so overlapping jobs do
		// not start a second WOOL init.
		if (ACWoolState.isInitialized()) return;
		WoolTestFileLoader fileLoader = new WoolTestFileLoader(initJob.files);
		WoolTestServiceManagerConfig cfg = new WoolTestServiceManagerConfig(
				project, fileLoader, initJob.vars);
		ACWoolInitJob job = new ACWoolInitJob(getContext(), project, user, cfg);
		postDatabaseJob(job, new WoolInitListener());
	}

	private void onWoolInitReady(ACWoolInitJob initJob) {
		// Only failure is recorded here; updateFragment then reads ACWoolState to choose between
		// the language screen, the parse error screen and the wait screen.
		if (!initJob.isInitSuccess()) {
			ACWoolState.setInitFailed(true);
		}
		updateFragment();
	}

	private class WoolTestInitJob extends DatabaseJob<Object> {
		private List<WoolTestFile> files = null;
		/**
		 * Stays an empty map when the user has no stored variables row.
		 */
		private Map<String,Object> vars = new LinkedHashMap<>();

		public WoolTestInitJob() {
			super(WoolTestFragment.this.project, WoolTestFragment.this.user);
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String projectCode, String userId)
				throws DatabaseException {
			Database db = DatabaseLoader.initSampleDatabase(conn,
					projectCode);
			// Read the WOOL files
			WoolTestFileTable filesTable = new WoolTestFileTable();
			DatabaseCriteria.Equal userCriteria =
					new DatabaseCriteria.Equal("user", userId);
			// Only the current user's files are read, ordered by path, and the loader's
			// insertion-ordered map keeps that order for listing.
			files = db.select(filesTable, userCriteria, 0,
					new DatabaseSort("path", true));
			// Read the WOOL variables
			WoolTestVariablesTable vartable = new WoolTestVariablesTable();
			WoolTestVariables woolvars = db.selectOne(vartable, userCriteria,
					null);
			if (woolvars != null) {
				vars = woolvars.getVariablesMap();
			}
			return null;
		}
	}

	private class WoolTestInitListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The cast holds because this listener is only posted together with a WoolTestInitJob.
			onWoolTestInitSuccess((WoolTestInitJob)job);
		}
	}

	private class WoolInitListener extends ACWoolInitListener {
		public WoolInitListener() {
			super(WoolTestFragment.this.getContext());
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The base listener handles the result before the screen is updated from the finished
			// job.
			super.onSuccess(job, result);
			onWoolInitReady((ACWoolInitJob)job);
		}
	}
}
