package nl.zalleren.activitycoach.androidlib.view.logbook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * A view showing the items of a <b>Logbook</b> in time blocks, in ascending time order from top to bottom.
 * The start time of each time block is drawn on the left-hand side, next to a divider line.
 * Empty time blocks can be clicked; each item is shown in a {@link LogbookListItemView}
 * that may contain rating columns.
 * This view does NOT scroll and its height depends on the number of time blocks.
 */
public class LogbookListView extends ViewGroup {
    // Minimum height of a time block in dp.
    private static final float MIN_ITEM_HEIGHT = 40f;
    // Divider height in dp.
    private static final float DIVIDER_HEIGHT = 1f;
    // Item margin in dp.
    private static final float ITEM_MARGIN = 3f;
    // Minimum rating column width in dp.
    public static final int MIN_RATING_COLUMN_SIZE = 60;
    // Size of a rating icon in dp.
    public static final int RATING_ICON_SIZE = 24;

    // Start time of the interval shown by this view.
    private LocalTime startTime = new LocalTime(0, 0, 0);
    // End time of the interval shown by this view.
    private LocalTime endTime = new LocalTime(0, 0, 0);
    // Interval in minutes between time blocks shown by this view.
    private int interval = 60;
    // String resolver.
    private StringResourceResolver stringResolver = null;

    // Items shown by this view.
    private List<ActivityLog> items = new ArrayList<>();

    // Current list with all rating names.
    private List<String> ratingNames = new ArrayList<>();

    // Size of rating column.
    private int ratingColumnSize;

    // Time block height in pixels.
    private int timeBlockHeight;
    // Margin around item views in pixels.
    private int itemMargin;
    // Margin above top time block and below bottom time block.
    private int outerItemVerticalMargin;
    // Height of divider in pixels.
    private int dividerHeight;

    // Paint for time text.
    private TextPaint timeTextPaint;
    // Offset of the time text baseline from the middle of a divider line.
    private float timeTextBaseOffset;
    // Offset of time texts from the left in pixels.
    private int timeTextLeft;
    // Paint for divider lines.
    private Paint dividerPaint;

    // Offset of time block/item from left in pixels.
    private int itemLeft;

    // Bounds of each item.
    private List<Rect> itemBounds = new ArrayList<>();

    private OnTimeBlockClickListener onTimeBlockClickListener = null;
    private OnItemClickListener onItemClickListener = null;

    // Inputs to draw/layout phase of view.
    private DrawLayoutInputs drawLayoutInputs = null;

    /**
     * Create the [LogbookListView].
     * @param context the application's context
     */
    public LogbookListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Create the [LogbookListView].
     *
     * @param context the application's context
     * @param attrs   attribute set
     */
    public LogbookListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Create the [LogbookListView].
     *
     * @param context  the application's context
     * @param attrs    attribute set
     * @param defStyle default style
     */
    public LogbookListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // ViewGroups skip onDraw by default; this must stay false or the time labels and divider
        // lines are never drawn.
        this.setWillNotDraw(false);

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Starting column width in pixels, e.g. 60 dp at density 2.0 gives 120 px. LogbookOverview
        // may later widen it to fit a header label.
        ratingColumnSize = Math.round(MIN_RATING_COLUMN_SIZE * displayMetrics.density);

        timeTextPaint = new TextPaint();
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setColor(resources.getColor(R.color.text_darker));
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setTextSize(
                resources.getDimension(R.dimen.medium_text_size));

        // We create an extra paint only for measuring.
        TextPaint lineMeasurePaint = new TextPaint();
        lineMeasurePaint.setAntiAlias(true);
        lineMeasurePaint.setStyle(Paint.Style.FILL);
        lineMeasurePaint.setTextSize(
                resources.getDimension(R.dimen.medium_text_size));

        Paint.FontMetrics fontMetrics = timeTextPaint.getFontMetrics();
        float fontHeight = (fontMetrics.descent - fontMetrics.ascent);
        Paint.FontMetrics lineMetrics = lineMeasurePaint.getFontMetrics();
        // Uses bottom - top instead of descent - ascent, so a time block is sized for the full
        // glyph extent of a text line.
        float lineHeight = (lineMetrics.bottom - lineMetrics.top);

        int verticalMinorMargin = resources.getDimensionPixelSize(R.dimen.minor_margin);
        int horizontalMajorMargin = resources.getDimensionPixelSize(R.dimen.major_margin);

        // The first time label is centred on the top divider, so half of it sits above that
        // divider. A full font height plus a margin leaves room for it, and the same margin is
        // kept below the last block.
        outerItemVerticalMargin = Math.round(fontHeight) + verticalMinorMargin;

        dividerHeight = Math.round(DIVIDER_HEIGHT * displayMetrics.density);
        // On low-density screens the rounded value can be 0. Keep at least one pixel so dividers
        // stay visible and the block offsets still advance.
        if (dividerHeight == 0) dividerHeight = 1;

        itemMargin = Math.round(ITEM_MARGIN * displayMetrics.density);
        // At least one pixel, so item views never touch the divider lines.
        if (itemMargin == 0) itemMargin = 1;

        timeBlockHeight = Math.round(MIN_ITEM_HEIGHT * displayMetrics.density);
        int minTimeBlockHeight = Math.round(lineHeight) + 2 * verticalMinorMargin;
        // Use the larger of 40 dp and one text line plus a minor margin above and below, so a time
        // block never gets too short for its content.
        if (minTimeBlockHeight > timeBlockHeight) timeBlockHeight = minTimeBlockHeight;

        // Center the time text vertically on the divider line.
        timeTextBaseOffset = (-fontHeight / 2) - fontMetrics.ascent;

        timeTextLeft = verticalMinorMargin;
        // Reserves the width of an HH:mm label. Item views start right of this column.
        float timeTextWidth = timeTextPaint.measureText("00:00");
        // For example, a 12 px margin, a 50 px label and a 24 px major margin put items at x = 86.
        itemLeft = timeTextLeft + Math.round(timeTextWidth) + horizontalMajorMargin;

        dividerPaint = new Paint();
        dividerPaint.setColor(resources.getColor(R.color.divider));
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeCap(Paint.Cap.BUTT);
        dividerPaint.setStrokeWidth(dividerHeight);

        createTimeBlockViews();
    }

    /**
     * Returns the start time of the interval shown by this view.
     * @return the start time of the interval shown by this view
     */
    public LocalTime getStartTime() {
        return startTime;
    }

    /**
     * Returns the end time of the interval shown by this view.
     * @return the end time of the interval shown by this view
     */
    public LocalTime getEndTime() {
        return endTime;
    }

    /**
     * Returns the interval in minutes between time blocks by this view.
     * @return the interval in minutes between time blocks by this view
     */
    public int getInterval() {
        return interval;
    }

    /**
     * Sets the time blocks in this view: start and end time and interval between the time blocks.
     * After this the time blocks are recreated and this view requests layout and drawing.
     * This method is ignored if the specified times and interval equal the current ones.
     * @param startTime the start time of the interval, seconds and milliseconds are cleared
     * @param endTime   the end time of the interval, seconds and milliseconds are cleared
     * @param interval  the interval in minutes between time blocks
     * @throws IllegalArgumentException if the parameters are invalid for the current items
     */
    public void setTimeBlocks(LocalTime startTime, LocalTime endTime, int interval)
            throws IllegalArgumentException {
        // The arguments are compared before seconds are stripped. Times that differ from the
        // stored ones only in seconds still go through, and the result is the same.
        if (startTime.isEqual(this.startTime) && endTime.isEqual(this.endTime) && interval == this.interval) return;

        // Strip seconds and milliseconds.
        startTime = new LocalTime(startTime.getHourOfDay(), startTime.getMinuteOfHour(), 0);
        endTime = new LocalTime(endTime.getHourOfDay(), endTime.getMinuteOfHour(), 0);

        // Validation runs before any field is assigned, so a rejected call leaves the view
        // unchanged. It is checked against the items already set.
        LogbookView.validateParams(startTime, endTime, interval, items);

        this.startTime = startTime;
        this.endTime = endTime;
        this.interval = interval;

        invalidate();
        // Only the time block children are replaced; item views after them are kept.
        createTimeBlockViews();
        requestLayout();
    }

    /**
     * Returns the string resolver for this view.
     * @return the string resolver for this view
     */
    public StringResourceResolver getStringResolver() {
        return stringResolver;
    }

    /**
     * Sets the specified [StringResourceResolver] in this view.
     * @param stringResolver the [StringResourceResolver] to use
     */
    public void setStringResolver(StringResourceResolver stringResolver) {
        this.stringResolver = stringResolver;
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = getChildAt(i);
            // Time block views come first among the children and are skipped here.
            if (view instanceof LogbookListItemView == false) continue;
            ((LogbookListItemView)view).setStringResolver(stringResolver);
        }
    }

    /**
     * Sets the specified new set of items in this view and recreates the item views.
     * @param items the items to show
     * @throws IllegalArgumentException if the items do not fit the current time blocks
     */
    public void setItems(List<ActivityLog> items) throws IllegalArgumentException {
        // Validated before storing, so invalid items leave the old items and views in place.
        LogbookView.validateParams(startTime, endTime, interval, items);
        this.items = items;
        createItemViews();
    }

    /**
     * Returns the current list of items in this view,
     * which must not be modified as this is also the list as set to this view.
     * @return the current list of items in this view
     */
    public List<ActivityLog> getItems() {
        return items;
    }

    /**
     * Returns the size of a rating column in this view.
     * @return the size of a rating column in this view
     */
    public int getRatingColumnSize() {
        return ratingColumnSize;
    }

    /**
     * Sets the size of a rating column.
     * This method is ignored if the specified size equals the current size.
     * @param ratingColumnSize the size in pixels of a rating column
     */
    public void setRatingColumnSize(int ratingColumnSize) {
        if (ratingColumnSize == this.ratingColumnSize) return;
        this.ratingColumnSize = ratingColumnSize;

        // The cast relies on the child order: all TimeBlockViews come first and every child after
        // them is a LogbookListItemView.
        for (int i = getItemViewStartIndex(); i < getChildCount(); i++) {
            LogbookListItemView view = (LogbookListItemView)this.getChildAt(i);
            view.setRatingColumnSize(ratingColumnSize);
        }
    }

    /**
     * Returns the internal list of rating names set to this view.
     * Changes to the returned list do NOT update the item views.
     * @return the list of the rating names set to this view
     */
    public List<String> getRatingNames() {
        return ratingNames;
    }

    /**
     * Sets the specified rating names to this view and its item views.
     * @param ratingNames the names of the ratings to show in the view
     */
    public void setRatingNames(List<String> ratingNames) {
        // The list is kept by reference and passed on to every item view.
        this.ratingNames = ratingNames;

        for (int i = getItemViewStartIndex(); i < getChildCount(); i++) {
            LogbookListItemView view = (LogbookListItemView)this.getChildAt(i);
            view.setRatingNames(ratingNames);
        }
    }

    /**
     * Adds the specified rating name to this view and to each item view currently in this view.
     * @param ratingName the name of the rating to add (should not be null)
     */
    public void addRatingName(String ratingName) {
        ratingNames.add(ratingName);

        for (int i = getItemViewStartIndex(); i < getChildCount(); i++) {
            LogbookListItemView view = (LogbookListItemView)this.getChildAt(i);
            view.addRatingName(ratingName);
        }
    }

    /**
     * Updates the ratings of all item views in this view for the specified time.
     * @param logbookTime the moment for which rating values should be shown in this view
     */
    public void updateRatings(LocalDateTime logbookTime) {
        for (int i = getItemViewStartIndex(); i < getChildCount(); i++) {
            LogbookListItemView view = (LogbookListItemView)this.getChildAt(i);
            view.updateRatings(logbookTime);
        }
    }

    /**
     * Sets a listener that is notified when the user taps on an empty time block.
     * This listener will be notified with the specified logbook view.
     * If the listener is null then no notifications will be sent.
     * @param logbookView the logbook view associated with this view
     * @param listener a time block click listener, or null to use no listener
     */
    public void setOnTimeBlockClickListener(LogbookView logbookView,
            LogbookView.OnTimeBlockClickListener listener) {
        // The listener is wrapped with the outer LogbookView, so callbacks report that view rather
        // than this one.
        if (listener == null) onTimeBlockClickListener = null;
        else onTimeBlockClickListener = new OnTimeBlockClickListener(logbookView, listener);
    }

    /**
     * Sets a listener that is notified when the user taps on an item.
     * This listener will be notified with the specified logbook view.
     * If the listener is null then no notifications will be sent.
     * @param logbookView the logbook view associated with this view
     * @param listener    an on item click listener, or null to use no listener
     */
    public void setOnItemClickListener(LogbookView logbookView,
            LogbookView.OnItemClickListener listener) {
        if (listener == null) onItemClickListener = null;
        else onItemClickListener = new OnItemClickListener(logbookView, listener);
    }

    /**
     * Returns a rectangle defining the bounds of the time block that contains the
     * specified time (relative to the top-left corner of this view).
     * @param time a time lying in the time block to return the rectangle of
     * @return a rectangle defining the bounds of the time block
     */
    public Rect getTimeBlockRect(LocalTime time) {
        int timeBlockIndex = findTimeBlockIndex(time);
        // Each block is preceded by a divider. For example, with margin 30, divider 1 and block
        // height 40, index 2 gives top = 30 + 1 + 2 * 41 = 113 and bottom 153.
        int top = outerItemVerticalMargin + dividerHeight
                + timeBlockIndex * (timeBlockHeight + dividerHeight);
        return new Rect(itemLeft, top, getWidth(), top + timeBlockHeight);
    }

    /**
     * Returns the number of time blocks between the start and end time with the current interval.
     * @return the number of time blocks
     */
    private int getTimeBlockCount() {
        return LogbookView.getTimeBlockCount(startTime, endTime, interval);
    }

    /**
     * Returns the index of the time block that contains the specified time,
     * relative to the first time block shown.
     * @param timeBlock a time that lies within the time block to look for
     * @return the index of the time block
     */
    private int findTimeBlockIndex(LocalTime timeBlock) {
        return LogbookView.findTimeBlockIndex(timeBlock, startTime, endTime, interval);
    }

    /**
     * Recreates the time block views at the start of the child list, before the item views,
     * using the current time blocks.
     */
    private void createTimeBlockViews() {
        // Remove only the leading time block views; item views after them stay.
        int t = getItemViewStartIndex();
        removeViews(0, t);

        t = getTimeBlockCount();
        for (int i = 0; i < t; i++) {
            TimeBlockView view = new TimeBlockView(getContext());
            // Insert at index i so time blocks stay in front of the item views, which
            // getItemViewStartIndex relies on.
            addView(view, i);
        }

        // New time block views have no background, so every empty block gets a click listener
        // here.
        setTimeBlockClickListeners();
    }

    /**
     * Makes empty time blocks clickable and removes click handling from time blocks
     * that contain an item.
     */
    private void setTimeBlockClickListeners() {
        int cnt = getTimeBlockCount();
        LocalTime timeBlock = startTime;
        Resources resources = getResources();

        for (int i = 0; i < cnt; i++) {
            View view = getChildAt(i);

            ActivityLog item = findItemInTimeBlock(timeBlock);
            // The background doubles as the clickable marker. Only blocks whose state differs from
            // their item coverage are changed, so repeated calls are cheap.
            if (item != null && view.getBackground() != null) {
                view.setOnClickListener(null);
                view.setBackground(null);
            } else if (item == null && view.getBackground() == null) {
                // Each listener captures its own block start; the loop variable keeps changing.
                final LocalTime finalBlockStart = timeBlock;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTimeBlockClick(finalBlockStart);
                    }
                });
                Drawable backDrawable = resources.getDrawable(
                        R.drawable.white_rect_ripple);
                view.setBackground(backDrawable);
            }
            // Advance to the start of the next block, in step with index i.
            timeBlock = timeBlock.plusMinutes(interval);
        }
    }

    /**
     * Returns the index of the first child view that is not a time block view.
     * Used internally for iterating through the item views.
     */
    private int getItemViewStartIndex() {
        // This works only while all TimeBlockViews come before the item views.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TimeBlockView == false) return i;
        }
        // Either there are no children or all of them are time blocks, so item views would start
        // at the end.
        return getChildCount();
    }

    private void createItemViews() {
        int startIndex = getItemViewStartIndex();
        int itemViewCount = getChildCount() - startIndex;
        // Remove only the item views, so time block views and their click state survive.
        if (itemViewCount > 0) removeViews(startIndex, itemViewCount);
        itemBounds.clear();

        for (ActivityLog item : items) {
            LogbookListItemView view = new LogbookListItemView(getContext());
            view.setItem(item);
            view.setRatingColumnSize(ratingColumnSize);
            view.setRatingNames(ratingNames);
            view.setStringResolver(stringResolver);
            view.setOnItemClickListener(
                    new LogbookListItemView.OnItemClickListener() {
                        @Override
                        public void onItemClick(LogbookListItemView v, ActivityLog item,
                                String ratingName) {
                            LogbookListView.this.onItemClick(item, ratingName);
                        }
                    });
            // The bounds are added in the same order as the item views, because onLayout matches
            // them by index. Before the first layout the width is 0; updateDrawLayoutProps later
            // corrects the right edge.
            itemBounds.add(createItemBounds(item, getWidth()));
            addView(view);
        }

        setTimeBlockClickListeners();
        requestLayout();
    }

    /**
     * Creates the bounds of the view for the specified item.
     * The rectangle starts at the top of the item's first time block and ends at the
     * bottom of its last time block, both inset by the item margin.
     * @param item the item
     * @param width the width of this view
     * @return the bounds of the item view
     */
    private Rect createItemBounds(ActivityLog item, int width) {
        LocalTime startTime = item.toStartTime().toLocalTime();
        // The end time is exclusive, so subtracting one interval gives the start of the last block
        // covered. For example, 09:00–11:00 with interval 60 ends in the 10:00 block.
        LocalTime endTime = item.toEndTime().minusMinutes(interval).toLocalTime();

        Rect startRect = getTimeBlockRect(startTime);
        Rect endRect = getTimeBlockRect(endTime);

        // Clamped so a view narrower than the time label column does not give a negative width.
        int right = width >= itemLeft ? width : itemLeft;
        return new Rect(this.itemLeft + itemMargin,
                startRect.top + itemMargin, right - itemMargin,
                endRect.bottom - itemMargin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height needed for all time blocks is used if the parent leaves the height
        // unspecified or allows at most a larger height; otherwise the parent's height is used.

        int requiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width constraint nothing is requested; otherwise the offered width is taken in
        // full.
        if (widthMode == MeasureSpec.UNSPECIFIED) requiredWidth = 0;

        // There is one more divider than blocks, so every block has a line above and below. For
        // example, margin 30, 3 blocks of 40 and divider 1 give 60 + 123 + 1 = 184.
        int requiredHeight = (outerItemVerticalMargin * 2)
                + (getTimeBlockCount() * (timeBlockHeight + dividerHeight)) + dividerHeight;
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // With EXACTLY, or with AT_MOST below the required height, the parent's height wins and
        // lower blocks may be cut off, since this view does not scroll.
        if ((heightMode == MeasureSpec.UNSPECIFIED)
                || (heightMode == MeasureSpec.AT_MOST && requiredHeight < parentHeight)) {
            parentHeight = requiredHeight;
        }

        setMeasuredDimension(requiredWidth, parentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Item bounds may still carry an outdated right edge from before the size was known, so
        // they are refreshed before use.
        if (drawLayoutPropsNeedsUpdate()) updateDrawLayoutProps();

        int childWidth = getWidth() - itemLeft;
        // A view narrower than the label column gives time blocks zero width rather than a
        // negative width.
        if (childWidth < 0) childWidth = 0;
        int childHeight = timeBlockHeight;

        int startIndex = getItemViewStartIndex();

        int childTop = outerItemVerticalMargin + dividerHeight;
        int childMeasuredWidth = View.MeasureSpec.makeMeasureSpec(childWidth,
                View.MeasureSpec.EXACTLY);
        int childMeasuredHeight = View.MeasureSpec.makeMeasureSpec(childHeight,
                View.MeasureSpec.EXACTLY);

        // Time blocks are stacked top to bottom, each followed by a divider, using the same
        // offsets as getTimeBlockRect.
        for (int i = 0; i < startIndex; i++) {
            View view = getChildAt(i);
            view.measure(childMeasuredWidth, childMeasuredHeight);
            view.layout(itemLeft, childTop, getWidth(), childTop + childHeight);
            childTop += childHeight + dividerHeight;
        }

        for (int i = startIndex; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // itemBounds has one entry per item view, in the same order, as built in
            // createItemViews.
            Rect bounds = itemBounds.get(i - startIndex);
            childMeasuredWidth = View.MeasureSpec.makeMeasureSpec(bounds.width(),
                    View.MeasureSpec.EXACTLY);
            childMeasuredHeight = View.MeasureSpec.makeMeasureSpec(bounds.height(),
                    View.MeasureSpec.EXACTLY);
            view.measure(childMeasuredWidth, childMeasuredHeight);
            view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawLayoutPropsNeedsUpdate()) updateDrawLayoutProps();

        int cnt = getTimeBlockCount();
        int top = outerItemVerticalMargin + dividerHeight;
        LocalTime time = startTime;

        // Uses <= to draw count + 1 labels and lines, marking the top and bottom of every block;
        // the last label shows the end time.
        for (int i = 0; i <= cnt; i++) {
            // The divider occupies the dividerHeight pixels just above top; this is its vertical
            // centre, where the label is centred too.
            float middle = top - (dividerHeight / 2f);
            float y = middle + timeTextBaseOffset;
            String s = time.toString("HH:mm");
            canvas.drawText(s, timeTextLeft, y, timeTextPaint);

            // Skip the line when there is no room to the right of the label column.
            if (itemLeft < getWidth())
                canvas.drawLine(itemLeft, middle, getWidth(), middle, dividerPaint);

            top += (timeBlockHeight + dividerHeight);
            time = time.plusMinutes(interval);
        }
    }

    private void onItemClick(ActivityLog item, String ratingName) {
        // Taps are ignored while no listener is set.
        if (onItemClickListener != null)
            onItemClickListener.listener.onItemClick(onItemClickListener.logbookView, item, ratingName);
    }

    private void onTimeBlockClick(LocalTime blockStartTime) {
        if (onTimeBlockClickListener != null)
            onTimeBlockClickListener.listener
                    .onTimeBlockClick(onTimeBlockClickListener.logbookView, blockStartTime);
    }

    private ActivityLog findItemInTimeBlock(LocalTime blockStartTime) {
        return LogbookView.findItemInTimeBlock(blockStartTime, items);
    }

    /**
     * Only the right edge depends on the view size. Vertical positions come from the time blocks
     * and stay as they are.
     */
    private void updateDrawLayoutProps() {
        createDrawLayoutInputs();

        int right = getWidth();
        if (right < itemLeft) right = itemLeft;

        for (Rect itemBound : itemBounds) {
            itemBound.right = right - itemMargin;
        }
    }

    private void createDrawLayoutInputs() {
        if (drawLayoutInputs == null) drawLayoutInputs = new DrawLayoutInputs();
        drawLayoutInputs.width = getWidth();
        drawLayoutInputs.height = getHeight();
    }

    private boolean drawLayoutPropsNeedsUpdate() {
        // True on first use, and whenever the view size differs from the one last recorded.
        return drawLayoutInputs == null ||
                (drawLayoutInputs.width != getWidth() ||
                        drawLayoutInputs.height != getHeight());
    }

    /**
     * A marker type that separates time block children from item views in the child list.
     */
    private class TimeBlockView extends View {
        public TimeBlockView(Context context) {
            super(context);
        }
    }

    /**
     * Holds the outer LogbookView together with its listener, so the callback can be given that
     * view.
     */
    private class OnTimeBlockClickListener {
        private LogbookView logbookView;
        private LogbookView.OnTimeBlockClickListener listener;

        public OnTimeBlockClickListener(LogbookView logbookView,
                LogbookView.OnTimeBlockClickListener listener) {
            this.logbookView = logbookView;
            this.listener = listener;
        }
    }

    private class OnItemClickListener {
        private LogbookView logbookView;
        private LogbookView.OnItemClickListener listener;

        public OnItemClickListener(LogbookView logbookView,
                LogbookView.OnItemClickListener listener) {
            this.logbookView = logbookView;
            this.listener = listener;
        }
    }

    /**
     * The view size last used to update item bounds, for detecting size changes.
     */
    private class DrawLayoutInputs {
        public int width;
        public int height;
    }
}
