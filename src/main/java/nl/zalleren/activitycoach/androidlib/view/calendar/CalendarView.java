/*
 * A vertical calendar widget that stacks a navigation bar, a frame with three alternative grids
 * (month, year and a block of years) and an empty footer, and shows one grid at a time. Which grid
 * is visible is the state that navigation, data requests and saving all branch on, and the three
 * show methods are what change it. Button and cell clicks go through a shared ViewClickHandler
 * that drops pending work and posts a runnable, and the run methods then switch grid or pass a
 * picked date to the listener. Today, the selectable range and the data-mark reader are pushed to
 * all three grids, while saved state holds only the visible grid's fields.
 */
package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.ViewClickHandler;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CalendarView extends LinearLayout {
	/**
	 * Keys into the Bundle kept in SavedState; dates under them are stored as yyyy-MM-dd strings,
	 * years and months as ints.
	 */
	private static final String STATE_KEY_TODAY =
			CalendarView.class.getName() + "_today";
	private static final String STATE_KEY_VISIBLE_VIEW =
			CalendarView.class.getName() + "_visibleView";
	private static final String STATE_KEY_CURRENT_MONTH =
			CalendarView.class.getName() + "_currentMonth";
	private static final String STATE_KEY_SELECTED_DATE =
			CalendarView.class.getName() + "_selectedDate";
	private static final String STATE_KEY_MONTH_DATES_WITH_DATA =
			CalendarView.class.getName() + "_monthDatesWithData";
	private static final String STATE_KEY_CURRENT_YEAR =
			CalendarView.class.getName() + "_currentYear";
	private static final String STATE_KEY_YEAR_MONTHS_WITH_DATA =
			CalendarView.class.getName() + "_yearMonthsWithData";
	private static final String STATE_KEY_CURRENT_START_YEAR =
			CalendarView.class.getName() + "_currentStartYear";
	private static final String STATE_KEY_YEARS_WITH_DATA =
			CalendarView.class.getName() + "_yearsWithData";
	/**
	 * Stays null until setToday is called, and is only saved when set.
	 */
	private LocalDate today = null;
	private MonthCalendarView monthCalendar;
	private YearCalendarView yearCalendar;
	private MultiYearCalendarView multiYearCalendar;
	/**
	 * Kept here only so the getter can return it; each grid gets its own reference in
	 * setSelectableRange.
	 */
	private LocalDate[] selectableRange = null;
	private Button navLabel;
	private OnDateClickListener onDateClickListener = null;
	/**
	 * Shared by every click path, so a new click cancels any posted but not yet run click; pending
	 * clicks are also dropped when the window is hidden and before state is saved.
	 */
	private ViewClickHandler clickHandler = new ViewClickHandler();

	public CalendarView(Context context) {
		super(context);
		// Every public method dereferences the grids built here, so init must finish in each
		// constructor before any setter runs.
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * All three grids get the reader, but only the visible one is asked for data right away; the
	 * final else covers the multi-year grid, since the show methods always leave exactly one grid
	 * visible.
	 */
	public void setDataMarkReader(CalendarDataMarkReader dataMarkReader) {
		monthCalendar.setDataMarkReader(dataMarkReader);
		yearCalendar.setDataMarkReader(dataMarkReader);
		multiYearCalendar.setDataMarkReader(dataMarkReader);
		if (monthCalendar.getVisibility() == VISIBLE) {
			monthCalendar.requestDatesWithData();
		} else if (yearCalendar.getVisibility() == VISIBLE) {
			yearCalendar.requestMonthsWithData();
		} else {
			multiYearCalendar.requestYearsWithData();
		}
	}

	public void setOnDateClickListener(OnDateClickListener onDateClickListener)
	{
		this.onDateClickListener = onDateClickListener;
	}

	public void setToday(LocalDate today) {
		// Stored as well as forwarded so onSaveInstanceState can write it.
		this.today = today;
		monthCalendar.setToday(today);
		yearCalendar.setToday(today);
		multiYearCalendar.setToday(today);
	}

	/**
	 * Only the month grid tracks a selected date, and it is saved only while that grid is visible.
	 */
	public void setSelectedDate(LocalDate selectedDate) {
		monthCalendar.setSelectedDate(selectedDate);
	}

	public LocalDate[] getSelectableRange() {
		return selectableRange;
	}

	public void setSelectableRange(LocalDate[] range) {
		selectableRange = range;
		monthCalendar.setSelectableRange(range);
		yearCalendar.setSelectableRange(range);
		multiYearCalendar.setSelectableRange(range);
	}

	/**
	 * The date must not be null: it is formatted for the label and trimmed to its month.
	 */
	public void showMonth(LocalDate date) {
		yearCalendar.setVisibility(GONE);
		multiYearCalendar.setVisibility(GONE);
		monthCalendar.setVisibility(VISIBLE);

		// Set nav button label to month.
		I18nDateFormatter formatter = new I18nDateFormatter(getContext(),
				"MMMM yyyy");
		String navLabelStr = formatter.format(date);
		navLabel.setText(navLabelStr);
		navLabel.setBackgroundResource(R.drawable.rrd_wizard_button);
		navLabel.invalidate();

		// The grid always holds the first day of the month, e.g. a date on the 17th becomes the
		// 1st, and prev/next then step by whole months from there.
		monthCalendar.setCurrentMonth(date.withDayOfMonth(1));
	}

	public void showYear(int year) {
		monthCalendar.setVisibility(GONE);
		multiYearCalendar.setVisibility(GONE);
		yearCalendar.setVisibility(VISIBLE);

		// Set nav button label to year.
		String navLabelStr = Integer.toString(year);
		navLabel.setText(navLabelStr);
		navLabel.setBackgroundResource(R.drawable.rrd_wizard_button);
		navLabel.invalidate();

		yearCalendar.setCurrentYear(year);
	}

	public void showYearBlock(int year) {
		// Integer division rounds down to a multiple of ten and the label spans twelve years, e.g.
		// 1987 gives start 1980 and end 1980 + 12 - 1 = 1991.
		int startYear = (year / 10) * 10;
		int endYear = startYear + 12 - 1;

		monthCalendar.setVisibility(GONE);
		yearCalendar.setVisibility(GONE);
		multiYearCalendar.setVisibility(VISIBLE);

		// Set nav button label to year block.
		String navLabelStr = startYear + " \u2013 " + endYear;
		navLabel.setText(navLabelStr);
		Resources res = getResources();
		// A plain colour instead of the button drawable used in the other two modes;
		// runNavLabelClick has no action for this mode.
		navLabel.setBackgroundColor(res.getColor(R.color.rrd_button_normal));
		navLabel.invalidate();

		// The grid is given the raw year, not startYear; on restore the saved start year is passed
		// back here, and a multiple of ten maps to itself, e.g. 1980 stays 1980.
		multiYearCalendar.setCurrentYear(year);
	}

	/**
	 * These three forward data marks to a grid together with the month, year or start year they
	 * belong to.
	 */
	public void setMonthDatesWithData(LocalDate month,
			Collection<LocalDate> datesWithData) {
		monthCalendar.setDatesWithData(month, datesWithData);
	}

	public void setYearMonthsWithData(int year,
			Collection<Integer> monthsWithData) {
		yearCalendar.setMonthsWithData(year, monthsWithData);
	}

	public void setYearsWithData(int startYear,
			Collection<Integer> yearsWithData) {
		multiYearCalendar.setYearsWithData(startYear, yearsWithData);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Cancels posted clicks so no navigation or listener call runs while the window is not
		// visible.
		if (visibility != VISIBLE) clickHandler.cancelClickHandlers();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Drops pending click runnables first so none of them fires after the state has been
		// captured.
		clickHandler.cancelClickHandlers();
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();
		if (today != null) {
			state.putString(STATE_KEY_TODAY,
					today.toString("yyyy-MM-dd"));
		}
		// Only the visible grid's fields are written; its class name is the marker
		// onRestoreInstanceState compares against.
		if (monthCalendar.getVisibility() == VISIBLE) {
			state.putString(STATE_KEY_VISIBLE_VIEW,
					monthCalendar.getClass().getName());
			saveMonthInstanceState(state);
		} else if (yearCalendar.getVisibility() == VISIBLE) {
			state.putString(STATE_KEY_VISIBLE_VIEW,
					yearCalendar.getClass().getName());
			saveYearInstanceState(state);
		} else {
			state.putString(STATE_KEY_VISIBLE_VIEW,
					multiYearCalendar.getClass().getName());
			saveMultiYearInstanceState(state);
		}
		return new SavedState(superState, state);
	}

	/**
	 * The dates array is always written, even when empty; getDatesWithData must return a
	 * collection because size() is called on it.
	 */
	private void saveMonthInstanceState(Bundle state) {
		if (monthCalendar.getCurrentMonth() != null) {
			state.putString(STATE_KEY_CURRENT_MONTH,
					monthCalendar.getCurrentMonth().toString("yyyy-MM-dd"));
		}
		if (monthCalendar.getSelectedDate() != null) {
			state.putString(STATE_KEY_SELECTED_DATE,
					monthCalendar.getSelectedDate().toString("yyyy-MM-dd"));
		}
		Collection<LocalDate> datesWithData =
				monthCalendar.getDatesWithData();
		String[] dateStrings = new String[datesWithData.size()];
		int i = 0;
		for (LocalDate date : datesWithData) {
			dateStrings[i] = date.toString("yyyy-MM-dd");
			i++;
		}
		state.putStringArray(STATE_KEY_MONTH_DATES_WITH_DATA, dateStrings);
	}

	/**
	 * Months are unboxed into a plain int array because Bundle stores int[] rather than a
	 * collection.
	 */
	private void saveYearInstanceState(Bundle state) {
		state.putInt(STATE_KEY_CURRENT_YEAR, yearCalendar.getCurrentYear());
		Collection<Integer> monthsWithData = yearCalendar.getMonthsWithData();
		int[] monthArray = new int[monthsWithData.size()];
		int i = 0;
		for (Integer month : monthsWithData) {
			monthArray[i] = month;
			i++;
		}
		state.putIntArray(STATE_KEY_YEAR_MONTHS_WITH_DATA, monthArray);
	}

	private void saveMultiYearInstanceState(Bundle state) {
		state.putInt(STATE_KEY_CURRENT_START_YEAR,
				multiYearCalendar.getCurrentStartYear());
		Collection<Integer> yearsWithData =
				multiYearCalendar.getYearsWithData();
		int[] yearArray = new int[yearsWithData.size()];
		int i = 0;
		for (Integer year : yearsWithData) {
			yearArray[i] = year;
			i++;
		}
		state.putIntArray(STATE_KEY_YEARS_WITH_DATA, yearArray);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast relies on the state coming from onSaveInstanceState, which always wraps it in
		// SavedState.
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();
		DateTimeFormatter dateFormat =
				DateTimeFormat.forPattern("yyyy-MM-dd");
		if (bundle.containsKey(STATE_KEY_TODAY)) {
			// Today is restored first so every grid has it before the visible grid is redrawn by a
			// show method below.
			setToday(dateFormat.parseLocalDate(bundle.getString(STATE_KEY_TODAY)));
		}
		if (bundle.containsKey(STATE_KEY_VISIBLE_VIEW)) {
			String visibleView = bundle.getString(STATE_KEY_VISIBLE_VIEW);
			// Each branch restores the grid's fields and then calls the matching show method,
			// which sets visibility and the nav label; an unknown class name leaves the month view
			// set up by init.
			if (visibleView.equals(MonthCalendarView.class.getName())) {
				restoreMonthInstanceState(bundle);
				showMonth(monthCalendar.getCurrentMonth());
			} else if (visibleView.equals(YearCalendarView.class.getName())) {
				restoreYearInstanceState(bundle);
				showYear(yearCalendar.getCurrentYear());
			} else if (visibleView.equals(
					MultiYearCalendarView.class.getName())) {
				restoreMultiYearInstanceState(bundle);
				showYearBlock(multiYearCalendar.getCurrentStartYear());
			}
		}
	}

	private void restoreMonthInstanceState(Bundle bundle) {
		DateTimeFormatter dateFormat =
				DateTimeFormat.forPattern("yyyy-MM-dd");
		if (bundle.containsKey(STATE_KEY_CURRENT_MONTH)) {
			LocalDate currentMonth = dateFormat.parseLocalDate(
					bundle.getString(STATE_KEY_CURRENT_MONTH));
			monthCalendar.setCurrentMonth(currentMonth);
		}
		if (bundle.containsKey(STATE_KEY_SELECTED_DATE)) {
			LocalDate selectedDate = dateFormat.parseLocalDate(
				bundle.getString(STATE_KEY_SELECTED_DATE));
			monthCalendar.setSelectedDate(selectedDate);
		}
		// Dates with data are attached to the current month, so they are restored only when a
		// current month exists.
		if (monthCalendar.getCurrentMonth() != null &&
				bundle.containsKey(STATE_KEY_MONTH_DATES_WITH_DATA)) {
			String[] dateStrings =
					bundle.getStringArray(STATE_KEY_MONTH_DATES_WITH_DATA);
			List<LocalDate> dates = new ArrayList<>();
			for (String dateString : dateStrings) {
				dates.add(dateFormat.parseLocalDate(dateString));
			}
			monthCalendar.setDatesWithData(monthCalendar.getCurrentMonth(),
					dates);
		}
	}

	private void restoreYearInstanceState(Bundle bundle) {
		if (bundle.containsKey(STATE_KEY_CURRENT_YEAR)) {
			yearCalendar.setCurrentYear(bundle.getInt(STATE_KEY_CURRENT_YEAR));
		}
		if (bundle.containsKey(STATE_KEY_YEAR_MONTHS_WITH_DATA)) {
			int[] monthArray =
					bundle.getIntArray(STATE_KEY_YEAR_MONTHS_WITH_DATA);
			List<Integer> months = new ArrayList<>();
			// Each int is boxed back into the list that setMonthsWithData takes.
			for (Integer month : monthArray) {
				months.add(month);
			}
			yearCalendar.setMonthsWithData(yearCalendar.getCurrentYear(),
					months);
		}
	}

	private void restoreMultiYearInstanceState(Bundle bundle) {
		if (bundle.containsKey(STATE_KEY_CURRENT_START_YEAR)) {
			multiYearCalendar.setCurrentYear(
					bundle.getInt(STATE_KEY_CURRENT_START_YEAR));
		}
		if (bundle.containsKey(STATE_KEY_YEARS_WITH_DATA)) {
			int[] yearArray =
					bundle.getIntArray(STATE_KEY_YEARS_WITH_DATA);
			List<Integer> years = new ArrayList<>();
			// Each int is boxed back into the list that setYearsWithData takes.
			for (Integer year : yearArray) {
				years.add(year);
			}
			multiYearCalendar.setYearsWithData(
					multiYearCalendar.getCurrentStartYear(), years);
		}
	}

	/**
	 * Order matters: createNavButtons sets navLabel and createContainer builds the grids, and
	 * showMonth dereferences both, so it must come last.
	 */
	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.view_calendar_background);
		// Makes this view handle touches itself, so taps on its empty areas are consumed here.
		setClickable(true);

		float elevation = getResources().getDimension(
				R.dimen.button_normal_elevation);
		setElevation(elevation);

		addView(createNavButtons(context));
		addView(createContainer(context));
		addView(createFooter(context));

		// Joda's no-argument LocalDate is the current date in the default time zone.
		showMonth(new LocalDate());
	}

	private LinearLayout createNavButtons(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating against this layout with attachToRoot false gives the navbar layout params for
		// this LinearLayout; init attaches it with addView.
		LinearLayout navbar = (LinearLayout)inflater.inflate(
				R.layout.view_calendar_navbar, this, false);

		// Set previous-next handlers.
		navbar.findViewById(R.id.nav_prev).setOnClickListener(view ->
				onNavPrevClick());
		navbar.findViewById(R.id.nav_next).setOnClickListener(view ->
				onNavNextClick());
		navLabel = navbar.findViewById(R.id.nav_label);
		navLabel.setOnClickListener(view -> onNavLabelClick());

		return navbar;
	}

	/**
	 * All three grids share one FrameLayout and the same match-parent params, so they overlap and
	 * visibility alone decides which is seen; only the month grid starts visible.
	 */
	private FrameLayout createContainer(Context context) {
		LayoutParams params = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		FrameLayout container = new FrameLayout(context);
		container.setLayoutParams(params);
		FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		monthCalendar = new MonthCalendarView(context);
		// Each grid gets a back-reference to this view and a listener that routes into the click
		// handler.
		monthCalendar.setCalendarView(CalendarView.this);
		monthCalendar.setOnDateClickListener((calendar, date) ->
				onMonthDateClick(date));
		container.addView(monthCalendar, cellParams);

		yearCalendar = new YearCalendarView(context);
		yearCalendar.setCalendarView(CalendarView.this);
		yearCalendar.setVisibility(GONE);
		yearCalendar.setOnMonthClickListener((calendar, year, month) ->
				onYearMonthClick(year, month));
		container.addView(yearCalendar, cellParams);

		multiYearCalendar = new MultiYearCalendarView(context);
		multiYearCalendar.setCalendarView(CalendarView.this);
		multiYearCalendar.setVisibility(GONE);
		multiYearCalendar.setOnYearClickListener((calendar, year) ->
				onYearClick(year));
		container.addView(multiYearCalendar, cellParams);

		return container;
	}

	/**
	 * An empty spacer whose height comes from the dialog corner radius dimension.
	 */
	private View createFooter(Context context) {
		View footer = new View(context);
		Resources res = getResources();
		int footerHeight = res.getDimensionPixelSize(
				R.dimen.dialog_frame_corner_radius);
		footer.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
		return footer;
	}

	private void onNavPrevClick() {
		// Posted with a zero delay; the label, year-month and year clicks use the overload without
		// a delay argument.
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(CalendarView.this, this::runNavPrevClick,
				0);
	}

	/**
	 * Steps back one unit of the visible grid: minusMonths rolls January to December of the year
	 * before, and the block moves ten years, e.g. start 1980 gives 1970, shown as 1970 to 1981.
	 */
	private void runNavPrevClick() {
		if (monthCalendar.getVisibility() == VISIBLE) {
			showMonth(monthCalendar.getCurrentMonth().minusMonths(1));
		} else if (yearCalendar.getVisibility() == VISIBLE) {
			showYear(yearCalendar.getCurrentYear() - 1);
		} else {
			showYearBlock(multiYearCalendar.getCurrentStartYear() - 10);
		}
	}

	private void onNavNextClick() {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(CalendarView.this, this::runNavNextClick,
				0);
	}

	/**
	 * Mirrors runNavPrevClick forward: plusMonths rolls December into January of the next year,
	 * and the block moves ten years.
	 */
	private void runNavNextClick() {
		if (monthCalendar.getVisibility() == VISIBLE) {
			showMonth(monthCalendar.getCurrentMonth().plusMonths(1));
		} else if (yearCalendar.getVisibility() == VISIBLE) {
			showYear(yearCalendar.getCurrentYear() + 1);
		} else {
			showYearBlock(multiYearCalendar.getCurrentStartYear() + 10);
		}
	}

	private void onNavLabelClick() {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(CalendarView.this, this::runNavLabelClick);
	}

	/**
	 * Zooms out one level, month to year and year to year block; with the block showing, neither
	 * branch matches and nothing happens.
	 */
	private void runNavLabelClick() {
		if (monthCalendar.getVisibility() == VISIBLE) {
			showYear(monthCalendar.getCurrentMonth().getYear());
		} else if (yearCalendar.getVisibility() == VISIBLE) {
			showYearBlock(yearCalendar.getCurrentYear());
		}
	}

	private void onMonthDateClick(LocalDate date) {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(CalendarView.this, () ->
				runMonthDateClick(date), 0);
	}

	private void runMonthDateClick(LocalDate date) {
		// With no listener set, a date click does nothing.
		if (onDateClickListener != null) onDateClickListener.onDateClick(
				CalendarView.this, date);
	}

	private void onYearMonthClick(int year, int month) {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(CalendarView.this, () ->
				runYearMonthClick(year, month));
	}

	private void runYearMonthClick(int year, int month) {
		// The month number goes straight to LocalDate, so it must be 1 to 12 or Joda throws.
		showMonth(new LocalDate(year, month, 1));
	}

	private void onYearClick(int year) {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(CalendarView.this, () ->
				runYearClick(year));
	}

	private void runYearClick(int year) {
		showYear(year);
	}

	/**
	 * The Parcelable framework uses this through SavedState.CREATOR to rebuild saved state from a
	 * Parcel.
	 */
	private static class SavedStateCreator
			implements Parcelable.Creator<SavedState> {
		@Override
		public SavedState createFromParcel(Parcel source) {
			return new SavedState(source);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	}

	/**
	 * Carries the parent view's state together with this view's Bundle.
	 */
	private static class SavedState extends BaseSavedState {
		public static final SavedStateCreator CREATOR =
				new SavedStateCreator();

		private Bundle bundle;

		public SavedState(Parcelable superState, Bundle bundle) {
			super(superState);
			this.bundle = bundle;
		}

		public SavedState(Parcel source) {
			super(source);
			// Reads in the order writeToParcel writes, super state first and then the Bundle,
			// using this class's loader to unpack it.
			bundle = source.readBundle(getClass().getClassLoader());
		}

		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeBundle(bundle);
		}
	}

	public interface OnDateClickListener {
		void onDateClick(CalendarView view, LocalDate date);
	}
}
