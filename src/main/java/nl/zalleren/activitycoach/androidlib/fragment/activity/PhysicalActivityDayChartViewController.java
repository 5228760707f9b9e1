/*
 * Builds the hourly step bar chart for one day. Each updateChartView call takes per-hour step
 * counts and derives a y range from the busiest hour, with a floor of 2000. It then clears the
 * ChartView and installs both axis painters. Four layers follow in order: bars for hours with
 * steps, bars for hours without, a minor grid and a major grid. The activity and chart view kept
 * from construction are reused on every update.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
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
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultXAxisLabelPaint;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;

import org.joda.time.LocalDate;

public class PhysicalActivityDayChartViewController
		extends AbstractPhysicalActivityDayChartViewController {
	private static final int START_HOUR = 0;
	private static final int DEFAULT_STEP_RANGE = 2000;

	private MainActivity activity;
	private ChartView chartView;

	public PhysicalActivityDayChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			AbstractPhysicalActivityDayChartViewController.OnLoadDataListener listener) {
		super(activity, fragment, listener);
		this.activity = activity;
		this.chartView = chartView;
	}

	@Override
	protected void updateChartView(LocalDate date, int[] stepsPerHour,
			boolean animate) {
		// The default acts as a floor: a day whose busiest hour has 1500 steps still gets a 0 to
		// 2000 scale, so quiet days keep a stable axis.
		int maxSteps = DEFAULT_STEP_RANGE;
		if (stepsPerHour != null) {
			for (int steps : stepsPerHour) {
				if (steps > maxSteps)
					maxSteps = steps;
			}
		}

		float minValue = 0;
		float maxValue = maxSteps;
		int prefTickCount = getPrefTickCount();
		int tickInterval = Math.round(AutomaticTicks.getTickInterval(minValue,
				maxValue, prefTickCount));
		// Rounds the range up to a whole multiple of the tick interval; with maxValue 2350 and an
		// interval of 500, 2350 / 500 = 4.7, ceil gives 5, so topValue is 2500.
		int topValue = (int)(Math.round(Math.ceil(maxValue /
				(float)tickInterval) * tickInterval));

		// Every call adds four layers, so the old ones are cleared first and each update starts
		// from an empty chart.
		chartView.clearLayers();

		ChartBarXAxisPainter xAxisPainter = new ChartBarXAxisPainter(
				activity);
		xAxisPainter.setValueLeft(START_HOUR);
		xAxisPainter.setValueRight(START_HOUR + 23);
		// The axis spans hours 0 to 23, but labels go on even hours only: 0, 2, ..., 22.
		for (int hour=START_HOUR; hour<START_HOUR+23; hour+=2) {
			xAxisPainter.addLabel(hour);
		}
		DefaultXAxisLabelPaint xAxisLabelPaint =
				(DefaultXAxisLabelPaint)xAxisPainter.getLabelPaint();
		xAxisLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				int hour = (Integer)value;
				// Hours of 24 or more wrap back into 0 to 23, which only matters if START_HOUR is
				// moved above 0; the result is two digits, so 7 becomes "07".
				if (hour >= 24) hour -= 24;
				return String.format(Locale.US, "%02d", hour);
			}
		});
		chartView.setXAxisPainter(xAxisPainter);

		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		yAxisPainter.setValueBottom(0);
		yAxisPainter.setValueTop(topValue);
		// Labels go on every second tick, starting at twice the interval; with interval 500 and
		// top 2500 the labels are 1000 and 2000.
		for (int steps=2*tickInterval; steps<=topValue;
				steps+=2*tickInterval) {
			yAxisPainter.addLabel(steps);
		}
		DefaultYAxisLabelPaint yAxisLabelPaint =
				(DefaultYAxisLabelPaint)yAxisPainter.getLabelPaint();
		yAxisLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object steps) {
				// The label value arrives as a Float, so it is cast and rounded to an int before
				// formatting.
				return PhysicalActivityUtils.formatSteps(
						Math.round((Float)steps));
			}
		});
		yAxisPainter.setStrokeWidth(0);
		chartView.setYAxisPainter(yAxisPainter);

		// Hours are split by count: positive counts go to values, zero or lower go to emptyValues
		// as 0, so each set is drawn in its own color; LinkedHashMap keeps ascending hour order.
		Map<Integer,Float> values = new LinkedHashMap<>();
		Map<Integer,Float> emptyValues = new LinkedHashMap<>();
		for (int hour=0; hour<stepsPerHour.length; hour++) {
			int steps = stepsPerHour[hour];
			if (steps > 0)
				values.put(START_HOUR + hour, (float)steps);
			else
				emptyValues.put(START_HOUR + hour, 0f);
		}

		BarChartPainter chartPainter = new BarChartPainter(activity);
		chartPainter.setColor(ProjectViewUtils.getProjectColor(activity,
				"day_chart_bar"));
		chartPainter.setValues(values);
		chartView.addLayer(chartPainter);

		chartPainter = new BarChartPainter(activity);
		chartPainter.setColor(ProjectViewUtils.getProjectColor(activity,
				"day_chart_bar_empty"));
		chartPainter.setValues(emptyValues);
		chartView.addLayer(chartPainter);

		ScaledViewUtils scaledUtils = new ScaledViewUtils(activity);
		// Both grids step by twice the tick interval but are offset: with interval 500 the minor
		// lines fall at 500, 1500, 2500 and the major lines at 1000 and 2000, matching the y
		// labels.
		ChartGridPainter gridPainter = new ChartGridPainter(activity);
		gridPainter.setStrokeWidth(
				scaledUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH));
		gridPainter.setStartValue(tickInterval);
		gridPainter.setInterval(2f * tickInterval);
		chartView.addLayer(gridPainter);

		gridPainter = new ChartGridPainter(activity);
		gridPainter.setStrokeWidth(
				scaledUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		gridPainter.setStartValue(2f * tickInterval);
		gridPainter.setInterval(2f * tickInterval);
		chartView.addLayer(gridPainter);

		// Without animate the chart is redrawn in place.
		if (animate)
			chartView.startAnimation();
		else
			chartView.stopAnimation();
	}
}
