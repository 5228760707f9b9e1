/*
 * Turns each data series of a chart specification into drawable shapes, using axis dimensions that
 * have already been computed. setDataDimensions first derives the data area from the two axes,
 * then walks the series in order and dispatches on the series type: stacked bars become one
 * rectangle per point, lines become one path plus optional point circles. Each series adds one
 * shape list to the view dimensions, in series order. Stacked bars read every earlier series, so
 * the order of series in the specification decides the stacking.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.shape.CircleShape;
import nl.zalleren.activitycoach.androidlib.view.shape.PathShape;
import nl.zalleren.activitycoach.androidlib.view.shape.RectangleShape;
import nl.zalleren.activitycoach.androidlib.view.shape.Shape;

/**
 * Calculates the shapes that should be drawn to draw a chart
 * with a specific view and data specification.
 */
public class ChartDataDimensionsCalculator {
	/**
	 * Used only to read the display density that converts line widths and point radii to pixels.
	 */
	private Context context;
	
	public ChartDataDimensionsCalculator(Context context) {
		this.context = context;
	}

	/**
	 * Sets the shapes that should be drawn for all of the data series in
	 * the chart data specification.
	 * 
	 * @param spec the chart data specification
	 * @param dimensions the view dimensions
	 */
	public void setDataDimensions(ChartSpec spec,
			ChartViewDimensions dimensions) {
		// The x axis supplies left and right and the y axis supplies top and bottom, so the y axis
		// end position is the top of the data area and its start position the bottom.
		dimensions.setDataArea(new RectF(
				dimensions.getXAxis().getStartPos(),
				dimensions.getYAxis().getEndPos(),
				dimensions.getXAxis().getEndPos(),
				dimensions.getYAxis().getStartPos()));
		
		List<ChartDataSeries> dataSeries = spec.getDataSeries();
		// The loop index is passed as the series index so stacked bars can sum the series that
		// come before this one.
		for (int i = 0; i < dataSeries.size(); i++) {
			ChartDataSeries series = dataSeries.get(i);
			switch (series.getType()) {
			case STACKED_BAR:
				setStackedBarDimensions(spec, series, i, dimensions);
				break;
			case LINE:
				setLineDimensions(spec, series, dimensions);
				break;
			}
		}
	}
	
	private void setStackedBarDimensions(ChartSpec spec,
			ChartDataSeries series, int seriesIndex,
			ChartViewDimensions dimensionsDesc) {
		List<Shape> seriesDims = new ArrayList<>();
		List<ChartPoint> data = series.getData();
		ChartDataStyle.StackedBar style =
				(ChartDataStyle.StackedBar) series.getStyle();
		
		Paint barPaint = new Paint();
		barPaint.setAntiAlias(false);
		barPaint.setColor(style.getColor());
		
		// Bars are placed by their position i in the list, not by the point key, so key slot i
		// spans key values i to i+1.
		for (int i = 0; i < data.size(); i++) {
			ChartPoint dataPoint = data.get(i);

			float stackedStart = getStackedStartValue(spec, seriesIndex, i);
			float start = stackedStart;
			float end = start + dataPoint.getValue();

			ChartAxisDimensions keyAxis, valueAxis;
			if (spec.isXAxisKeyAxis()) {
				keyAxis = dimensionsDesc.getXAxis();
				valueAxis = dimensionsDesc.getYAxis();
			} else {
				keyAxis = dimensionsDesc.getYAxis();
				valueAxis = dimensionsDesc.getXAxis();
			}
			
			// Converts the bar's start and end values to pixels and orders them so the smaller is
			// first, as RectF expects; on a y axis running bottom to top, the end value maps to
			// the smaller pixel.
			float startPix = valueAxis.getAxisPosForValue(start);
			float endPix = valueAxis.getAxisPosForValue(end);
			if (startPix > endPix) {
				float temp = startPix;
				startPix = endPix;
				endPix = temp;
			}
			
			// Shrinks the key slot around its centre by the fill width. Example: slot 100 to 140,
			// fill width 0.75, centre 120, bar spans 105 to 135.
			float keyPoint0 = keyAxis.getAxisPosForValue(i);
			float keyPoint1 = keyAxis.getAxisPosForValue(i+1);
			float keyCenterPoint = (keyPoint0+keyPoint1)/2f;
			float keyFillPoint0 = keyCenterPoint+(keyPoint0-keyCenterPoint)*style.getBarFillWidth();
			float keyFillPoint1 = keyCenterPoint+(keyPoint1-keyCenterPoint)*style.getBarFillWidth();

			RectangleShape rect = new RectangleShape();
			if (spec.isXAxisKeyAxis()) {
				rect.setDrawRect(new RectF(keyFillPoint0, startPix,
						keyFillPoint1, endPix));
			} else {
				// For a horizontal bar, keyFillPoint1 is passed as top and keyFillPoint0 as
				// bottom, which matches a key axis whose pixel position falls as the key grows.
				rect.setDrawRect(new RectF(startPix, keyFillPoint1,
						endPix, keyFillPoint0));
			}
			rect.setOutline(rect.getDrawRect());
			rect.setPaint(barPaint);
			seriesDims.add(rect);
		}
		
		// Adds one list per series, even when the series has no points.
		dimensionsDesc.getDataShapes().add(seriesDims);
	}
	
	private void setLineDimensions(ChartSpec spec, ChartDataSeries series,
			ChartViewDimensions dimensions) {
		List<Shape> seriesDims = new ArrayList<>();
		List<ChartPoint> dataPoints = series.getData();
		
		List<PointF> pixPoints = new ArrayList<>();
		// Unlike bars, line points are placed by their key value, not their list index.
		for (ChartPoint point : dataPoints) {
			PointF pixPoint = getPixelPoint(point, spec, dimensions);
			pixPoints.add(pixPoint);
		}

		ChartDataStyle.Line style = 
				(ChartDataStyle.Line) series.getStyle();
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		Paint linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(style.getColor());
		// Stroke width from the style is scaled by display density to get pixels.
		float lineWidthPixels = style.getStrokeWidth()*metrics.density;
		linePaint.setStrokeWidth(style.getStrokeWidth()*metrics.density);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		
		// A path needs at least two points; with a single point only its circle can be drawn.
		if (pixPoints.size() > 1) {
			Path path = new Path();
			PointF pixPoint = pixPoints.get(0);
			float minX = pixPoint.x;
			float maxX = pixPoint.x;
			float minY = pixPoint.y;
			float maxY = pixPoint.y;
			path.moveTo(pixPoint.x, pixPoint.y);
			for (int i = 1; i < pixPoints.size(); i++) {
				pixPoint = pixPoints.get(i);
				if (pixPoint.x < minX) {
					minX = pixPoint.x;
				}
				if (pixPoint.x > maxX) {
					maxX = pixPoint.x;
				}
				if (pixPoint.y < minY) {
					minY = pixPoint.y;
				}
				if (pixPoint.y > maxY) {
					maxY = pixPoint.y;
				}
				path.lineTo(pixPoint.x, pixPoint.y);
			}
			PathShape pathShape = new PathShape();
			pathShape.setPath(path);
			pathShape.setPaint(linePaint);
			// The outline is the bounding box of all points, widened by half the stroke width on
			// each side so the drawn stroke fits inside it.
			pathShape.setOutline(new RectF(minX-lineWidthPixels/2f,
					minY-lineWidthPixels/2f, maxX+lineWidthPixels/2,
					maxY+lineWidthPixels/2));
			seriesDims.add(pathShape);
		}
		
		// Point circles are added only for a positive radius; a null point colour falls back to
		// the line colour.
		if (style.getPointRadius() > 0f) {
			Paint pointPaint = new Paint();
			pointPaint.setAntiAlias(true);
			pointPaint.setColor(style.getPointColor() != null ?
					style.getPointColor() : style.getColor());
			float radius = style.getPointRadius()*metrics.density;
			
			for (int i = 0; i < pixPoints.size(); i++) {
				PointF pixPoint = pixPoints.get(i);
				CircleShape circle = new CircleShape();
				circle.setCenter(pixPoint);
				circle.setRadius(radius);
				circle.setPaint(pointPaint);
				circle.setOutline(new RectF(pixPoint.x-radius,
						pixPoint.y-radius, pixPoint.x+radius,
						pixPoint.y+radius));
				seriesDims.add(circle);
			}
		}
		
		dimensions.getDataShapes().add(seriesDims);
	}
	
	/**
	 * Maps a point's key and value onto the key and value axes, then swaps the pair when the key
	 * axis is vertical so the result is always (x, y).
	 */
	private PointF getPixelPoint(ChartPoint point, ChartSpec spec,
			ChartViewDimensions dimensions) {
		ChartAxisDimensions keyAxis, valueAxis;
		if (spec.isXAxisKeyAxis()) {
			keyAxis = dimensions.getXAxis();
			valueAxis = dimensions.getYAxis();
		} else {
			keyAxis = dimensions.getYAxis();
			valueAxis = dimensions.getXAxis();
		}

		float keyPos = keyAxis.getAxisPosForValue(
				((float) point.getKey()));
		float valuePos = valueAxis.getAxisPosForValue(point.getValue());
		if (spec.isXAxisKeyAxis()) {
			return new PointF(keyPos, valuePos);
		} else {
			return new PointF(valuePos, keyPos);
		}
	}
	
	/**
	 * Sums the values at the same key index over all earlier series to get where this bar starts.
	 * Example: earlier series with values 2 and 3 at index 0 give a start of 5. An earlier series
	 * too short to have that index adds nothing.
	 */
	private float getStackedStartValue(ChartSpec spec, int seriesIndex,
			int keyIndex) {
		float startValue = 0f;
		for (int i = 0; i < seriesIndex; i++) {
			List<ChartPoint> data = spec.getDataSeries().get(i).getData();
			if (keyIndex < data.size()) {
				startValue += data.get(keyIndex).getValue();
			}
		}
		return startValue;
	}
	
}
