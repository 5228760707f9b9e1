/*
 * Home widget that shows one day's food diary total, summing either carbohydrates or kilocalories
 * depending on the user's saved nutrient unit. For a day from 29 days ago up to today it reads
 * preferences and entries from the local sample database, and for other days from the R2D2 server.
 * Both readers wrap their result in FoodData, which showLoadedData sums and formats into the
 * panel. The panel is created once by getWidget and reused. createFragment builds the configured
 * diary fragment by reflection. No database tables are watched for live updates.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.ReflectionUtils;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.food.FoodDiaryFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.HomeSummaryPanel;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuTopIconVisibility;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntryTable;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferences;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferencesData;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferencesTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class FoodDiaryHomeWidget implements GeneralHomeWidget {
	private HomeSummaryPanel widget = null;
	private Class<? extends FoodDiaryFragment> fragmentClass;
	private MainMenuIconInfo menuIcon;
	
	public FoodDiaryHomeWidget(
			Class<? extends FoodDiaryFragment> fragmentClass) {
		this.fragmentClass = fragmentClass;
		MainMenuTopIconVisibility iconVisibility =
				new MainMenuTopIconVisibility();
		iconVisibility.setSensorVisible(false);
		iconVisibility.setNotificationVisible(true);
		iconVisibility.setSettingsVisible(true);
		// The name "nutrition" is also what openModule(String) matches to open this module.
		menuIcon = new MainMenuIconInfo("nutrition",
				R.drawable.icon_menu_nutrition, iconVisibility);
	}
	
	@Override
	public View getWidget(Context context) {
		// The panel is cached, so later calls return the same view with the context of the first
		// call.
		if (widget != null) {
			return widget;
		}
		
		Resources res = context.getResources();
		widget = new HomeSummaryPanel(context);
		Drawable iconDrawable = ResourcesCompat.getDrawable(
				res, R.drawable.icon_home_summary_nutrition, null);
		widget.setDrawable(iconDrawable);
		
		String moduleName = I18n.ts(context, "food");
		widget.setModuleName(moduleName);
		return widget;
	}
	
	@Override
	public MainMenuIconInfo getMainMenuIconInfo() {
		return menuIcon;
	}
	
	@Override
	public ActivityCoachFragment createFragment(int fragmentContainerId,
			LocalDate date) {
		// The container id and day are not used; the fragment comes from the class's no-argument
		// constructor, and reflection failures are rethrown unchecked.
		try {
			ActivityCoachFragment fragment =
					ReflectionUtils.newInstance(fragmentClass);
			return fragment;
		}
		catch (InstantiationException|InvocationTargetException e) {
			throw new RuntimeException("Failed to create fragment: " +
					e.getMessage(), e);
		}
	}
	
	@Override
	public DataSourceType getDataSourceType(LocalDate date, LocalDate today) {
		// Local data covers today and the 29 days before it, 30 days in all. If today is day 30,
		// day 1 is local while day 0 and any future day are remote.
		if (!date.isBefore(today.minusDays(29)) && !date.isAfter(today)) {
			return DataSourceType.LOCAL_DB;
		}
		else {
			return DataSourceType.REMOTE_DB;
		}
	}
	
	@Override
	public Object readLocalData(DatabaseConnection database,
			String project, String user, LocalDate date)
			throws DatabaseException {
		Database sampleDb = DatabaseLoader.initSampleDatabase(database,
				project);
		
		// Preferences are looked up by user only and may be null when none are stored.
		FoodDiaryPreferences prefs = sampleDb.selectOne(
				new FoodDiaryPreferencesTable(),
				new DatabaseCriteria.Equal("user", user), null);
		// Selects entries from midnight up to but not including the next midnight, comparing
		// localTime with timestamps in the "yyyy-MM-dd'T'HH:mm:ss.SSS" format.
		LocalDateTime start = date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime end = start.plusDays(1);
		DatabaseCriteria crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						start.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		List<FoodDiaryEntry> entries = sampleDb.select(
				new FoodDiaryEntryTable(), crit, 0, null);
		return new FoodData(prefs, entries);
	}
	
	@Override
	public Object readRemoteData(R2D2Client client, String project,
			String user, LocalDate date) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		FoodDiaryPreferencesTable table = new FoodDiaryPreferencesTable();
		List<FoodDiaryPreferences> l = client.getRecords(project,
				table.getName(), user, table.getDataClass(), false);
		// Only the first preferences record is used; none gives null, as in the local path.
		FoodDiaryPreferences prefs = (l.isEmpty() ? null : l.get(0));
		
		FoodDiaryEntryTable entryTable = new FoodDiaryEntryTable();
		// Requests the user's entries from the day up to the next day.
		List<FoodDiaryEntry> entries = client.getRecords(
				project, entryTable.getName(), user, date, date.plusDays(1),
				entryTable.getDataClass(), false);
		return new FoodData(prefs, entries);
	}
	
	@Override
	public void showLoadedData(LocalDate date, Object data,
			boolean animate) {
		FoodData foodData = (FoodData)data;
		// Without preferences the first entry of NUTRIENTS is the unit; a unit other than
		// carbohydrates or kilocalories leaves the total at 0.
		String valueUnit = FoodDiaryPreferencesData.NUTRIENTS.get(0);
		if (foodData.prefs != null) {
			valueUnit = foodData.prefs.getDataObject().getNutrientUnit();
		}
		double value = 0;
		for (FoodDiaryEntry e : foodData.entries) {
			if (valueUnit.equals("carbohydrates")) {
				value += e.getCarbohydrates();
			}
			else if (valueUnit.equals("kilocalories")) {
				value += e.getKilocalories();
			}
		}
		
		// Relies on getWidget having created the panel before data is shown.
		Context context = widget.getContext();
		// The string key depends on the unit, for example "food_nutrient_kilocalories_value", and
		// is used as the format string for the number.
		String valueString = I18n.ts(context,
				"food_nutrient_" + valueUnit + "_value");
		// Rounds before formatting, so 1234.6 becomes 1235 and is shown as "1 235".
		String valueStr = formatValue((int)Math.round(value));
		String text = String.format(valueString, valueStr);
		widget.setProgressText(text);
	}
	
	private String formatValue(int value) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		// US symbols with a space as the grouping separator make the number format the same in
		// every locale.
		symbols.setGroupingSeparator(' ');
		DecimalFormat formatter = new DecimalFormat("#,###", symbols);
		return formatter.format(value);
	}
	
	@Override
	public List<String> getUpdateDatabaseTables() {
		// Null means no table changes trigger a reload of this widget.
		return null;
	}
	
	/**
	 * Holder passed as the untyped data object from readLocalData or readRemoteData to
	 * showLoadedData.
	 */
	private static class FoodData {
		public FoodDiaryPreferences prefs;
		public List<FoodDiaryEntry> entries;
		
		public FoodData(FoodDiaryPreferences prefs,
				List<FoodDiaryEntry> entries) {
			this.prefs = prefs;
			this.entries = entries;
		}
	}
}
