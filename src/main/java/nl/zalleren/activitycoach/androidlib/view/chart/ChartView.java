/*
 * Android view that draws a chart described by a ChartSpec. Whenever the spec or the view size
 * changes, invalidateChart rebuilds a ChartViewDimensions object. It computes the axis dimensions
 * first, inside the padded bounds, and then the data dimensions into the same object. It then
 * requests a redraw and tells every registered listener. onDraw does no layout of its own: it only
 * paints the shapes stored in that object, in a fixed layering order.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.shape.LineShape;
import nl.zalleren.activitycoach.androidlib.view.shape.RectangleShape;
import nl.zalleren.activitycoach.androidlib.view.shape.Shape;
import nl.zalleren.activitycoach.androidlib.view.shape.TextShape;

public class ChartView extends View {
	/**
	 * Null means nothing is drawn; invalidateChart then also sets dimensions to null.
	 */
	private ChartSpec chartSpec = null;
	private ChartViewDimensions dimensions = null;
	/**
	 * Called after every layout recompute, including the one that clears the chart.
	 */
	private List<OnChartDimensionsChangeListener> dimChangeListeners =
			new ArrayList<OnChartDimensionsChangeListener>();

	public ChartView(Context context) {
		super(context);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChartSpec getChartSpec() {
		return chartSpec;
	}

	/**
	 * Recomputes the layout at once from the current size, which is still zero before the view is
	 * laid out; onSizeChanged recomputes it when the real size is known.
	 */
	public void setChartSpec(ChartSpec chartSpec) {
		this.chartSpec = chartSpec;
		invalidateChart();
	}

	public ChartViewDimensions getDimensions() {
		return dimensions;
	}

	public void addOnChartDimensionsChangeListener(OnChartDimensionsChangeListener listener) {
		dimChangeListeners.add(listener);
	}

	public void removeOnChartDimensionsChangeListener(OnChartDimensionsChangeListener listener) {
		dimChangeListeners.remove(listener);
	}

	public void invalidateChart() {
		// With no spec, listeners are still notified, but with null dimensions.
		if (chartSpec == null) {
			dimensions = null;
			invalidate();
			notifyChartDimensionsChange(dimensions);
			return;
		}

		dimensions = new ChartViewDimensions();
		ChartAxisDimensionsCalculator axisDimCalculator =
				new ChartAxisDimensionsCalculator(getContext());
		// The drawable area is the view rectangle minus padding; e.g. a 400x300 view with 10 px
		// padding on each side gives Rect(10, 10, 390, 290).
		Rect paintBounds = new Rect(getPaddingLeft(),
				getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		// Axis dimensions are set before data dimensions, and both calculators write into the same
		// dimensions object.
		axisDimCalculator.setAxisDimensions(chartSpec, paintBounds,
				dimensions);
		ChartDataDimensionsCalculator dataDimCalculator =
				new ChartDataDimensionsCalculator(getContext());
		dataDimCalculator.setDataDimensions(chartSpec, dimensions);
		invalidate();
		notifyChartDimensionsChange(dimensions);
	}

	private void notifyChartDimensionsChange(ChartViewDimensions dimensions) {
		// Iterates over a copy, so a listener may add or remove listeners during its callback
		// without a ConcurrentModificationException.
		List<OnChartDimensionsChangeListener> listenersCopy =
				new ArrayList<OnChartDimensionsChangeListener>(dimChangeListeners);
		for (OnChartDimensionsChangeListener listener : listenersCopy) {
			listener.onChartDimensionsChange(this, dimensions);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the padded bounds, so the whole layout is rebuilt.
		invalidateChart();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no spec there are no dimensions to draw; once a spec is set, invalidateChart has
		// already filled dimensions.
		if (chartSpec == null)
			return;

		// The paint order sets the layering: axis bands at the bottom, data shapes over them, then
		// axis lines, ticks and labels on top.
		for (RectangleShape band : dimensions.getXAxis().getBands()) {
			band.draw(canvas);
		}

		for (RectangleShape band : dimensions.getYAxis().getBands()) {
			band.draw(canvas);
		}

		for (List<Shape> shapes : dimensions.getDataShapes()) {
			for (Shape shape : shapes) {
				shape.draw(canvas);
			}
		}

		dimensions.getXAxis().getAxisLine().draw(canvas);
		for (LineShape line : dimensions.getXAxis().getTickLines()) {
			line.draw(canvas);
		}
		for (TextShape text : dimensions.getXAxis().getTickLabels()) {
			text.draw(canvas);
		}
		// Data label entries may be null and are skipped; the axis label is optional and is
		// checked the same way.
		for (TextShape text : dimensions.getXAxis().getDataLabels()) {
			if (text != null)
				text.draw(canvas);
		}
		if (dimensions.getXAxis().getAxisLabel() != null)
			dimensions.getXAxis().getAxisLabel().draw(canvas);

		dimensions.getYAxis().getAxisLine().draw(canvas);
		for (LineShape line : dimensions.getYAxis().getTickLines()) {
			line.draw(canvas);
		}
		for (TextShape text : dimensions.getYAxis().getTickLabels()) {
			text.draw(canvas);
		}
		for (TextShape text : dimensions.getYAxis().getDataLabels()) {
			if (text != null)
				text.draw(canvas);
		}
		if (dimensions.getYAxis().getAxisLabel() != null)
			dimensions.getYAxis().getAxisLabel().draw(canvas);
	}
}
