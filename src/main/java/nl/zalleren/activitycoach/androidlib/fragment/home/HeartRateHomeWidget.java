/*
 * Supplies the resting heart rate tile on the home screen and the day chart fragment behind it.
 * getWidget builds and caches one HomeSummaryPanel, and showLoadedData later reads that panel's
 * context and writes the value into it, so getWidget must run before showLoadedData.
 * getDataSourceType picks a source for a day. readLocalData then queries the local sample
 * database, and readRemoteData queries the R2D2 client. Either way the result is one
 * FitbitHeartRateDaySample or null, which showLoadedData parses into a beats-per-minute figure for
 * the tile.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.heartrate.HeartRateDayChartFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.HomeSummaryPanel;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuTopIconVisibility;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitHeartRateDayValue;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class HeartRateHomeWidget implements GeneralHomeWidget {
	private MainMenuIconInfo menuIcon;
	private HomeSummaryPanel widget = null;

	public HeartRateHomeWidget() {
		MainMenuTopIconVisibility topIcons = new MainMenuTopIconVisibility();
		topIcons.setSensorVisible(true);
		topIcons.setNotificationVisible(true);
		topIcons.setSettingsVisible(true);
		menuIcon = new MainMenuIconInfo("heart_rate", R.drawable.icon_menu_heartrate, topIcons);
	}

	@Override
	public View getWidget(Context context) {
		// The panel is built once and reused, so later calls ignore the passed context and return
		// the first panel.
		if (widget != null) {
			return widget;
		}
		Resources res = context.getResources();
		widget = new HomeSummaryPanel(context);
		widget.setDrawable(ResourcesCompat.getDrawable(res,
				R.drawable.icon_home_summary_heartrate, null));
		String moduleName = I18n.ts(context, "resting_heart_rate__short");
		// Only the first character is upper-cased, so the translation must not be empty or
		// substring throws.
		moduleName = moduleName.substring(0, 1).toUpperCase() +
				moduleName.substring(1);
		widget.setModuleName(moduleName);
		return widget;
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
		return new HeartRateDayChartFragment(fragmentContainerId, date);
	}

	@Override
	public DataSourceType getDataSourceType(LocalDate date,
	LocalDate currentDate) {
		// Local data covers the last seven days up to today inclusive: with currentDate on day 10,
		// days 3 to 10 are read locally, while day 2 and day 11 go to the remote server.
		if (!date.isBefore(currentDate.minusDays(7)) && !date.isAfter(currentDate)) {
			return DataSourceType.LOCAL_DB;
		} else {
			return DataSourceType.REMOTE_DB;
		}
	}

	@Override
	public Object readLocalData(DatabaseConnection conn, String project,
			String userId, LocalDate date) throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(conn, project);
		// The day runs from its own midnight to the next one, and both bounds use the same
		// fixed-width timestamp pattern. The half-open range, at least start and below end, keeps
		// a sample stamped at the next midnight out.
		LocalDateTime start = date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime end = date.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));
		DatabaseCriteria.And criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", userId),
				new DatabaseCriteria.GreaterEqual("localTime",
				start.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
				end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Only one sample is read for the day.
		return database.selectOne(new FitbitHeartRateDaySampleTable(), criteria, null);
	}

	@Override
	public Object readRemoteData(R2D2Client client, String project,
			String userId, LocalDate date) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		FitbitHeartRateDaySampleTable table = new FitbitHeartRateDaySampleTable();
		// Asking for date to date plus one day covers that single day. Only the first returned
		// record is used, and an empty list becomes null, as on the local path.
		List<FitbitHeartRateDaySample> samples = client.getRecords(project,
				table.getName(), userId, date, date.plusDays(1),
				table.getDataClass(), false);
		return samples.isEmpty() ? null : samples.get(0);
	}

	@Override
	public void showLoadedData(LocalDate date, Object data, boolean animate) {
		// Uses the cached panel's context, so getWidget must have run first.
		Context context = widget.getContext();
		FitbitHeartRateDaySample sample = (FitbitHeartRateDaySample)data;
		// bpm stays 0 when there is no sample or its value fails to parse, so the tile then shows
		// the value 0.
		int bpm = 0;
		if (sample != null) {
			try {
				// The sample stores its day summary as a JSON string, which is parsed into
				// FitbitHeartRateDayValue to reach the resting rate.
				FitbitHeartRateDayValue value = JsonMapper.parse(sample.getValue(),
						FitbitHeartRateDayValue.class);
				bpm = value.getRestingHeartRate();
			} catch (ParseException ex) {
				// A parse failure is logged and the user sees a short toast, but the progress text
				// below is still set.
				AppComponents.getLogger(getClass().getSimpleName()).info("Parse error: " +
						ex.getMessage(), ex);
				showUnexpectedError();
			}
		}
		String text = I18n.ts(context, "resting_heart_rate_bpm_value");
		// The translated string is a format pattern that takes the bpm as its argument.
		text = String.format(text, bpm);
		widget.setProgressText(text);
	}

	private void showUnexpectedError() {
		// Casts the panel's context to MainActivity, so the panel must have been created with that
		// activity as its context.
		MainActivity activity = (MainActivity)widget.getContext();
		String text = I18n.t(activity, "unexpected_error");
		ToastManager.showToast(activity, text, ToastManager.LENGTH_SHORT);
	}
}
