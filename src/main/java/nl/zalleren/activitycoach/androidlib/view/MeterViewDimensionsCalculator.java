package nl.zalleren.activitycoach.androidlib.view;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Calculates dimensions for a {@link MeterViewDimensions} instance.
 */
public class MeterViewDimensionsCalculator {
	// Sweep angle of the meter arc in degrees
	private static final float SWEEP_ANGLE = 220;

	/**
	 * Fits the meter into the view, centred and keeping its proportions. Angles are in degrees,
	 * clockwise from the positive x axis, since screen y grows downward.
	 */
	public MeterViewDimensions getDimensions(MeterView view, int viewWidth,
			int viewHeight) {
		// Calculate the maximum size of the view for the given width and
		// height while keeping the proportions
		float drawWidth, drawHeight;
		// The arc ends 20 degrees below the horizontal, so the meter is a radius plus r*cos(70)
		// tall. Example: width 200 gives r=100 and a height of about 134.2.
		float widthForHeight = getWidthForHeight(viewHeight);
		if (widthForHeight > viewWidth) {
			drawWidth = viewWidth;
			drawHeight = getHeightForWidth(viewWidth);
		} else {
			drawWidth = widthForHeight;
			drawHeight = viewHeight;
		}

		float drawLeft = (viewWidth - drawWidth) / 2.0f;
		float drawTop = (viewHeight - drawHeight) / 2.0f;

		float arcRadius = drawWidth / 2.0f;
		// Example: a radius of 100 gives a stroke of 35.
		float arcStrokeWidth = arcRadius * MeterViewStyle.STROKE_RADIUS_PROP;

		// The outer circle is the full circle around the meter; the draw
		// circle lies in the middle of the stroke and the inner circle lies
		// inside the stroke
		RectF outerCircle = new RectF(drawLeft, drawTop, drawLeft + drawWidth,
				drawTop + drawWidth);
		RectF drawCircle = new RectF(outerCircle);
		// Canvas strokes are centred on the path, so a half-stroke inset keeps the stroke inside
		// the outer circle.
		drawCircle.inset(arcStrokeWidth / 2.0f, arcStrokeWidth / 2.0f);
		RectF innerCircle = new RectF(outerCircle);
		innerCircle.inset(arcStrokeWidth, arcStrokeWidth);

		MeterViewDimensions dimens = new MeterViewDimensions();
		dimens.setArcStrokeWidth(arcStrokeWidth);
		dimens.setOuterCircle(outerCircle);
		dimens.setDrawCircle(drawCircle);
		dimens.setInnerCircle(innerCircle);
		PointF arcOrigin = new PointF(drawLeft + arcRadius, drawTop + arcRadius);
		dimens.setCircleOrigin(arcOrigin);
		// Uses drawHeight, not drawWidth, so these bounds cover only the visible part of the
		// meter.
		dimens.setArcBounds(new RectF(drawLeft, drawTop, drawLeft + drawWidth,
				drawTop + drawHeight));

		// Add the meter arc
		dimens.setMeterArc(new MeterViewDimensions.Arc(MeterViewStyle.START_ANGLE,
				SWEEP_ANGLE));

		// Add the visible segment arcs
		float startValue = view.getStartValue();
		float endValue = view.getEndValue();
		boolean ascending = (startValue < endValue);
		for (MeterView.Segment segment : view.getSegments()) {
			// The null placeholder keeps segment indices aligned. Skipping here also avoids
			// dividing by zero in the angle formulas.
			if (startValue == endValue) {
				// If the start and end values are the same, we cannot
				// meaningfully accept the segment
				dimens.addSegmentArc(null);
				continue;
			}

			// Clamp the segment to the meter range. On a descending meter, "before the start"
			// means a greater value.
			float segStart = segment.getStartValue();
			float segEnd = segment.getEndValue();

			// Adjust the start and end positions
			if (ascending && segStart < startValue ||
					!ascending && segStart > startValue)
				segStart = startValue;
			if (ascending && segEnd > endValue ||
					!ascending && segEnd < endValue)
				segEnd = endValue;

			// After clamping, a segment that is outside the range or empty gets no arc.
			if (ascending && (segStart >= endValue || segEnd <= startValue ||
					segStart >= segEnd)) {
				// If the segment is not visible, we don't add it
				dimens.addSegmentArc(null);
			} else if (!ascending && (segStart <= endValue ||
					segEnd >= startValue || segStart <= segEnd)) {
				// If the segment is not visible, we don't add it
				dimens.addSegmentArc(null);
			} else {
				// Example: meter 0..100 with segment 25..50 gives start 25*220/100+160 = 215 and
				// sweep 55. On a descending meter both differences are negative, so the signs
				// cancel.
				float segStartAngle = (segStart - startValue) * SWEEP_ANGLE /
						(endValue - startValue) + MeterViewStyle.START_ANGLE;
				float segEndAngle = (segEnd - segStart) * SWEEP_ANGLE /
						(endValue - startValue);
				dimens.addSegmentArc(new MeterViewDimensions.Arc(segStartAngle,
						segEndAngle));
			}
		}

		// Create the indicator if the value is set
		Float value = view.getIndicatorValue();
		if (value != null) {
			float indicatorRadius = arcRadius * MeterViewStyle.INDICATOR_START_RADIUS_PROP;
			float indicatorLeft = arcOrigin.x - indicatorRadius;
			float indicatorTop = arcOrigin.y - indicatorRadius;
			float indicatorRight = arcOrigin.x + indicatorRadius;
			float indicatorBottom = arcOrigin.y + indicatorRadius;
			RectF indicatorBounds = new RectF(indicatorLeft, indicatorTop,
					indicatorRight, indicatorBottom);
			dimens.setIndicatorStart(indicatorBounds);

			// Adjust the value to be within the bounds
			if (ascending) {
				// Clamping keeps the needle on the arc for out-of-range values.
				if (value < startValue)
					value = startValue;
				else if (value > endValue)
					value = endValue;
			} else if (value > startValue) {
				value = startValue;
			} else if (value < endValue) {
				value = endValue;
			}

			// Build the indication line
			double angle = (SWEEP_ANGLE * (value - startValue) /
					(endValue - startValue) + MeterViewStyle.START_ANGLE) * 2.0 *
					Math.PI / 360.0;
			// Example: a value halfway along the range gives 110+160 = 270 degrees, which points
			// straight up.
			double angleX = Math.cos(angle);
			double angleY = Math.sin(angle);
			double pointDistance = 0.25;
			// The tip lies a quarter stroke width inside the outer edge, so it ends within the
			// coloured band.
			PointF lineTip = new PointF((float)(arcOrigin.x + angleX *
					(arcRadius - arcStrokeWidth * pointDistance)), (float)(arcOrigin.y +
					(arcRadius - arcStrokeWidth * pointDistance) * angleY));
			// The base corners sit perpendicular to the needle, half the indicator radius either
			// side of the centre.
			PointF lineBottomA = new PointF((float)(arcOrigin.x + angleY *
					indicatorRadius / 2.0), (float)(arcOrigin.y +
					-angleX * indicatorRadius / 2.0));
			PointF lineBottomB = new PointF((float)(arcOrigin.x + -angleY *
					indicatorRadius / 2.0), (float)(arcOrigin.y +
					angleX * indicatorRadius / 2.0));
			PointF[] line = new PointF[] { lineTip, lineBottomA, lineBottomB };
			dimens.setIndicatorLine(line);
		}

		return dimens;
	}

	// 1.2217304763960306 is 70 degrees in radians
	private float getHeightForWidth(float width) {
		return (float)(width / 2.0f * (Math.cos(1.2217304763960306) + 1.0));
	}

	private float getWidthForHeight(float height) {
		return (float)(height / (Math.cos(1.2217304763960306) + 1.0) * 2.0);
	}
}
