package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.view.MotionEvent;

import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;

/**
 * Touch event controller for {@link SimplifiedPhysicalActivityDayDetailLayer}.
 * It displays hourly information when the user touches the chart view.
 */
public class SimplifiedPhysicalActivityDayTouchController {
	private ChartView chartView;
	private SimplifiedPhysicalActivityDayDetailLayer detailLayer;

	private LocalDate currentDate;
	/**
	 * Indexed by hour 0 to 23, so it must hold at least 24 elements.
	 */
	private int[] hourSteps;

	private boolean touchDownChart = false;
	private boolean touchDownPanel = false;

	public SimplifiedPhysicalActivityDayTouchController(Context context,
			ChartView chartView) {
		this.chartView = chartView;
		detailLayer = new SimplifiedPhysicalActivityDayDetailLayer(context,
				chartView);
		chartView.setOnTouchListener((v, event) -> onChartTouch(event));
	}

	/**
	 * Returns the physical activity step count layer that is used in the chart
	 * view.
	 *
	 * @return the detail layer
	 */
	public SimplifiedPhysicalActivityDayDetailLayer getDetailLayer() {
		return detailLayer;
	}

	/**
	 * Sets the data that is shown in the chart view. The detail panel is
	 * cleared if the date has changed.
	 *
	 * @param date the date being shown
	 * @param hourSteps the step count for each hour (24 elements)
	 */
	public void updateChartView(LocalDate date, int[] hourSteps) {
		// A new date closes the panel; the same date keeps the selected hour and only refreshes
		// its step count.
		if (currentDate == null || !date.isEqual(currentDate)) {
			detailLayer.clear();
		}
		currentDate = date;
		this.hourSteps = hourSteps;

		// Drop any gesture in progress, so a touch that started before the data changed has no
		// effect.
		touchDownPanel = false;
		touchDownChart = false;

		if (detailLayer.getHour() != -1) {
			detailLayer.setStepCount(
					hourSteps[detailLayer.getHour()]);
		}
	}

	private boolean onChartTouch(MotionEvent event) {
		// Without data the touch is not consumed.
		if (currentDate == null) return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onChartTouchDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onChartMove(event);
			break;
		case MotionEvent.ACTION_UP:
			onChartTouchUp(event);
			break;
		}
		return true;
	}

	private void onChartTouchDown(MotionEvent event) {
		// A touch that starts on the panel only closes it if it also ends on the panel. A touch
		// anywhere else selects an hour at once and keeps following the finger.
		if (isTouchInPanelArea(event)) {
			touchDownPanel = true;
		} else {
			touchDownChart = true;
			onChartMove(event);
		}
	}

	private void onChartMove(MotionEvent event) {
		// Moves that began on the panel are ignored.
		if (!touchDownChart) return;

		int hour = getMotionEventHour(event);
		// Redraws only when the hour under the finger changes.
		if (detailLayer.getHour() != hour) {
			detailLayer.setHour(hour);
			detailLayer.setStepCount(hourSteps[hour]);
			chartView.invalidate();
		}
	}

	private void onChartTouchUp(MotionEvent event) {
		if (touchDownPanel && isTouchInPanelArea(event)) {
			detailLayer.clear();
			chartView.performClick();
			chartView.invalidate();
		}

		touchDownChart = false;
		touchDownPanel = false;
	}

	private boolean isTouchInPanelArea(MotionEvent event) {
		return detailLayer.isInPanelArea(event.getX(), event.getY());
	}

	private int getMotionEventHour(MotionEvent event) {
		ChartCoordinates coords = chartView.getChartCoordinates();
		float hourX = coords.pixelXToChart(event.getX());
		// Clamped to 0 to 23 so the hourSteps index stays in range, e.g. chart X -0.4 gives 0 and
		// 23.7 gives 23.
		if (hourX < 0) return 0;
		else if (hourX > 23) return 23;
		return (int)Math.floor(hourX);
	}
}
