/*
 * Logbook calendar screen: limits the selectable days to the logbook fragment's window around
 * today and sends day clicks to that fragment so it loads that day. Setup happens in
 * onActivityCreated, and only when the project's main fragment is visible. Until then project and
 * logbookFragment stay null, so getDataMarkReader returns null and updateToday and onDateClick do
 * nothing. onResume and the date-change listener both refresh the range.
 */
package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import android.os.Bundle;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.view.calendar.CalendarDataMarkReader;
import nl.zalleren.activitycoach.androidlib.view.calendar.CalendarFragment;

import org.joda.time.LocalDate;

public class LogbookCalendarFragment extends CalendarFragment {
	private LogbookFragment logbookFragment = null;
	private String project = null;
	private String userid = null;

	@Override
	protected CalendarDataMarkReader getDataMarkReader() {
		// Without a project there is nothing to query, so no data marks are read.
		if (project == null)
			return null;
		return new LogbookCalendarDataMarkReader(this, project, userid);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return;
		AppState state = AppState.getInstance();
		project = state.getProject().getCode();
		userid = state.getUserid();
		// The logbook fragment is looked up through the main activity, so this fragment must sit
		// in a MainActivity.
		logbookFragment = ((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(LogbookFragment.class);
		addOnDateChangedListener(this::updateToday);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The current date in the default time zone, so the range is refreshed whenever the screen
		// returns.
		LocalDate today = new LocalDate();
		updateToday(today);
	}

	private void updateToday(LocalDate today) {
		if (logbookFragment == null) return;
		LocalDate earliest = today.minusDays(logbookFragment.getMaxPrevDays());
		// The upper bound is maxNextDays + 1 days ahead. For example, with maxPrevDays 14 and
		// maxNextDays 0 the range is today minus 14 days to tomorrow.
		LocalDate latest = today.plusDays(logbookFragment.getMaxNextDays() + 1);
		getCalendarView().setSelectableRange(new LocalDate[] {
				earliest, latest
		});
	}

	@Override
	protected void onDateClick(LocalDate date) {
		if (logbookFragment != null)
			logbookFragment.loadDate(date);
	}
}
