package nl.zalleren.activitycoach.androidlib.view.logbook;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A view that displays activity logs.
 */
public class LogbookView extends FrameLayout {
	private LinearLayout headerLayout;
	private LogbookListView list;
	private ScrollView scroller;
	private Space scrollBottomSpace;
	
	public LogbookView(Context context) {
		super(context);
		init(context, null);
	}
	
	public LogbookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public LogbookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_logbook, this, true);
		this.headerLayout = (LinearLayout)findViewById(R.id.header);
		this.list = (LogbookListView)findViewById(R.id.list);
		this.scroller = (ScrollView)findViewById(R.id.scroller);
		this.scrollBottomSpace = (Space)findViewById(R.id.scroll_bottom_space);
		
		if (attrs != null) {
			// Attribute times must use the "HH:mm" pattern; a value that does not parse makes the
			// formatter throw, which aborts inflation. Any attribute left out keeps the list's
			// current value, so only the given ones change.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
			TypedArray params = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.LogbookView, 0, 0);
			String startTimeS = params.getString(R.styleable.LogbookView_startTime);
			LocalTime startTime = list.getStartTime();
			if (startTimeS != null) {
				startTime = formatter.parseLocalTime(startTimeS);
			}
			String endTimeS = params.getString(R.styleable.LogbookView_endTime);
			LocalTime endTime = list.getEndTime();
			if (endTimeS != null) {
				endTime = formatter.parseLocalTime(endTimeS);
			}
			int interval = params.getInteger(R.styleable.LogbookView_interval,
					list.getInterval());
			// All three values go through this one call, so the list receives a start time, end
			// time and interval together, never one at a time.
			list.setTimeBlocks(startTime, endTime, interval);
			params.recycle();
		}
	}
	
	/**
	 * Returns the start time of the display window.
	 * 
	 * @return the start time
	 */
	public LocalTime getStartTime() {
		return list.getStartTime();
	}
	
	/**
	 * Returns the end time of the display window.
	 * 
	 * @return the end time
	 */
	public LocalTime getEndTime() {
		return list.getEndTime();
	}
	
	/**
	 * Returns the size of time blocks in minutes.
	 * 
	 * @return the time block size
	 */
	public int getInterval() {
		return list.getInterval();
	}
	
	/**
	 * Sets the time blocks to display.
	 * 
	 * @param startTime the start time of the display window
	 * @param endTime the end time of the display window. This can be 00:00 to
	 * indicate the end of the day, or any time after start time
	 * @param minutes the size of time blocks in minutes. This must be a divider
	 * of the total minutes between start and end time
	 * @throws IllegalArgumentException if the time parameters parameters are
	 * invalid
	 */
	public void setTimeBlocks(LocalTime startTime, LocalTime endTime, int minutes)
			throws IllegalArgumentException {
		list.setTimeBlocks(startTime, endTime, minutes);
	}
	
	/**
	 * Sets the height of the bottom space of the scroll view, when a clicked
	 * time block or empty time block is scrolled to the center of a scroll view.
	 * This indicates that these time blocks are not at the bottom of the
	 * logbook. The `android:height` resource value of the space view is
	 * overridden by this method.
	 * 
	 * @param height the height in pixels
	 * @see #scrollToTime(LocalTime)
	 */
	public void setScrollBottomSpace(int height) {
		scrollBottomSpace.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height));
	}
	
	public void setStringResolver(StringResourceResolver stringResolver) {
		list.setStringResolver(stringResolver);
	}
	
	public void setItems(List<ActivityLog> items) throws IllegalArgumentException {
		list.setItems(items);
	}
	
	public List<ActivityLog> getItems() {
		return list.getItems();
	}
	
	/**
	 * Adds a column for a rating. The header of the column displays the label
	 * resource.
	 * <p>
	 * This method adjusts the size of the rating columns to make sure that the
	 * labels of all columns are displayed.
	 * 
	 * @param name the rating name (needs to match the ratings added to the
	 * activity logs)
	 * @param labelResId the label resource
	 */
	public void addRatingColumn(String name, int labelResId) {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View columnView = inflater.inflate(R.layout.view_logbook_rating_header,
				headerLayout, false);
		TextView labelTv = (TextView)columnView.findViewById(R.id.label);
		labelTv.setText(labelResId);
		labelTv.invalidate();
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(labelTv.getTypeface());
		textPaint.setTextSize(labelTv.getTextSize());
		textPaint.setStyle(Paint.Style.FILL);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				list.getRatingColumnSize(), LinearLayout.LayoutParams.MATCH_PARENT);
		// The header is added at the current shared column size before the name is registered.
		// Adding the name first is what lets resizeRatingColumns include this new header in its
		// loop.
		headerLayout.addView(columnView, headerParams);
		list.addRatingName(name);
		Resources res = this.getResources();
		// The label width is measured with a paint that copies the label's typeface and size, so
		// it matches the rendered text. Example: a 70 px label with an 8 px minor_margin gives a
		// column of 70 + 2 * 8 = 86 px.
		int textWidth = (int)Math.ceil(textPaint.measureText(
				res.getString(labelResId)));
		int columnSize = textWidth + res.getDimensionPixelSize(
				R.dimen.minor_margin) * 2;
		// Columns only ever grow to fit the widest label and never shrink, so all rating columns
		// keep one width.
		if (columnSize > list.getRatingColumnSize()) {
			resizeRatingColumns(columnSize);
		}
	}
	
	private void resizeRatingColumns(int columnSize) {
		// This assumes the first header children are the rating headers, in the order they were
		// added. Index i here must match rating name i.
		for (int i = 0; i < list.getRatingNames().size(); i++) {
			headerLayout.getChildAt(i).setLayoutParams(
					new LinearLayout.LayoutParams(columnSize,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		list.setRatingColumnSize(columnSize);
	}
	
	public void updateRatings(LocalDateTime now) {
		list.updateRatings(now);
	}
	
	public void setOnTimeBlockClickListener(
			OnTimeBlockClickListener listener) {
		list.setOnTimeBlockClickListener(this, listener);
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		list.setOnItemClickListener(this, listener);
	}
	
	/**
	 * Scrolls to the time block with the specified start time. The time block is
	 * scrolled to the center vertically.
	 * 
	 * @param time the time block start time to scroll to
	 * @see #setScrollBottomSpace(int)
	 */
	public void scrollToTime(final LocalTime time) {
		// This is posted so it runs after pending layout. Before layout the scroller height is 0
		// and the block position is not final.
		post(new Runnable() {
			@Override
			public void run() {
				Rect rect = list.getTimeBlockRect(time);
				// This centers the block's top edge. Example: a block top of 900 px in a 600 px
				// high scroller gives scrollY = 900 - 300 = 600. Blocks near the top clamp to 0.
				int scrollY = rect.top - (scroller.getHeight() / 2);
				if (scrollY < 0) {
					scrollY = 0;
				}
				scroller.scrollTo(0, scrollY);
			}
		});
	}
	
	/**
	 * Returns the total number of minutes in the display window.
	 * 
	 * @return the total number of minutes
	 */
	public int getTotalMinutes() {
		return getTotalMinutes(list.getStartTime(), list.getEndTime());
	}
	
	/**
	 * Returns the number of time blocks in the display window.
	 * 
	 * @return the number of time blocks
	 */
	public int getTimeBlockCount() {
		return getTimeBlockCount(list.getStartTime(), list.getEndTime(),
				list.getInterval());
	}
	
	/**
	 * Finds the index of the time block for the specified time. Times before the
	 * start time are treated like the start time. Behavior is undefined for
	 * times on or after the end time.
	 * 
	 * @param time the current time
	 * @return the time block index
	 */
	public int findTimeBlockIndex(LocalTime time) {
		return findTimeBlockIndex(time, list.getStartTime(), list.getEndTime(),
				list.getInterval());
	}
	
	/**
	 * Finds an activity log item in the time block for the specified time. If
	 * more than one item is in the time block, the first is returned.
	 * 
	 * @param time the time to check
	 * @return the item, or null if none is in the time block
	 */
	public ActivityLog findItemInTimeBlock(LocalTime time) {
		for (ActivityLog item : list.getItems()) {
			if (itemMatchesTimeBlock(item, time)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Calculates the first empty time block, starting with the time block for
	 * the current time. If all time blocks are taken, returns null.
	 * 
	 * @param now the current time
	 * @return the start time of the empty time block, or null
	 */
	public LocalTime findEmptyTimeBlock(LocalTime now) {
		return findEmptyTimeBlock(now, list.getStartTime(), list.getEndTime(),
				list.getInterval(), list.getItems());
	}
	
	/**
	 * Returns the total number of minutes between start and end time.
	 * 
	 * @param startTime the start time
	 * @param endTime the end time
	 * @return the total number of minutes
	 */
	public static int getTotalMinutes(LocalTime startTime, LocalTime endTime) {
		int minutes = Minutes.minutesBetween(startTime, endTime).getMinutes();
		// An end time at or before the start wraps past midnight. Example: 08:00 to 00:00 is -480
		// + 1440 = 960 minutes. Equal times give a full day of 1440 minutes.
		if (minutes <= 0) {
			minutes += 1440;
		}
		return minutes;
	}
	
	/**
	 * Returns the number of time blocks between start and end time.
	 * 
	 * @param startTime the start time
	 * @param endTime the end time
	 * @param interval the size of each time block in minutes
	 * @return the number of time blocks
	 */
	public static int getTimeBlockCount(LocalTime startTime, LocalTime endTime,
			int interval) {
		int totalMinutes = getTotalMinutes(startTime, endTime);
		// This uses integer division, and an interval of 0 throws ArithmeticException.
		// validateParams requires the interval to divide the total, so nothing is truncated.
		// Example: 960 / 30 = 32 blocks.
		return totalMinutes / interval;
	}
	
	/**
	 * Finds and returns the index of the time block for the current time. Times
	 * before the start time are treated like the start time. Behavior is
	 * undefined for times on or after the end time.
	 * 
	 * @param time the current time
	 * @param startTime the start time of the logbook
	 * @param endTime the end time of the logbook
	 * @param interval the interval in minutes
	 * @return the index
	 */
	public static int findTimeBlockIndex(LocalTime time, LocalTime startTime,
			LocalTime endTime, int interval) {
		LocalTime timeStartBlock = time;
		if (time.isBefore(startTime)) {
			timeStartBlock = startTime;
		}
		int totalTimeBlocks = getTimeBlockCount(startTime, endTime, interval);
		// Example: with a start of 08:00 and an interval of 30, a time of 09:45 gives 105 / 30 =
		// index 3.
		int index = Minutes.minutesBetween(startTime, timeStartBlock)
				.getMinutes() / interval;
		// An index past the window is clamped to the last block, so callers always get an index
		// below the block count.
		if (index >= totalTimeBlocks) {
			index = totalTimeBlocks-1;
		}
		return index;
	}
	
	/**
	 * Finds an activity log item in the time block for the specified time. If
	 * more than one item is in the time block, the first is returned.
	 * 
	 * @param time the time to check
	 * @param items the list of items to search in
	 * @return the item, or null if none is in the time block
	 */
	public static ActivityLog findItemInTimeBlock(LocalTime time,
			List<ActivityLog> items) {
		for (ActivityLog item : items) {
			if (itemMatchesTimeBlock(item, time)) {
				return item;
			}
		}
		return null;
	}
	
	private static boolean itemMatchesTimeBlock(ActivityLog item,
			LocalTime timeBlockTime) {
		// An item whose end wraps to exactly 00:00 reaches the end of the day. Without this check
		// its end would compare as before every block.
		LocalTime midnight = new LocalTime(0, 0, 0);
		LocalTime itemStartTime = item.toDateTime().toLocalTime();
		LocalTime itemEndTime = itemStartTime.plusSeconds(item.getDuration());
		// An item covers a block time when its start is at or before that time and its end is
		// after it. The end is exclusive.
		if (itemStartTime.isAfter(timeBlockTime)) {
			return false;
		}
		if (!itemEndTime.isEqual(midnight) &&
				!itemEndTime.isAfter(timeBlockTime)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Validates the parameters of the view.
	 * 
	 * @param startTime the start time of the view
	 * @param endTime the end time of the view
	 * @param interval the interval of the view
	 * @param items the activity log items of the view
	 * @throws IllegalArgumentException if any parameter is invalid
	 */
	public static void validateParams(LocalTime startTime, LocalTime endTime,
			int interval, List<ActivityLog> items)
			throws IllegalArgumentException {
		LocalTime midnight = new LocalTime(0, 0, 0);
		// This is false only for an end time of exactly 00:00, which stands for the end of the
		// day.
		if (endTime.isAfter(midnight) && !endTime.isAfter(startTime)) {
			throw new IllegalArgumentException(String.format(
					"End time (%s) must be 00:00 or after start time (%s)",
					endTime.toString("HH:mm"), startTime.toString("HH:mm")));
		}
		int totalMinutes = getTotalMinutes(startTime, endTime);
		if (interval <= 0) {
			throw new IllegalArgumentException(
					"Interval must be greater than 0 minutes: " + interval);
		} else if (totalMinutes % interval != 0) {
			throw new IllegalArgumentException(String.format(
					"Different between start time (%s) and end time (%s) is " +
							"not a multiple of interval (%s minutes)",
					startTime.toString("HH:mm"), endTime.toString("HH:mm"),
					interval));
		}
		// With no items, only the window and interval are checked.
		if (items.isEmpty()) return;
		LocalDateTime viewStartTime, viewEndTime;
		// The window is placed on the first item's date, and an end of 00:00 falls on the next
		// day. All items must lie within this single window.
		LocalDate dayStart = items.get(0).toDateTime().toLocalDate();
		viewStartTime = dayStart.toLocalDateTime(startTime);
		if (endTime.isAfter(midnight)) {
			viewEndTime = dayStart.toLocalDateTime(endTime);
		} else {
			viewEndTime = dayStart.plusDays(1).toLocalDateTime(endTime);
		}

		LocalDateTime lastItemEndTime = null;
		for (ActivityLog item : items) {
			LocalDateTime itemStartTime = item.toStartTime();
			// Check if the item is within the view window.
			if (itemStartTime.isBefore(viewStartTime)) {
				throw new IllegalArgumentException(String.format(
						"Item start time (%s) is before view start time (%s)",
						itemStartTime.toString("HH:mm"),
						viewStartTime.toString("HH:mm")));
			} else if (!itemStartTime.isBefore(viewEndTime)) {
				throw new IllegalArgumentException(String.format(
						"Item start time (%s) is not before view end time (%s)",
						itemStartTime.toString("HH:mm"),
						viewEndTime.toString("HH:mm")));
			}
			// Check if the item does not overlap with the last item.
			if (lastItemEndTime != null &&
					itemStartTime.isBefore(lastItemEndTime)) {
				throw new IllegalArgumentException(String.format(
						"Item start time (%s) is before previous item end " +
								"time (%s)",
						itemStartTime.toString("HH:mm"),
						lastItemEndTime.toString("HH:mm")));
			}
			// Check if the item start time aligns with the view interval.
			int minutesBetween = Minutes.minutesBetween(viewStartTime,
					itemStartTime).getMinutes();
			if (minutesBetween % interval != 0) {
				throw new IllegalArgumentException(String.format(
						"Item start time (%s) does not align with view start " +
								"time (%s) and interval (%s minutes)",
						itemStartTime.toString("HH:mm"),
						viewStartTime.toString("HH:mm"), interval));
			}
			// Check if the item duration is within minimum for the view and
			// aligns with the view interval.
			if (item.getDuration() <= 0) {
				throw new IllegalArgumentException(String.format(
						"Item duration (%s seconds) must be greater than 0",
						item.getDuration()));
			} else if (item.getDuration() % (interval * 60) != 0) {
				throw new IllegalArgumentException(String.format(
						"Item duration (%s seconds) does not align to view " +
								"interval (%s minutes)", item.getDuration(),
						interval));
			}
			// Check if the item duration does not extend past the view end time.
			int minutesLeft = Minutes.minutesBetween(itemStartTime, viewEndTime)
					.getMinutes();
			int itemDuration = item.getDuration() / 60;
			if (itemDuration > minutesLeft) {
				throw new IllegalArgumentException(String.format(
						"Item with start time %s and duration %s minutes " +
								"extends beyond view end time (%s)",
						itemStartTime.toString("HH:mm"), itemDuration,
						viewEndTime.toString("HH:mm")));
			}
			lastItemEndTime = itemStartTime.plusMinutes(itemDuration);
		}
	}

	/**
	 * Calculates the first empty time block, starting with the time block for
	 * the current time. If all time blocks are taken, returns null.
	 *
	 * @param now the current time
	 * @param startTime the time view start time
	 * @param endTime the time view end time (which is exclusive, so a time
	 * block starting at this end time isn't included)
	 * @param interval the time block interval in minutes
	 * @param items the log items
	 * @return the start time of the empty time block, or null
	 */
	public static LocalTime findEmptyTimeBlock(LocalTime now,
			LocalTime startTime, LocalTime endTime, int interval,
			List<ActivityLog> items) {
		// Blocks are tried in a fixed order: the block before now, then the current block, then
		// earlier blocks going backwards, then later blocks going forwards. Example: for a current
		// index of 3 the order is 2, 3, 1, 0, 4, 5 and so on.
		int totalTimeBlocks = getTimeBlockCount(startTime, endTime, interval);
		int timeNowIndex = findTimeBlockIndex(now, startTime, endTime, interval);
		List<Integer> indexes = new ArrayList<>();
		if (timeNowIndex > 0) {
			indexes.add(timeNowIndex-1);
		}
		indexes.add(timeNowIndex);
		for (int i=timeNowIndex-2; i>=0; i--) {
			indexes.add(i);
		}
		for (int i=timeNowIndex+1; i<totalTimeBlocks; i++) {
			indexes.add(i);
		}
		for (int index : indexes) {
			// A block counts as empty when no item covers its start time.
			LocalTime startTimeTry = startTime.plusMinutes(index * interval);
			ActivityLog item = findItemInTimeBlock(startTimeTry, items);
			if (item == null) {
				// Found an empty time block.
				return startTimeTry;
			}
		}
		// No empty time blocks found.
		return null;
	}

	/**
	 * Listener for clicks on a time block.
	 */
	public static interface OnTimeBlockClickListener {
		/**
		 * Called when a time block is clicked.
		 *
		 * @param view the log book
		 * @param startTime the start time of the time block
		 */
		public void onTimeBlockClick(LogbookView view, LocalTime startTime);
	}

	/**
	 * Listener for clicks on an activity log item.
	 */
	public static interface OnItemClickListener {
		/**
		 * Called when the rating is clicked.
		 *
		 * @param view the log book
		 * @param item the item clicked
		 * @param ratingName the rating name that may be null
		 */
		public void onItemClick(LogbookView view, ActivityLog item,
				String ratingName);
	}
}
