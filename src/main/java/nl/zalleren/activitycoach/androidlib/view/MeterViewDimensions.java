/*
 * Holds the geometry of one meter view in display units, filled in by
 * MeterViewDimensionsCalculator.getDimensions and read back through getters. That calculator sets
 * the stroke width, the three nested circle bounds, the origin, the arc bounds and the full meter
 * arc on every call. It appends one entry to segmentArcs per view segment, in segment order. It
 * sets indicatorStart and indicatorLine only when the view has an indicator value, so both stay
 * null otherwise.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A scaled representation of a meter view. Contains bounds of the view, arcs,
 * points, etc. in display units. Created with a {@link
 * MeterViewDimensionsCalculator}.
 */
public class MeterViewDimensions {
	/**
	 * Angles are in degrees, with the sweep measured from the start angle. For a meter from 0 to
	 * 100, a segment from 25 to 50 gets start 25*220/100+160 = 215 and sweep 55.
	 */
	public static class Arc {
		private float startAngle, sweepAngle;

		public Arc(float startAngle, float sweepAngle) {
			this.startAngle = startAngle;
			this.sweepAngle = sweepAngle;
		}

		public float getStartAngle() {
			return startAngle;
		}

		public void setStartAngle(float startAngle) {
			this.startAngle = startAngle;
		}

		public float getSweepAngle() {
			return sweepAngle;
		}

		public void setSweepAngle(float sweepAngle) {
			this.sweepAngle = sweepAngle;
		}
	}

	// Display units
	private float arcStrokeWidth;
	// Display units
	private RectF outerCircle, drawCircle, innerCircle;
	/**
	 * The centre of the outer circle, which is also the centre of the indicator.
	 */
	private PointF circleOrigin;
	// Display units
	private RectF arcBounds;
	/**
	 * The whole meter track, which the calculator sets to start 160 and sweep 220.
	 */
	private Arc meterArc;
	/**
	 * Entries are null for segments that are hidden or clamped away, so indexes keep matching the
	 * view's segment list. Replacing the list with null would make addSegmentArc throw.
	 */
	private List<Arc> segmentArcs = new ArrayList<>();
	// Display units
	private RectF indicatorStart = null;
	// Display units
	private PointF[] indicatorLine = null;

	public RectF getOuterCircle() {
		return outerCircle;
	}

	public void setOuterCircle(RectF outerCircle) {
		this.outerCircle = outerCircle;
	}

	public RectF getDrawCircle() {
		return drawCircle;
	}

	public void setDrawCircle(RectF drawCircle) {
		this.drawCircle = drawCircle;
	}

	public RectF getInnerCircle() {
		return innerCircle;
	}

	public void setInnerCircle(RectF innerCircle) {
		this.innerCircle = innerCircle;
	}

	public PointF getCircleOrigin() {
		return circleOrigin;
	}

	public void setCircleOrigin(PointF circleOrigin) {
		this.circleOrigin = circleOrigin;
	}

	public float getArcStrokeWidth() {
		return arcStrokeWidth;
	}

	public void setArcStrokeWidth(float arcStrokeWidth) {
		this.arcStrokeWidth = arcStrokeWidth;
	}

	public Arc getMeterArc() {
		return meterArc;
	}

	public void setMeterArc(Arc meterArc) {
		this.meterArc = meterArc;
	}

	public RectF getArcBounds() {
		return arcBounds;
	}

	public void setArcBounds(RectF arcBounds) {
		this.arcBounds = arcBounds;
	}

	public List<Arc> getSegmentArcs() {
		return segmentArcs;
	}

	public void setSegmentArcs(List<Arc> segmentArcs) {
		this.segmentArcs = segmentArcs;
	}

	public void addSegmentArc(Arc arc) {
		this.segmentArcs.add(arc);
	}

	/**
	 * A square of radius arcRadius*0.07 centred on circleOrigin.
	 */
	public RectF getIndicatorStart() {
		return indicatorStart;
	}

	public void setIndicatorStart(RectF indicatorStart) {
		this.indicatorStart = indicatorStart;
	}

	/**
	 * Three points: the needle tip near the arc stroke, then two base points on either side of the
	 * origin, perpendicular to the needle.
	 */
	public PointF[] getIndicatorLine() {
		return indicatorLine;
	}

	public void setIndicatorLine(PointF[] indicatorLine) {
		this.indicatorLine = indicatorLine;
	}
}
