package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;

import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.FillWidthGridLayout;

import org.joda.time.LocalDate;

/**
 * Widget that shows a month calendar.
 */
public class MonthCalendarView extends LinearLayout {
	private LocalDate currentMonth = null;

	private LocalDate today = null;

	private LocalDate selectedDate = null;

	private LocalDate[] selectableRange = null;

	private Collection<LocalDate> datesWithData = new ArrayList<>();

	private CalendarView calendarView = null;

	private CalendarDataMarkReader dataMarkReader = null;

	private FillWidthGridLayout dateGrid;

	private OnDateClickListener onDateClickListener = null;

	public MonthCalendarView(Context context) {
		super(context);
		init(context);
	}

	public MonthCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MonthCalendarView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A header row sits above the 42-cell date grid, and both grids have 7 columns.
		addView(createHeaderGrid(context), params);
		addView(dateGrid = createDateGrid(context), params);
	}

	private FillWidthGridLayout createHeaderGrid(Context context) {
		FillWidthGridLayout headerGrid = new FillWidthGridLayout(context);
		headerGrid.setColumnCount(7);
		// Start at the Monday of this week so the "EEE" labels run Monday to Sunday. This matches
		// the date grid, which also starts on a Monday (Joda dayOfWeek 1).
		LocalDate date = new LocalDate(), monday = date.minusDays(date.getDayOfWeek()-1);
		I18nDateFormatter dateFormatter = new I18nDateFormatter(
				context, "EEE");
		for (int i=0; i<7; i++) {
			CalendarHeaderCellView view = new CalendarHeaderCellView(context);
			view.setText(dateFormatter.format(monday));
			headerGrid.addView(view);
			monday = monday.plusDays(1);
		}
		return headerGrid;
	}

	private FillWidthGridLayout createDateGrid(Context context) {
		FillWidthGridLayout dateGrid = new FillWidthGridLayout(context);
		dateGrid.setColumnCount(7);
		// Six rows of 7 cells cover any month counted from the Monday on or before its first day.
		for (int i=0; i<42; i++) {
			dateGrid.addView(new CalendarDateCellView(context));
		}
		return dateGrid;
	}

	/**
	 * Sets the calendar view which is passed to the data-mark reader.
	 * 
	 * @param calendarView the calendar view
	 */
	public void setCalendarView(CalendarView calendarView) {
		this.calendarView = calendarView;
	}

	/**
	 * Sets the data-mark reader.
	 * 
	 * @param reader the data mark reader
	 */
	public void setDataMarkReader(CalendarDataMarkReader reader) {
		this.dataMarkReader = reader;
	}

	/**
	 * Sets the listener that is called when one of the month dates is clicked.
	 * 
	 * @param listener the listener, can be null
	 */
	public void setOnDateClickListener(OnDateClickListener listener) {
		this.onDateClickListener = listener;
	}

	/**
	 * Sets today's date.
	 * 
	 * @param date today's date, can be null
	 */
	public void setToday(LocalDate date) {
		// setToday, setSelectedDate and setSelectableRange redraw at once, so currentMonth must
		// already be set.
		today = date;
		loadCurrentMonth();
	}

	public LocalDate getCurrentMonth() {
		return currentMonth;
	}

	/**
	 * Sets the current month. The day of month of the provided date is set
	 * to 1.
	 * 
	 * @param date the current month, may not be null
	 */
	public void setCurrentMonth(LocalDate date) {
		currentMonth = date.withDayOfMonth(1);
		// Marks of the previous month are cleared first so they are not drawn on the new grid
		// while the read is pending.
		datesWithData = new ArrayList<>();
		requestDatesWithData();
		loadCurrentMonth();
	}
	
	public LocalDate getSelectedDate() {
		return selectedDate;
	}

	/**
	 * Sets the selected date.
	 * 
	 * @param date the selected date, can be null
	 */
	public void setSelectedDate(LocalDate date) {
		selectedDate = date;
		loadCurrentMonth();
	}

	/**
	 * Sets the range of selectable dates. If this range is non-null, any dates
	 * outside of it are disabled. If it is null all dates are enabled.
	 *
	 * @param range an array with the start date of the range and the end date
	 *              of the range, or null to disable this feature. A date may
	 *              not be null.
	 */
	public void setSelectableRange(LocalDate[] range) {
		selectableRange = range;
		loadCurrentMonth();
	}
	
	/**
	 * Requests month dates with data from the data-mark reader.
	 */
	public void requestDatesWithData() {
		if (calendarView == null || dataMarkReader == null) return;
		// For March 2020 the first is a Sunday (dayOfWeek 7), so monday is 2020-02-24. The end is
		// 42 days later, 2020-04-06, and is excluded, which covers exactly the 42 cells.
		LocalDate monday = currentMonth.minusDays(currentMonth.getDayOfWeek()-1);
		LocalDate sunday = monday.plusWeeks(6);
		dataMarkReader.requestMonthDatesWithData(calendarView, currentMonth,
				monday, sunday);
	}
	
	/** Reloads the calendar with the current month. */
	private void loadCurrentMonth() {
		LocalDate date = currentMonth;
		LocalDate monday = date.minusDays(date.getDayOfWeek()-1);
		date = monday;
		for (int i=0; i<42; i++) {
			CalendarDateCellView cell = (CalendarDateCellView)
					dateGrid.getChildAt(i);
			setCellDate(cell, currentMonth, date);
			date = date.plusDays(1);
		}
	}

	public Collection<LocalDate> getDatesWithData() {
		return datesWithData;
	}

	public void setDatesWithData(LocalDate month,
			Collection<LocalDate> datesWithData) {
		// Reads finish later, so a result for a month that is no longer shown is dropped.
		if (!month.isEqual(currentMonth)) return;
		this.datesWithData = datesWithData;
		loadCurrentMonth();
	}

	private boolean hasDataMark(LocalDate date) {
		// This is a linear scan using isEqual, run once per cell (42 times per redraw).
		for (LocalDate markDate : datesWithData) {
			if (markDate.isEqual(date)) return true;
		}
		return false;
	}
	
	private void setCellDate(CalendarDateCellView cell, LocalDate currentMonth,
			final LocalDate date) {
		cell.setText(Integer.toString(date.getDayOfMonth()));
		cell.setIsToday(today != null && today.isEqual(date));
		// Comparing month numbers alone is enough, because the 42 days span at most three
		// consecutive months.
		cell.setIsOtherMonth(date.getMonthOfYear() !=
				currentMonth.getMonthOfYear());
		cell.setHasDataMark(hasDataMark(date));
		cell.setDateSelected(selectedDate != null && selectedDate.isEqual(date));
		// The range end is exclusive, so a date equal to selectableRange[1] is disabled.
		if (selectableRange != null && (date.isBefore(selectableRange[0]) ||
				!date.isBefore(selectableRange[1]))) {
			cell.setSelectable(false);
			cell.setOnClickListener(null);
		} else {
			cell.setSelectable(true);
			// Each redraw replaces the cell's listener, so a click reports the date the cell shows
			// now.
			cell.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onDateClick(date);
				}
			});
		}
		cell.invalidate();
	}

	private void onDateClick(LocalDate date) {
		if (onDateClickListener == null) return;
		onDateClickListener.onDateClick(this, date);
	}

	public interface OnDateClickListener {
		void onDateClick(MonthCalendarView view, LocalDate date);
	}
}
