/*
 * Contract for drawing y axis labels, with horizontal space per value and a top margin.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.graphics.Canvas;

public interface ChartYAxisLabelPaint {
	float getHorizontalSpace(Object value);

	float getMarginTop();

	void drawLabel(Canvas canvas, Object value);
}
