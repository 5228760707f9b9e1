/*
 * Lays out a chart's two axes in pixels and stores the results in a ChartViewDimensions. For each
 * axis it reads the value range, ticks, bands and labels, measures how much room their annotations
 * need, places both axis lines inside the drawing boundaries, and builds the line, text and
 * rectangle shapes. setAxisDimensions drives everything: it builds per-axis properties, maps the
 * key and value axes to X and Y, computes a space plan for each, lets getAxisPos place each line
 * using the other axis's plan, and then builds the shapes. The context supplies display density
 * for dp-to-pixel conversion, and the shared style supplies every paint.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.shape.LineShape;
import nl.zalleren.activitycoach.androidlib.view.shape.RectangleShape;
import nl.zalleren.activitycoach.androidlib.view.shape.TextShape;

/**
 * A calculator for chart axis dimensions.
 * 
 */
public class ChartAxisDimensionsCalculator {
	/**
	 * Source of display metrics; every dp-based style constant is multiplied by their density to
	 * get pixels.
	 */
	private Context context = null;
	/**
	 * The same paint getters are used both when reserving space and when building shapes.
	 */
	private ChartViewStyle style = null;
	
	/**
	 * Constructor.
	 * 
	 * @param context the context
	 */
	public ChartAxisDimensionsCalculator(Context context) {
		this.context = context;
		style = new ChartViewStyle(context);
	}
	
	/**
	 * This method calculates the X-Axis and Y-Axis dimensions. The dimensions
	 * are set into the specified <code>dimensions</code>.
	 * 
	 * @param spec the chart specification
	 * @param boundaries the drawing boundaries
	 * @param dimensions the view dimensions to set the dimensions into
	 */
	public void setAxisDimensions(ChartSpec spec, Rect boundaries,
			ChartViewDimensions dimensions) {
		// Properties are derived per logical axis (key or value) first and only then mapped to
		// screen X and Y.
		AxisProperties keyAxisProps = getAxisProperties(spec,
				spec.getKeyAxis());
		AxisProperties valueAxisProps = getAxisProperties(spec,
				spec.getValueAxis());
		ChartAxis xAxis, yAxis;
		AxisProperties xAxisProps, yAxisProps;
		if (spec.isXAxisKeyAxis()) {
			xAxis = spec.getKeyAxis();
			yAxis = spec.getValueAxis();
			xAxisProps = keyAxisProps;
			yAxisProps = valueAxisProps;
		} else {
			xAxis = spec.getValueAxis();
			yAxis = spec.getKeyAxis();
			xAxisProps = valueAxisProps;
			yAxisProps = keyAxisProps;
		}
		// Each space plan holds offsets from its own axis line plus the margins its annotations
		// need; both plans must exist before either axis is positioned, because placing one line
		// uses the other's margins.
		AxisDimensionRestrictions xRestrict =
			getXAxisDimensionRestrictions(xAxis, xAxisProps);
		AxisDimensionRestrictions yRestrict =
			getYAxisDimensionRestrictions(yAxis, yAxisProps);
		// The X line is placed vertically across the Y axis's values, searching from
		// boundaries.bottom (start) to boundaries.top (end); the Y line is placed horizontally
		// from left to right. Each call also returns the pixel span of the perpendicular axis.
		SingleAxisPosition xPos = getAxisPos(xRestrict, yRestrict, true,
				yAxisProps, boundaries.bottom, boundaries.top);
		SingleAxisPosition yPos = getAxisPos(yRestrict, xRestrict, false,
				xAxisProps, boundaries.left, boundaries.right);
		// Both positions are needed here: the X axis spans yPos's range and the Y axis spans
		// xPos's range.
		setXAxisDimensions(xAxisProps, xRestrict, xPos, yPos, dimensions);
		setYAxisDimensions(yAxisProps, yRestrict, xPos, yPos, dimensions);
	}
	
	/**
	 * Builds the horizontal axis: its line at xPos.axisPos across yPos's span, then the optional
	 * tick lines, tick labels and data labels, the bands, and the axis label. Every vertical
	 * offset in restric is relative to the axis line, so each one is added to xPos.axisPos.
	 */
	private void setXAxisDimensions(AxisProperties props,
			AxisDimensionRestrictions restric, SingleAxisPosition xPos,
			SingleAxisPosition yPos, ChartViewDimensions dimensions) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Paint axisPaint = style.getAxisLinePaint();
		float strokeWidth = axisPaint.getStrokeWidth();
		LineShape axisLine = new LineShape();
		// The line extends half a stroke past both ends so it covers the corner where it meets the
		// other axis line.
		axisLine.setStart(new PointF(yPos.otherAxisStart - strokeWidth / 2f,
				xPos.axisPos));
		axisLine.setEnd(new PointF(yPos.otherAxisEnd + strokeWidth / 2f,
				xPos.axisPos));
		axisLine.setPaint(axisPaint);
		axisLine.setOutline(new RectF(yPos.otherAxisStart - strokeWidth / 2f,
				xPos.axisPos - strokeWidth / 2f,
				yPos.otherAxisEnd + strokeWidth / 2f,
				xPos.axisPos + strokeWidth / 2f));
		
		// A new ChartAxisDimensions replaces any earlier one, and its value and pixel ranges are
		// set before the loops below, which convert values through getAxisPosForValue on this same
		// object.
		dimensions.setXAxis(new ChartAxisDimensions());
		dimensions.getXAxis().setAxisLine(axisLine);
		dimensions.getXAxis().setStartVal(props.startVal);
		dimensions.getXAxis().setEndVal(props.endVal);
		dimensions.getXAxis().setStartPos(yPos.otherAxisStart);
		dimensions.getXAxis().setEndPos(yPos.otherAxisEnd);
		
		if (props.showTickLines) {
			// Tick width in pixels; it is used only for the outline rectangle.
			float lineWidth = ChartViewStyle.TICK_WIDTH * metrics.density;
			float lineTop = xPos.axisPos + restric.xTickLineTop;
			float lineBottom = xPos.axisPos + restric.xTickLineBottom;
			
			LineShape[] tickLines = new LineShape[props.ticks.size()];
			for (int i=0; i<tickLines.length; i++) {
				ChartAxisTick tick = props.ticks.get(i);
				float tickPos = dimensions.getXAxis().getAxisPosForValue(
						tick.getValue());
				LineShape tickLine = new LineShape();
				tickLine.setStart(new PointF(tickPos, lineTop));
				tickLine.setEnd(new PointF(tickPos, lineBottom));
				tickLine.setPaint(style.getTickLinePaint());
				tickLine.setOutline(new RectF(tickPos - lineWidth / 2f, lineTop,
						tickPos + lineWidth / 2f, lineBottom));
				
				tickLines[i] = tickLine;
			}
			
			dimensions.getXAxis().setTickLines(tickLines);
		}
		
		if (props.showTickValues) {
			Paint tickLabelPaint = style.getTickLabelPaint(Align.CENTER);
			float tickTop = xPos.axisPos + restric.xTickValueTop;
			float tickBaseline = xPos.axisPos + restric.xTickValueBase;
			float tickBottom = xPos.axisPos + restric.xTickValueBottom;
			
			TextShape[] tickShapes = new TextShape[props.ticks.size()];
			for (int i=0; i<tickShapes.length; i++) {
				ChartAxisTick tick = props.ticks.get(i);
				float tickPos = dimensions.getXAxis().getAxisPosForValue(
						tick.getValue());
				float labelWidth = tickLabelPaint.measureText(tick.getLabel());
				float minPos = dimensions.getXAxis().getStartPos();
				float maxPos = dimensions.getXAxis().getEndPos();
				// Labels are centred on their tick but shifted to stay inside the axis span.
				// Example: tick at 295, label 30 wide, span ending at 300: the right edge 310 is
				// past 300, so the centre moves to 285. The left-edge check runs second, so a
				// label wider than the whole span ends up aligned to the start.
				float endPos = tickPos + labelWidth / 2f;
				if (endPos > maxPos) {
					tickPos = maxPos - labelWidth / 2f;
				}
				float startPos = tickPos - labelWidth / 2f;
				if (startPos < minPos) {
					tickPos = minPos + labelWidth / 2f;
				}
				TextShape tickShape = new TextShape();
				tickShape.setText(tick.getLabel());
				tickShape.setOrigin(new PointF(tickPos, tickBaseline));
				tickShape.setPaint(tickLabelPaint);
				tickShape.setOutline(new RectF(tickPos - labelWidth / 2f,
						tickTop, tickPos + labelWidth / 2f, tickBottom));
				
				tickShapes[i] = tickShape;
			}
			
			dimensions.getXAxis().setTickLabels(tickShapes);
		}
		
		if (props.showDataLabels) {
			Paint dataLabelPaint = style.getDataLabelPaint(Align.CENTER);
			float labelTop = xPos.axisPos + restric.xDataLabelTop;
			float labelBaseline = xPos.axisPos + restric.xDataLabelBase;
			float labelBottom = xPos.axisPos + restric.xDataLabelBottom;
			
			TextShape[] labelShapes = new TextShape[props.dataLabels.size()];
			for (int i=0; i<labelShapes.length; i++) {
				String dataLabel = props.dataLabels.get(i);
				// A null label leaves a null entry, so array indexes still match data positions.
				if (dataLabel == null) {
					labelShapes[i] = null;
					continue;
				}
				// Data label i is centred in the slot between values i and i+1; a sequence axis
				// runs from 0 to its data count, so each slot belongs to one data item. Example:
				// slot edges at 100 and 140 px give a centre of 120.
				float barPos1 = dimensions.getXAxis().getAxisPosForValue(i);
				float barPos2 = dimensions.getXAxis().getAxisPosForValue(i + 1);
				float labelPos = (barPos1 + barPos2) / 2f;
				
				TextShape labelShape = new TextShape();
				labelShape.setText(dataLabel);
				labelShape.setOrigin(new PointF(labelPos, labelBaseline));
				labelShape.setPaint(dataLabelPaint);
				float labelWidth = dataLabelPaint.measureText(dataLabel);
				labelShape.setOutline(new RectF(labelPos - labelWidth / 2f,
						labelTop, labelPos + labelWidth / 2f, labelBottom));
				
				labelShapes[i] = labelShape;
			}
			
			dimensions.getXAxis().setDataLabels(labelShapes);
		}
		
		// Bands are always built, even when the list is empty, so setBands always receives an
		// array.
		RectangleShape[] bandShapes = new RectangleShape[props.bands.size()];
		for (int i=0; i<bandShapes.length; i++) {
			ChartAxisBand band = props.bands.get(i);
			float startXPos = dimensions.getXAxis().getAxisPosForValue(
					band.getStartValue());
			float endXPos = dimensions.getXAxis().getAxisPosForValue(
					band.getEndValue());
			// Across the axis, a band covers the Y axis's whole pixel span, extended by half a
			// stroke at each end like the Y line. xPos.otherAxisStart is the lower screen end, so
			// it becomes the rectangle's bottom.
			float startYPos = xPos.otherAxisStart + strokeWidth / 2f;
			float endYPos = xPos.otherAxisEnd - strokeWidth / 2f;
			RectangleShape shape = new RectangleShape();
			shape.setDrawRect(new RectF(startXPos, endYPos, endXPos,
					startYPos));
			shape.setOutline(shape.getDrawRect());
			// Each band gets its own anti-aliased paint in the band's colour.
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(band.getColor());
			shape.setPaint(paint);
			bandShapes[i] = shape;
		}
		
		dimensions.getXAxis().setBands(bandShapes);
		
		if (props.showLabel) {
			Paint labelPaint = style.getAxisLabelPaint();
			float labelTop = xPos.axisPos + restric.xLabelTop;
			float labelBaseline = xPos.axisPos + restric.xLabelBase;
			float labelBottom = xPos.axisPos + restric.xLabelBottom;
			TextShape labelShape = new TextShape();
			// The axis label is centred on the middle of the horizontal span, at the vertical
			// offsets reserved in restric.
			float labelX = (yPos.otherAxisStart + yPos.otherAxisEnd) / 2f;
			labelShape.setOrigin(new PointF(labelX, labelBaseline));
			labelShape.setText(props.label);
			labelShape.setPaint(labelPaint);
			float labelWidth = labelPaint.measureText(props.label);
			labelShape.setOutline(new RectF(labelX - labelWidth / 2f, labelTop,
					labelX + labelWidth / 2f, labelBottom));
			
			dimensions.getXAxis().setAxisLabel(labelShape);
		}
	}
	
	/**
	 * Builds the vertical axis in the same way as the horizontal one. Here restric holds
	 * horizontal offsets added to yPos.axisPos, and values map onto xPos's vertical span, with the
	 * start value at otherAxisStart.
	 */
	private void setYAxisDimensions(AxisProperties props,
			AxisDimensionRestrictions restric, SingleAxisPosition xPos,
			SingleAxisPosition yPos, ChartViewDimensions dimensions) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Paint axisPaint = style.getAxisLinePaint();
		float strokeWidth = axisPaint.getStrokeWidth();
		LineShape axisLine = new LineShape();
		// Screen y grows downward, so adding half a stroke to the lower end and subtracting it
		// from the upper end extends the line outward at both ends.
		axisLine.setStart(new PointF(yPos.axisPos,
				xPos.otherAxisStart + strokeWidth / 2f));
		axisLine.setEnd(new PointF(yPos.axisPos,
				xPos.otherAxisEnd - strokeWidth / 2f));
		axisLine.setPaint(axisPaint);
		axisLine.setOutline(new RectF(yPos.axisPos - strokeWidth / 2f,
				xPos.otherAxisEnd - strokeWidth / 2f,
				yPos.axisPos + strokeWidth / 2f,
				xPos.otherAxisStart + strokeWidth / 2f));
		
		dimensions.setYAxis(new ChartAxisDimensions());
		dimensions.getYAxis().setAxisLine(axisLine);
		dimensions.getYAxis().setStartVal(props.startVal);
		dimensions.getYAxis().setEndVal(props.endVal);
		dimensions.getYAxis().setStartPos(xPos.otherAxisStart);
		dimensions.getYAxis().setEndPos(xPos.otherAxisEnd);
		
		if (props.showTickLines) {
			float lineWidth = ChartViewStyle.TICK_WIDTH * metrics.density;
			float lineLeft = yPos.axisPos + restric.yTickLineLeft;
			float lineRight = yPos.axisPos + restric.yTickLineRight;
			
			LineShape[] tickLines = new LineShape[props.ticks.size()];
			for (int i=0; i<tickLines.length; i++) {
				ChartAxisTick tick = props.ticks.get(i);
				float tickPos = dimensions.getYAxis().getAxisPosForValue(
						tick.getValue());
				LineShape tickLine = new LineShape();
				tickLine.setStart(new PointF(lineLeft, tickPos));
				tickLine.setEnd(new PointF(lineRight, tickPos));
				tickLine.setPaint(style.getTickLinePaint());
				tickLine.setOutline(new RectF(lineLeft, tickPos - lineWidth / 2f,
						lineRight, tickPos + lineWidth / 2f));
				
				tickLines[i] = tickLine;
			}
			
			dimensions.getYAxis().setTickLines(tickLines);
		}
		
		if (props.showTickValues) {
			Paint tickLabelPaint =
				style.getTickLabelPaint(restric.yValueLabelAlign);
			
			TextShape[] tickShapes = new TextShape[props.ticks.size()];
			FontMetrics fontMetrics = tickLabelPaint.getFontMetrics();
			// The text anchor is the edge of the label column nearest the axis. With RIGHT
			// alignment (labels left of the axis) the text ends at yValueLabelRight; otherwise it
			// starts at yValueLabelLeft.
			float labelX = yPos.axisPos + (restric.yValueLabelAlign ==
				Align.RIGHT ? restric.yValueLabelRight : restric.yValueLabelLeft);
			float labelHeight = fontMetrics.bottom - fontMetrics.top;
			for (int i=0; i<tickShapes.length; i++) {
				ChartAxisTick tick = props.ticks.get(i);
				float tickPos = dimensions.getYAxis().getAxisPosForValue(
						tick.getValue());
				// Centres the text box on the tick. FontMetrics.top is negative, so the baseline
				// lies one ascent below labelTop. Example: top −20 and bottom 5 give a height of
				// 25; a tick at 200 gives a box from 187.5 to 212.5 with the baseline at 207.5.
				float labelTop = tickPos - labelHeight / 2f;
				float labelBottom = labelTop + labelHeight;
				float labelBaseline = labelTop - fontMetrics.top;
				
				TextShape tickShape = new TextShape();
				tickShape.setText(tick.getLabel());
				tickShape.setOrigin(new PointF(labelX, labelBaseline));
				tickShape.setPaint(tickLabelPaint);
				// The outline covers the whole reserved label column, not the measured text width.
				tickShape.setOutline(new RectF(yPos.axisPos + restric.yValueLabelLeft,
						labelTop, yPos.axisPos + restric.yValueLabelRight, labelBottom));
				
				tickShapes[i] = tickShape;
			}
			
			dimensions.getYAxis().setTickLabels(tickShapes);
		}
		
		if (props.showDataLabels) {
			Paint dataLabelPaint =
				style.getDataLabelPaint(restric.yValueLabelAlign);
			
			TextShape[] labelShapes = new TextShape[props.dataLabels.size()];
			FontMetrics fontMetrics = dataLabelPaint.getFontMetrics();
			float labelX = yPos.axisPos + (restric.yValueLabelAlign ==
				Align.RIGHT ? restric.yValueLabelRight : restric.yValueLabelLeft);
			float labelHeight = fontMetrics.bottom - fontMetrics.top;
			for (int i=0; i<labelShapes.length; i++) {
				String dataLabel = props.dataLabels.get(i);
				if (dataLabel == null) {
					labelShapes[i] = null;
					continue;
				}
				// As on the X axis, label i is centred between the positions of values i and i+1,
				// here vertically.
				float barPos1 = dimensions.getYAxis().getAxisPosForValue(i);
				float barPos2 = dimensions.getYAxis().getAxisPosForValue(i + 1);
				float barPos = (barPos1 + barPos2) / 2f;
				float labelTop = barPos - labelHeight / 2f;
				float labelBottom = labelTop + labelHeight;
				float labelBaseline = labelTop - fontMetrics.top;
				
				TextShape labelShape = new TextShape();
				labelShape.setText(dataLabel);
				labelShape.setOrigin(new PointF(labelX, labelBaseline));
				labelShape.setPaint(dataLabelPaint);
				labelShape.setOutline(new RectF(yPos.axisPos + restric.yValueLabelLeft,
						labelTop, yPos.axisPos + restric.yValueLabelRight, labelBottom));
				
				labelShapes[i] = labelShape;
			}
			
			dimensions.getYAxis().setDataLabels(labelShapes);
		}
		
		RectangleShape[] bandShapes = new RectangleShape[props.bands.size()];
		for (int i=0; i<bandShapes.length; i++) {
			ChartAxisBand band = props.bands.get(i);
			float startYPos = dimensions.getYAxis().getAxisPosForValue(
					band.getStartValue());
			float endYPos = dimensions.getYAxis().getAxisPosForValue(
					band.getEndValue());
			// Horizontally, a band covers the X axis's whole span, extended by half a stroke at
			// each end like the X line.
			float startXPos = yPos.otherAxisStart - strokeWidth / 2f;
			float endXPos = yPos.otherAxisEnd + strokeWidth / 2f;
			RectangleShape shape = new RectangleShape();
			shape.setDrawRect(new RectF(startXPos, endYPos, endXPos,
					startYPos));
			shape.setOutline(shape.getDrawRect());
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(band.getColor());
			shape.setPaint(paint);
			bandShapes[i] = shape;
		}
		
		dimensions.getYAxis().setBands(bandShapes);
		
		if (props.showLabel) {
			Paint labelPaint = style.getAxisLabelPaint();
			float labelTop, labelBaseline, labelBottom;
			// With a rotation of 90 the stored top and bottom offsets are used swapped; any other
			// rotation uses them as stored.
			if (restric.yLabelRotate == 90) {
				labelTop = yPos.axisPos + restric.yLabelBottom;
				labelBaseline = yPos.axisPos + restric.yLabelBase;
				labelBottom = yPos.axisPos + restric.yLabelTop;
			} else {
				labelTop = yPos.axisPos + restric.yLabelTop;
				labelBaseline = yPos.axisPos + restric.yLabelBase;
				labelBottom = yPos.axisPos + restric.yLabelBottom;
			}
			float labelY = (xPos.otherAxisEnd + xPos.otherAxisStart) / 2f;
			TextShape labelShape = new TextShape();
			// Because the text is rotated, the baseline offset becomes the origin's x coordinate
			// and the middle of the vertical span becomes its y. The outline likewise takes the
			// horizontal offsets as its sides and the measured width vertically.
			labelShape.setOrigin(new PointF(labelBaseline, labelY));
			labelShape.setText(props.label);
			labelShape.setRotate(restric.yLabelRotate);
			labelShape.setPaint(labelPaint);
			float labelWidth = labelPaint.measureText(props.label);
			labelShape.setOutline(new RectF(labelTop, labelY - labelWidth / 2f,
					labelBottom, labelY + labelWidth / 2f));
			
			dimensions.getYAxis().setAxisLabel(labelShape);
		}
	}
	
	/**
	 * Places one axis line across the other axis's values, between valueAreaStartPos and
	 * valueAreaEndPos. props holds those values, mainRestric gives the annotation room this line
	 * needs on each side, and otherRestric gives the end margins of the span. For the X axis the
	 * start is the bottom boundary and coordinates shrink toward the end, so offsets are
	 * subtracted; for the Y axis they are added.
	 */
	private SingleAxisPosition getAxisPos(AxisDimensionRestrictions mainRestric,
			AxisDimensionRestrictions otherRestric, boolean isXAxis,
			AxisProperties props, int valueAreaStartPos, int valueAreaEndPos) {
		// Calculate the values for which there must be space on both sides
		// of the axis:
		// - If the main axis is from left to right/bottom to top, there must
		//   be space from the origin (0) to the end value.
		// - If the main axis is from right to left/top to bottom, there must
		//   be space from the start value to the origin (0).
		float startVal = props.startVal;
		float endVal = props.endVal;
		float spaceFromVal, spaceToVal;
		// Examples: the range −50..100 gives spaceFromVal 50 and spaceToVal 100; 20..100 gives 0
		// and 100; the descending range 100..0 gives 100 and 0.
		if (props.startVal <= props.endVal) {
			// The origin must always be in the displayed range, but
			// corrected for negative values
			spaceFromVal = 0f;
			spaceToVal = endVal > 0f ? endVal : 0f;
			if (startVal < 0f) spaceFromVal = -startVal;
		} else {
			// The origin must always be in the displayed range, but
			// corrected for negative values
			spaceToVal = 0f;
			if (endVal < 0f) spaceToVal = -endVal;
			spaceFromVal = startVal > 0f ? startVal : 0f;
		}
		SingleAxisPosition pos = new SingleAxisPosition();
		if (spaceFromVal == 0f) {
			// All values are positive, so the main axis is at the start position
			float size1 = otherRestric.startMargin;
			// The line goes at the start position, pushed inward by the larger of the span's start
			// margin and this line's left/below annotation room.
			if (mainRestric.leftBelowMargin > size1) size1 = mainRestric.leftBelowMargin;
			if (isXAxis) {
				pos.axisPos = valueAreaStartPos - size1;
				pos.otherAxisStart = pos.axisPos;
				pos.otherAxisEnd = valueAreaEndPos + otherRestric.endMargin;
			} else {
				pos.axisPos = valueAreaStartPos + size1;
				pos.otherAxisStart = pos.axisPos;
				pos.otherAxisEnd = valueAreaEndPos - otherRestric.endMargin;
			}
		} else if (spaceToVal == 0f) {
			// All values are negative, so the main axis is at the end position
			float size1 = otherRestric.endMargin;
			// Mirror case: the line goes at the end position, inset by the larger of the span's
			// end margin and the right/above annotation room.
			if (mainRestric.rightAboveMargin > size1) size1 = mainRestric.rightAboveMargin;
			if (isXAxis) {
				pos.axisPos = valueAreaEndPos + size1;
				pos.otherAxisStart = valueAreaStartPos - otherRestric.startMargin;
				pos.otherAxisEnd = pos.axisPos;
			} else {
				pos.axisPos = valueAreaEndPos - size1;
				pos.otherAxisStart = valueAreaStartPos + otherRestric.startMargin;
				pos.otherAxisEnd = pos.axisPos;
			}
		} else {
			// There are positive and negative values, so there is an origin
			float valFactor = spaceFromVal / spaceToVal;
			int availableSpace = Math.abs(valueAreaEndPos - valueAreaStartPos);
			float[] freeSpaceValues = new float[3];
			freeSpaceValues[0] = ((float) availableSpace -
				otherRestric.startMargin - otherRestric.endMargin) / (1f + valFactor);
			freeSpaceValues[1] = (float) availableSpace -
				mainRestric.leftBelowMargin;
			freeSpaceValues[2] = ((float) availableSpace -
				mainRestric.rightAboveMargin) / valFactor;
			// Each of the three candidates subtracts either the span's end margins or one side's
			// annotation room from the available size, and the smallest is used. Example: range
			// −50..100 over 400 px with end margins 10, leftBelow 40 and rightAbove 2 gives 253.3,
			// 360 and 796, so space is 253.3 and size1 is 126.7.
			float space = freeSpaceValues[0];
			for (int i=1; i<3; i++) if (freeSpaceValues[i] < space)
				space = freeSpaceValues[i];
			float size1 = space * valFactor;
			if (isXAxis) {
				// Continuing the example for the X axis with top 100 and bottom 500: size2 is
				// 263.3, so the line sits at 363.3 and the span runs from 490 (value −50) up to
				// 110 (value 100), which puts 0 exactly on the line.
				float size2 = space + otherRestric.endMargin;
				if (mainRestric.rightAboveMargin > size2) size2 = mainRestric.rightAboveMargin;
				pos.axisPos = valueAreaEndPos + size2;
				pos.otherAxisStart = pos.axisPos + size1;
				pos.otherAxisEnd = pos.axisPos - space;
			} else {
				// For the Y axis the line is offset from the left edge by at least the negative
				// part plus the start margin, or by the left annotation room if that is larger.
				float size2 = size1 + otherRestric.startMargin;
				if (mainRestric.leftBelowMargin > size2) size2 = mainRestric.leftBelowMargin;
				pos.axisPos = valueAreaStartPos + size2;
				pos.otherAxisStart = pos.axisPos - size1;
				pos.otherAxisEnd = pos.axisPos + space;
			}
		}
		return pos;
	}
	
	/**
	 * Stacks the horizontal axis's annotations outward from its line in order: tick lines, then
	 * one row shared by tick values and data labels, then the axis label. All offsets are relative
	 * to the line's y coordinate: positive (below) when the annotation position is LEFT_BELOW,
	 * negative (above) otherwise. radius accumulates the total depth, which ends up in
	 * leftBelowMargin or rightAboveMargin.
	 */
	private AxisDimensionRestrictions getXAxisDimensionRestrictions(
			ChartAxis axis, AxisProperties props) {
		boolean xAxisOnLeft = (axis.getStyle().getAnnotationPosition() ==
				ChartPosition.LEFT_BELOW);
		// Create measured start and end margins (needed for allowing
		// drawing over the very most left and most right values of
		// the axis without cutting those values in half)
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		AxisDimensionRestrictions restrict =
			new AxisDimensionRestrictions();
		float size = ChartViewStyle.AXIS_WIDTH * metrics.density;
		// Both ends of the span get half the axis width as margin.
		restrict.startMargin = size / 2f;
		restrict.endMargin = size / 2f;
		// Initialize the Y-position of elements on the axis to the vertical
		// position of the axis line. If the annotations are drawn on the
		// left/below side of the axis, we start placing elements
		// (ticks/labels) below the axis. Otherwise we're starting to place
		// elements (ticks/labels) above the axis.
		float pos;
		if (xAxisOnLeft) pos = size / 2f;
		else pos = -size / 2f;
		float radius = 0f;
		// If we're going to draw tick lines, reserve space for the lines
		if (props.showTickLines) {
			size = ChartViewStyle.TICK_LENGTH * metrics.density;
			if (xAxisOnLeft) {
				restrict.xTickLineTop = pos;
				restrict.xTickLineBottom = pos + size;
			} else {
				restrict.xTickLineTop = pos - size;
				restrict.xTickLineBottom = pos;
			}
			radius += size;
			if (xAxisOnLeft) pos += size;
			else pos -= size;
		}
		// If we're going to show tick values, reserve space for them
		float lineHeight = 0f;
		// Tick values and data labels both start from the same pos, so they occupy one row; pos
		// advances only afterwards, by the taller of the two line heights.
		if (props.showTickValues) {
			Paint paint = style.getTickLabelPaint(Align.CENTER);
			size = ChartViewStyle.VALUE_LABEL_SPACE * metrics.density;
			if (xAxisOnLeft) {
				restrict.xTickValueTop = pos + size;
				// FontMetrics.top is negative, so subtracting it puts the baseline one ascent
				// below the row top, and the bottom adds the descent. Above the line the same box
				// is built upward from its bottom edge.
				restrict.xTickValueBase = restrict.xTickValueTop -
					paint.getFontMetrics().top;
				restrict.xTickValueBottom = restrict.xTickValueBase +
					paint.getFontMetrics().bottom;
			} else {
				restrict.xTickValueBottom = pos - size;
				restrict.xTickValueBase = restrict.xTickValueBottom -
					paint.getFontMetrics().bottom;
				restrict.xTickValueTop = restrict.xTickValueBase +
					paint.getFontMetrics().top;
			}
			lineHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
			// A negative height is clamped to 0 so it cannot reduce the reserved depth.
			if (lineHeight < 0f) lineHeight = 0f;
		}
		// If we're going to show data labels, reserve space for them
		if (props.showDataLabels) {
			Paint paint = style.getDataLabelPaint(Align.CENTER);
			size = ChartViewStyle.VALUE_LABEL_SPACE * metrics.density;
			if (xAxisOnLeft) {
				restrict.xDataLabelTop = pos + size;
				restrict.xDataLabelBase = restrict.xDataLabelTop -
					paint.getFontMetrics().top;
				restrict.xDataLabelBottom = restrict.xDataLabelBase +
					paint.getFontMetrics().bottom;
			} else {
				restrict.xDataLabelBottom = pos - size;
				restrict.xDataLabelBase = restrict.xDataLabelBottom -
					paint.getFontMetrics().bottom;
				restrict.xDataLabelTop = restrict.xDataLabelBase +
					paint.getFontMetrics().top;
			}
			float lineHeight2 = paint.getFontMetrics().bottom -
					paint.getFontMetrics().top;
			// The row is as tall as the taller of the two fonts.
			if (lineHeight2 > lineHeight) lineHeight = lineHeight2;
		}
		// If we're going to show tick values and/or data labels, add the
		// line height to the radius and reserve space for a distance
		// between the text base line and the next line
		if (props.showTickValues || props.showDataLabels) {
			float size2 = 4f * metrics.density;
			// Example: a line height of 20 px at density 2 adds 28 px to the radius.
			radius += lineHeight + size2;
			if (xAxisOnLeft) pos = pos + lineHeight + size2;
			else pos = pos - lineHeight - size2;
		}
		// If we're going to show the axis label, reserve space for it
		if (props.showLabel) {
			Paint paint = style.getAxisLabelPaint();
			size = ChartViewStyle.AXIS_LABEL_SPACE * metrics.density;
			if (xAxisOnLeft) {
				// The label sits AXIS_LABEL_SPACE beyond the text row, and its full font height
				// plus that gap is added to the radius.
				restrict.xLabelTop = pos + size;
				restrict.xLabelBase = restrict.xLabelTop -
					paint.getFontMetrics().top;
				restrict.xLabelBottom = restrict.xLabelBase +
					paint.getFontMetrics().bottom;
			} else {
				restrict.xLabelBottom = pos - size;
				restrict.xLabelBase = restrict.xLabelBottom -
					paint.getFontMetrics().bottom;
				restrict.xLabelTop = restrict.xLabelBase +
					paint.getFontMetrics().top;
			}
			radius += size + paint.getFontMetrics().bottom -
					paint.getFontMetrics().top;
		}
		if (xAxisOnLeft) {
			// The accumulated depth goes to the side the annotations are on, plus the end margin;
			// the other side keeps only the half-axis-width margin.
			restrict.leftBelowMargin = radius + restrict.startMargin;
			restrict.rightAboveMargin = restrict.endMargin;
		} else {
			restrict.leftBelowMargin = restrict.startMargin;
			restrict.rightAboveMargin = radius + restrict.endMargin;
		}
		return restrict;
	}
	
	/**
	 * Does the same stacking horizontally for the vertical axis. Offsets are relative to the
	 * line's x coordinate: negative (left) when the annotation position is LEFT_BELOW, positive
	 * otherwise. Value labels form one column as wide as the widest tick or data label, and the
	 * axis label is rotated by ±90 degrees.
	 */
	private AxisDimensionRestrictions getYAxisDimensionRestrictions(
			ChartAxis axis, AxisProperties props) {
		boolean yAxisOnRight = (axis.getStyle().getAnnotationPosition() ==
				ChartPosition.LEFT_BELOW);
		// Create measured start and end margins (needed for allowing
		// drawing over the very most top and most bottom values of the
		// axis without cutting those values in half)
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		AxisDimensionRestrictions restrict =
			new AxisDimensionRestrictions();
		float size = ChartViewStyle.AXIS_WIDTH * metrics.density;
		// Half the axis width; the side margins at the end use this value even when the start and
		// end margins are replaced by text-based ones below.
		float margin = size / 2f;
		ChartPosition labelPos = axis.getStyle().getAnnotationPosition();
		restrict.startMargin = margin;
		restrict.endMargin = margin;
		// Initialize the X-position of elements on the axis to the horizontal
		// position of the axis line. If the annotations are drawn on the
		// left side of the axis, we start placing elements (ticks/labels)
		// left of the axis. Otherwise we're starting to place elements
		// (ticks/labels) right of the axis.
		float pos;
		if (yAxisOnRight) pos = -size / 2f;
		else pos = size / 2f;
		float radius = 0f;
		float width = 0f;
		// If we're going to draw tick lines, reserve space for the lines
		if (props.showTickLines) {
			size = ChartViewStyle.TICK_LENGTH * metrics.density;
			if (yAxisOnRight) {
				restrict.yTickLineLeft = pos - size;
				restrict.yTickLineRight = pos;
			} else {
				restrict.yTickLineLeft = pos;
				restrict.yTickLineRight = pos + size;
			}
			radius += size;
			if (yAxisOnRight) pos -= size;
			else pos += size;
		}
		// If we're going to show tick values, reserve space for the longest one
		if (props.showTickValues) {
			Paint paint = style.getTickLabelPaint(Align.CENTER);
			size = paint.getFontMetrics().bottom - paint.getFontMetrics().top;
			for (ChartAxisTick tick : props.ticks) {
				// The column width is the widest tick label measured with this paint.
				float tickWidth = paint.measureText(tick.getLabel());
				if (tickWidth > width) width = tickWidth;
			}
			// Make vertical start and end margins so that the tick value texts
			// can be displayed at both ends of the range without being cut off.
			restrict.startMargin = size / 2f;
			restrict.endMargin = size / 2f;
		}
		// If we're going to show data labels, reserve space for the longest one
		if (props.showDataLabels) {
			Paint paint = style.getDataLabelPaint(Align.CENTER);
			for (String dataLabel : props.dataLabels) {
				// Null data labels take no width.
				if (dataLabel == null) continue;
				float labelWidth = paint.measureText(dataLabel);
				if (labelWidth > width) width = labelWidth;
			}
		}
		// If we're going to show tick values and/or data labels, add the text
		// width to the radius and reserve space for a distance between the text
		// and the next line
		if (props.showTickValues || props.showDataLabels) {
			float labelOriginX, labelEndX;
			float space = ChartViewStyle.VALUE_LABEL_SPACE * metrics.density;
			// Example with annotations on the left: pos −12, space 4 and a widest label of 40 give
			// a column from −56 to −16, drawn right-aligned so the text ends next to the axis.
			if (yAxisOnRight) {
				labelEndX = pos - space;
				labelOriginX = labelEndX - width;
			} else {
				labelOriginX = pos + space;
				labelEndX = labelOriginX + width;
			}
			restrict.yValueLabelLeft = labelOriginX;
			restrict.yValueLabelRight = labelEndX;
			restrict.yValueLabelAlign =
				(yAxisOnRight ? Align.RIGHT : Align.LEFT);
			radius += space + width;
			if (yAxisOnRight) pos -= space + width;
			else pos += space + width;
		}
		// If we're going to show the axis label, reserve space for it
		if (props.showLabel) {
			Paint paint = style.getAxisLabelPaint();
			size = ChartViewStyle.AXIS_LABEL_SPACE * metrics.density;
			radius += size + paint.getFontMetrics().bottom -
				paint.getFontMetrics().top;
			// On the left the label rotates −90 and is built leftward from pos, with its bottom
			// edge facing the axis. On the right it rotates 90 and is built rightward, with its
			// top edge facing the axis.
			if (yAxisOnRight) {
				restrict.yLabelBottom = pos - size;
				restrict.yLabelBase = restrict.yLabelBottom -
					paint.getFontMetrics().bottom;
				restrict.yLabelTop = restrict.yLabelBase +
					paint.getFontMetrics().top;
				restrict.yLabelRotate = -90;
			} else {
				restrict.yLabelTop = pos + size;
				restrict.yLabelBase = restrict.yLabelTop -
					paint.getFontMetrics().top;
				restrict.yLabelBottom = restrict.yLabelBase +
					paint.getFontMetrics().bottom;
				restrict.yLabelRotate = 90;
			}
		}
		// The same LEFT_BELOW test as yAxisOnRight decides which side receives the accumulated
		// depth.
		if (labelPos == ChartPosition.LEFT_BELOW) {
			restrict.leftBelowMargin = radius + margin;
			restrict.rightAboveMargin = margin;
		} else {
			restrict.leftBelowMargin = margin;
			restrict.rightAboveMargin = radius + margin;
		}
		return restrict;
	}
	
	/**
	 * Collects what layout needs for one axis. A value axis uses its own start and end; any other
	 * axis is cast to SequenceChartAxis and spans 0 to its data count, so a sequence of 5 items
	 * runs 0..5 with one slot per item.
	 */
	private AxisProperties getAxisProperties(ChartSpec spec, ChartAxis axis) {
		AxisProperties props = new AxisProperties();
		if (axis instanceof ValueChartAxis) {
			props.startVal = ((ValueChartAxis) axis).getStartValue();
			props.endVal = ((ValueChartAxis) axis).getEndValue();
		} else {
			props.startVal = 0;
			props.endVal = getSequenceChartAxisDataCount(
					(SequenceChartAxis) axis, spec.getDataSeries());
		}
		props.label = axis.getLabel();
		// Only a null label hides the axis label.
		props.showLabel = (props.label != null);
		props.ticks = getAxisTicks(axis, props.startVal, props.endVal);
		props.bands = getAxisBands(axis, props.startVal, props.endVal);
		// Tick lines and tick values are shown only when the style asks for them and at least one
		// tick exists.
		props.showTickLines = (axis.getStyle().isShowTickLines() &&
			!props.ticks.isEmpty());
		props.showTickValues = (axis.getStyle().isShowTickValues() &&
			!props.ticks.isEmpty());
		// Data labels come only from sequence axes; for value axes dataLabels stays null, so every
		// use of it must first check showDataLabels.
		props.showDataLabels = false;
		if (axis instanceof SequenceChartAxis) {
			props.dataLabels = ((SequenceChartAxis) axis).getDataLabels();
			props.showDataLabels = !props.dataLabels.isEmpty();
		}
		return props;
	}
	
	/**
	 * Copies the explicit ticks with their labels filled in, appends generated ticks, and sorts
	 * them in axis direction. Collections.sort is stable, so at equal values explicit ticks stay
	 * first; duplicates are kept.
	 */
	private List<ChartAxisTick> getAxisTicks(ChartAxis axis, float startVal,
			float endVal) {
		List<ChartAxisTick> ticks = new ArrayList<ChartAxisTick>();
		for (ChartAxisTick tick : axis.getTicks()) {
			ticks.add(getTickWithLabel(tick, axis));
		}
		if (axis.getTickRepeater() != null) {
			ticks.addAll(generateTicks(axis.getTickRepeater(),
					axis.getTickValueFormatter(), startVal, endVal));
		}
		Collections.sort(ticks, new TickComparator(startVal <= endVal));
		return ticks;
	}
	
	/**
	 * Emits multiples of the repeat interval from the first one inside the range up to maxValue,
	 * in axis direction. On a descending axis the interval is negated so the multiplier still
	 * counts upward. Example: 10 down to −5 with interval 2.5: the first multiplier is −4, giving
	 * 10, 7.5 and so on down to −5, and −7.5 ends the loop. The loop ends only for a non-zero
	 * interval.
	 */
	private List<ChartAxisTick> generateTicks(ChartAxisTickRepeater repeater,
			ChartValueFormatter formatter, float minValue, float maxValue) {
		List<ChartAxisTick> ticks = new ArrayList<ChartAxisTick>();
		boolean ascending = (minValue <= maxValue);
		FloatComparator numberComparator = new FloatComparator(ascending);
		float interval = Math.abs(repeater.getRepeatValue());
		int multiplier = findFirstTick(minValue, ascending, interval);
		if (!ascending) interval = interval * -1f;
		while (true) {
			float number = ((float) multiplier * interval);
			// A tick exactly at maxValue is included; the first multiple past it stops the loop.
			if (numberComparator.compare(number, maxValue) > 0) break;
			String label = formatter.formatValue(number);
			ticks.add(new ChartAxisTick(number, label));
			multiplier++;
		}
		return ticks;
	}
	
	/**
	 * Returns the first multiplier whose tick lies at or beyond minValue in axis direction. The
	 * comparator follows the direction, so "below 0" means before the origin along the axis.
	 * Example: ascending, min 3, interval 2: 0 and 2 fall short, so it returns 2 (tick 4).
	 */
	private int findFirstTick(float minValue, boolean ascending,
			float interval) {
		FloatComparator numberComparator = new FloatComparator(ascending);
		if (numberComparator.compare(minValue, 0f) == 0) return 0;
		float absInterval = Math.abs(interval);
		if (!ascending) absInterval = absInterval * -1f;
		int multiplier = 0;
		if (numberComparator.compare(minValue, 0f) < 0) {
			// Tick values are negative. Keep decreasing the multiplier
			// until we find a multiplier where the value is lower than
			// the minimum value.
			float number = ((float) multiplier * absInterval);
			while (numberComparator.compare(number, minValue) >= 0) {
				multiplier--;
				number = ((float) multiplier * absInterval);
			}
			// The loop stops one step before minValue, so this steps back to the last multiple
			// still at or beyond it.
			multiplier++;
		} else {
			// Tick values are positive. Keep increasing the multiplier until
			// we find a multiplier where the value is equal to or higher
			// than the minimum value.
			float number = ((float) multiplier * absInterval);
			while (numberComparator.compare(number, minValue) < 0) {
				multiplier++;
				number = ((float) multiplier * absInterval);
			}
		}
		return multiplier;
	}
	
	/**
	 * Works on a new tick, so filling in a missing label with the formatter's text leaves the
	 * axis's own tick unchanged.
	 */
	private ChartAxisTick getTickWithLabel(ChartAxisTick tick,
			ChartAxis axis) {
		ChartAxisTick newTick = new ChartAxisTick(
				tick.getValue(), tick.getLabel());
		if (newTick.getLabel() == null) {
			newTick.setLabel(axis.getTickValueFormatter().formatValue(
					newTick.getValue()));
		}
		return newTick;
	}
	
	/**
	 * Explicit bands are added as the same objects, followed by generated ones, and all are sorted
	 * by start value in axis direction.
	 */
	private List<ChartAxisBand> getAxisBands(ChartAxis axis, float startVal,
			float endVal) {
		List<ChartAxisBand> bands = new ArrayList<ChartAxisBand>();
		for (ChartAxisBand band : axis.getBands()) bands.add(band);
		if (axis.getBandRepeater() != null) bands.addAll(generateBands(
				axis.getBandRepeater(), startVal, endVal));
		Collections.sort(bands, new BandComparator(startVal <= endVal));
		return bands;
	}
	
	/**
	 * Generates alternating stripes of the repeater's width w: stripe m covers (2m+1)·w to
	 * (2m+2)·w, leaving the gaps between stripes unbanded. Stripes are clipped to the range.
	 * Example: range 0..10 with w 2 gives 2..4 and 6..8; the next stripe would start at 10, which
	 * is not before maxValue, so generation stops.
	 */
	private List<ChartAxisBand> generateBands(ChartAxisBandRepeater repeater,
			float minValue, float maxValue) {
		List<ChartAxisBand> bands = new ArrayList<ChartAxisBand>();
		float direction = repeater.getWidth();
		boolean ascending = (minValue <= maxValue);
		FloatComparator numberComparator = new FloatComparator(ascending);
		int multiplier = findFirstBand(minValue, ascending, direction);
		if (!ascending) direction = direction * -1f;
		while (true) {
			float number1 = ((float) multiplier * 2f * direction) + direction;
			float number2 = ((float) multiplier * 2f * direction) + (2f * direction);
			// A stripe starting at or past maxValue ends generation, since later stripes lie
			// further out.
			if (numberComparator.compare(number1, maxValue) >= 0) break;
			if (numberComparator.compare(number1, minValue) < 0) number1 = minValue;
			if (numberComparator.compare(number2, maxValue) > 0) number2 = maxValue;
			// A stripe of zero width after clipping is not added.
			if (number1 != number2) {
				bands.add(new ChartAxisBand(number1, number2, repeater.getColor()));
			}
			multiplier++;
		}
		return bands;
	}
	
	/**
	 * Returns the first stripe index whose end, (index+1)·2w, lies beyond minValue in axis
	 * direction, so the first stripe may straddle minValue and get clipped. Example: min −5, w 2,
	 * ascending: the stripe ends checked are 4, 0, −4 and −8; −8 no longer exceeds −5, so it steps
	 * back to index −2, stripe −6..−4, which is clipped to −5..−4.
	 */
	private int findFirstBand(float minValue, boolean ascending,
			float width) {
		FloatComparator numberComparator = new FloatComparator(ascending);
		if (numberComparator.compare(minValue, 0f) == 0) return 0;
		float multiplier = (ascending ? width : width * -1f) * 2f;
		int amount = 0;
		if (numberComparator.compare(minValue, 0f) < 0) {
			// Band values are negative. Keep decreasing the multiplier
			// until we find a multiplier where the value is equal to or
			// lower than the minimum value.
			float number = ((float) amount * multiplier) + multiplier;
			while (numberComparator.compare(number, minValue) > 0) {
				amount--;
				number = ((float) amount * multiplier) + multiplier;
			}
			amount++;
		} else {
			// Band values are positive. Keep increasing the multiplier until
			// we find a multiplier where the value is higher than the
			// minimum value.
			float number = ((float) amount * multiplier) + multiplier;
			while (numberComparator.compare(number, minValue) <= 0) {
				amount++;
				number = ((float) amount * multiplier) + multiplier;
			}
		}
		return amount;
	}
	
	/**
	 * The sequence length is the larger of the label count and the longest data series. Example: 3
	 * labels with series of 5 and 4 points give 5.
	 */
	private int getSequenceChartAxisDataCount(SequenceChartAxis axis,
			List<ChartDataSeries> dataSeries) {
		int dataCount = axis.getDataLabels().size();
		for (ChartDataSeries series : dataSeries) {
			int size = series.getData().size();
			if (size > dataCount) dataCount = size;
		}
		return dataCount;
	}
	
	/**
	 * Space plan for one axis. Fields starting with x are vertical offsets from a horizontal line;
	 * fields starting with y are horizontal offsets from a vertical line. startMargin and
	 * endMargin pad the ends of the span, while leftBelowMargin and rightAboveMargin give the
	 * total room needed on each side of the line.
	 */
	private class AxisDimensionRestrictions extends JsonObject {
		public float xTickLineTop, xTickLineBottom;
		public float xTickValueTop, xTickValueBase, xTickValueBottom;
		public float xDataLabelTop, xDataLabelBase, xDataLabelBottom;
		public float xLabelTop, xLabelBase, xLabelBottom;
		public float yTickLineLeft, yTickLineRight;
		public float yValueLabelLeft, yValueLabelRight;
		public Align yValueLabelAlign;
		public float yLabelTop, yLabelBase, yLabelBottom;
		public int yLabelRotate;
		public float startMargin, endMargin;
		public float leftBelowMargin, rightAboveMargin;
	}
	
	/**
	 * Layout inputs for one axis; startVal exceeds endVal on a descending axis.
	 */
	private class AxisProperties extends JsonObject {
		public float startVal, endVal;
		public boolean showTickLines, showTickValues, showDataLabels, showLabel;
		public List<ChartAxisTick> ticks;
		public List<ChartAxisBand> bands;
		public List<String> dataLabels;
		public String label;
	}
	
	/**
	 * Orders numbers along the axis direction: with ascending false the order is reversed, so
	 * "greater" means further along a descending axis. Equal values, and comparisons involving
	 * NaN, return 0.
	 */
	private class FloatComparator implements Comparator<Float> {
		private boolean ascending = true;
		
		public FloatComparator(boolean ascending) {
			this.ascending = ascending;
		}
		
		@Override
		public int compare(Float n1, Float n2) {
			if (n1 < n2) return (ascending ? -1 : 1);
			if (n1 > n2) return (ascending ? 1 : -1);
			return 0;
		}
	}
	
	/**
	 * Sorts ticks by value in axis direction.
	 */
	private class TickComparator implements Comparator<ChartAxisTick> {
		private FloatComparator numComp = null;
		
		public TickComparator(boolean ascending) {
			numComp = new FloatComparator(ascending);
		}
		
		@Override
		public int compare(ChartAxisTick t1, ChartAxisTick t2) {
			return numComp.compare(t1.getValue(), t2.getValue());
		}
	}
	
	/**
	 * Sorts bands by start value only; bands with equal starts keep their insertion order under
	 * the stable sort.
	 */
	private class BandComparator implements Comparator<ChartAxisBand> {
		private FloatComparator numComp = null;
		
		public BandComparator(boolean ascending) {
			numComp = new FloatComparator(ascending);
		}
		
		@Override
		public int compare(ChartAxisBand b1, ChartAxisBand b2) {
			return numComp.compare(b1.getStartValue(), b2.getStartValue());
		}
	}
	
	/**
	 * Result of getAxisPos. axisPos is the pixel coordinate of one axis line (y for the X axis, x
	 * for the Y axis); otherAxisStart and otherAxisEnd are the pixels in that same direction where
	 * the other axis's start and end values fall.
	 */
	private class SingleAxisPosition extends JsonObject {
		public float axisPos;
		public float otherAxisStart;
		public float otherAxisEnd;
	}
}
