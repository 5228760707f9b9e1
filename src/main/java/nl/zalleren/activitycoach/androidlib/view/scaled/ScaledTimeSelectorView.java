/*
 * A time picker made of two vertical RecyclerViews, one for hours and one for minutes, set side by
 * side inside white rounded panels, with a highlight band across the middle row and a colon drawn
 * on that band. Both adapters report Integer.MAX_VALUE rows and turn a position into a value by
 * taking it relative to basePosition modulo 24 or 60 / minuteInterval, so the lists seem to wrap
 * endlessly. setSelectedTime scrolls each list so that the chosen row sits in the middle of three
 * visible rows. A scroll listener clears the adapter's selection when scrolling starts and selects
 * the middle row when it stops, with LinearSnapHelper snapping rows into place. Instance state
 * stores the time as an "HH:mm" string and the interval in a Bundle wrapped by SavedState.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A view to select a time. The possible times depend on the minute interval
 * (default is every minute: 0:00, 0:01, 0:02, etc.). When the minute interval
 * is for example 15 minutes, then the possible times are 0:00, 0:15, 0:30 0:45,
 * 1:00, 1:15, etc.
 * <p>
 * The values saved to instance state are:
 * <ul>
 *     <li>The selected time (key {@link #STATE_KEY_TIME})
 *     <li>The minute interval (key {@link #STATE_KEY_MINUTE_INTERVAL})
 * </ul>
 * <p>
 * The time can be configured using the {@link #setSelectedTime(LocalTime)} and
 * {@link #setMinuteInterval(int)} methods. The selected time can be retrieved
 * with {@link #getSelectedTime()}.
 */
public class ScaledTimeSelectorView extends ViewGroup {
    /**
     * Sizes are in scaled units; init passes them through sizeScaledToPx and rounds most of them
     * to whole pixels.
     */
    private static final int TEXT_SIZE = 16;
    private static final int TIME_WIDTH = 52;
    private static final int SEPARATOR_WIDTH = 14;
    private static final int TIME_HEIGHT = 48;
    private static final int SHADOW_MARGIN = 4;
    private static final int HIGHLIGHT_HEIGHT = 44;
    private static final int SHADOW_COLOR = 0xffd3d3d3;
    private static final int STROKE_COLOR = 0xff707070;
    private static final float SHADOW_RADIUS = 2f;
    private static final float SHADOW_DISTANCE = 1f;
    private static final float STROKE_WIDTH = 0.25f;
    private static final int BORDER_RADIUS = 16;
    private static final String STATE_KEY_TIME =
            ScaledTimeSelectorView.class.getName() + "_time";
    private static final String STATE_KEY_MINUTE_INTERVAL =
            ScaledTimeSelectorView.class.getName() + "_minuteInterval";

    /**
     * Pixel sizes are computed once in init, and onMeasure, onLayout, onDraw and the row holders
     * all read them.
     */
    private int timeWidth, separatorWidth, timeHeight, highlightHeight;
    private int shadowMargin;
    private float strokeWidth, borderRadius;
    private Paint backgroundPaint, borderPaint, highlightPaint, colonPaint;
    private float colonBaseOffset;
    private RecyclerView hourRecycler, minuteRecycler;
    private LinearLayoutManager hourLayoutMgr, minuteLayoutMgr;
    private HourAdapter hourAdapter;
    private MinuteAdapter minuteAdapter;
    private int textColor;
    /**
     * Kept so onSaveInstanceState has a time to store while a list is scrolling and
     * getSelectedTime returns null.
     */
    private LocalTime lastSetTime;
    /**
     * Both the division in setSelectedTime and the one in getMinuteForPosition divide by this, so
     * it must not be zero; an interval of 7 gives 60 / 7 = 8 rows, 0 through 49.
     */
    private int minuteInterval = 1;
    /**
     * Position basePosition shows value 0; starting in the middle of the Integer.MAX_VALUE range
     * leaves about a billion rows to scroll in either direction.
     */
    private int basePosition;
    private final RectF drawRect = new RectF();

    public ScaledTimeSelectorView(Context context) {
        super(context);
        init(context);
    }

    public ScaledTimeSelectorView(Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaledTimeSelectorView(Context context,
            @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // A ViewGroup skips onDraw by default; without this the panels, highlight and colon would
        // not be painted.
        setWillNotDraw(false);
        // Software rendering lets the shadow layer set on backgroundPaint appear under the rounded
        // rectangles, which hardware rendering does not draw on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        ScaledViewUtils viewUtils = new ScaledViewUtils(context);

        shadowMargin = Math.round(viewUtils.sizeScaledToPx(SHADOW_MARGIN));
        timeWidth = Math.round(viewUtils.sizeScaledToPx(TIME_WIDTH));
        separatorWidth = Math
                .round(viewUtils.sizeScaledToPx(SEPARATOR_WIDTH));
        timeHeight = Math.round(viewUtils.sizeScaledToPx(TIME_HEIGHT));
        highlightHeight = Math.round(viewUtils
                .sizeScaledToPx(HIGHLIGHT_HEIGHT));
        strokeWidth = viewUtils.sizeScaledToPx(STROKE_WIDTH);
        borderRadius = viewUtils.sizeScaledToPx(BORDER_RADIUS);
        textColor = ProjectViewUtils.getProjectColor(context,
                "time_selector_text");

        basePosition = Integer.MAX_VALUE / 2;

        hourRecycler = new RecyclerView(context);
        // The child lists do not save their own scroll state; onRestoreInstanceState positions
        // them again through setSelectedTime.
        hourRecycler.setSaveEnabled(false);
        LinearSnapHelper hourSnapHelper = new LinearSnapHelper();
        hourSnapHelper.attachToRecyclerView(hourRecycler);
        hourRecycler.setOnFlingListener(hourSnapHelper);
        hourLayoutMgr = new LinearLayoutManager(context);
        hourRecycler.setLayoutManager(hourLayoutMgr);
        hourAdapter = new HourAdapter();
        hourRecycler.setAdapter(hourAdapter);
        // The listener keeps the adapter's selected position in step with the resting scroll
        // position.
        hourRecycler.addOnScrollListener(new TimeScrollListener(hourLayoutMgr,
                hourAdapter));
        addView(hourRecycler);

        minuteRecycler = new RecyclerView(context);
        minuteRecycler.setSaveEnabled(false);
        LinearSnapHelper minuteSnapHelper = new LinearSnapHelper();
        minuteSnapHelper.attachToRecyclerView(minuteRecycler);
        minuteRecycler.setOnFlingListener(minuteSnapHelper);
        minuteLayoutMgr = new LinearLayoutManager(context);
        minuteRecycler.setLayoutManager(minuteLayoutMgr);
        minuteAdapter = new MinuteAdapter();
        minuteRecycler.setAdapter(minuteAdapter);
        minuteRecycler.addOnScrollListener(new TimeScrollListener(
                minuteLayoutMgr, minuteAdapter));
        addView(minuteRecycler);

        // Background paint
        float shadowRadius = viewUtils.sizeScaledToPx(SHADOW_RADIUS);
        float shadowDistance = viewUtils.sizeScaledToPx(SHADOW_DISTANCE);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        float shadowDx = shadowDistance;
        float shadowDy = shadowDistance;
        backgroundPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy,
                SHADOW_COLOR);

        // Border paint
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(STROKE_COLOR);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);

        // Highlight paint
        highlightPaint = new Paint();
        int highlightColor = ProjectViewUtils.getProjectColor(context,
                "time_selector_highlight");
        highlightPaint.setColor(highlightColor);
        highlightPaint.setStyle(Paint.Style.FILL);

        // Colon paint
        colonPaint = new TextPaint();
        colonPaint.setAntiAlias(true);
        Typeface font = ResourcesCompat.getFont(context, R.font.oswald_semibold);
        colonPaint.setTypeface(font);
        colonPaint.setTextSize(viewUtils.sizeScaledToPx(TEXT_SIZE));
        colonPaint.setColor(Color.WHITE);
        colonPaint.setStyle(Paint.Style.FILL);
        colonPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = colonPaint.getFontMetrics();
        float fontHeight = metrics.descent - metrics.ascent;
        // This is the baseline's distance from the highlight top that centres the text box
        // vertically; ascent is negative, so with a highlight of 44, ascent -20 and descent 6 the
        // font height is 26 and the offset is 9 + 20 = 29.
        colonBaseOffset = (highlightHeight - fontHeight) / 2 - metrics.ascent;

        // By default, select 0:00
        setSelectedTime(new LocalTime(0, 0, 0));
    }

    /**
     * Rows are only rebound with the new mapping; the lists do not scroll, so the row at the
     * selected position keeps its place but may show a different minute.
     */
    public void setMinuteInterval(int minuteInterval) {
        this.minuteInterval = minuteInterval;
        minuteAdapter.notifyDataSetChanged();
    }

    public int getMinuteInterval() {
        return minuteInterval;
    }

    public void setSelectedTime(LocalTime time) {
        lastSetTime = time;
        // The list scrolls to the row before the chosen one at offset 0, so the chosen row is the
        // second of three visible rows and lines up with the highlight band.
        int hourPos = basePosition + time.getHourOfDay();
        hourAdapter.setSelectedPosition(hourPos);
        hourLayoutMgr.scrollToPositionWithOffset(hourPos - 1, 0);
        // Minutes round down to the interval: with an interval of 15, 0:37 gives 37 / 15 = 2,
        // position basePosition + 2, which shows 30.
        int minute = time.getMinuteOfHour() / minuteInterval;
        int minutePos = basePosition + minute;
        minuteAdapter.setSelectedPosition(minutePos);
        minuteLayoutMgr.scrollToPositionWithOffset(minutePos - 1, 0);
    }

    /**
     * Returns null while either list is scrolling, because the scroll listener clears that
     * adapter's selection until the list stops.
     */
    public LocalTime getSelectedTime() {
        Integer hour = hourAdapter.getSelectedHour();
        Integer minute = minuteAdapter.getSelectedMinute();
        if (hour == null || minute == null) {
            return null;
        }
        return new LocalTime(hour, minute);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parentState = super.onSaveInstanceState();
        Bundle instanceState = new Bundle();
        LocalTime time = getSelectedTime();
        // Seconds are dropped by the "HH:mm" pattern; restoring parses the same pattern.
        if (time == null) time = lastSetTime;
        instanceState.putString(STATE_KEY_TIME, time.toString("HH:mm"));
        instanceState.putInt(STATE_KEY_MINUTE_INTERVAL, minuteInterval);
        return new SavedState(parentState, instanceState);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState of this class.
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        Bundle instanceState = savedState.getBundle();
        // The interval is restored before the time so setSelectedTime computes the minute position
        // with the saved interval.
        setMinuteInterval(instanceState.getInt(STATE_KEY_MINUTE_INTERVAL));
        String timeStr = instanceState.getString(STATE_KEY_TIME);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
        LocalTime time = fmt.parseLocalTime(timeStr);
        setSelectedTime(time);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three rows are shown: the one above the selection, the selected one and the one below.
        int recyclerHeight = timeHeight * 3;

        int widthContent = timeWidth * 2 + separatorWidth;
        int heightContent = recyclerHeight;
        int widthPadding = shadowMargin * 2;
        int heightPadding = shadowMargin * 2;

        int widthSize = widthContent + widthPadding;
        int heightSize = heightContent + heightPadding;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthAvailable = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY takes the given size, AT_MOST caps the desired size at the limit, and
        // UNSPECIFIED keeps the desired size; unscaled, the desired width is 52 * 2 + 14 + 4 * 2 =
        // 126.
        if (widthMode == MeasureSpec.EXACTLY || (widthMode ==
                MeasureSpec.AT_MOST && widthSize >= widthAvailable)) {
            widthSize = widthAvailable;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightAvailable = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY || (heightMode ==
                MeasureSpec.AT_MOST && heightSize >= heightAvailable)) {
            heightSize = heightAvailable;
        }

        // Measure the recyclers with their fixed size
        ViewUtils.measureView(hourRecycler, null, null, timeWidth,
                recyclerHeight);
        // Both lists are measured at their fixed size whatever this view's measured size is, so a
        // smaller exact size clips them.
        ViewUtils.measureView(minuteRecycler, null, null, timeWidth,
                recyclerHeight);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Content left and top
        int cl = shadowMargin, ct = shadowMargin;

        // Layout hour
        int hourLeft = cl;
        int hourTop = ct;
        // Children sit inside the shadowMargin inset, matching the panel rectangles drawn in
        // onDraw so the rows line up with the panels.
        hourRecycler.layout(hourLeft, hourTop, hourLeft + timeWidth,
                ct + timeHeight * 3);

        // Layout minute
        int minuteLeft = cl + timeWidth + separatorWidth;
        int minuteTop = ct;
        // The minute column starts after the hour column plus the separator gap, where the colon
        // is drawn.
        minuteRecycler.layout(minuteLeft, minuteTop, minuteLeft + timeWidth,
                ct + timeHeight * 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before the children are drawn, so the list text appears on top of the panels
        // and the highlight band.
        super.onDraw(canvas);

        // Content left and top
        int cl = shadowMargin, ct = shadowMargin;
        int contentWidth = timeWidth * 2 + separatorWidth;
        int contentHeight = timeHeight * 3;

        // Draw background rectangle for time pickers
        drawRect.set(cl, ct, cl + timeWidth, ct + contentHeight);
        // Insetting by half the stroke keeps the border line inside the column bounds, and the
        // radius shrinks by the same amount so the outer edge of the line follows borderRadius.
        drawRect.inset(strokeWidth /2, strokeWidth /2);
        float rx = borderRadius - strokeWidth /2;
        float ry = borderRadius - strokeWidth /2;
        // The fill, with its shadow, is drawn first and the border is stroked over it.
        canvas.drawRoundRect(drawRect, rx, ry, backgroundPaint);
        canvas.drawRoundRect(drawRect, rx, ry, borderPaint);
        drawRect.set(cl + timeWidth + separatorWidth, ct, cl + timeWidth * 2 +
                separatorWidth, ct + contentHeight);
        drawRect.inset(strokeWidth /2, strokeWidth /2);
        canvas.drawRoundRect(drawRect, rx, ry, backgroundPaint);
        canvas.drawRoundRect(drawRect, rx, ry, borderPaint);

        // Draw highlight
        float highlightTop = Math.round(ct + (contentHeight - highlightHeight)
                / 2f);
        // The band is centred vertically and spans both columns and the separator; unscaled, its
        // top is ct + (144 - 44) / 2 = ct + 50, inside the middle row from ct + 48 to ct + 96.
        drawRect.set(cl, highlightTop, cl + contentWidth,
                highlightTop + highlightHeight);
        canvas.drawRect(drawRect, highlightPaint);

        // Draw ':' between hour and minute
        canvas.drawText(":", cl + contentWidth / 2f, highlightTop +
                colonBaseOffset, colonPaint);
    }

    /**
     * Wraps the parent's state together with the Bundle holding the time and the interval.
     */
    private static class SavedState extends BaseSavedState {
        /**
         * Android looks up a static field with this exact name to rebuild the state from a Parcel.
         */
        public static final SavedStateCreator CREATOR =
                new SavedStateCreator();

        private Bundle bundle;

        public SavedState(Parcelable parentState, Bundle bundle) {
            super(parentState);
            this.bundle = bundle;
        }

        public SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: the parent state first, then the
            // bundle.
            bundle = in.readBundle(getClass().getClassLoader());
        }

        public Bundle getBundle() {
            return bundle;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBundle(bundle);
        }
    }

    private static class SavedStateCreator
            implements Parcelable.Creator<SavedState> {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    }

    /**
     * Each row is given a fixed height of timeHeight, so three rows fill a list exactly.
     */
    private class TimeSelectorViewHolder extends RecyclerView.ViewHolder {
        private ScaledTextView view;

        public TimeSelectorViewHolder(ScaledTextView view) {
            super(view);

            this.view = view;
            view.setScaledTextSize(TEXT_SIZE);
            view.setGravity(Gravity.CENTER);
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, timeHeight));
            setDefaultStyle();
            view.invalidate();
        }

        /**
         * The value is shown with two digits, so 5 becomes "05"; Locale.US keeps the digits ASCII.
         * The selected row gets white semibold text to stand out on the highlight band.
         */
        public void setTime(int time, boolean selected) {
            view.setText(String.format(Locale.US, "%02d", time));
            if (selected) setSelectedStyle();
            else setDefaultStyle();
            view.invalidate();
        }

        private void setSelectedStyle() {
            // The font is looked up again on each style change, including every rebind through
            // setTime.
            Typeface font = ResourcesCompat.getFont(getContext(),
                    R.font.oswald_semibold);
            view.setTextColor(Color.WHITE);
            view.setTypeface(font);
        }

        private void setDefaultStyle() {
            Typeface font = ResourcesCompat.getFont(getContext(),
                    R.font.oswald_regular);
            view.setTextColor(textColor);
            view.setTypeface(font);
        }
    }

    private abstract class TimeAdapter
            extends RecyclerView.Adapter<TimeSelectorViewHolder> {
        /**
         * Null while the list is scrolling, or before any position has been selected.
         */
        private Integer selectedPos = null;

        @NonNull
        @Override
        public TimeSelectorViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType) {
            ScaledTextView view = new ScaledTextView(getContext());
            return new TimeSelectorViewHolder(view);
        }

        /**
         * An equal position returns early; otherwise only the old and the new rows are rebound, so
         * they switch between the default and the selected style.
         */
        public void setSelectedPosition(Integer pos) {
            if (isEqualPositions(pos, selectedPos)) {
                return;
            }
            Integer previousSelected = selectedPos;
            selectedPos = pos;
            if (previousSelected != null) {
                notifyItemChanged(previousSelected);
            }
            if (pos != null) {
                notifyItemChanged(pos);
            }
        }

        public Integer getSelectedPosition() {
            return selectedPos;
        }

        public boolean isSelected(int pos) {
            return isEqualPositions(pos, selectedPos);
        }

        /**
         * Two nulls count as equal, and null never equals a position.
         */
        private boolean isEqualPositions(Integer pos1, Integer pos2) {
            if ((pos1 == null) != (pos2 == null)) {
                return false;
            }
            return (pos1 == null || pos1.equals(pos2));
        }

        @Override
        public int getItemCount() {
            // The huge count lets the lists scroll almost without end, while the subclasses repeat
            // the values with a modulo.
            return Integer.MAX_VALUE;
        }
    }

    private class HourAdapter extends TimeAdapter {
        /**
         * Java's % can return a negative result, so 24 is added back: basePosition - 1 gives -1,
         * which becomes 23.
         */
        private int getHourForPosition(int pos) {
            pos -= basePosition;
            pos = pos % 24;
            if (pos < 0) pos += 24;
            return pos;
        }

        public Integer getSelectedHour() {
            Integer pos = getSelectedPosition();
            if (pos == null) return null;
            return getHourForPosition(pos);
        }

        @Override
        public void onBindViewHolder(@NonNull TimeSelectorViewHolder holder,
                int position) {
            holder.setTime(getHourForPosition(position),
                    isSelected(position));
        }
    }

    private class MinuteAdapter extends TimeAdapter {
        public Integer getSelectedMinute() {
            Integer pos = getSelectedPosition();
            if (pos == null) return null;
            return getMinuteForPosition(pos);
        }

        /**
         * With an interval of 15 there are 4 distinct rows; basePosition + 5 gives 5 % 4 = 1,
         * shown as 15, and basePosition - 1 gives -1 + 4 = 3, shown as 45.
         */
        private int getMinuteForPosition(int pos) {
            int minuteRepeat = 60 / minuteInterval;
            pos -= basePosition;
            pos = pos % minuteRepeat;
            if (pos < 0) pos += minuteRepeat;
            return pos * minuteInterval;
        }

        @Override
        public void onBindViewHolder(@NonNull TimeSelectorViewHolder holder,
                int position) {
            holder.setTime(getMinuteForPosition(position), isSelected(position));
        }
    }

    private class TimeScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Tracks whether the list was moving at the previous state change, so a change from
         * dragging to settling does not clear the selection again.
         */
        private boolean scrolling = false;
        private LinearLayoutManager layoutMgr;
        private TimeAdapter adapter;

        public TimeScrollListener(LinearLayoutManager layoutMgr,
                TimeAdapter adapter) {
            this.layoutMgr = layoutMgr;
            this.adapter = adapter;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                int newState) {
            // Any change to idle selects the middle row; a change from idle to dragging or
            // settling clears the selection.
            boolean prevScrolling = scrolling;
            scrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
            if (!prevScrolling && scrolling) {
                // Scrolling starts: de-select all items
                adapter.setSelectedPosition(null);
            } else if (!scrolling) {
                // Scrolling stops: select the item in the middle
                adapter.setSelectedPosition(findSelectedItem());
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx,
                int dy) {
        }

        /**
         * A partly scrolled-out first row has a negative top; with rows 48 high, a top of -30 is
         * below -24, so the middle row is first + 2, while a top of -10 gives first + 1.
         */
        private int findSelectedItem() {
            int first = layoutMgr.findFirstVisibleItemPosition();
            // The middle item is normally the item after the first visible
            // item. If less than half of the first item is visible, it is the
            // item after that.
            View firstView = layoutMgr.findViewByPosition(first);
            int top = firstView.getTop();
            if (top < -firstView.getHeight() / 2) {
                return first + 2;
            } else {
                return first + 1;
            }
        }
    }
}
