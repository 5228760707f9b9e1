package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

/**
 * Controls a {@link HeartRateDayDetailLayer} in response to touch events.
 * Initializes by setting a touch listener on the chart view.
 */
@SuppressWarnings("WeakerAccess")
public class HeartRateDayDetailTouchController {
    private Context context;
    private ChartView chartView;
    private float xAxisOffset;
    private LocalDateTime currentStartTime = null;
    /**
     * At most one of these flags is true per gesture. They record whether the gesture began on the
     * details box or on the chart.
     */
    private boolean touchDownPanel = false;
    private boolean touchDownChart = false;
    private HeartRateDayDetailLayer detailLayer;
    private List<PointF> points;

    /**
     * Constructs a new instance.
     *
     * @param context     the context
     * @param chartView   the chart view
     * @param xAxisOffset the x-axis offset
     */
    public HeartRateDayDetailTouchController(Context context, ChartView chartView,
                                             float xAxisOffset) {
        this.context = context;
        this.chartView = chartView;
        this.xAxisOffset = xAxisOffset;
        // This layer is not added to the chart here. A layer is only added once a point is
        // selected or the panel is tapped.
        detailLayer = new HeartRateDayDetailLayer(context);

        // Initialize listener
        chartView.setOnTouchListener((view, event) -> onChartTouch(event));
    }

    /**
     * Returns the detail layer.
     *
     * @return the layer
     */
    public HeartRateDayDetailLayer getDetailLayer() {
        return detailLayer;
    }

    /**
     * Updates the chart view with a new set of points. Resets state if
     * necessary.
     *
     * @param currentStartTime the start time
     * @param points           the points in the chart
     */
    public void updateChartView(LocalDateTime currentStartTime,
                                List<PointF> points) {
        // By default the selection is dropped. The old layer is kept only when the start time is
        // unchanged and the new points have a value at the same minute.
        HeartRateDayDetailLayer oldDetailLayer = detailLayer;
        detailLayer = new HeartRateDayDetailLayer(context);

        // If the start point did not change and there is a detail layer, find
        // the matching point for the new day
        if (oldDetailLayer.getTime() != null &&
                currentStartTime.isEqual(this.currentStartTime)) {
            int minute = Minutes.minutesBetween(currentStartTime,
                    oldDetailLayer.getTime()).getMinutes();
            PointF point = findPoint(minute);

            if (point != null) {
                detailLayer = oldDetailLayer;
                // Keeps the selected minute but shows the new data's heart rate for it.
                detailLayer.setHeartRate(Math.round(point.y));
            }
        }

        this.currentStartTime = currentStartTime;
        touchDownPanel = false;
        touchDownChart = false;
        this.points = points;
    }

    /**
     * Method is called when the user touches the chart. Ensures that the user
     * selects a point.
     *
     * @param ev the motion event
     * @return the result for the {@link View.OnTouchListener#onTouch}
     */
    private boolean onChartTouch(MotionEvent ev) {
        // Until the first update, touches are consumed but ignored.
        if (currentStartTime == null) return true;

        // A cancel ends the gesture. Any other action leaves the touch flags as they are.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onChartTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onChartMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                onChartTouchUp();
                break;
            case MotionEvent.ACTION_CANCEL:
                touchDownPanel = false;
                touchDownChart = false;
                break;
        }
        return true;
    }

    private void onChartTouchDown(MotionEvent ev) {
        if (isTouchInPanelArea(ev)) {
            touchDownPanel = true;
        } else {
            touchDownChart = true;
            // A touch that maps to no point does not start a chart drag, so later moves are
            // ignored.
            if (!onChartMove(ev))
                touchDownChart = false;
        }
    }

    private boolean onChartMove(MotionEvent ev) {
        if (!touchDownChart) return false;

        PointF point = getMotionEventPoint(ev);
        if (point == null) return false;
        // Snaps to a whole minute. For example, an x of 125.6 with offset 60 gives minute 66.
        int minute = Math.round(point.x - xAxisOffset);
        LocalDateTime time = currentStartTime.plusMinutes(minute);

        // The layer is replaced rather than changed in place. Old and new layers are swapped on
        // the chart in this order.
        chartView.removeLayer(detailLayer);
        detailLayer = new HeartRateDayDetailLayer(context);
        detailLayer.setStartTime(currentStartTime);
        detailLayer.setTime(time);
        detailLayer.setHeartRate(Math.round(point.y));
        detailLayer.setXoffset(xAxisOffset);
        chartView.addLayer(detailLayer);

        return true;
    }

    private void onChartTouchUp() {
        if (touchDownPanel) {
            chartView.removeLayer(detailLayer);
            // A tap on the panel clears the selection. The fresh layer has no time, so it paints
            // nothing. The click is then reported.
            detailLayer = new HeartRateDayDetailLayer(context);
            chartView.addLayer(detailLayer);

            chartView.performClick();
        }

        touchDownPanel = false;
        touchDownChart = false;
    }

    private boolean isTouchInPanelArea(MotionEvent ev) {
        float y = ev.getY();
        // The panel area is everything above the box bottom, across the full width.
        return y < detailLayer.getBoxBottom(chartView.getChartCoordinates());
    }

    /**
     * Returns the first point whose rounded minute matches, or null.
     */
    private PointF findPoint(int minute) {
        for (PointF point : points) {
            int xround = Math.round(point.x - xAxisOffset);
            if (xround == minute) {
                return point;
            }
        }
        return null;
    }

    private PointF getMotionEventPoint(MotionEvent ev) {
        ChartCoordinates chartCoordinates = chartView.getChartCoordinates();
        if (ev.getX() < chartCoordinates.getPixelXLeft()) return null;
        float chartX = chartCoordinates.pixelXToChart(ev.getX()) -
                xAxisOffset;

        // Find closest data point to the touch event
        PointF newPoint = null;
        // Assumes points are sorted by ascending x. The scan stops after the first point past the
        // touch, because later ones are farther away. A touch at 10.3 over points 9, 10, 11, 12
        // picks 10. An empty list gives null.
        float minDiff = -1;
        for (PointF point : points) {
            float addX = Math.round(point.x - xAxisOffset);
            float diff = Math.abs(chartX - addX);
            if (newPoint == null || diff < minDiff) {
                newPoint = point;
                minDiff = diff;
            }
            if (addX > chartX) break;
        }
        return newPoint;
    }
}
