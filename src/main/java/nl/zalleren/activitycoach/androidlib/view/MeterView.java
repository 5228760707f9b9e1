package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A meter that is drawn as an arc and shows a range of values from a start value to an end
 * value. Colored segments can be drawn over the meter background, and an optional indicator
 * can point at a value.
 *
 * <p>A single view may be set as a child. It is placed centered inside the inner circle of the
 * meter.</p>
 */
public class MeterView extends ViewGroup {

    /**
     * A segment displaying a range of values of the meter.
     */
    public static class Segment {
        /**
         * Values use the meter's value units, not angles. Changing a segment after adding it takes
         * effect only on the next meter setter call or size change.
         */
        private float startValue, endValue;
        private int color;

        /**
         * Constructs a new segment.
         *
         * @param startValue the start value
         * @param endValue the end value
         * @param color the color of the segment
         */
        public Segment(float startValue, float endValue, int color) {
            this.startValue = startValue;
            this.endValue = endValue;
            this.color = color;
        }

        /**
         * Returns the start value of the segment.
         *
         * @return the start value
         */
        public float getStartValue() {
            return startValue;
        }

        /**
         * Sets the start value of the segment.
         *
         * @param startValue the start value
         */
        public void setStartValue(float startValue) {
            this.startValue = startValue;
        }

        /**
         * Returns the end value of the segment.
         *
         * @return the end value
         */
        public float getEndValue() {
            return endValue;
        }

        /**
         * Sets the end value of the segment.
         *
         * @param endValue the end value
         */
        public void setEndValue(float endValue) {
            this.endValue = endValue;
        }

        /**
         * Returns the color of the segment.
         *
         * @return the color
         */
        public int getColor() {
            return color;
        }

        /**
         * Sets the color of the segment.
         *
         * @param color the color of the segment
         */
        public void setColor(int color) {
            this.color = color;
        }
    }

    private float startValue = 0;
    private float endValue = 1;
    /**
     * Null disables the indicator.
     */
    private Float indicatorValue = null;
    private int meterBackground = MeterViewStyle.DEFAULT_ARC_BACKGROUND;
    private List<Segment> segments = new ArrayList<>();

    private MeterViewDimensions dimensions = null;

    public MeterView(Context context) {
        super(context);
        init();
    }

    public MeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // ViewGroup skips onDraw by default. Without this the arc would never be drawn.
        setWillNotDraw(false);
    }

    /**
     * Returns the start value of the meter.
     *
     * @return the start value
     */
    public float getStartValue() {
        return startValue;
    }

    /**
     * Sets the start value of the meter.
     *
     * @param startValue the start value
     */
    public void setStartValue(float startValue) {
        this.startValue = startValue;
        invalidateMeter();
    }

    /**
     * Returns the end value of the meter.
     *
     * @return the end value
     */
    public float getEndValue() {
        return endValue;
    }

    /**
     * Sets the end value of the meter.
     *
     * @param endValue the end value
     */
    public void setEndValue(float endValue) {
        this.endValue = endValue;
        invalidateMeter();
    }

    /**
     * Returns the indicator value. Null means that no indicator is drawn.
     *
     * @return the indicator value
     */
    public Float getIndicatorValue() {
        return indicatorValue;
    }

    /**
     * Sets the indicator value. Use null to disable the indicator.
     *
     * @param indicatorValue the indicator value
     */
    public void setIndicatorValue(Float indicatorValue) {
        this.indicatorValue = indicatorValue;
        invalidateMeter();
    }

    /**
     * Returns the color of the meter background.
     *
     * @return the color of the meter background
     */
    public int getMeterBackground() {
        return meterBackground;
    }

    /**
     * Sets the color of the meter background.
     *
     * @param meterBackground the color of the meter background
     */
    public void setMeterBackground(int meterBackground) {
        this.meterBackground = meterBackground;
        invalidateMeter();
    }

    /**
     * Returns a list with all segments.
     *
     * @return a list with all segments
     */
    public List<Segment> getSegments() {
        // Returns a copy of the list, but the Segment objects are shared.
        return new ArrayList<>(segments);
    }

    /**
     * Sets the segments. Any existing segment will be removed.
     *
     * @param newSegments the new segments
     */
    public void setSegments(List<Segment> newSegments) {
        // Stores a copy of the caller's list, but the Segment objects are shared.
        // newSegments must not be null, because it is copied here.
        this.segments = new ArrayList<>(newSegments);
        invalidateMeter();
    }

    /**
     * Removes all segments.
     */
    public void clearSegments() {
        segments.clear();
        invalidateMeter();
    }

    /**
     * Adds a segment.
     *
     * @param seg the segment to add
     */
    public void addSegment(Segment seg) {
        segments.add(seg);
        invalidateMeter();
    }

    /**
     * <p>Sets the single child as the center view. This view will always be the first child. If
     * there already is a child it is removed.</p>
     *
     * <p>If null is specified, the center view is simply unset.</p>
     *
     * @param view the center view
     */
    public void setCenterView(View view) {
        // The center view is always child 0; any current child 0 is removed first.
        if (getChildCount() > 0) removeViewAt(0);
        if (view != null) addView(view, 0);
    }

    /**
     * Returns the center view, or null if not set.
     *
     * @return center view
     */
    public View getCenterView() {
        if (getChildCount() == 0) return null;
        return getChildAt(0);
    }

    /**
     * The child is measured here at layout time. Its area spans the inner circle horizontally and
     * runs down to the bottom of the arc bounds. Without dimensions the area is empty at 0,0.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) return;
        View child = getChildAt(0);
        LayoutParams lp = child.getLayoutParams();
        Rect contentRect = new Rect(0, 0, 0, 0);
        if (dimensions != null) {
            RectF contentRectF = dimensions.getInnerCircle();
            contentRect = new Rect(Math.round(contentRectF.left),
                    Math.round(contentRectF.top), Math.round(contentRectF.right),
                    Math.round(dimensions.getArcBounds().bottom));
        }
        int measuredWidth = getMeasureSpec(contentRect.width(), lp.width);
        int measuredHeight = getMeasureSpec(contentRect.height(), lp.height);
        child.measure(measuredWidth, measuredHeight);
        measuredWidth = child.getMeasuredWidth();
        measuredHeight = child.getMeasuredHeight();

        int childLeft = contentRect.left + (contentRect.width() - measuredWidth)/2;
        int childTop = contentRect.top + (contentRect.height() - measuredHeight)/2;
        child.layout(childLeft, childTop, childLeft + measuredWidth, childTop + measuredHeight);
    }

    /**
     * MATCH_PARENT fills the container exactly, WRAP_CONTENT leaves the size unconstrained, and a
     * fixed size is used exactly.
     */
    private int getMeasureSpec(int containerSize, int viewSize) {
        if (viewSize == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(containerSize, MeasureSpec.EXACTLY);
        } else if (viewSize == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            return MeasureSpec.makeMeasureSpec(viewSize, MeasureSpec.EXACTLY);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The geometry depends on the view size.
        invalidateMeter();
    }

    /**
     * Every setter must call this, because onDraw only reads the cached geometry. A zero size or
     * an empty value range leaves dimensions null, so nothing is drawn.
     */
    private void invalidateMeter() {
        if (getWidth() == 0 || getHeight() == 0 || startValue == endValue) {
            dimensions = null;
        } else {
            MeterViewDimensionsCalculator calc = new MeterViewDimensionsCalculator();
            dimensions = calc.getDimensions(this, getWidth(), getHeight());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dimensions == null) return;

        Paint arcPaint = getArcPaint(meterBackground);
        // Canvas angles run clockwise from 3 o'clock. The arc runs from 160 to 380 degrees,
        // leaving a 140 degree gap centered at the bottom (90 degrees).
        canvas.drawArc(dimensions.getDrawCircle(), 160, 220, false, arcPaint);
        if (startValue == endValue) return;

        for (int i = 0; i < segments.size(); i++) {
            Segment segment = segments.get(i);
            // The arc at index i belongs to segment i. A null arc is skipped.
            MeterViewDimensions.Arc segArc = dimensions.getSegmentArcs().get(i);
            if (segArc == null) continue;
            // The same paint is reused, so segments keep the background stroke width and only the
            // color changes.
            arcPaint.setColor(segment.getColor());
            canvas.drawArc(dimensions.getDrawCircle(), segArc.getStartAngle(),
                    segArc.getSweepAngle(), false, arcPaint);
        }

        // Draw the black indicator
        if (indicatorValue == null) return;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        Paint accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(Color.BLACK);
        canvas.drawOval(dimensions.getIndicatorStart(), accentPaint);

        Path accentPath = new Path();
        PointF[] indicatorLine = dimensions.getIndicatorLine();
        accentPath.moveTo(indicatorLine[0].x, indicatorLine[0].y);
        // The increment and decrement inside the body make the loop draw lines to points 1 and 2
        // only. With the move to point 0, the filled path is a triangle, so the indicator line
        // needs at least three points.
        for (int i = 0; i < 2; i++) {
            i++;
            accentPath.lineTo(indicatorLine[i].x, indicatorLine[i].y);
            i--;
        }

        // A 1 dp stroke with FILL_AND_STROKE widens the triangle by half a dp on each side. Miter
        // joins keep the corners pointed.
        accentPaint.setStrokeWidth(dm.density*1);
        accentPaint.setStrokeJoin(Paint.Join.MITER);
        accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(accentPath, accentPaint);
    }

    private Paint getArcPaint(int color) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.STROKE);
        // 0 gives a hairline. In onDraw the dimensions are always set at this point.
        p.setStrokeWidth(dimensions != null ? dimensions.getArcStrokeWidth() : 0);
        p.setColor(color);
        return p;
    }
}
