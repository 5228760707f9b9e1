/*
 * Supplies the home-screen sleep tile: a lazily built summary panel, a menu icon, a day chart
 * fragment, and the main sleep of one day. The caller picks a source with getDataSourceType, calls
 * readLocalData or readRemoteData for a date, and passes the result to showLoadedData. Both read
 * paths query the same midnight-to-midnight window and reduce the samples with
 * SleepUtils.findMainSleep. showLoadedData casts the result to FitbitSleepSample and treats null
 * as no sleep. It writes into the panel, so getWidget must have run first or it throws
 * NullPointerException.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.Context;
import android.view.View;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sleep.SleepDayChartFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sleep.SleepStage;
import nl.zalleren.activitycoach.androidlib.fragment.sleep.SleepUtils;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuTopIconVisibility;
import nl.zalleren.activitycoach.androidlib.view.sleep.HomeSleepSummaryPanel;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class SleepHomeWidget implements GeneralHomeWidget {
	/**
	 * Built on the first getWidget call and reused after that; null until then.
	 */
	private HomeSleepSummaryPanel widget = null;
	private MainMenuIconInfo menuIcon;

	public SleepHomeWidget() {
		MainMenuTopIconVisibility visibility = new MainMenuTopIconVisibility();
		visibility.setSensorVisible(true);
		visibility.setNotificationVisible(true);
		visibility.setSettingsVisible(true);
		// The menu entry uses the key "sleep" and shows the sensor, notification and settings
		// icons in the top bar.
		menuIcon = new MainMenuIconInfo("sleep", R.drawable.icon_menu_sleep,
				visibility);
	}

	@Override
	public View getWidget(Context context) {
		// The cached panel keeps the Context of the first call; a Context passed on any later call
		// is ignored.
		if (widget != null)
			return widget;
		widget = new HomeSleepSummaryPanel(context);
		return widget;
	}

	@Override
	public MainMenuIconInfo getMainMenuIconInfo() {
		return menuIcon;
	}

	@Override
	public ActivityCoachFragment createFragment(int fragmentContainerId, LocalDate date) {
		return new SleepDayChartFragment(fragmentContainerId, date);
	}

	@Override
	public DataSourceType getDataSourceType(LocalDate date, LocalDate today) {
		// With today as day T, dates from T-7 through T (eight days) come from the local database;
		// T-8 or earlier, and any date after T, go to the remote server.
		if (!date.isBefore(today.minusDays(7)) && !date.isAfter(today))
			return DataSourceType.LOCAL_DB;
		else
			return DataSourceType.REMOTE_DB;
	}

	@Override
	public Object readLocalData(DatabaseConnection connection, String project,
			String userid, LocalDate date) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		FitbitSleepSampleTable sleepTable = new FitbitSleepSampleTable();
		// The window runs from midnight of the date to midnight of the next day.
		LocalDateTime fromTime = date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime toTime = fromTime.plusDays(1);
		// The bounds are sent as fixed-width text down to milliseconds, with GreaterEqual and
		// LessThan, so a sample stamped exactly at the next midnight belongs to the next day.
		List<FitbitSleepSample> samples = db.select(sleepTable,
				new DatabaseCriteria.And(
						new DatabaseCriteria.Equal("user", userid),
						new DatabaseCriteria.GreaterEqual("localTime",
								fromTime
										.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
						new DatabaseCriteria.LessThan("localTime",
								toTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"))),
				0, new DatabaseSort[] {
						new DatabaseSort("localTime", true)
				});
		return SleepUtils.findMainSleep(samples);
	}

	@Override
	public Object readRemoteData(R2D2Client client, String project,
			String userid, LocalDate date) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		FitbitSleepSampleTable sleepTable = new FitbitSleepSampleTable();
		LocalDateTime fromTime = date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime toTime = fromTime.plusDays(1);
		// The remote query uses the same day window as the local one, so both sources pick the
		// main sleep from the same set of samples.
		List<FitbitSleepSample> samples = client.getRecords(project,
				sleepTable.getName(), userid, fromTime, toTime,
				sleepTable.getDataClass(), false);
		return SleepUtils.findMainSleep(samples);
	}

	@Override
	public void showLoadedData(LocalDate date, Object data,
			boolean animate) {
		FitbitSleepSample sleep = (FitbitSleepSample)data;
		// These stay zero when no main sleep was found, so the panel shows an empty day rather
		// than stale values.
		int lightMinutes = 0, deepMinutes = 0, awakeMinutes = 0;
		if (sleep != null) {
			lightMinutes = SleepUtils.getMinutesAtStage(sleep,
					SleepStage.LIGHT);
			deepMinutes = SleepUtils.getMinutesAtStage(sleep,
					SleepStage.DEEP);
			awakeMinutes = SleepUtils.getMinutesAtStage(sleep,
					SleepStage.AWAKE);
		}
		widget.setSleepMinutes(lightMinutes, deepMinutes,
				awakeMinutes);
		// Animation is started or stopped on every call, so an earlier call's animation never
		// carries over.
		if (animate)
			widget.startAnimation();
		else
			widget.stopAnimation();
	}

	@Override
	public List<String> getUpdateDatabaseTables() {
		return null;
	}
}
