/*
 * Tick label drawer: it reports the vertical space it needs and draws at the canvas origin.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.graphics.Canvas;

public interface ChartXAxisLabelPaint {
	float getVerticalSpace();
	void drawLabel(Canvas canvas, Object value);
}
