package nl.zalleren.activitycoach.androidlib.view.logbook;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A view showing the items of a <b>Logbook</b> in time blocks, with a header row
 * of rating column labels above a [LogbookListOverview].
 * Rating columns can be added dynamically with [addRatingColumn].
 */
public class LogbookOverview extends FrameLayout {
    // Header layout holding rating headers.
    private LinearLayout headerLayout;
    // List below header.
    private LogbookListOverview list;

    /**
     * Create the [LogbookOverview].
     * @param context the application's context
     */
    public LogbookOverview(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Create the [LogbookOverview].
     * The attributes may define the start time, end time and interval of the time blocks.
     * @param context the application's context
     * @param attrs   attribute set
     */
    public LogbookOverview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Create the [LogbookOverview].
     * The attributes may define the start time, end time and interval of the time blocks.
     * @param context  the application's context
     * @param attrs    attribute set
     * @param defStyle default style
     */
    public LogbookOverview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributes) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated header and list become children of this
        // FrameLayout.
        inflater.inflate(R.layout.view_logbook_overview, this, true);

        headerLayout = (LinearLayout)findViewById(R.id.header);
        list = (LogbookListOverview)findViewById(R.id.list);
        list.setParent(this);

        if (attributes != null) {
            // Attribute times must use the HH:mm form; parseLocalTime throws
            // IllegalArgumentException on other text.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");

            Resources.Theme theme = context.getTheme();
            TypedArray attrib = theme.obtainStyledAttributes(attributes,
                    R.styleable.LogbookOverview, 0, 0);

            String startTimeString = attrib.getString(R.styleable.LogbookOverview_startTime);
            // A missing attribute keeps the list's current value, so only the attributes given are
            // changed.
            LocalTime startTime = list.getStartTime();
            if (startTimeString != null) startTime = formatter.parseLocalTime(startTimeString);

            String endTimeString = attrib.getString(R.styleable.LogbookOverview_endTime);
            LocalTime endTime = list.getEndTime();
            if (endTimeString != null) endTime = formatter.parseLocalTime(endTimeString);

            int interval = attrib.getInteger(R.styleable.LogbookOverview_interval,
                    list.getInterval());

            list.setTimeBlocks(startTime, endTime, interval);
            attrib.recycle();
        }
    }

    /**
     * Returns the start time of the interval shown by this view.
     * @return the start time of the interval shown by this view
     */
    public LocalTime getStartTime() {
        return list.getStartTime();
    }

    /**
     * Returns the end time of the interval shown by this view.
     * @return the end time of the interval shown by this view
     */
    public LocalTime getEndTime() {
        return list.getEndTime();
    }

    /**
     * Returns the interval in minutes between time blocks shown by this view.
     * @return the interval in minutes between time blocks shown by this view
     */
    public int getInterval() {
        return list.getInterval();
    }

    /**
     * Sets the time blocks in this view: start and end time and the interval between the time blocks.
     * @param startTime the start time of the interval
     * @param endTime the end time of the interval
     * @param interval the interval in minutes between time blocks
     * @throws IllegalArgumentException if the parameters are invalid
     */
    public void setTimeBlocks(LocalTime startTime, LocalTime endTime, int interval)
            throws IllegalArgumentException {
        list.setTimeBlocks(startTime, endTime, interval);
    }

    /**
     * Sets the specified [StringResourceResolver] in this view.
     * @param stringResolver the [StringResourceResolver] to use
     */
    public void setStringResolver(StringResourceResolver stringResolver) {
        list.setStringResolver(stringResolver);
    }

    /**
     * Sets the specified new set of items in this view.
     * @param items the items to show
     * @throws IllegalArgumentException if the items do not fit the current time blocks
     */
    public void setItems(List<ActivityLog> items) throws IllegalArgumentException {
        list.setItems(items);
    }

    /**
     * Returns the current list of items in this view, which must not be modified as this is also the list as set to this view.
     * @return the current list of items in this view
     */
    public List<ActivityLog> getItems() {
        return list.getItems();
    }

    /**
     * Adds a rating column to the right of the existing columns.
     * The header is created from the R.layout.view_logbook_rating_header layout resource
     * and gets the current rating column width. If the label text needs more width,
     * all rating columns are resized to fit it.
     * @param name       the name of the rating
     * @param labelResId a string resource ID of the column label
     */
    public void addRatingColumn(String name, int labelResId) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The header layout is passed as parent so the layout resource is inflated against it, but
        // the view is not attached here. It is added below with explicit params.
        View ratingLayout = inflater.inflate(R.layout.view_logbook_rating_header,
                headerLayout, false);
        TextView label = (TextView)ratingLayout.findViewById(R.id.label);
        label.setText(labelResId);
        label.invalidate();

        TextPaint labelPaint = new TextPaint();
        labelPaint.setTypeface(label.getTypeface());
        labelPaint.setTextSize(label.getTextSize());
        labelPaint.setStyle(Paint.Style.FILL);

        // A new column starts with the current shared width; it is widened below if its label
        // needs more room.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(list.getRatingColumnSize(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        headerLayout.addView(ratingLayout, params);

        // The rating name is added after the header, so header child i and rating name i refer to
        // the same column, which resizeRatingColumns relies on.
        list.addRatingName(name);

        // Widen all rating columns if the label text plus margins does not fit.
        Resources res = getResources();
        String labelText = res.getString(labelResId);
        int minorMargin = res.getDimensionPixelSize(R.dimen.minor_margin);
        // The width is rounded up to whole pixels, plus a margin on each side. For example, 71.3
        // px of text with an 8 px margin gives 72 + 16 = 88.
        int labelWidth = (int)Math.ceil(labelPaint.measureText(labelText)) + (minorMargin * 2);
        // Columns only ever grow, and all of them take the widest label's width so they stay
        // aligned.
        if (labelWidth > list.getRatingColumnSize()) resizeRatingColumns(labelWidth);
    }

    /**
     * Resizes all rating columns (header labels and list ratings).
     * @param newColumnSize the new column size
     */
    private void resizeRatingColumns(int newColumnSize) {
        // Assumes the header holds exactly one child per rating name, in the same order.
        for (int i = 0; i < list.getRatingNames().size(); i++) {
            View ratingLayout = headerLayout.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(newColumnSize,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Fresh params replace the old ones, so the width change triggers a new layout of the
            // header.
            ratingLayout.setLayoutParams(params);
        }

        // The list applies the new size to every item view's rating columns, keeping them aligned
        // with the header.
        list.setRatingColumnSize(newColumnSize);
    }

    /**
     * Sets the specified [OnTimeClickListener] that is notified when the user taps on a time.
     * @param listener an [OnTimeClickListener], or null to use no listener
     */
    public void setOnTimeClickListener(OnTimeClickListener listener) {
        list.setOnTimeClickListener(listener);
    }

    /**
     * A listener notified when the user taps on a time in the view.
     */
    public interface OnTimeClickListener {
        /**
         * Called when the user taps on a time in the view.
         * @param logbookOverview the [LogbookOverview] where the tap occurred
         * @param time the time that was tapped
         */
        void onTimeClick(LogbookOverview logbookOverview, LocalTime time);
    }
}
