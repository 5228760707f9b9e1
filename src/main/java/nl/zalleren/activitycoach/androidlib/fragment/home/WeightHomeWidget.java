/*
 * Supplies the home-screen body-weight tile: a panel with icon and label, a menu icon, a week
 * chart fragment, and the weight of one day. Dates within the last 30 days are read from the local
 * sample database, and other dates from the remote client. Both paths fetch manual entries and
 * Withings scale samples for the day and merge them with WeightUtils.getDayWeight. showLoadedData
 * then unboxes the result as an Integer in grams and shows it in kilograms.
 * getUpdateDatabaseTables lists manual_weight as the table this widget cares about.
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
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.weight.WeightUtils;
import nl.zalleren.activitycoach.androidlib.fragment.weight.WeightWeekChartFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.HomeSummaryPanel;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuTopIconVisibility;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.weight.ManualWeightTable;
import nl.zalleren.r2d2.client.sensor.nokiascale.WithingsWeightSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class WeightHomeWidget implements GeneralHomeWidget {
	private HomeSummaryPanel widget = null;
	private MainMenuIconInfo menuIcon;
	/**
	 * A fixed, single-entry list that is made once in the constructor and returned as is.
	 */
	private List<String> updateDatabaseTables;

	public WeightHomeWidget() {
		MainMenuTopIconVisibility visibility = new MainMenuTopIconVisibility();
		visibility.setSensorVisible(true);
		visibility.setNotificationVisible(true);
		visibility.setSettingsVisible(true);
		menuIcon = new MainMenuIconInfo("weight", R.drawable.icon_menu_weight,
				visibility);
		// singletonList is immutable, so a caller that tries to add to the returned list gets an
		// UnsupportedOperationException.
		updateDatabaseTables = Collections.singletonList("manual_weight");
	}

	@Override
	public View getWidget(Context context) {
		// The panel is built once; a later call returns it unchanged, whatever its Context.
		if (widget != null) return widget;
		Resources res = context.getResources();
		widget = new HomeSummaryPanel(context);
		widget.setDrawable(ResourcesCompat.getDrawable(res,
				R.drawable.icon_home_summary_weight, null));
		// The label text comes from the localised string "body_weight".
		widget.setModuleName(I18n.ts(context, "body_weight"));
		return widget;
	}

	@Override
	public MainMenuIconInfo getMainMenuIconInfo() {
		return menuIcon;
	}

	@Override
	public ActivityCoachFragment createFragment(int fragmentContainerId,
			LocalDate date) {
		// Joda numbers Monday as 1 and Sunday as 7, so a Thursday (4) steps back 3 days and a
		// Monday stays put; the chart always opens on the week that holds the date.
		LocalDate monday = date.minusDays(date.getDayOfWeek() - 1);
		return new WeightWeekChartFragment(fragmentContainerId, monday);
	}

	@Override
	public DataSourceType getDataSourceType(LocalDate date,
			LocalDate today) {
		// With today as T, dates from T-30 through T inclusive are local; older or future dates go
		// remote.
		if (!date.isBefore(today.minusDays(30)) && !date.isAfter(today))
			return DataSourceType.LOCAL_DB;
		else
			return DataSourceType.REMOTE_DB;
	}

	@Override
	public Object readLocalData(DatabaseConnection connection, String project,
			String userid, LocalDate date) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		LocalDateTime fromTime = date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime toTime = fromTime.plusDays(1);
		// One criteria object is shared by both table queries, so manual and scale weights are
		// filtered by the same user and day window.
		DatabaseCriteria.And expression = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", userid),
				new DatabaseCriteria.GreaterEqual("localTime",
						fromTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						toTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Rows are filtered on localTime but ordered by utcTime.
		DatabaseSort[] sort = { new DatabaseSort("utcTime", true) };
		List manualWeights = db.select(new ManualWeightTable(),
				expression, 0, sort);
		List withingsWeights =
				db.select(new WithingsWeightSampleTable(), expression, 0, sort);
		return WeightUtils.getDayWeight(manualWeights, withingsWeights);
	}

	@Override
	public Object readRemoteData(R2D2Client client, String project,
			String userid, LocalDate date) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		ManualWeightTable manualWeightTable = new ManualWeightTable();
		// Both remote requests cover the date up to the start of the next day, matching the local
		// window.
		List manualWeights = client.getRecords(project,
				manualWeightTable.getName(), userid, date, date.plusDays(1),
				manualWeightTable.getDataClass(), false);
		WithingsWeightSampleTable weightTable =
				new WithingsWeightSampleTable();
		List withingsWeights = client.getRecords(project,
				weightTable.getName(), userid, date, date.plusDays(1),
				weightTable.getDataClass(), false);
		return WeightUtils.getDayWeight(manualWeights, withingsWeights);
	}

	@Override
	public void showLoadedData(LocalDate date, Object data,
			boolean animate) {
		Context context = widget.getContext();
		// The data must be a non-null Integer holding grams; a null would throw
		// NullPointerException on unboxing.
		int weight = (Integer)data;
		String text;
		String fmt = I18n.ts(context, "weight_kg");
		// Zero means no weight for the day and is shown as "?" in the same kg format.
		if (weight != 0) {
			DecimalFormat format = new DecimalFormat("0.0");
			// For example, 72400 grams becomes 72.4 and is formatted as "72.4".
			float weightKg = weight / 1000.0f;
			text = String.format(fmt, format.format(weightKg));
		} else
			text = String.format(fmt, "?");
		widget.setProgressText(text);
	}

	@Override
	public List<String> getUpdateDatabaseTables() {
		return updateDatabaseTables;
	}
}
