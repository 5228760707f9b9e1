/*
 * Draws a seven-day bar chart of step counts against daily goals. The base class calls
 * updateChartView with per-day steps and goals, and each call rebuilds the chart from nothing. It
 * clears the chart layers, sets the x axis to days 1 to 7 and the y axis from 0 to a rounded
 * maximum, and splits the days into below-goal and goal-reached bars with weekday labels. It then
 * adds two grid layers and starts or stops the animation.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.chart.AutomaticTicks;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.BarChartLabelDecorator;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.BarChartPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartBarXAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartYAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;

import org.joda.time.LocalDate;

public class PhysicalActivityWeekChartViewController
		extends AbstractPhysicalActivityWeekChartViewController {
	/**
	 * Bar width and minimum bar height are in scaled units; sizeScaledToPx turns them into pixels
	 * before they reach the painters.
	 */
	private static final float BAR_WIDTH = 26f;
	private static final float MIN_BAR_HEIGHT = 26f;
	/**
	 * Floor for the y-axis top, so a quiet week still gets an axis up to at least 12000 steps.
	 */
	private static final int DEFAULT_STEP_RANGE = 12000;

	private MainActivity activity;
	private ChartView chartView;

	public PhysicalActivityWeekChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener listener) {
		super(activity, fragment, listener);
		this.activity = activity;
		this.chartView = chartView;
	}

	@Override
	protected void updateChartView(LocalDate pivotDate, int[] steps,
			int[] stepGoals, boolean animate) {
		//Determine max value and axis max
		int maxValue = DEFAULT_STEP_RANGE;
		if (steps != null) {
			for (int aSteps : steps) {
				if (aSteps > maxValue) {
					maxValue = aSteps;
				}
			}
		}
		// AutomaticTicks picks the interval over 0..maxValue, given 6 as its last argument.
		// axisMax rounds maxValue up to a whole number of intervals: maxValue 13500 with interval
		// 2000 gives ceil(6.75) = 7, so axisMax is 14000.
		int tickInterval = Math.round(AutomaticTicks.getTickInterval(0f,
				(float)maxValue, 6));
		int axisMax = (int)Math.round(Math.ceil((float)maxValue /
				(float)tickInterval) * tickInterval);
		//Set up chart view
		chartView.clearLayers();
		ChartBarXAxisPainter xAxisPainter =
				new ChartBarXAxisPainter(activity);
		xAxisPainter.setValueLeft(1);
		xAxisPainter.setValueRight(7);
		chartView.setXAxisPainter(xAxisPainter);
		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		yAxisPainter.setValueBottom(0f);
		yAxisPainter.setValueTop(axisMax);
		// Labels go on every second tick, starting at two intervals: with interval 2000 and
		// axisMax 14000 they are 4000, 8000 and 12000.
		for (int i=tickInterval*2; i<=axisMax; i+=tickInterval*2) {
			yAxisPainter.addLabel(i);
		}
		DefaultYAxisLabelPaint axisLabelPaint = (DefaultYAxisLabelPaint)
				yAxisPainter.getLabelPaint();
		axisLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				// The cast expects the y-axis painter to pass label values as Float.
				return PhysicalActivityUtils.formatSteps(
						Math.round((Float)value));
			}
		});
		yAxisPainter.setStrokeWidth(0f);
		chartView.setYAxisPainter(yAxisPainter);
		ScaledViewUtils scaleUtils = new ScaledViewUtils(activity);
		//Add bar layers
		Map<Integer,Float> statsIncomplete =
				new LinkedHashMap<Integer, Float>();
		Map<Integer,Float> statsComplete = new LinkedHashMap<Integer, Float>();
		Map<Integer,String> labelsIncomplete =
				new LinkedHashMap<Integer, String>();
		Map<Integer,String> labelsComplete =
				new LinkedHashMap<Integer, String>();
		I18nDateFormatter formatter = new I18nDateFormatter(activity, "EEE");
		// Index i is day i+1 of the week, Monday first. The label date is today moved by dayNum
		// minus today's Joda day of week (1 = Monday): on a Wednesday (3), day 1 is today minus 2
		// days. stepGoals needs at least as many entries as steps.
		for (int i=0; i<steps.length; i++) {
			int dayNum = i+1;
			LocalDate now = new LocalDate();
			int zeroDay = now.getDayOfWeek();
			LocalDate date = now.plusDays(dayNum-zeroDay);
			String label = formatter.format(date);
			// Reaching the goal exactly counts as achieved. Each day lands in one values map and
			// its matching labels map, and LinkedHashMap keeps the days in order.
			if (steps[i] < stepGoals[i]) {
				labelsIncomplete.put(dayNum, label);
				statsIncomplete.put(dayNum, (float)steps[i]);
			} else {
				labelsComplete.put(dayNum, label);
				statsComplete.put(dayNum, (float)steps[i]);
			}
		}
		float barWidth = scaleUtils.sizeScaledToPx(BAR_WIDTH);
		float minBarHeight = scaleUtils.sizeScaledToPx(MIN_BAR_HEIGHT);
		BarChartPainter barComplete = new BarChartPainter(activity);
		barComplete.setColor(ProjectViewUtils.getProjectColor(activity,
				"week_chart_bar"));
		barComplete.setBarWidth(barWidth);
		barComplete.setMinBarHeight(minBarHeight);
		barComplete.setValues(statsIncomplete);
		BarChartLabelDecorator decoratorIncomplete =
				new BarChartLabelDecorator(activity);
		decoratorIncomplete.setLabels(labelsIncomplete);
		barComplete.setDecorator(decoratorIncomplete);
		chartView.addLayer(barComplete);
		BarChartPainter barGoal = new BarChartPainter(activity);
		barGoal.setColor(ProjectViewUtils.getProjectColor(activity,
				"week_chart_bar_achieved"));
		barGoal.setBarWidth(barWidth);
		barGoal.setMinBarHeight(minBarHeight);
		barGoal.setValues(statsComplete);
		BarChartLabelDecorator decoratorComplete =
				new BarChartLabelDecorator(activity);
		decoratorComplete.setLabels(labelsComplete);
		barGoal.setDecorator(decoratorComplete);
		chartView.addLayer(barGoal);
		//Add grids
		ChartGridPainter grid1 = new ChartGridPainter(activity);
		grid1.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH));
		grid1.setStartValue(tickInterval);
		grid1.setInterval((float)(tickInterval * 2));
		chartView.addLayer(grid1);
		ChartGridPainter grid2 = new ChartGridPainter(activity);
		grid2.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		grid2.setStartValue((float)(tickInterval * 2));
		grid2.setInterval((float)(tickInterval * 2));
		chartView.addLayer(grid2);
		//Start animation
		if (animate) {
			chartView.startAnimation();
		} else {
			chartView.stopAnimation();
		}
	}
}
