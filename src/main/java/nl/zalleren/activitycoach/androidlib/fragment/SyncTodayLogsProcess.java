/*
 * Sends the logs of the current local date to the server as a WaitProcess: the wait text is shown
 * while run executes, and the result text, chosen by the complete flag that run sets, is read
 * afterwards. The synchronizer is built once in the constructor and closed when run ends or when
 * cancel is called.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import eu.woolplatform.utils.exception.HandledException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.dialog.WaitProcess;
import nl.zalleren.activitycoach.androidlib.service.R2D2LogSynchronizer;
import nl.zalleren.r2d2.client.model.MobileApp;

import org.joda.time.LocalDate;

public class SyncTodayLogsProcess implements WaitProcess {
	private Context context;
	private R2D2LogSynchronizer logSync;
	/**
	 * Stays false until writeLogs returns without an error, so getResultText reports failure if it
	 * is read before run finishes.
	 */
	private boolean complete = false;
	private String token;
	
	public SyncTodayLogsProcess(Context context, String token) {
		this.context = context;
		this.token = token;
		AppState state = AppState.getInstance();
		logSync = new R2D2LogSynchronizer(context, new Handler(),
				MobileApp.forAppPackage(context.getPackageName()),
				state.getDeviceId(context));
	}

	@Override
	public String getWaitText() {
		return context.getString(R.string.send_logs_wait);
	}

	@Override
	public String getResultText() {
		if (complete) {
			return context.getString(R.string.send_logs_complete);
		} else {
			return context.getString(R.string.send_logs_failed);
		}
	}

	@Override
	public String getResultButtonText() {
		return context.getString(R.string.ok);
	}

	@Override
	public View.OnClickListener getOnResultButtonClickListener() {
		return null;
	}

	@Override
	public void run() {
		try {
			// The date comes from the default time zone; the finally block closes the synchronizer
			// whether writing succeeds or fails.
			logSync.writeLogs(token, new LocalDate());
			complete = true;
		} catch (HandledException e) {
			complete = false;
		} finally {
			logSync.close();
		}
	}

	@Override
	public void cancel() {
		new Thread() {
			public void run() {
				logSync.close();
			}
		}.start();
	}
}
