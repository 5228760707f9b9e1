/*
 * Turns touches on the chart into the day selection shown by the detail layer. Pressing outside
 * the panel, or dragging after such a press, selects the day under the finger. The selection and
 * step count change, and the view is invalidated, only when the day actually changes. A press and
 * release both inside the panel clears the selection and performs a click on the view. Touches are
 * ignored until updateChartView has supplied a week. Later updates keep the selection within the
 * same week and refresh its count.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.view.MotionEvent;

import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;

public class SimplifiedPhysicalActivityWeekTouchController {
	private ChartView chartView;
	private SimplifiedPhysicalActivityWeekDetailLayer detailLayer;
	private LocalDate currentWeek;
	private int[] daySteps;
	/**
	 * These flags record where the current gesture began. They are reset on release and on every
	 * update.
	 */
	private boolean touchDownChart = false;
	private boolean touchDownPanel = false;

	public SimplifiedPhysicalActivityWeekTouchController(Context context,
			ChartView chartView) {
		this.chartView = chartView;

		this.detailLayer =
				new SimplifiedPhysicalActivityWeekDetailLayer(context, chartView);
		// The handler returns true once a week is set, which lets the view keep receiving move and
		// up events for the gesture.
		chartView.setOnTouchListener((v, event) -> onChartTouch(event));
	}

	public SimplifiedPhysicalActivityWeekDetailLayer getDetailLayer() {
		return this.detailLayer;
	}

	/**
	 * A different week drops the selection. The same week keeps it and reloads its count from the
	 * new steps.
	 */
	public void updateChartView(LocalDate weekDate, int[] daySteps) {
		if (currentWeek == null || !weekDate.isEqual(currentWeek))
			detailLayer.clear();
		currentWeek = weekDate;
		this.daySteps = daySteps;
		touchDownPanel = false;
		touchDownChart = false;
		if (detailLayer.getDate() != null) {
			// getDayOfWeek runs from 1 to 7, giving indexes 0 to 6, so daySteps needs seven
			// entries.
			int dayOfWeek = detailLayer.getDate().getDayOfWeek()-1;
			detailLayer.setStepCount(daySteps[dayOfWeek]);
		}
	}

	private boolean onChartTouch(MotionEvent event) {
		if (currentWeek == null) return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onChartTouchDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onChartMove(event);
			break;
		case MotionEvent.ACTION_UP:
			onChartTouchUp(event);
		}
		return true;
	}

	private void onChartTouchDown(MotionEvent event) {
		if (isTouchInPanelArea(event)) {
			// Touched panel area
			touchDownPanel = true;
		} else {
			// Touched chart area
			touchDownChart = true;
			// A press outside the panel selects the touched day immediately, without waiting for a
			// move.
			onChartMove(event);
		}
	}

	private void onChartMove(MotionEvent event) {
		if (!touchDownChart) return;
		LocalDate date = getMotionEventDate(event);
		if (detailLayer.getDate() == null ||
				!detailLayer.getDate().isEqual(date)) {
			detailLayer.setDate(date);
			int dayOfWeek = date.getDayOfWeek()-1;
			detailLayer.setStepCount(daySteps[dayOfWeek]);
			chartView.invalidate();
		}
	}

	private void onChartTouchUp(MotionEvent event) {
		// Clearing happens only if the gesture both began and ended inside the panel. A drag that
		// began on the chart never clears.
		if (touchDownPanel && isTouchInPanelArea(event)) {
			// Clicked on panel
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

	/**
	 * Converts touch x to a chart value and clamps it. Below 1 gives currentWeek, and above 7
	 * gives currentWeek plus six days. For example, x = 3.4 gives floor 3 minus 1, so currentWeek
	 * plus 2 days. The step lookup indexes by getDayOfWeek, so it matches this offset only when
	 * currentWeek is a Monday.
	 */
	private LocalDate getMotionEventDate(MotionEvent event) {
		ChartCoordinates coordinates = chartView.getChartCoordinates();
		float x = coordinates.pixelXToChart(event.getX());
		if (x < 1) return currentWeek;
		else if (x > 7) return currentWeek.plusDays(6);
		int dayOffset = (int)Math.floor(x)-1;
		return currentWeek.plusDays(dayOffset);
	}
}
