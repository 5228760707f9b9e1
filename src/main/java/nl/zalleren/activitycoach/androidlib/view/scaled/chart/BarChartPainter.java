package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * Paints bar chart data. The bars are wide (8dp) by default, and have an
 * optional rounded cap at the end (by default, the height of the cap is half
 * the bar width).
 */
public class BarChartPainter extends ChartLayerPainter {

	private static final float BAR_WIDTH = 8;
	private static final float MIN_BAR_HEIGHT = 6;
	private static final int DEFAULT_COLOR = Color.BLACK;
	/**
	 * Must match BarChartAnimation; isAnimationFinished relies on the same timing.
	 */
	private static final int ANIM_INTERVAL_MAX_DURATION = 50;
	private static final int ANIM_BAR_DURATION = 300;
	private static final int ANIM_GRAPH_MAX_DURATION = 500;

	private int color = DEFAULT_COLOR;
	private Paint paint;
	private float barWidth;
	private float minBarHeight;

	/**
	 * Null means half the bar width, computed at paint time so it follows setBarWidth.
	 */
	private Float capHeight = null;
	private Decorator decorator = null;
	private List<Map<Integer,Float>> seriesList = new ArrayList<>();
	private List<Integer> colors = new ArrayList<>();
	private Map<Integer,List<BarSegment>> bars = new HashMap<>();
	private BarChartAnimation animation;

	// Cached per-layout objects
	private final List<Integer> xValues = new ArrayList<>();
	private final RectF barRect = new RectF();
	private final RectF capRect = new RectF();

	public BarChartPainter(Context context) {
		ScaledViewUtils utils = new ScaledViewUtils(context);
		barWidth = utils.sizeScaledToPx(BAR_WIDTH);
		minBarHeight = utils.sizeScaledToPx(MIN_BAR_HEIGHT);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		animation = new BarChartAnimation();
		animation.setMinBarHeight(minBarHeight);
	}

	/**
	 * Sets the color of the bars.
	 *
	 * @param color           the color
	 */
	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Sets the width of the bars in pixels.
	 *
	 * @param barWidth        the bar width in pixels
	 */
	public void setBarWidth(float barWidth) {
		this.barWidth = barWidth;
	}

	/**
	 * Sets the minimum bar height in pixels. Bars with values will have at
	 * least this height.
	 *
	 * @param minBarHeight    the minimum bar height in pixels
	 */
	public void setMinBarHeight(float minBarHeight) {
		this.minBarHeight = minBarHeight;
		animation.setMinBarHeight(minBarHeight);
	}

	/**
	 * Sets the height of the bar caps in pixels. Set to 0 to disable caps.
	 *
	 * @param capHeight       the cap height
	 */
	public void setCapHeight(float capHeight) {
		this.capHeight = capHeight;
	}

	/**
	 * Sets the bar decorator.
	 *
	 * @param decorator       the decorator
	 */
	public void setDecorator(Decorator decorator) {
		this.decorator = decorator;
	}

	/**
	 * Sets the chart bars for one series.
	 *
	 * @param bars            a map with the x value as key and the corresponding
	 *                        y value as value
	 */
	public void setValues(Map<Integer,Float> bars) {
		// Replaces all series. The current color is captured here, so a later setColor does not
		// recolour these bars.
		seriesList = new ArrayList<>();
		seriesList.add(bars);
		colors = new ArrayList<>();
		colors.add(color);
		updateBars();
	}

	/**
	 * Sets the chart bars for a list of series.
	 *
	 * @param seriesList      a list in which each value corresponds to the bars
	 *                        for a series. For each series a map is used in
	 *                        which the x value is the key and the corresponding
	 *                        y value is the value.
	 * @param colors          the bar colors for each series. The number of
	 *                        values must be equal to the number of series.
	 */
	public void setSeriesList(List<Map<Integer,Float>> seriesList,
			List<Integer> colors) {
		// The lists are kept, not copied, and addSeries appends to them. colors needs an entry per
		// series, and null values fail when unboxed in updateBars.
		this.seriesList = seriesList;
		this.colors = colors;
		updateBars();
	}

	/**
	 * Adds a series of chart bars.
	 *
	 * @param bars            a map with the x value as key and the corresponding
	 *                        y value as value
	 * @param color           the bar color
	 */
	public void addSeries(Map<Integer,Float> bars, int color) {
		seriesList.add(bars);
		colors.add(color);
		updateBars();
	}

	/**
	 * Stacks segments per x in series order; the first series is drawn nearest the axis.
	 */
	private void updateBars() {
		bars.clear();
		for (int i = 0; i < seriesList.size(); i++) {
			Map<Integer,Float> series = seriesList.get(i);
			int color = colors.get(i);
			for (int x : series.keySet()) {
				float value = series.get(x);
				List<BarSegment> segmentList = bars.get(x);
				if (segmentList == null) {
					segmentList = new ArrayList<>();
					bars.put(x, segmentList);
				}
				segmentList.add(new BarSegment(value, color));
			}
		}
	}

	@Override
	public boolean isAnimationFinished(ChartCoordinates coordinates, long time) {
		getXValues(coordinates);
		// For example, 3 bars give 2 * 50 + 300 = 400 ms, and 8 bars give 650, capped to 500.
		int animLength = (xValues.size() - 1) * ANIM_INTERVAL_MAX_DURATION +
				ANIM_BAR_DURATION;
		int finishedTime = Math.min(animLength, ANIM_GRAPH_MAX_DURATION);
		return (time >= finishedTime);
	}

	@Override
	public void paint(ChartView chartView, Canvas canvas,
			ChartCoordinates coordinates, long time) {
		getXValues(coordinates);
		// A positive value has pixel y at or above the axis line, so a zero sum takes the positive
		// branch.
		float zeroPixelY = (float)coordinates.getXAxisPixelY();
		// The longest possible bar in either direction. It scales the animation duration per bar.
		float maxBarHeight = Math.max(
				zeroPixelY - coordinates.getPixelYTop(),
				coordinates.getPixelYBottom() - zeroPixelY);
		for (int i = 0; i < xValues.size(); i++) {
			int xValue = xValues.get(i);
			// Empty x positions still advance i, so the stagger follows screen position.
			if (!bars.containsKey(xValue)) {
				continue;
			}
			List<BarSegment> segmentList = bars.get(xValue);
			float yValue = 0;
			for (BarSegment segment : segmentList) {
				yValue += segment.value;
			}
			// The +0.5 centres the bar in its unit x slot.
			float xValuePixel = (float)coordinates.chartXToPixel(xValue + 0.5f);
			float yValuePixel = (float)coordinates.chartYToPixel(yValue);
			float barEndY;
			float animBarEndY;
			if (yValuePixel <= zeroPixelY) {
				// Enforces the minimum height, so even a zero sum shows a stub.
				barEndY = Math.min(zeroPixelY - minBarHeight, yValuePixel);
				animBarEndY = animation.getAnimatedYPos(time, i, xValues.size(),
						barEndY, zeroPixelY, maxBarHeight);
				drawPositiveBar(chartView, canvas,
						xValuePixel - barWidth / 2, xValuePixel + barWidth / 2,
						zeroPixelY, yValuePixel, barEndY, animBarEndY, yValue,
						segmentList);
			} else {
				barEndY = Math.max(zeroPixelY + minBarHeight, yValuePixel);
				animBarEndY = animation.getAnimatedYPos(time, i, xValues.size(),
						barEndY, zeroPixelY, maxBarHeight);
				drawNegativeBar(chartView, canvas,
						xValuePixel - barWidth / 2, xValuePixel + barWidth / 2,
						zeroPixelY, yValuePixel, barEndY, animBarEndY, yValue,
						segmentList);
			}
			if (decorator != null) {
				// getAnimatedYPos has just filled the time span for this bar.
				decorator.paintBar(chartView, canvas, xValue, xValuePixel,
						zeroPixelY, barEndY, time, animation.getAnimTimeSpan());
			}
		}
	}
	
	/**
	 * Each segment draws the whole animated bar clipped to its own band. The last band reaches
	 * fullBarEndY so the minimum-height stub and cap stay visible.
	 */
	private void drawPositiveBar(ChartView chartView, Canvas canvas,
			float barLeft, float barRight, float zeroPixelY, float yValuePixel,
			float fullBarEndY, float animBarEndY, float yValue,
			List<BarSegment> segmentList) {
		float valueSumPixelY = 0;
		float segLowerY;
		float segUpperY;
		for (int j = 0; j < segmentList.size(); j++) {
			BarSegment segment = segmentList.get(j);
			if (j == segmentList.size() - 1) {
				segLowerY = fullBarEndY;
			} else {
				// For example, values 2 and 3 with zero at 200 and the total at 100 give a first
				// band from 200 to 200 - 2/5 * 100 = 160.
				segLowerY = zeroPixelY -
						(segment.value + valueSumPixelY) / yValue *
						(zeroPixelY - yValuePixel);
			}
			// The zero check keeps the band edge at the axis instead of NaN.
			segUpperY = zeroPixelY -
					(yValue != 0 ? valueSumPixelY / yValue : 0) *
					(zeroPixelY - yValuePixel);
			canvas.save();
			canvas.clipRect(0, segLowerY, chartView.getWidth(), segUpperY);
			paint.setColor(segment.color);
			float caplHeightF;
			if (capHeight != null) {
				caplHeightF = capHeight;
			} else {
				caplHeightF = barWidth / 2;
			}
			// The rect stops at the cap centre, and the oval of height 2 * cap overlaps it, so
			// only its upper half shows as the rounded end.
			if (animBarEndY + caplHeightF < zeroPixelY) {
				barRect.set(barLeft, animBarEndY + caplHeightF, barRight,
						zeroPixelY);
				canvas.drawRect(barRect, paint);
			}
			if (caplHeightF > 0) {
				capRect.set(barLeft, animBarEndY, barRight,
						animBarEndY + caplHeightF * 2);
				canvas.drawOval(capRect, paint);
			}
			valueSumPixelY += segment.value;
			canvas.restore();
		}
	}

	private void drawNegativeBar(ChartView chartView, Canvas canvas,
			float barLeft, float barRight, float zeroPixelY, float yValuePixel,
			float fullBarEndY, float animBarEndY, float yValue,
			List<BarSegment> segmentList) {
		float valueSumPixelY = 0;
		float segLowerY;
		float segUpperY;
		for (int j = 0; j < segmentList.size(); j++) {
			BarSegment segment = segmentList.get(j);
			segLowerY = zeroPixelY +
					(yValue != 0 ? valueSumPixelY / yValue : 0) *
					(yValuePixel - zeroPixelY);
			if (j == segmentList.size() - 1) {
				segUpperY = fullBarEndY;
			} else {
				segUpperY = zeroPixelY +
						(segment.value + valueSumPixelY) / yValue *
						(yValuePixel - zeroPixelY);
			}
			canvas.save();
			canvas.clipRect(0, segLowerY, chartView.getWidth(), segUpperY);
			paint.setColor(segment.color);
			float caplHeightF;
			if (capHeight != null) {
				caplHeightF = capHeight;
			} else {
				caplHeightF = barWidth / 2;
			}
			if (animBarEndY - caplHeightF > zeroPixelY) {
				barRect.set(barLeft, zeroPixelY, barRight,
						animBarEndY - caplHeightF);
				canvas.drawRect(barRect, paint);
			}
			if (caplHeightF > 0) {
				capRect.set(barLeft, animBarEndY - caplHeightF * 2, barRight,
						animBarEndY);
				canvas.drawOval(capRect, paint);
			}
			valueSumPixelY += segment.value;
			canvas.restore();
		}
	}

	/**
	 * Visible integer x positions from the left edge up to but excluding the right. For example, 0
	 * to 7 gives 0..6, and the order is reversed when left > right.
	 */
	private void getXValues(ChartCoordinates coordinates) {
		xValues.clear();
		int startX = (int)coordinates.getChartXLeft();
		int endX = ((int)coordinates.getChartXRight()) - 1;
		if (startX < endX) {
			for (int x = startX; x <= endX; x++) {
				xValues.add(x);
			}
		} else {
			for (int x = startX; x >= endX; x--) {
				xValues.add(x);
			}
		}
	}

	/**
	 * Bar chart decorator.
	 */
	public interface Decorator {

		/**
		 * Decorates the bar for a certain x value. This method will be invoked
		 * after the bar has been painted by the bar chart painter.
		 *
		 * @param chartView    the chart view
		 * @param canvas       the canvas to paint on
		 * @param xValue       the x value
		 * @param pixelX       the x position pixel for the bar
		 * @param pixelY       the y position pixel for the x value (0 value)
		 * @param barPixelY    the y position pixel where the bar ends
		 * @param time         the number of milliseconds since the start of the
		 *                     animation
		 * @param timeSpan     the time span array for the animation of the bar
		 *                     of the x value
		 */
		void paintBar(ChartView chartView, Canvas canvas, int xValue,
				float pixelX, float pixelY, float barPixelY, long time,
				int[] timeSpan);

	}
	
	private static class BarSegment {

		public float value;
		public int color;

		public BarSegment(float value, int color) {
			this.value = value;
			this.color = color;
		}

	}

}
