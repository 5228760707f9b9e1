/*
 * X axis for a continuous value range. The axis spans valueLeft to valueRight exactly, and each
 * label is drawn at its own chart x.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

public class ChartXAxisPainter extends BaseChartXAxisPainter {
	private float valueLeft = 0;
	private float valueRight = 0;
	private List<Float> labels = new ArrayList<>();

	public ChartXAxisPainter(Context context) {
		super(context);
	}

	public void setValueLeft(float valueLeft) {
		this.valueLeft = valueLeft;
	}

	public void setValueRight(float valueRight) {
		this.valueRight = valueRight;
	}

	public void setLabels(List<Float> labels) {
		this.labels = labels;
	}

	public void addLabel(float label) {
		labels.add(label);
	}

	@Override
	public float getValueStart() {
		return valueLeft;
	}

	@Override
	public float getValueEnd() {
		// No padding here, unlike the bar axis, which adds one slot.
		return valueRight;
	}

	@Override
	protected boolean hasLabels() {
		return !labels.isEmpty();
	}

	@Override
	protected void paintLabels(Canvas canvas, ChartCoordinates coordinates) {
		float y = coordinates.getXAxisPixelY();
		for (float label : labels) {
			float x = coordinates.chartXToPixel(label);
			// Translating to the label's point on the axis lets the label paint draw at the
			// origin. Restore undoes the shift before the next label.
			canvas.save();
			canvas.translate(x, y);
			getLabelPaint().drawLabel(canvas, label);
			canvas.restore();
		}
	}
}
