/*
 * Shows one button per food database, labelled with its country, and on a tap stores the chosen
 * database ID in the food diary preferences through a database job posted by this fragment. On
 * success it broadcasts inside the app that the food database changed. The saving flag blocks
 * further taps from the moment a job is posted until its listener reports success, cancellation,
 * an IO exception or a database exception.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;

/**
 * Lets the user choose the food database by country. The choice is saved in the food diary
 * preferences, and then the food diary is told to load the food database.
 */
public class FoodDiaryCountryFragment extends ActivityCoachFragment {
	/**
	 * The food databases (asset directories fooddb/&lt;id&gt;) with their country.
	 */
	private static final String[][] FOOD_DATABASES = {
			{ "nl_nevo", "NL" },
			{ "pt_insa_tca", "PT" }
	};

	/**
	 * Set before a job is posted and cleared in each of the four listener callbacks below, so only
	 * one save runs at a time.
	 */
	private boolean saving = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fooddiary_country,
				container, false);
		Context context = getContext();
		// If the project main fragment is not visible, the layout is returned without a title or
		// country buttons.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		TextView titleView = view.findViewById(R.id.title);
		titleView.setText(I18n.t(context, "food"));
		LinearLayout countryList = view.findViewById(R.id.country_list);
		for (String[] foodDb : FOOD_DATABASES) {
			String foodDbId = foodDb[0];
			Button button = new Button(context);
			// A locale with an empty language and only a country code gives the country's name in
			// the device's default locale, so "NL" shows the name of the Netherlands in the user's
			// language.
			button.setText(new Locale("", foodDb[1]).getDisplayCountry());
			// foodDbId is a new local in each loop iteration, so each button's lambda passes its
			// own database ID.
			button.setOnClickListener(v -> onCountryClick(foodDbId));
			countryList.addView(button, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}

	private void onCountryClick(String foodDbId) {
		if (saving) return;
		saving = true;
		MainActivity activity = (MainActivity)getActivity();
		AppState state = AppState.getInstance();
		// The lambda changes only the food database ID in the preferences of the current project
		// and user.
		FoodDiaryUtils.PreferencesJob job = new FoodDiaryUtils.PreferencesJob(
				activity, state.getProject().getCode(), state.getUserid(),
				prefs -> prefs.setFoodDbId(foodDbId)) {};
		postDatabaseJob(job, new FoodDiaryUtils.PreferencesJobListener(
				activity) {
			@Override
			public void onSuccess(DatabaseJob<Object> job, Object result) {
				saving = false;
				// Sent only after the preferences were saved, so a receiver that loads the food
				// database reads the new choice.
				LocalBroadcastManager.getInstance(activity).sendBroadcast(
						new Intent(FoodDiaryFragment.ACTION_FOOD_DATABASE_CHANGED));
			}

			@Override
			public void onCancelled(DatabaseJob<Object> job) {
				saving = false;
			}

			@Override
			public void onIOException(DatabaseJob<Object> job, IOException e) {
				// The flag is cleared before the inherited error handling, so the user can tap a
				// country again to retry.
				saving = false;
				super.onIOException(job, e);
			}

			@Override
			public void onDatabaseException(DatabaseJob<Object> job,
					DatabaseException e) {
				saving = false;
				super.onDatabaseException(job, e);
			}
		});
	}
}
