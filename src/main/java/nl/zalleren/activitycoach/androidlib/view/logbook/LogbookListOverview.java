/*
 * Draws one day's logbook as a vertical timeline from startTime to endTime. Time labels and
 * horizontal tick lines run down the left, each block between ticks gets the text of the first
 * item that overlaps it, and each item that has a value for a rating gets a coloured bar in that
 * rating's column at the right. Layout values are computed in updateDrawProps, which compares a
 * DrawInputs snapshot of content rect, times, interval and items with the current state and only
 * recomputes when they differ. onDraw then uses these values. A single tap is mapped linearly from
 * y between startTimePos and endTimePos to a time of day and reported to the OnTimeClickListener
 * together with the parent set through setParent.
 */
package nl.zalleren.activitycoach.androidlib.view.logbook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

/**
 * Shows an overview of the logbook with items listed for a certain time interval.
 * <p>
 * The time interval is rounded off to minutes.
 */
public class LogbookListOverview extends View
		implements GestureDetector.OnGestureListener {
	/**
	 * Given in dp; init converts it to whole pixels.
	 */
	private static final float TICK_HEIGHT = 1f;
	
	private LogbookOverview parent;
	private LocalTime startTime = new LocalTime(0, 0, 0);
	private LocalTime endTime = new LocalTime(0, 0, 0);
	private int interval = 60;
	private StringResourceResolver stringResolver = null;
	private List<ActivityLog> items = new ArrayList<>();
	private List<String> ratingNames = new ArrayList<>();
	private int ratingColumnSize;
	private LogbookOverview.OnTimeClickListener onTimeClickListener = null;
	private TextPaint timeTextPaint;
	/**
	 * Full line height of the time text, from ascent to descent.
	 */
	private float timeHeight;
	/**
	 * Width of "00:00" plus a margin; block labels and tick lines start at this x.
	 */
	private int itemLeftMargin;
	private int tickHeight;
	/**
	 * Space above the first tick, so that time text centred on it stays inside the content rect.
	 */
	private float outerTickMargin;
	/**
	 * Added to a tick's y to get the text baseline that centres the time text on the tick. With an
	 * ascent of -20 and a descent of 5, timeHeight is 25 and the offset is 7.5, so the text spans
	 * from 12.5 above the tick to 12.5 below it.
	 */
	private float timeTextBaseOffset;
	private int blockLabelOffset;
	private TextPaint labelPaint;
	private Paint ratingPaint;
	private Paint tickPaint;
	private GestureDetector gestureDetector;

	private final DrawInputs drawInputs = new DrawInputs();
	/**
	 * Pixel distance between two ticks, or -1 when there is no room for ticks.
	 */
	private int tickHeightInterval;
	/**
	 * Holds one label per block between ticks, which is tickCount - 1 labels, rebuilt by
	 * updateLabels.
	 */
	private final List<StaticLayout> labels = new ArrayList<>();
	private int tickCount;
	private int tickMinuteInterval;
	/**
	 * startTimePos and endTimePos are the y positions of startTime and endTime; onDraw and
	 * onSingleTapUp map minutes linearly between them.
	 */
	private float startTimePos;
	private float endTimePos;
	private int totalMinutes;

	public LogbookListOverview(Context context) {
		super(context);
		init(context);
	}

	public LogbookListOverview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LogbookListOverview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources r = getResources();
		DisplayMetrics displayMetrics = r.getDisplayMetrics();
		
		int majorMargin = r.getDimensionPixelSize(R.dimen.major_margin);
		timeTextPaint = new TextPaint();
		timeTextPaint.setAntiAlias(true);
		timeTextPaint.setColor(r.getColor(R.color.text_darker));
		timeTextPaint.setStyle(Paint.Style.FILL);
		timeTextPaint.setTextSize(r.getDimension(R.dimen.medium_text_size));
		Paint.FontMetrics timeFontMetrics = timeTextPaint.getFontMetrics();
		this.timeHeight = timeFontMetrics.descent - timeFontMetrics.ascent;
		timeTextBaseOffset = -timeHeight / 2 - timeFontMetrics.ascent;
		itemLeftMargin = majorMargin +
			Math.round(timeTextPaint.measureText("00:00"));
		// Rounding can give 0 on very low densities, so the next line keeps the stroke at least 1
		// px.
		tickHeight = Math.round(TICK_HEIGHT * displayMetrics.density);
		if (tickHeight == 0) tickHeight = 1;
		// With timeHeight 25 and tickHeight 2, this is ceil(11.5) + 1 = 13.
		outerTickMargin =
			(int)Math.ceil((timeHeight - tickHeight) / 2) + tickHeight / 2f;
		blockLabelOffset = r.getDimensionPixelSize(R.dimen.tiny_margin);
		labelPaint = new TextPaint();
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(r.getColor(R.color.text));
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(r.getDimension(R.dimen.medium_text_size));
		ratingPaint = new Paint();
		ratingPaint.setAntiAlias(false);
		ratingPaint.setStyle(Paint.Style.FILL);
		tickPaint = new Paint();
		tickPaint.setColor(r.getColor(R.color.divider));
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStrokeCap(Paint.Cap.BUTT);
		tickPaint.setStrokeWidth(tickHeight);
		gestureDetector =  new GestureDetector(context, this);
		// With long press off, a held press that is released can still end as a single tap.
		gestureDetector.setIsLongpressEnabled(false);
	}
	
	public void setParent(LogbookOverview parent) {
		this.parent = parent;
	}
	
	public LocalTime getStartTime() {
		return startTime;
	}

	public LocalTime getEndTime() {
		return endTime;
	}

	public int getInterval() {
		return interval;
	}
	
	/**
	 * Set the time interval.
	 * 
	 * @param startTime the interval start time. Only the hours and minutes are used
	 * @param endTime the interval end time. Only the hours and minutes are used
	 * @param interval the time block interval in minutes
	 * @throws IllegalArgumentException if the parameters or logbook items are invalid
	 */
	public void setTimeBlocks(LocalTime startTime, LocalTime endTime, int interval)
			throws IllegalArgumentException {
		if (startTime.isEqual(this.startTime) && endTime.isEqual(this.endTime) &&
				interval == this.interval) {
			// Nothing changed
			return;
		}
		// Seconds and milliseconds are dropped so the range is counted in whole minutes.
		startTime = new LocalTime(startTime.getHourOfDay(), startTime.getMinuteOfHour(), 0);
		endTime = new LocalTime(endTime.getHourOfDay(), endTime.getMinuteOfHour(), 0);
		// Validation runs before any field is assigned, so a thrown IllegalArgumentException
		// leaves the old range in place.
		LogbookView.validateParams(startTime, endTime, interval, items);
		this.startTime = startTime;
		this.endTime = endTime;
		this.interval = interval;
		invalidate();
	}
	
	public StringResourceResolver getStringResolver() {
		return stringResolver;
	}

	public void setStringResolver(StringResourceResolver stringResolver) {
		this.stringResolver = stringResolver;
	}

	/**
	 * Set the logbook items.
	 * 
	 * @param items the logbook items
	 * @throws IllegalArgumentException if the logbook items are invalid
	 */
	public void setItems(List<ActivityLog> items)
			throws IllegalArgumentException {
		// Items are checked against the current range before replacing the list; the list is
		// stored as given.
		LogbookView.validateParams(startTime, endTime, interval, items);
		this.items = items;
		invalidate();
	}

	public List<ActivityLog> getItems() {
		return items;
	}
	
	public int getRatingColumnSize() {
		return ratingColumnSize;
	}

	public void setRatingColumnSize(int ratingColumnSize) {
		if (ratingColumnSize == this.ratingColumnSize) return;
		this.ratingColumnSize = ratingColumnSize;
		// Force redraw
		invalidate();
	}

	public List<String> getRatingNames() {
		return ratingNames;
	}

	public void setRatingNames(List<String> ratingNames) {
		this.ratingNames = ratingNames;
		invalidate();
	}

	public void addRatingName(String ratingName) {
		ratingNames.add(ratingName);
		invalidate();
	}

	public LogbookOverview.OnTimeClickListener getOnTimeClickListener() {
		return onTimeClickListener;
	}

	public void setOnTimeClickListener(LogbookOverview.OnTimeClickListener onTimeClickListener) {
		this.onTimeClickListener = onTimeClickListener;
	}

	/**
	 * Passes the LogbookOverview given to setParent, which is null if setParent was never called.
	 */
	private void notifyOnTimeClick(LocalTime time) {
		if (this.onTimeClickListener != null)
			this.onTimeClickListener.onTimeClick(parent, time);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// onDown returns true, so the detector claims the gesture and onSingleTapUp can fire on
		// release.
		if (gestureDetector.onTouchEvent(event)) return true;
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateDrawProps();
		
		final Rect contentRect = drawInputs.contentRect;
		
		// Draw tick labels
		for (int i = 0; i < (tickCount - 1); i++) {
			// Label i sits just below tick i: half the tick stroke plus blockLabelOffset below the
			// tick line.
			StaticLayout label = labels.get(i);
			int yOffset = Math.round(
					startTimePos + (tickHeightInterval * i) + (tickHeight / 2f)
				) + blockLabelOffset;
			canvas.save();
			canvas.translate(itemLeftMargin, yOffset);
			label.draw(canvas);
			canvas.restore();
		}
		
		// Draw log items
		for (ActivityLog item : items) {
			LocalDateTime dateTimeStart = item.toStartTime();
			LocalDateTime dateTimeEnd = item.toEndTime();
			
			// Minutes count from startTime to the item's time of day, and its duration is added
			// for the end. With startTime 08:00 and an item from 09:30 to 10:15, this gives 90 and
			// 135. With startTimePos 13, endTimePos 613 and 600 total minutes, yStart is 13 + 600
			// * 90 / 600 = 103.
			int minutesStart = Minutes.minutesBetween(startTime,
					dateTimeStart.toLocalTime()).getMinutes();
			int minutesEnd = minutesStart + Minutes.minutesBetween(
					dateTimeStart, dateTimeEnd).getMinutes();
			float yStart = startTimePos +
				(((endTimePos - startTimePos) * minutesStart) / totalMinutes);
			float yEnd = startTimePos +
				(((endTimePos - startTimePos) * minutesEnd) / totalMinutes);
			
			// Draw a block in the column of each rating that this item has a value for
			Map<String,String> annotationMap = item.getAnnotationMap();
			for (String rating : ratingNames) {
				if (annotationMap.containsKey(rating)) {
					// The value is parsed as a float and truncated toward zero, so "0.7" and
					// "-0.5" both become 0 and draw yellow.
					int value = (int)Float.parseFloat(annotationMap.get(rating));
					drawRating(canvas, rating, value, yStart, yEnd);
				}
			}
		}
		
		// Draw tick times
		LocalTime tickTime = startTime;
		// Draws tickCount ticks starting at startTime; when tickCount is 1, only the start time is
		// drawn and the block-label loop above does nothing.
		for (int i = 0; i < tickCount; i++) {
			float startY = startTimePos + (tickHeightInterval * i);
			float baseY = timeTextBaseOffset + startY;
			canvas.drawText(tickTime.toString("HH:mm"), contentRect.left, baseY,
				timeTextPaint);
			canvas.drawLine(contentRect.left + itemLeftMargin, startY, contentRect.right,
				startY, tickPaint);
			tickTime = tickTime.plusMinutes(tickMinuteInterval);
		}
	}
	
	/**
	 * Draw a rating block. The blocks are aligned with the ratings in
	 * {@link #ratingNames}.
	 * 
	 * @param canvas the canvas to draw on
	 * @param rating the name of the rating, which determines the column
	 * @param value the value of the block that is to be drawn: larger than zero
	 * is green, equal to zero is yellow, smaller than zero is red
	 * @param top the top of the block, on the canvas
	 * @param bottom the bottom of the block, on the canvas
	 */
	private void drawRating(Canvas canvas, String rating, int value, float top, float bottom) {
		Resources r = getResources();
		
		final Rect contentRect = drawInputs.contentRect;
		// Rating columns are right-aligned and the bar fills the middle half of its column. With
		// the right edge at 1000, two ratings, a column size of 120 and index 1: left is 1000 -
		// 240 + 120 + 30 = 910 and right is 970.
		int left = contentRect.right - (ratingNames.size() * ratingColumnSize) +
			(ratingNames.indexOf(rating) * ratingColumnSize) + (ratingColumnSize / 4);
		int right = left + (ratingColumnSize / 2);
		if (value < 0) ratingPaint.setColor(r.getColor(R.color.red));
		else if (value == 0) ratingPaint.setColor(r.getColor(R.color.yellow));
		else ratingPaint.setColor(r.getColor(R.color.green));
		canvas.drawRect(left, top, right, bottom, ratingPaint);
	}
	
	private void updateDrawProps() {
		if (!drawPropsNeedsUpdate()) return;
		
		// The snapshot is taken first, so later calls compare against the inputs used for this
		// computation.
		createDrawInputs();
		
		updateTickProps();
		updateLabels();

		// Create state variables from draw inputs
		final Rect contentRect = drawInputs.contentRect;
		
		// timesHeight is the number of minutes the ticks span and timesOffset is their pixel span.
		// Scaling gives the y of endTime: with 5 ticks 120 minutes apart, 600 total minutes and
		// 100 px between ticks, endTimePos is startTimePos + 400 * 600 / 480 = startTimePos + 500.
		float timesHeight = (tickCount - 1) * tickMinuteInterval;
		float timesOffset = (tickCount - 1) * tickHeightInterval;
		totalMinutes = LogbookView.getTotalMinutes(startTime, endTime);
		
		startTimePos = contentRect.top + outerTickMargin;
		endTimePos = startTimePos + timesOffset * totalMinutes / timesHeight;
	}

	private void updateTickProps() {
		final Rect contentRect = drawInputs.contentRect;
		// Simplifies to height - 2 * outerTickMargin + timeHeight.
		float heightNoMargin = contentRect.height() - outerTickMargin
			+ (timeHeight / 2f) - (outerTickMargin - (timeHeight / 2f));
		if (heightNoMargin <= timeHeight) {
			// There is not enough space for any ticks
			tickCount = 1;
			tickMinuteInterval = -1;
			tickHeightInterval = -1;
			return;
		}
		// Calculate tick interval
		int tickCountWant = (int)Math.floor((heightNoMargin -
			timeHeight) / (timeHeight * 2f)) + 1;
		// Each extra tick needs one text height plus one text height of gap. With 525 px available
		// and timeHeight 25, this gives floor(500 / 50) + 1 = 11 ticks.
		tickMinuteInterval = getTickInterval(tickCountWant);
		if (tickMinuteInterval == -1) {
			// There is not enough space for any ticks
			tickCount = 1;
			tickHeightInterval = -1;
			return;
		}
		tickCount = getTickCount(tickMinuteInterval);
		float heightTickOffsetTop = outerTickMargin;
		float heightTickOffsetBottom = outerTickMargin;
		float totalHeightTicks = contentRect.height() -
			heightTickOffsetTop - heightTickOffsetBottom;
		int totalMinutes = LogbookView.getTotalMinutes(startTime, endTime);
		// Pixels are shared out in proportion to the minutes the ticks cover; the top and bottom
		// offsets are equal, so they cancel. With 500 px, 480 of 600 minutes and 5 ticks, the
		// interval is floor(400 / 4) = 100.
		tickHeightInterval = (int)Math.floor((
					totalHeightTicks *
						((tickMinuteInterval * (tickCount - 1f)) /
								totalMinutes) + heightTickOffsetTop - heightTickOffsetBottom
			) / (tickCount - 1));
	}
	
	/**
	 * Get the tick interval in minutes for a given tick count.
	 *
	 * @param tickCount the number of ticks
	 *
	 * @return the tick interval in minutes, or -1 if the given number of
	 * ticks is too small
	 */
	private int getTickInterval(int tickCount) {
		// With exactly two ticks, the single interval is the whole range, giving one tick at the
		// start and one at the end.
		if (tickCount < 2) return -1;
		if (tickCount == 2) return LogbookView.getTotalMinutes(startTime, endTime);
		int interval = this.interval;
		// Widens the interval step by step (60, 120, 180, 360, 960) until the ticks fit. For 600
		// minutes, interval 30 and 5 wanted ticks: 21, then 11, then 6 ticks are too many, and 180
		// gives 4, so 180 is returned.
		while (getTickCount(interval) > tickCount) {
			if (interval < 60) interval = 60;
			else if (interval < 120) interval = 120;
			else if (interval < 180) interval = 180;
			else if (interval < 360) interval = 360;
			else if (interval < 960) interval = 960;
		}
		return interval;
	}
	
	/**
	 * @param tickInterval the tick interval in minutes
	 * 
	 * @return the number of ticks
	 */
	private int getTickCount(int tickInterval) {
		// Integer division gives floor(total / interval) + 1, which counts the start tick. For
		// example, 600 minutes at 120 gives 6 ticks.
		return (LogbookView.getTotalMinutes(startTime, endTime) + tickInterval) /
			tickInterval;
	}
	
	private void updateLabels() {
		labels.clear();
		LocalTime tickStartTime = startTime;
		final Rect contentRect = drawInputs.contentRect;
		int left = contentRect.left + itemLeftMargin;
		// Labels span from the end of the time column to the start of the rating columns and are
		// ellipsized at the end to that width.
		int right = contentRect.right -
			(ratingNames.size() * ratingColumnSize);
		int width = right - left;
		for (int i = 0; i < (tickCount - 1); i++) {
			CharSequence text = getBlockLabel(tickStartTime);
			StaticLayout layout = new StaticLayout(text, 0, text.length(),
				labelPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true, TextUtils.TruncateAt.END, width);
			labels.add(layout);
			tickStartTime = tickStartTime.plusMinutes(tickMinuteInterval);
		}
	}
	
	/**
	 * Uses the same text choice as the list item view: resolved resource text first, then plain
	 * activity text.
	 */
	private CharSequence getBlockLabel(LocalTime startTime) {
		ActivityLog activityItem = findBlockItem(startTime);
		if (activityItem == null) return "";
		CharSequence activityText = null;
		if (stringResolver != null && activityItem.getActivityTextResourceId() != null) {
			activityText = stringResolver.resolve(activityItem.getActivityTextResourceId());
		}
		if (activityText == null) activityText = activityItem.getActivityText();
		return activityText;
	}
	
	/**
	 * Returns the first item, in list order, that overlaps the block from startTime to startTime
	 * plus tickMinuteInterval, using the item's own date. The search stops at the first item
	 * starting at or after the block end, so items must be sorted by start time. For the block
	 * 10:00 to 12:00, an item from 09:00 to 10:00 is skipped because its end is not after 10:00,
	 * and an item from 11:30 to 13:00 is returned.
	 */
	private ActivityLog findBlockItem(LocalTime startTime) {
		for (ActivityLog item : items) {
			LocalDateTime startDateTime = item.toStartTime();
			LocalDateTime endDateTime = item.toEndTime();
			LocalDateTime startTimeDT = startDateTime.toLocalDate().toLocalDateTime(
				startTime);
			if (!startDateTime.isBefore(startTimeDT.plusMinutes(tickMinuteInterval))) {
				// This item starts after the block; stop searching
				break;
			}
			if (endDateTime.isAfter(startTimeDT)) {
				return item;
			}
		}
		return null;
	}

	private void createDrawInputs() {
		drawInputs.contentRect.set(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		drawInputs.startTime = startTime;
		drawInputs.endTime = endTime;
		drawInputs.interval = interval;

		drawInputs.items.clear();
		// New ActivityLog objects built from the items are stored, so the snapshot is a separate
		// list from items for the equals check in drawPropsNeedsUpdate.
		for (ActivityLog item : items)
			drawInputs.items.add(new ActivityLog(item));
	}
	
	/**
	 * Compares the content rect, start and end time, interval and items with the snapshot. The
	 * snapshot times start out null, so the first draw always computes.
	 */
	private boolean drawPropsNeedsUpdate() {
		final Rect contentRect = drawInputs.contentRect;
		if (contentRect.left != getPaddingLeft() || contentRect.top != getPaddingTop() ||
			contentRect.right != (getWidth() - getPaddingRight()) ||
			contentRect.bottom != (getHeight() - getPaddingBottom())) return true;
		if (drawInputs.startTime == null ||
				!drawInputs.startTime.isEqual(startTime)) return true;
		if (drawInputs.endTime == null ||
				!drawInputs.endTime.isEqual(endTime)) return true;
		if (drawInputs.interval != interval) return true;
		return !drawInputs.items.equals(items);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	/**
	 * The tap's y is clamped to the timeline and mapped to minutes. With startTimePos 13,
	 * endTimePos 613, 600 total minutes and a start of 08:00, a tap at y 313 gives 300 minutes,
	 * which is 13:00. A tap at the bottom gives 599 minutes, so endTime itself is never reported.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		performClick();
		float y = e.getY();
		if (y < startTimePos) y = startTimePos;
		if (y > endTimePos) y = endTimePos;
		float yOffset = y - startTimePos;
		float totalHeight = endTimePos - startTimePos;
		int offsetMinutes = Math.round((yOffset / totalHeight) * totalMinutes);
		if (offsetMinutes >= totalMinutes) offsetMinutes = totalMinutes - 1;
		LocalTime time = startTime.plusMinutes(offsetMinutes);
		notifyOnTimeClick(time);
		return true;
	}
	
	/**
	 * Snapshot of the inputs the cached draw values were computed from.
	 */
	private class DrawInputs {
		public final Rect contentRect = new Rect();
		public LocalTime startTime = null;
		public LocalTime endTime = null;
		public int interval = 0;
		public final List<ActivityLog> items = new ArrayList<>();
		
		public DrawInputs() {}
	}
}
