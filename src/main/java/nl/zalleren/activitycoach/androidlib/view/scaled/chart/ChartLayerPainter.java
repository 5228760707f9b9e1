/*
 * Base for one drawing layer of ChartView. Margins are zero by default, and the animation counts
 * as finished once drawTime is not negative.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.graphics.Canvas;

public abstract class ChartLayerPainter {
	public boolean isAnimationFinished(ChartCoordinates coordinates,
								   long drawTime) {
		return drawTime >= 0;
	}

	public float getMarginLeft() {
		return 0;
	}

	public float getMarginTop() {
		return 0;
	}

	public float getMarginRight() {
		return 0;
	}

	public float getMarginBottom() {
		return 0;
	}

	public abstract void paint(ChartView chartView, Canvas canvas,
							   ChartCoordinates coordinates, long drawTime);
}
