/*
 * Loads the user's zgtdiameter settings on a background serial job runner and publishes them as
 * the ZGTDiameterState singleton. postLoadState wraps the work in a LoadStateJob, which runs
 * runLoadState to read the user's settings row or insert a new one. LoadStateListener forwards the
 * outcome to onJobCompleted or onJobCancelled. The runner is created lazily and shared by all
 * loads, so jobs run one after another, and cancel does nothing before the first post. A load is
 * abandoned when the project's main fragment is not showing, checked both before posting and when
 * the result arrives.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterDbSettings;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterSettingsTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.LocalDate;

public class ZGTDiameterStateLoader {
	/**
	 * Created on the first post and null until then, which cancel treats as nothing to cancel.
	 */
	private static SerialJobRunner jobRunner;
	
	/**
	 * Returns null without posting when the main fragment is not visible. Otherwise it returns the
	 * posted job, which callers can pass to cancel.
	 */
	public static Job postLoadState(Context context,
			DatabaseJobListener<ZGTDiameterState> listener) {
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return null;
		
		if (jobRunner == null) jobRunner = new AndroidSerialJobRunner();
		
		AppState appState = AppState.getInstance();
		LoadStateJob job = new LoadStateJob(context,
				appState.getProject().getCode(), appState.getUserid());
		jobRunner.postJob(job, new LoadStateListener(listener));
		return job;
	}

	public static void cancel(Job job) {
		if (jobRunner == null) return;
		jobRunner.cancelJobs(job);
	}

	private static ZGTDiameterState runLoadState(DatabaseConnection conn,
			String project, String userId) throws DatabaseException {
		ZGTDiameterDbSettings dbSettings = loadSettings(conn, project, userId);
		
		ZGTDiameterState result = new ZGTDiameterState();
		result.setSettings(dbSettings);
		return result;
	}

	/**
	 * A user with no settings row gets one created here with today as its start date, and it is
	 * inserted. The first load therefore stores the defaults, and later loads find that row.
	 */
	private static ZGTDiameterDbSettings loadSettings(DatabaseConnection conn,
			String project, String userId) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		DatabaseCriteria.Equal userCriteria = new DatabaseCriteria.Equal("user",
				userId);
		ZGTDiameterDbSettings settings = db.selectOne(
				new ZGTDiameterSettingsTable(), userCriteria, null);
		if (settings != null) return settings;

		// Create settings
		settings = new ZGTDiameterDbSettings(userId);
		settings.getSettingsObj().setStartDate(new LocalDate());
		db.insert("zgtdiameter_settings", settings);
		return settings;
	}

	private static void onJobCompleted(LoadStateJob job,
			DatabaseJobListener<ZGTDiameterState> listener) {
		// Visibility is checked again because the screen may have changed while the job ran; in
		// that case the listener hears cancellation instead of the result.
		if (!ScreenManager.isProjectMainFragmentVisible(job.context)) {
			listener.onCancelled(job);
			return;
		}
		
		if (job.isSuccess()) {
			ZGTDiameterState result = job.getResult();
			// The first published instance wins. If one already exists, the new result is
			// discarded and the listener gets the existing instance, so newly loaded settings
			// appear only after unloadProject clears it.
			if (ZGTDiameterState.getInstance() == null) {
				ZGTDiameterState.setInstance(result);
			} else {
				result = ZGTDiameterState.getInstance();
			}
			listener.onSuccess(job, result);
		} else if (job.getException() instanceof IOException) {
			listener.onIOException(job, (IOException)job.getException());
		} else {
			listener.onDatabaseException(job,
					(DatabaseException)job.getException());
		}
	}

	private static void onJobCancelled(LoadStateJob job,
			DatabaseJobListener<ZGTDiameterState> listener) {
		listener.onCancelled(job);
	}
	
	private static class LoadStateListener implements JobListener {
		private DatabaseJobListener<ZGTDiameterState> listener;
		
		public LoadStateListener(DatabaseJobListener<ZGTDiameterState> listener) {
			this.listener = listener;
		}

		@Override
		public void jobCompleted(Job job) {
			onJobCompleted((LoadStateJob)job, listener);
		}

		@Override
		public void jobCancelled(Job job) {
			onJobCancelled((LoadStateJob)job, listener);
		}
	}
	
	/**
	 * Keeps the context only so that completion can check screen visibility again.
	 */
	private static class LoadStateJob extends DatabaseJob<ZGTDiameterState> {
		private Context context;

		public LoadStateJob(Context context, String project, String userId) {
			super(project, userId);
			this.context = context;
		}

		@Override
		protected ZGTDiameterState runDatabaseJob(DatabaseConnection conn,
				String project, String userId) throws DatabaseException {
			return runLoadState(conn, project, userId);
		}
	}
}
