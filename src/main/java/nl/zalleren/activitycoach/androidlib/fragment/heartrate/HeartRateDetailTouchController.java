package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.Context;
import android.view.MotionEvent;

import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Turns touches on the chart into a selected day shown by a HeartRateDetailLayer. In values, 0
 * means no measurement for that day.
 */
public class HeartRateDetailTouchController {
	private Context context;

	private ChartView chartView;
	private float xAxisOffset;
	private HeartRateDetailLayer detailLayer;

	private LocalDate currentStartDate = null;
	private int values[];

	private boolean touchDownPanel = false;
	private boolean touchDownChart = false;

	public HeartRateDetailTouchController(Context context, ChartView chartView,
			float xAxisOffset) {
		this.context = context;
		this.chartView = chartView;
		this.xAxisOffset = xAxisOffset;
		detailLayer = new HeartRateDetailLayer(context);
		// The listener always consumes the event, so the view keeps sending MOVE and UP after
		// DOWN.
		chartView.setOnTouchListener((view, ev) -> onChartTouch(ev));
	}

	public HeartRateDetailLayer getDetailLayer() {
		return detailLayer;
	}

	/**
	 * Sets the values used in the chart. If the details box shows a date for
	 * the same start date and a value is available for that date, the details
	 * box is kept with the new value. Otherwise the detail layer is reset.
	 *
	 * @param startDate the start date of the new values
	 * @param values the new values
	 */
	public void updateChartView(LocalDate startDate, int[] values) {
		HeartRateDetailLayer prevDetailLayer = detailLayer;
		// values is indexed from 0 at startDate, so dcolumn indexes it directly. The old box is
		// kept only when its day has a non-zero value.
		detailLayer = new HeartRateDetailLayer(context);
		// If showing details for the same period, keep the detail box (if a
		// value is available)
		if (prevDetailLayer.getDate() != null &&
				startDate.isEqual(currentStartDate)) {
			int dcolumn = Days.daysBetween(startDate,
					prevDetailLayer.getDate()).getDays();
			if (values[dcolumn] != 0) {
				detailLayer = prevDetailLayer;
				detailLayer.setRestingHeartRate(values[dcolumn]);
			}
		}
		currentStartDate = startDate;
		// Clears any gesture in progress so it does not continue against the new values.
		touchDownPanel = false;
		touchDownChart = false;
		this.values = values;
	}

	private boolean onChartTouch(MotionEvent ev) {
		// Touches are ignored until updateChartView() has supplied data.
		if (currentStartDate == null) {
			return true;
		}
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
		default:
		}
		return true;
	}

	private void onChartTouchDown(MotionEvent ev) {
		// A touch anywhere above the box bottom counts as a panel touch, across the full width.
		// Otherwise a day is selected at once. If no day is found, the flag is cleared so later
		// moves are ignored.
		if (isTouchInPanelArea(ev)) {
			touchDownPanel = true;
		} else {
			touchDownChart = true;
			if (!onChartMove(ev)) {
				touchDownChart = false;
			}
		}
	}

	private boolean onChartMove(MotionEvent ev) {
		if (!touchDownChart) {
			return false;
		}
		int dcolumn = getMotionEventDay(ev);
		if (dcolumn == -1) {
			return false;
		}
		// dcolumn is 1-based, hence the −1 for both the array index and the date.
		int restingHeartRate = values[dcolumn - 1];
		LocalDate date = currentStartDate.plusDays(dcolumn - 1);

		chartView.removeLayer(detailLayer);
		// A new layer is added on each move rather than changing the shown one.
		detailLayer = new HeartRateDetailLayer(context);
		detailLayer.setStartDate(currentStartDate);
		detailLayer.setDate(date);
		detailLayer.setRestingHeartRate(restingHeartRate);
		detailLayer.setXoffset(xAxisOffset);
		chartView.addLayer(detailLayer);
		return true;
	}

	private void onChartTouchUp() {
		if (touchDownPanel) {
			// Tapping the panel area replaces the box with an empty layer. An empty layer has no
			// date, so it draws nothing.
			chartView.removeLayer(detailLayer);
			detailLayer = new HeartRateDetailLayer(context);
			chartView.addLayer(detailLayer);

			// Inform that a "click" has been performed
			chartView.performClick();
		}
		touchDownPanel = false;
		touchDownChart = false;
	}

	private boolean isTouchInPanelArea(MotionEvent ev) {
		float touchY = ev.getY();
		float bottom = detailLayer.getBoxBottom(chartView.getChartCoordinates());
		return touchY < bottom;
	}

	/**
	 * Returns the number representing the day that was touched (1 is the
	 * start date).
	 *
	 * @param ev the motion event
	 * @return the day touched, or -1 if it's not a valid day
	 */
	private int getMotionEventDay(MotionEvent ev) {
		ChartCoordinates chartCoordinates = chartView.getChartCoordinates();
		if (ev.getX() < chartCoordinates.getPixelXLeft()) {
			return -1;
		}
		// Zero days are skipped. The scan stops after the first valid column past the touch point,
		// because later ones are farther away. For example, with {70,0,0,72} and a touch at 1.8,
		// column 3 (distance 1.2) beats column 0 (1.8), and the method returns 4.
		float value = chartCoordinates.pixelXToChart(ev.getX()) - xAxisOffset;
		int closestColumn = -1;
		float closestDistance = -1;
		for (int i=0; i<values.length; i++) {
			if (values[i] == 0) {
				continue;
			}
			float distance = Math.abs(value - i);
			if (closestColumn == -1 || distance < closestDistance) {
				closestColumn = i;
				closestDistance = distance;
			}
			if (i > value) {
				break;
			}
		}
		if (closestColumn == -1) {
			return -1;
		} else {
			closestColumn++;
			if (closestColumn > values.length) {
				closestColumn = values.length;
			}
		}
		return closestColumn;
	}
}
