package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * A utility fragment for displaying CalendarView as a dialog.
 */
public class CalendarFragment extends ActivityCoachFragment {

	public static final String ARG_SELECTED_DATE = "selectedDate";

	private CalendarView calendarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.setFillViewport(true);

		ViewGroup.LayoutParams fragmentLayoutParams =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

		CalendarFragmentView fragmentView =
				new CalendarFragmentView(getContext());
		fragmentView.setPreferredTopCenter(getPreferredTopCenter());
		fragmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFragmentClick();
			}
		});

		Bundle args = getArguments();
		calendarView = fragmentView.getCalendarView();
		// Today comes from the device clock here, and onDateChanged keeps it current afterwards.
		calendarView.setToday(new LocalDate());

		LocalDate selectedDate = null;
		// The argument must be in yyyy-MM-dd format; any other text makes parseLocalDate throw
		// IllegalArgumentException.
		if (args != null && args.containsKey(ARG_SELECTED_DATE)) {
			selectedDate = DateTimeFormat.forPattern("yyyy-MM-dd")
					.parseLocalDate(args.getString(ARG_SELECTED_DATE));
			calendarView.setSelectedDate(selectedDate);
		}
		// The view jumps to the selected month only on first creation, not when restored from
		// saved state.
		if (savedInstanceState == null && selectedDate != null) {
			calendarView.showMonth(selectedDate);
		}
		calendarView.setOnDateClickListener(
				new CalendarView.OnDateClickListener() {
					@Override
					public void onDateClick(CalendarView view, LocalDate date) {
						postDateClickHandler(date);
					}
				});

		scrollView.addView(fragmentView, fragmentLayoutParams);

		addOnDateChangedListener(new ActivityCoachFragment.OnDateChangedListener() {
			@Override
			public void onDateChanged(LocalDate newDate) {
				CalendarFragment.this.onDateChanged(newDate);
			}
		});

		return scrollView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reader is applied again on every resume; null means no dates are marked.
		calendarView.setDataMarkReader(
				getDataMarkReader());
	}

	public CalendarView getCalendarView() {
		return calendarView;
	}

	private void onDateChanged(LocalDate newDate) {
		calendarView.setToday(newDate);
	}

	/**
	 * A click on the overlay cancels any pending date click handler before closing.
	 */
	private void onFragmentClick() {
		cancelClickHandler();
		getFragmentManager().popBackStack();
	}

	/**
	 * Date clicks go through postClickHandler, so an overlay click that comes first can still
	 * cancel them.
	 */
	private void postDateClickHandler(LocalDate date) {
		postClickHandler(new Runnable() {
			@Override
			public void run() {
				runDateClick(date);
			}
		});
	}

	/**
	 * onDateClick runs before the back stack is popped.
	 */
	private void runDateClick(LocalDate date) {
		onDateClick(date);
		getFragmentManager().popBackStack();
	}

	/**
	 * Returns the data mark reader for the calendar. This may be null if there
	 * is no data mark reader.
	 *
	 * @return The data mark reader or null.
	 */
	protected CalendarDataMarkReader getDataMarkReader() {
		return null;
	}

	/**
	 * The preferred top center of the calendar view. Returns null for default
	 * behavior.
	 *
	 * @return the location [x,y] or null.
	 */
	protected int[] getPreferredTopCenter() {
		return null;
	}

	/**
	 * Called when a date is clicked in the calendar.
	 *
	 * @param date the date that was clicked.
	 */
	protected void onDateClick(LocalDate date) {
	}
}
