/*
 * Supplies the steps tile on the home screen and its day chart, in a normal or a simplified form
 * chosen once in the constructor. getWidget builds and caches the panel for that form and fetches
 * the PhysicalActivityProjectReader. getDataSourceType and both read methods then use that reader
 * for the step goal, so getWidget must run first. The read methods pair the day's step sample with
 * its goal in a DataObject. showLoadedData turns that into "steps / goal" text, and the normal
 * form also gets a progress value and an animation.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityDayChartFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityProjectReader;
import nl.zalleren.activitycoach.androidlib.fragment.activity.SimplifiedPhysicalActivityDayChartFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.HomeSummaryPanel;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuTopIconVisibility;
import nl.zalleren.activitycoach.androidlib.view.SimplifiedHomeSummaryPanel;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

import static nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityUtils.formatSteps;

public class PhysicalActivityHomeWidget implements GeneralHomeWidget {
	/**
	 * Fixed at construction; it decides the menu icon, the panel type, the chart fragment and how
	 * loaded data is shown.
	 */
	private boolean simplified;
	private MainMenuIconInfo menuIcon;
	private HomeSummaryPanel widget = null;
	private SimplifiedHomeSummaryPanel simplifiedWidget = null;
	private PhysicalActivityProjectReader paProjectReader;

	public PhysicalActivityHomeWidget(boolean simplified) {
		this.simplified = simplified;
		MainMenuTopIconVisibility topIcons = new MainMenuTopIconVisibility();
		topIcons.setSensorVisible(true);
		topIcons.setNotificationVisible(true);
		topIcons.setSettingsVisible(true);
		if (simplified) {
			menuIcon = new MainMenuIconInfo("physical_activity",
					R.drawable.icon_menu_steps_simplified, topIcons);
		} else {
			menuIcon = new MainMenuIconInfo("physical_activity", R.drawable.icon_menu_steps,
					topIcons);
		}
	}

	@Override
	public View getWidget(Context context) {
		// Only one of the two panels is ever built, so whichever exists is returned and the
		// context passed to later calls is ignored.
		if (widget != null) {
			return widget;
		}
		if (simplifiedWidget != null) {
			return simplifiedWidget;
		}

		// Must be set before getDataSourceType, readLocalData or readRemoteData, which all call
		// it.
		paProjectReader = PhysicalActivityProjectReader.get(context);
		Resources res = context.getResources();
		String moduleName = I18n.ts(context, "steps");
		// Needs a non-empty translation, as substring(0, 1) throws on an empty string.
		moduleName = moduleName.substring(0, 1).toUpperCase() +
				moduleName.substring(1);
		if (simplified) {
			simplifiedWidget = new SimplifiedHomeSummaryPanel(context);
			simplifiedWidget.setDrawable(ResourcesCompat.getDrawable(res,
					R.drawable.icon_home_summary_steps_simplified, null));
			simplifiedWidget.setModuleName(moduleName);
			return simplifiedWidget;
		} else {
			widget = new HomeSummaryPanel(context);
			widget.setDrawable(ResourcesCompat.getDrawable(res,
					R.drawable.icon_home_summary_steps, null));
			widget.setModuleName(moduleName);
			return widget;
		}
	}

	@Override
	public List<String> getUpdateDatabaseTables() {
		return null;
	}

	@Override
	public MainMenuIconInfo getMainMenuIconInfo() {
		return menuIcon;
	}

	@Override
	public ActivityCoachFragment createFragment(int fragmentContainerId,
			LocalDate date) {
		if (simplified) {
			return new SimplifiedPhysicalActivityDayChartFragment(fragmentContainerId,
					date);
		} else {
			return new PhysicalActivityDayChartFragment(fragmentContainerId,
					date);
		}
	}

	@Override
	public DataSourceType getDataSourceType(LocalDate date,
	LocalDate currentDate) {
		DataSourceType result;
		// Same seven-day window as the heart rate tile: with currentDate on day 10, days 3 to 10
		// start as LOCAL_DB and all others as REMOTE_DB.
		if (!date.isBefore(currentDate.minusDays(7)) && !date.isAfter(currentDate)) {
			result = DataSourceType.LOCAL_DB;
		} else {
			result = DataSourceType.REMOTE_DB;
		}
		DataSourceType goalsSource = paProjectReader.getGoalsSource(date,
				date.plusDays(1), currentDate);
		// The result is whichever of the step source and the goals source has the larger enum
		// ordinal, so the goals source can override the seven-day rule.
		if (goalsSource.ordinal() > result.ordinal()) {
			result = goalsSource;
		}
		return result;
	}

	@Override
	public Object readLocalData(DatabaseConnection conn, String project,
			String userId, LocalDate date) throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(conn, project);
		// Half-open day range from midnight to the next midnight, written as fixed-width
		// timestamps.
		LocalDateTime start = date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime end = date.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));
		DatabaseCriteria.And criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", userId),
				new DatabaseCriteria.GreaterEqual("localTime",
						start.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Daily step totals come from the "steps_day" Fitbit activity table.
		FitbitActivitySampleTable table = new FitbitActivitySampleTable("steps_day");
		FloatSample stepSample = database.selectOne(table, criteria, null);
		// Goals are read for the same one-day range, and only the first element is used as the
		// day's goal.
		int[] goals = paProjectReader.readGoalsLocal(conn, userId, date, date.plusDays(1));
		return new DataObject(stepSample, goals[0]);
	}

	@Override
	public Object readRemoteData(R2D2Client client, String project, String userId,
			LocalDate date) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		FitbitActivitySampleTable table = new FitbitActivitySampleTable("steps_day");
		// Takes the last step record in the day range and pairs it with the remotely read goal.
		FloatSample stepSample = client.getLastRecord(project, table.getName(), userId,
				date, date.plusDays(1), table.getDataClass(), false);
		int[] goals = paProjectReader.readGoalsRemote(client, userId, date, date.plusDays(1));
		return new DataObject(stepSample, goals[0]);
	}

	@Override
	public void showLoadedData(LocalDate date, Object data, boolean animate) {
		DataObject obj = (DataObject)data;
		int steps = 0;
		// With no sample the count stays 0; a float total is rounded to the nearest whole step.
		if (obj.stepSample != null) {
			steps = Math.round(obj.stepSample.getValue());
		}
		int goal = obj.goal;

		// Progress is steps over goal, clamped to 0..1: 4500 steps against a goal of 6000 gives
		// 0.75, and 9000 steps gives 1.
		float progress = Math.max(0f, Math.min(1f, (float)steps / goal));
		if (simplified) {
			updateSimplifiedWidget(steps, goal);
		} else {
			// The animation runs when the change is animated and stops otherwise.
			updateWidget(steps, goal, progress, animate);
		}
	}

	private void updateWidget(int steps, int goal, float progress,
			boolean startAnimation) {
		// The progress is set before the animation is started or stopped.
		widget.setGoalProgress(progress);
		if (startAnimation) {
			widget.startAnimation();
		} else {
			widget.stopAnimation();
		}
		// Both numbers go through formatSteps and are joined with " / ", the same text the
		// simplified panel shows.
		String text = formatSteps(steps) + " / " + formatSteps(goal);
		widget.setProgressText(text);
	}

	private void updateSimplifiedWidget(int steps, int goal) {
		String text = formatSteps(steps) + " / " + formatSteps(goal);
		simplifiedWidget.setProgressText(text);
	}

	/**
	 * Carries the step sample, which may be null, and the goal from a read method to
	 * showLoadedData, which casts the Object back.
	 */
	private static class DataObject {
		public FloatSample stepSample;
		public int goal;

		public DataObject(FloatSample stepSample, int goal) {
			this.stepSample = stepSample;
			this.goal = goal;
		}
	}
}
