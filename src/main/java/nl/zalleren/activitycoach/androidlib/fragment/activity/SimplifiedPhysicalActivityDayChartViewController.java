/*
 * Draws one day's steps as 24 hourly bars with a touch-driven detail layer on top. updateChartView
 * rebuilds the chart on each call. It sets the y axis from 0 to the largest hour (at least 2000),
 * rounded up to a tick, and labels the x axis every two hours. It colours hours with steps and
 * hours without steps differently, then adds alternating grids. Last, it feeds the same data to
 * the touch controller and adds its detail layer. The constructor creates the touch controller
 * once, and every update reuses it.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.graphics.Paint;

import androidx.core.content.res.ResourcesCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.chart.AutomaticTicks;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.BarChartPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartBarXAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartYAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;

import org.joda.time.LocalDate;

public class SimplifiedPhysicalActivityDayChartViewController
		extends AbstractPhysicalActivityDayChartViewController {
	/**
	 * Offset added to each array index to get its x value; with 0, index i is hour i.
	 */
	private static final int START_HOUR = 0;
	/**
	 * Floor for the y-axis top, so a quiet day still shows an axis up to at least 2000 steps.
	 */
	private static final int DEFAULT_STEP_RANGE = 2000;

	private MainActivity activity;
	private ChartView chartView;
	private ScaledViewUtils scaleUtils;
	private SimplifiedPhysicalActivityDayTouchController touchController;

	public SimplifiedPhysicalActivityDayChartViewController(
			MainActivity activity, ActivityCoachFragment fragment,
			ChartView chartView, OnLoadDataListener listener) {
		super(activity, fragment, listener);
		this.activity = activity;
		this.chartView = chartView;
		scaleUtils = new ScaledViewUtils(activity);
		touchController = new SimplifiedPhysicalActivityDayTouchController(
				activity, chartView);
	}

	@Override
	protected void updateChartView(LocalDate pivotDate, int[] stepsPerHour,
			boolean animate) {
		//Determine max value and axis max
		int maxValue = DEFAULT_STEP_RANGE;
		if (stepsPerHour != null) {
			for (int steps : stepsPerHour) {
				if (steps > maxValue) {
					maxValue = steps;
				}
			}
		}
		// The preferred tick count comes from the base class. axisMax rounds the peak up to a
		// whole number of intervals: a peak of 2300 with interval 500 gives ceil(4.6) = 5, so
		// 2500.
		int tickInterval = Math.round(AutomaticTicks.getTickInterval(0f,
				(float)maxValue, getPrefTickCount()));
		int axisMax = (int)Math.round(Math.ceil((float)maxValue /
				(float)tickInterval) * tickInterval);
		//Set up chart view
		chartView.clearLayers();
		ChartBarXAxisPainter xAxisPainter =
				new ChartBarXAxisPainter(activity);
		// The x axis spans hours 0 to 23, one bar position per hour.
		xAxisPainter.setValueLeft(START_HOUR);
		xAxisPainter.setValueRight(START_HOUR+23);
		String label = I18n.ts(activity, "time");
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		xAxisPainter.setAxisLabel(label);
		Paint axisLabelPaint = xAxisPainter.getAxisLabelPaint();
		axisLabelPaint.setTypeface(ResourcesCompat.getFont(
				activity, R.font.opensans_bold));
		axisLabelPaint.setTextSize(scaleUtils.sizeScaledToPx(12));
		// Twelve labels, on the even hours 0, 2, ..., 22.
		for (int i=0; i<=22; i+=2) {
			xAxisPainter.addLabel(i+START_HOUR);
		}
		xAxisPainter.setLabelPaint(new SimplifiedXAxisDateLabelPaint(activity));
		chartView.setXAxisPainter(xAxisPainter);
		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		yAxisPainter.setValueBottom(0f);
		yAxisPainter.setValueTop(axisMax);
		label = I18n.ts(activity, "steps");
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		yAxisPainter.setAxisLabel(label);
		axisLabelPaint = yAxisPainter.getAxisLabelPaint();
		axisLabelPaint.setTypeface(ResourcesCompat.getFont(
				activity, R.font.opensans_bold));
		axisLabelPaint.setTextSize(scaleUtils.sizeScaledToPx(12));
		DefaultYAxisLabelPaint labelPaint =
				(DefaultYAxisLabelPaint)yAxisPainter.getLabelPaint();
		labelPaint.getPaint().setTextSize(scaleUtils.sizeScaledToPx(14));
		// Y labels sit on every second tick, starting at two intervals, like the major grid lines
		// below.
		for (int i=tickInterval*2; i<=axisMax; i+=tickInterval*2) {
			yAxisPainter.addLabel(i);
		}
		labelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				// The cast expects the y-axis painter to pass label values as Float.
				return PhysicalActivityUtils.formatSteps(
						Math.round((Float)value));
			}
		});
		chartView.setYAxisPainter(yAxisPainter);
		//Add bar layers
		Map<Integer,Float> stepsComplete = new LinkedHashMap<>();
		Map<Integer,Float> stepsIncomplete = new LinkedHashMap<>();
		// Hours with steps go to the coloured layer with their count. Hours with zero steps go to
		// the empty layer with value 0, so they still get an entry in the empty colour.
		for (int i=0; i<stepsPerHour.length; i++) {
			int steps = stepsPerHour[i];
			if (steps > 0) stepsComplete.put(i + START_HOUR, (float) steps);
			else {
				stepsIncomplete.put(i + START_HOUR, 0f);
			}
		}
		BarChartPainter barComplete = new BarChartPainter(activity);
		barComplete.setColor(ProjectViewUtils.getProjectColor(activity,
				"day_chart_bar"));
		barComplete.setValues(stepsComplete);
		chartView.addLayer(barComplete);
		BarChartPainter barIncomplete = new BarChartPainter(activity);
		barIncomplete.setColor(ProjectViewUtils.getProjectColor(activity,
				"day_chart_bar_empty"));
		barIncomplete.setValues(stepsIncomplete);
		chartView.addLayer(barIncomplete);
		//Add grids
		ScaledViewUtils scaleUtils = new ScaledViewUtils(activity);
		ChartGridPainter grid1 = new ChartGridPainter(activity);
		grid1.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH));
		// Minor lines start at one interval and major lines at two, both stepping by two
		// intervals, so they alternate, and the major lines line up with the y labels.
		grid1.setStartValue(tickInterval);
		grid1.setInterval((float)(tickInterval * 2));
		chartView.addLayer(grid1);
		ChartGridPainter grid2 = new ChartGridPainter(activity);
		grid2.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		grid2.setStartValue((float)(tickInterval * 2));
		grid2.setInterval((float)(tickInterval * 2));
		chartView.addLayer(grid2);
		//Add details layers
		touchController.updateChartView(pivotDate, stepsPerHour);
		chartView.addLayer(touchController.getDetailLayer());
		//Start animation
		if (animate) {
			chartView.startAnimation();
		} else {
			chartView.stopAnimation();
		}
	}
}
