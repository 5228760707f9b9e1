package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collection;

import nl.zalleren.activitycoach.androidlib.view.FillWidthGridLayout;

import org.joda.time.LocalDate;

/**
 * Widget that shows a block of 12 years.
 */
public class MultiYearCalendarView extends FrameLayout {
	/**
	 * Blocks start at a multiple of ALIGN_YEAR_COUNT and show YEAR_COUNT years. The 2020 block
	 * shows 2020 to 2031, so 2030 and 2031 also appear in the next block.
	 */
	public final static int ALIGN_YEAR_COUNT = 10;

	public final static int YEAR_COUNT = 12;

	private int currentStartYear;

	private LocalDate today = null;

	private LocalDate[] selectableRange = null;
	
	private Collection<Integer> yearsWithData = new ArrayList<Integer>();
	
	private CalendarView calendarView = null;
	
	private CalendarDataMarkReader dataMarkReader = null;
	
	private FillWidthGridLayout yearGrid;

	private OnYearClickListener onYearClickListener = null;

	public MultiYearCalendarView(Context context) {
		super(context);
		init(context);
	}

	public MultiYearCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MultiYearCalendarView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		yearGrid = createYearGrid(context);
		addView(yearGrid, params);
	}

	private FillWidthGridLayout createYearGrid(Context context) {
		FillWidthGridLayout yearGrid = new FillWidthGridLayout(context);
		yearGrid.setColumnCount(3);
		// Four rows of 3 give exactly YEAR_COUNT cells, which loadCurrentYearBlock reads by index
		// 0 to 11.
		for (int y=0; y<4; y++) {
			for (int x=0; x<3; x++) {
				yearGrid.addView(new CalendarYearCellView(context));
			}
		}
		return yearGrid;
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
	 * @param reader the data-mark reader
	 */
	public void setDataMarkReader(CalendarDataMarkReader reader) {
		this.dataMarkReader = reader;
	}

	/** Sets the listener that is called when one of the years is clicked. */
	public void setOnYearClickListener(OnYearClickListener listener) {
		this.onYearClickListener = listener;
	}

	/** Sets today's date. */
	public void setToday(LocalDate date) {
		this.today = date;
		loadCurrentYearBlock();
	}

	/** Sets the current year (aligned by ALIGN_YEAR_COUNT). */
	public void setCurrentYear(int year) {
		// For positive years, integer division rounds down: 2023 gives 2020.
		currentStartYear = year / ALIGN_YEAR_COUNT * ALIGN_YEAR_COUNT;
		yearsWithData = new ArrayList<Integer>();
		requestYearsWithData();
		loadCurrentYearBlock();
	}

	public int getCurrentStartYear() {
		return currentStartYear;
	}

	/**
	 * Sets the range of selectable years. If this range is non-null, any years
	 * outside of it are disabled. If it is null all years are enabled.
	 *
	 * @param range an array with the start date of the range and the end date
	 *              of the range, or null to disable this feature. A date may
	 *              not be null.
	 */
	public void setSelectableRange(LocalDate[] range) {
		selectableRange = range;
		loadCurrentYearBlock();
	}

	/** Requests years with data from the data mark reader. */
	public void requestYearsWithData() {
		if (calendarView == null || dataMarkReader == null) return;
		// The end is exclusive: the 2020 block requests 2020 up to 2032.
		dataMarkReader.requestYearsWithData(calendarView, currentStartYear,
				currentStartYear+YEAR_COUNT);
	}
	
	/** Reloads the calendar with the current year block. */
	private void loadCurrentYearBlock() {
		for (int i=0; i<YEAR_COUNT; i++) {
			int year = currentStartYear + i;
			CalendarYearCellView cell = (CalendarYearCellView)
					yearGrid.getChildAt(i);
			setCellYear(cell, year);
		}
	}
	
	public Collection<Integer> getYearsWithData() {
		return yearsWithData;
	}
	
	public void setYearsWithData(int startYear, Collection<Integer> years) {
		// Reads finish later, so a result for a block no longer shown is dropped.
		if (startYear != currentStartYear) return;
		yearsWithData = years;
		loadCurrentYearBlock();
	}
	
	private void setCellYear(CalendarYearCellView cell, final int year) {
		cell.setText(Integer.toString(year));
		cell.setHasToday(today != null && today.getYear() == year);
		// contains compares the boxed Integers by value.
		cell.setHasDataMark(yearsWithData.contains(year));
		// The zeros are never compared, because with no range every year is selectable.
		int startYear = 0, endYear = 0;
		if (selectableRange != null) {
			startYear = selectableRange[0].getYear();
			// endYear is inclusive, as the year of the last selectable day: a range ending
			// 2021-01-01 allows years up to 2020.
			endYear = selectableRange[1].minusDays(1).getYear();
		}
		if (selectableRange == null || (year >= startYear && year <= endYear)) {
			cell.setSelectable(true);
			cell.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onYearClick(year);
				}
			});
		} else {
			cell.setSelectable(false);
			cell.setOnClickListener(null);
		}
		cell.invalidate();
	}

	private void onYearClick(int year) {
		if (onYearClickListener == null) return;
		onYearClickListener.onYearClick(this, year);
	}

	public interface OnYearClickListener {
		void onYearClick(MultiYearCalendarView view, int year);
	}
}
