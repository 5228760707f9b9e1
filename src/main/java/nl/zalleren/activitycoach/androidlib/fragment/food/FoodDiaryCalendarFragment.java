/*
 * A calendar that marks days with food diary entries and forwards a tapped day to the
 * FoodDiaryHomeFragment found in the main activity. The project, user and that fragment are filled
 * in by onActivityCreated, but only when the project main fragment is visible. Until then
 * getDataMarkReader returns null, and updateToday and onDateClick do nothing. The selectable range
 * is refreshed on resume and whenever the calendar reports a date change.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.os.Bundle;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.view.calendar.CalendarDataMarkReader;
import nl.zalleren.activitycoach.androidlib.view.calendar.CalendarFragment;

import org.joda.time.LocalDate;

public class FoodDiaryCalendarFragment extends CalendarFragment {
	private FoodDiaryHomeFragment foodFragment = null;

	private String project = null;
	private String user = null;

	@Override
	protected CalendarDataMarkReader getDataMarkReader() {
		if (project == null) {
			// No reader exists until onActivityCreated has set the project code.
			return null;
		}
		return new FoodDiaryCalendarDataMarkReader(this, project, user);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) {
			return;
		}

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();

		// The cast requires the hosting activity to be a MainActivity.
		foodFragment = ((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(FoodDiaryHomeFragment.class);

		addOnDateChangedListener(this::updateToday);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateToday(new LocalDate());
	}

	private void updateToday(LocalDate now) {
		if (foodFragment == null) {
			return;
		}

		// The range runs from 29 days before now to the day after; e.g. now on day 30 gives days 1
		// and 31.
		LocalDate from = now.minusDays(29);
		LocalDate to = now.plusDays(1);

		getCalendarView().setSelectableRange(new LocalDate[] { from, to });
	}

	@Override
	protected void onDateClick(LocalDate date) {
		if (foodFragment != null) {
			// Passes the tapped date together with today's date.
			foodFragment.loadDate(date, new LocalDate());
		}
	}
}
