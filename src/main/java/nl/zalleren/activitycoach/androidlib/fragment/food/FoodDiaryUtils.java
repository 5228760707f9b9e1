/*
 * Builds table rows for diary entries and shows each entry's value for the nutrient the user chose
 * in their preferences. It also runs database jobs that change those preferences. A PreferencesJob
 * applies its change to the cached preferences in its constructor, copies them into a new object
 * and writes that copy in runDatabaseJob. Listeners show a toast on failure, and the
 * nutrient-change listener broadcasts ACTION_FOOD_DIARY_CHANGED on success. ChangeNutrientJob
 * moves the preferred nutrient to the next one in the supported list.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferences;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferencesData;
import nl.zalleren.r2d2.dao.DatabaseConnection;

public class FoodDiaryUtils {
	/**
	 * The number of days to store in cache.
	 */
	public static final int CACHE_DAY_COUNT = 30;

	public static View createTableEntryView(Context context,
			FoodDiaryEntry entry, LinearLayout parent, boolean clickable,
			boolean even) {
		// Clickable rows use a separate layout.
		int layoutResId = (clickable ?
				R.layout.fragment_fooddiary_table_entry_clickable :
				R.layout.fragment_fooddiary_table_entry);
		View view = LayoutInflater.from(context).inflate(layoutResId, parent,
				false);
		TextView productTextView = view.findViewById(R.id.product);
		TextView quantityTextView = view.findViewById(R.id.quantity);
		TextView nutrientTextView = view.findViewById(R.id.nutrient);
		productTextView.setText(entry.getProductName());
		quantityTextView.setText(
				entry.getMeasureCount() + " " + entry.getMeasureName());
		double preferredValue = getPreferredNutrientValue(context, entry);
		String preferredStr = formatNutrientValue(preferredValue);
		nutrientTextView.setText(preferredStr);
		Resources res = context.getResources();
		// Only clickable rows get a background here, and even rows use a different drawable from
		// odd ones. Non-clickable rows keep the layout's own background.
		if (clickable && even) {
			view.setBackground(
					res.getDrawable(R.drawable.list_item_background_even));
		} else if (clickable) {
			view.setBackground(
					res.getDrawable(R.drawable.white_rect_ripple));
		}
		return view;
	}

	public static double getPreferredNutrientValue(Context context,
			FoodDiaryEntry entry) {
		// The preferences must already be set in the shared FoodDiaryState before this is called.
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
		FoodDiaryPreferencesData prefs =
				state.getPreferences().getDataObject();
		String nutrientUnit = prefs.getNutrientUnit();
		switch (nutrientUnit) {
			case "kilocalories":
				return entry.getKilocalories();
			case "carbohydrates":
				return entry.getCarbohydrates();
		}
		// Any unit other than the two handled cases fails here instead of showing a wrong value.
		throw new RuntimeException("Nutrient not supported: " +
				nutrientUnit);
	}

	public static String formatNutrientValue(double value) {
		// One decimal place in the default locale, so 123.456 gives "123.5" and 0.04 gives "0.0".
		DecimalFormat format = new DecimalFormat("0.0");
		return format.format(value);
	}

	private static void runUpdatePreferences(DatabaseConnection conn,
			String project, FoodDiaryPreferences preferences)
			throws DatabaseException {
		// Writes the whole preferences object to the "food_diary_prefs" table.
		DatabaseLoader.initSampleDatabase(conn, project).update(
				"food_diary_prefs", preferences);
	}

	public static abstract class PreferencesJob
			extends DatabaseJob<Object> {
		private FoodDiaryPreferences newPrefs;

		public PreferencesJob(Context context, String project,
				String user, UpdatePreferencesRunner updateRunner) {
			super(project, user);
			FoodDiaryState state =
					FoodDiaryFragment.getFoodDiaryState(context);
			// The change is made to the cached preferences on the calling thread before the job
			// runs. Nothing here reverts it if the later write fails. The job then writes a
			// separately created copy rather than the cached object.
			updateRunner.updatePreferences(state.getPreferences()
					.getDataObject());
			newPrefs = new FoodDiaryPreferences();
			newPrefs.copyFrom(state.getPreferences());
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String project, String user) throws DatabaseException {
			runUpdatePreferences(conn, project, newPrefs);
			return null;
		}
	}

	public static abstract class PreferencesJobListener
			implements DatabaseJobListener<Object> {
		private MainActivity activity;

		public PreferencesJobListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			// Both failure callbacks show the same generic toast. Cancellation shows nothing, and
			// onSuccess is left to subclasses.
			ToastManager.showToast(activity, I18n.t(activity, "unexpected_error"),
					ToastManager.LENGTH_SHORT);
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			ToastManager.showToast(activity, I18n.t(activity, "unexpected_error"),
					ToastManager.LENGTH_SHORT);
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
		}
	}

	public interface UpdatePreferencesRunner {
		void updatePreferences(FoodDiaryPreferencesData prefs);
	}

	private static void runChangeNutrient(FoodDiaryPreferencesData prefs) {
		List<String> units = FoodDiaryPreferencesData.NUTRIENTS;
		// Advances to the next unit and wraps around at the end. With two units, index 1 gives
		// (1+1)%2 = 0. An unknown unit gives index -1, which becomes 0, the first unit.
		int index = units.indexOf(prefs.getNutrientUnit());
		prefs.setNutrientUnit(units.get((index+1) % units.size()));
	}

	private static void onChangeNutrientCompleted(Context context) {
		LocalBroadcastManager manager =
				LocalBroadcastManager.getInstance(context);
		// Receivers registered for this action learn that the nutrient changed, so they can
		// redraw.
		manager.sendBroadcast(
				new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED));
	}

	public static class ChangeNutrientJob extends PreferencesJob {
		public ChangeNutrientJob(Context context, String project,
				String user) {
			super(context, project, user,
					prefs -> runChangeNutrient(prefs));
		}
	}

	public static class ChangeNutrientJobListener
			extends PreferencesJobListener {
		/**
		 * A separate field is kept because the parent's activity field is private.
		 */
		private MainActivity activity;

		public ChangeNutrientJobListener(MainActivity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onChangeNutrientCompleted(activity);
		}
	}
}
