/*
 * Builds the week bar chart of daily step counts each time updateChartView runs. It sizes the y
 * range to cover both the busiest day and the goal, then picks tick labels on either side of the
 * goal. It then clears the ChartView and installs new axis painters, two bar layers split by
 * whether the goal was reached, grid layers and a dashed goal line. The touch controller is
 * created once in the constructor. On each update it receives the week and steps before its detail
 * layer is added last. The nested label paint draws every y label except the goal in the regular
 * font.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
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

public class SimplifiedPhysicalActivityWeekChartViewController
		extends AbstractPhysicalActivityWeekChartViewController {
	/**
	 * Lowest allowed top of the y range, so a week of small counts is still drawn against a
	 * 12000-step scale.
	 */
	private static final int DEFAULT_STEP_RANGE = 12000;
	/**
	 * Bar width in scaled units, converted to pixels once per update.
	 */
	private static final float BAR_WIDTH = 26;
	private MainActivity activity;
	private ChartView chartView;
	private ScaledViewUtils scaleUtils;
	private SimplifiedPhysicalActivityWeekTouchController touchController;

	public SimplifiedPhysicalActivityWeekChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener listener) {
		super(activity, fragment, listener);
		this.activity = activity;
		this.chartView = chartView;
		this.scaleUtils = new ScaledViewUtils(activity);
		this.touchController = new SimplifiedPhysicalActivityWeekTouchController(
				this.activity, this.chartView);
	}

	/**
	 * Only dayGoals[0] is used, so dayGoals must hold at least one value. Every layer and axis is
	 * rebuilt on each call.
	 */
	@Override
	protected void updateChartView(LocalDate currentWeek,
			int[] daySteps, int[] dayGoals, boolean animate) {
		Context context = this.chartView.getContext();
		// Calculate a useful value range
		int maxSteps = DEFAULT_STEP_RANGE;
		if (daySteps != null) {
			for (int steps : daySteps) {
				if (steps > maxSteps) maxSteps = steps;
			}
		}
		// The range top is the larger of the first goal and the busiest day, which is at least
		// 12000.
		int dayGoal = dayGoals[0];
		float rangeTop = dayGoal > maxSteps ? dayGoal : maxSteps;
		// Calculate good y-axis tick intervals
		int axisInterval = Math.round(AutomaticTicks.getTickInterval(
				0, rangeTop, 6));
		// Rounds the range top up to a whole multiple of the tick interval. For example, a top of
		// 13500 with an interval of 2000 gives ceil(6.75) = 7, so the top becomes 14000.
		rangeTop = Math.round(Math.ceil(rangeTop / axisInterval) *
				axisInterval);
		// Calculate ticks with labels
		List<Integer> belowLabels = new ArrayList<>();
		List<Integer> aboveLabels = new ArrayList<>();
		// Visits every multiple of the interval up to the range top. With a goal of 7500 and an
		// interval of 2000, both 6000 and 8000 lie within one interval of the goal and are
		// skipped. That leaves 2000 and 4000 below the goal and 10000, 12000 and 14000 above it.
		for (int label=axisInterval; label<=rangeTop; label += axisInterval) {
			if (dayGoal != 0 && dayGoal > label-axisInterval &&
					dayGoal < label+axisInterval) {
				// Skip this; it's too close to the goal label
				continue;
			}
			// A label equal to the goal is always skipped by the check above, so every label kept
			// here is either strictly below or strictly above the goal.
			if (label < dayGoal) belowLabels.add(label);
			else aboveLabels.add(label);
		}

		// Each call adds a complete set of layers, so the previous set is removed first.
		this.chartView.clearLayers();

		// Create the x-axis
		ChartBarXAxisPainter xAxis = new ChartBarXAxisPainter(activity);
		// The x axis runs from 1 to 7, one label per day, matching the bar keys built below.
		xAxis.setValueLeft(1);
		xAxis.setValueRight(7);
		String axisLabel = I18n.ts(activity, "day");
		xAxis.setAxisLabel(axisLabel.substring(0, 1).toUpperCase() +
				axisLabel.substring(1));
		Paint axisLabelPaint = xAxis.getAxisLabelPaint();
		axisLabelPaint.setTypeface(ResourcesCompat.getFont(
				this.activity, R.font.opensans_bold));
		axisLabelPaint.setTextSize(this.scaleUtils.sizeScaledToPx(12));
		for (int day=1; day<=7; day++) xAxis.addLabel(day);
		DefaultXAxisLabelPaint xLabelPaint =
				(DefaultXAxisLabelPaint)xAxis.getLabelPaint();
		// Turns a day number into an abbreviated weekday name. It takes the Monday of the current
		// calendar week and adds day-1. Only the weekday name is shown, so which real week is used
		// makes no difference. For example, day 5 always gives a Friday.
		xLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				int day = (int)value;
				I18nDateFormatter dateFormat =
						new I18nDateFormatter(activity, "EEE");
				LocalDate today = new LocalDate();
				LocalDate monday = today.plusDays(1 - today.getDayOfWeek());
				LocalDate date = monday.plusDays(day-1);
				return dateFormat.format(date).toUpperCase();
			}
		});
		Paint labelPaint = xLabelPaint.getPaint();
		labelPaint.setTypeface(ResourcesCompat.getFont(
				this.activity, R.font.oswald_semibold));
		labelPaint.setColor(ProjectViewUtils.getProjectColor(
				this.activity, "chart_day_label"));
		labelPaint.setTextSize(this.scaleUtils.sizeScaledToPx(15));
		this.chartView.setXAxisPainter(xAxis);

		// Create the y-axis
		ChartYAxisPainter yAxis = new ChartYAxisPainter(activity);
		yAxis.setValueBottom(0);
		yAxis.setValueTop(rangeTop);
		axisLabel = I18n.ts(activity, "steps");
		yAxis.setAxisLabel(axisLabel.substring(0, 1).toUpperCase() +
				axisLabel.substring(1));
		axisLabelPaint = yAxis.getAxisLabelPaint();
		axisLabelPaint.setTypeface(ResourcesCompat.getFont(
				this.activity, R.font.opensans_bold));
		axisLabelPaint.setTextSize(this.scaleUtils.sizeScaledToPx(12));
		// Add the labels; the goal label is added between the others
		for (int label : belowLabels) yAxis.addLabel(label);
		if (dayGoal != 0) yAxis.addLabel(dayGoal);
		for (int label : aboveLabels) yAxis.addLabel(label);
		// Set the label paint that draws the goal label in a heavier font
		YAxisLabelPaint labelP = new YAxisLabelPaint(context, dayGoal);
		yAxis.setLabelPaint(labelP);
		labelPaint = labelP.getPaint();
		labelPaint.setTextSize(this.scaleUtils.sizeScaledToPx(14));
		labelPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.opensans_semibold));
		labelP.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				// Axis values arrive as Float and are rounded before the step formatter is
				// applied.
				int valueInt = Math.round((Float)value);
				return PhysicalActivityUtils.formatSteps(valueInt);
			}
		});
		this.chartView.setYAxisPainter(yAxis);

		// Create the layers
		ScaledViewUtils scaleUtils = new ScaledViewUtils(activity);

		// Create the bar layers
		Map<Integer, Float> noGoal = new LinkedHashMap<>();
		Map<Integer, Float> goal = new LinkedHashMap<>();
		// Bars are keyed 1 to 7 to match the x axis. A day that exactly equals the goal counts as
		// achieved: with a goal of 7500, a day of 7500 steps goes into the achieved layer.
		for (int day=0; day < daySteps.length; day++) {
			float steps = daySteps[day];
			if (steps < dayGoal) noGoal.put(day+1, steps);
			else goal.put(day+1, steps);
		}
		float barWidth = scaleUtils.sizeScaledToPx(BAR_WIDTH);
		BarChartPainter noGoalLayer = new BarChartPainter(activity);
		noGoalLayer.setColor(ProjectViewUtils.getProjectColor(activity,
				"week_chart_bar"));
		noGoalLayer.setBarWidth(barWidth);
		noGoalLayer.setMinBarHeight(0);
		noGoalLayer.setValues(noGoal);
		this.chartView.addLayer(noGoalLayer);
		BarChartPainter goalLayer = new BarChartPainter(activity);
		goalLayer.setColor(ProjectViewUtils.getProjectColor(activity,
				"week_chart_bar_achieved"));
		goalLayer.setBarWidth(barWidth);
		goalLayer.setMinBarHeight(0);
		goalLayer.setValues(goal);
		this.chartView.addLayer(goalLayer);

		// Draw axis background lines below the goal
		if (belowLabels.size() > 0) {
			ChartGridPainter gridLayer = new ChartGridPainter(activity);
			gridLayer.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
			gridLayer.setStartValue(belowLabels.get(0));
			gridLayer.setEndValue(
					belowLabels.get(belowLabels.size()-1));
			gridLayer.setInterval(axisInterval);
			this.chartView.addLayer(gridLayer);
		}

		// Draw the dashed goal line
		if (dayGoal != 0) {
			// Start and end are both the goal, so this layer draws a single dashed line at the
			// goal height.
			ChartGridPainter gridLayer = new ChartGridPainter(activity);
			gridLayer.setStrokeWidth(scaleUtils.sizeScaledToPx(2.5f));
			gridLayer.setDashInterval(scaleUtils.sizeScaledToPx(5));
			gridLayer.setStartValue(dayGoal);
			gridLayer.setEndValue(dayGoal);
			gridLayer.setInterval(axisInterval);
			this.chartView.addLayer(gridLayer);
		}

		// Draw axis background lines above the goal
		if (aboveLabels.size() > 0) {
			ChartGridPainter gridLayer = new ChartGridPainter(activity);
			gridLayer.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
			gridLayer.setStartValue(aboveLabels.get(0));
			gridLayer.setEndValue(
					aboveLabels.get(aboveLabels.size()-1));
			gridLayer.setInterval(axisInterval);
			this.chartView.addLayer(gridLayer);
		}

		// Add the popup layer after the bars
		this.touchController.updateChartView(currentWeek, daySteps);
		this.chartView.addLayer(this.touchController.getDetailLayer());

		// The animate flag only chooses between starting and stopping the view's animation after
		// all layers are in place.
		if (animate) this.chartView.startAnimation();
		else this.chartView.stopAnimation();
	}

	/**
	 * Shares one Paint across all labels. Before drawing a non-goal label it switches the typeface
	 * to regular, and afterwards it restores semibold. This way the goal label, and any later
	 * caller of the paint, sees semibold.
	 */
	private static class YAxisLabelPaint
			extends DefaultYAxisLabelPaint {
		private Context context;
		private int goal;

		public YAxisLabelPaint(Context context, int goal) {
			super(context);
			this.context = context;
			this.goal = goal;
		}

		@Override
		public void drawLabel(Canvas canvas, Object value) {
			Paint paint = getPaint();
			// The value is compared by intValue, so a fractional axis value is truncated before it
			// is matched against the goal.
			boolean targetLine = ((Number)value).intValue() == goal;
			// Labels other than the goal are drawn in the regular font
			if (!targetLine) {
				paint.setTypeface(ResourcesCompat.getFont(
						this.context, R.font.opensans_regular));
			}
			super.drawLabel(canvas, value);
			if (!targetLine) {
				paint.setTypeface(ResourcesCompat.getFont(
						this.context, R.font.opensans_semibold));
			}
		}
	}
}
