package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;

import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.FillWidthGridLayout;

import org.joda.time.LocalDate;

/**
 * Shows an overview of all months in one year. Each month can optionally be marked
 * as containing data (set by calling {@link #setMonthsWithData(int, Collection)}).
 * If a {@link CalendarView} and a {@link CalendarDataMarkReader} are set through
 * {@link #setCalendarView(CalendarView)} and {@link #setDataMarkReader(CalendarDataMarkReader)},
 * a request to read this data will be made when you call {@link #requestMonthsWithData()}.
 * 
 * <p>A range of dates can be selectable. Month cells outside this range are
 * marked as not selectable (see {@link CalendarMonthCellView}) and don't
 * respond to clicks.</p>
 * 
 * <p>When a month cell is clicked an {@link OnMonthClickListener#onMonthClick(YearCalendarView, int, int)}
 * event will be fired (use {@link #setOnMonthClickListener(OnMonthClickListener)} to
 * set a click listener).</p>
 */
public class YearCalendarView extends FrameLayout {
	/**
	 * Stays 0 until setCurrentYear is called, so calling setToday or setSelectableRange first lays
	 * out the cells for year 0.
	 */
	private int currentYear = 0;
	private LocalDate today = null;
	private LocalDate[] selectableRange = null;
	/**
	 * Holds month numbers 1-12 for currentYear only. It is replaced, not cleared, when the year
	 * changes, and getMonthsWithData returns this same collection.
	 */
	private Collection<Integer> monthsWithData = new ArrayList<>();
	
	private FillWidthGridLayout monthGrid;
	
	private CalendarView calendarView = null;
	private CalendarDataMarkReader dataMarkReader = null;
	private OnMonthClickListener onMonthClickListener = null;
	
	public YearCalendarView(Context context) {
		super(context);
		init(context);
	}

	public YearCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public YearCalendarView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutParams gridParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		monthGrid = createMonthGrid(context);
		addView(monthGrid, gridParams);
	}
	
	private FillWidthGridLayout createMonthGrid(Context context) {
		FillWidthGridLayout monthGrid = new FillWidthGridLayout(context);
		// 3 columns for 12 cells gives a 4x3 grid.
		monthGrid.setColumnCount(3);
		// Only the month name is formatted, so the year of this date does not matter here.
		LocalDate month = new LocalDate().withMonthOfYear(1)
				.withDayOfMonth(1);
		I18nDateFormatter monthFormatter = new I18nDateFormatter(
				context, "MMMM");
		for (int i = 0; i < 12; i++) {
			CalendarMonthCellView cellView = new CalendarMonthCellView(context);
			cellView.setText(monthFormatter.format(month));
			// Children are added January to December. loadCurrentYear relies on child index i
			// being month i+1.
			monthGrid.addView(cellView);
			month = month.plusMonths(1);
		}
		return monthGrid;
	}
	
	/**
	 * Sets a calendar view object. If this is set together with
	 * {@link #setDataMarkReader(CalendarDataMarkReader)}, a request
	 * to load data mark information can be made for each month in this
	 * view.
	 * 
	 * @param calendarView the calendar view, or null
	 */
	public void setCalendarView(CalendarView calendarView) {
		this.calendarView = calendarView;
	}
	
	/**
	 * Sets a data mark reader. If this is set together with
	 * {@link #setCalendarView(CalendarView)}, a request to load
	 * and display data mark information can be made for each month
	 * in this view.
	 * 
	 * @param dataMarkReader the data mark reader, or null
	 */
	public void setDataMarkReader(CalendarDataMarkReader dataMarkReader) {
		this.dataMarkReader = dataMarkReader;
	}
	
	/**
	 * Sets an event listener that will be triggered after a cell is clicked
	 * in this view.
	 * 
	 * @param onMonthClickListener the event listener, or null
	 */
	public void setOnMonthClickListener(OnMonthClickListener onMonthClickListener) {
		this.onMonthClickListener = onMonthClickListener;
	}
	
	/**
	 * Sets today's date, so the month containing it can be marked.
	 * 
	 * @param today today's date
	 */
	public void setToday(LocalDate today) {
		this.today = today;
		loadCurrentYear();
	}
	
	/**
	 * Sets the year that should be shown in this view.
	 * 
	 * @param currentYear the year
	 */
	public void setCurrentYear(int currentYear) {
		this.currentYear = currentYear;
		// Old marks are cleared so the previous year's data never shows on the new year.
		monthsWithData = new ArrayList<>();
		// currentYear must already be set: the request passes it, and setMonthsWithData drops
		// replies for any other year. A reply given during this call still gets through.
		requestMonthsWithData();
		loadCurrentYear();
	}
	
	/**
	 * Returns the year that is currently being shown in this view.
	 * 
	 * @return the year
	 */
	public int getCurrentYear() {
		return currentYear;
	}
	
	/**
	 * Defines the range that is selectable in this calendar view.
	 * The selectable range consists of two dates: the start date
	 * (inclusive) and the end date (exclusive).
	 * 
	 * @param selectableRange a range with two dates, or null
	 */
	public void setSelectableRange(LocalDate[] selectableRange) {
		this.selectableRange = selectableRange;
		loadCurrentYear();
	}
	
	/**
	 * Requests to load the months that have data for the year that
	 * is currently being shown. If {@link #setCalendarView(CalendarView)}
	 * and {@link #setDataMarkReader(CalendarDataMarkReader)} are set,
	 * the data mark reader will be instructed to load this information.
	 */
	public void requestMonthsWithData() {
		if (calendarView != null && dataMarkReader != null) {
			dataMarkReader.requestMonthsWithData(calendarView, currentYear);
		}
	}
	
	private void loadCurrentYear() {
		LocalDate month = new LocalDate(currentYear, 1, 1);
		for (int i = 0; i < 12; i++) {
			// Assumes the grid still holds exactly the 12 cells built by createMonthGrid, in month
			// order.
			CalendarMonthCellView cellView = (CalendarMonthCellView) monthGrid.getChildAt(i);
			setCellMonth(cellView, month);
			month = month.plusMonths(1);
		}		
	}
	
	/**
	 * Returns the months that are marked as "have data" for the currently
	 * shown year. If {@link #setDataMarkReader(CalendarDataMarkReader)} is
	 * set, the data mark reader needs to submit this information by calling
	 * {@link #setMonthsWithData(int, Collection)}.
	 * 
	 * @return a collection with month numbers [1-12] or an empty collection
	 */
	public Collection<Integer> getMonthsWithData() {
		return monthsWithData;
	}
	
	/**
	 * Sets which months in the given year are marked as "have data". If
	 * the year doesn't equal the currently shown year, this info will be
	 * ignored. Otherwise the specified months will immediately be marked
	 * in the calendar view.
	 * 
	 * @param year the year
	 * @param months a collection with month numbers [1-12] or an empty
	 * collection
	 */
	public void setMonthsWithData(int year, Collection<Integer> months) {
		// Late replies for a year no longer shown are dropped here.
		if (year != currentYear) {
			return;
		}
		monthsWithData = months;
		loadCurrentYear();
	}
	
	private void setCellMonth(CalendarMonthCellView cellView,
			final LocalDate month) {
		// Cells always represent the first day of a month, so today is moved to day 1 before
		// comparing.
		cellView.setHasToday(today != null &&
				today.withDayOfMonth(1).isEqual(month));
		cellView.setHasDataMark(monthsWithData.contains(
				month.getMonthOfYear()));
		
		LocalDate selStart = null, selEnd = null;
		if (selectableRange != null) {
			// A start date in the middle of a month still makes that whole month selectable.
			selStart = selectableRange[0].withDayOfMonth(1);
			// The end date is exclusive, so step back one day before taking its month. For
			// [2020-03-15, 2020-06-01) the last selectable month is May, not June.
			selEnd = selectableRange[1].minusDays(1).withDayOfMonth(1);
		}
		// A null range makes every month selectable.
		if (selectableRange == null || (!month.isBefore(selStart) &&
				!month.isAfter(selEnd))) {
			cellView.setSelectable(true);
			// The listener is rebuilt on every reload and captures this cell's month, so the click
			// reports the year now shown.
			cellView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onMonthClick(month.getYear(),
							month.getMonthOfYear());
				}
				
			});
		} else {
			cellView.setSelectable(false);
			cellView.setOnClickListener(null);
		}
		
		// Redraw, because the today, data mark and selectable states may have changed.
		cellView.invalidate();
	}

	private void onMonthClick(int year, int month) {
		if (onMonthClickListener != null) {
			onMonthClickListener.onMonthClick(this, year, month);
		}
	}
	
	public static interface OnMonthClickListener {
		
		/**
		 * Invoked after a month cell in the view is clicked.
		 * 
		 * @param view the view
		 * @param year year of the month that was clicked
		 * @param month month of the month that was clicked [1-12]
		 */
		public void onMonthClick(YearCalendarView view, int year, int month);
		
	}
	
}
