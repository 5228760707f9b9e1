/*
 * Custom view that draws a chart from layer painters: the caller's layers first, then the x axis
 * and the y axis on top. Whenever the axes or layers change, it rebuilds the combined layer list
 * and the largest margin per side. Every draw then derives the content rectangle and the
 * ChartCoordinates from those margins and the axis value ranges. It hands each painter the
 * milliseconds since startAnimation. A timer keeps redrawing while any painter reports its
 * animation unfinished, and it posts back through a Handler so that invalidate runs on the thread
 * that created the view.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChartView extends View {
	private static final int ANIMATE_INTERVAL = 20;

	private ChartAxisPainter xAxisPainter = null;
	private ChartAxisPainter yAxisPainter = null;
	/**
	 * Caller-owned list, and getLayers hands out this same list. Changing it directly skips
	 * updateLayers, so allLayers and the margins stay stale until the next setter call.
	 */
	private List<ChartLayerPainter> layers = new ArrayList<>();
	private long drawStartTime = 0;
	private Timer timer = null;
	private Handler handler = new Handler();

	private final RectF margins = new RectF();
	private final List<ChartLayerPainter> allLayers = new ArrayList<>();
	private final ChartCoordinates coordinates = new ChartCoordinates();
	private final RectF contentRect = new RectF();

	public ChartView(Context context) {
		super(context);
		init();
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public ChartAxisPainter getXAxisPainter() {
		return xAxisPainter;
	}

	public void setXAxisPainter(ChartAxisPainter painter) {
		xAxisPainter = painter;
		updateLayers();
	}

	public ChartAxisPainter getYAxisPainter() {
		return yAxisPainter;
	}

	public void setYAxisPainter(ChartAxisPainter painter) {
		yAxisPainter = painter;
		updateLayers();
	}

	public List<ChartLayerPainter> getLayers() {
		return layers;
	}

	public void setLayers(List<ChartLayerPainter> layers) {
		this.layers = layers;
		updateLayers();
	}

	public void addLayer(ChartLayerPainter layer) {
		layers.add(layer);
		updateLayers();
	}

	public void removeLayer(ChartLayerPainter layer) {
		layers.remove(layer);
		updateLayers();
	}

	public void clearLayers() {
		layers.clear();
		updateLayers();
	}

	private void updateLayers() {
		// Until both axes are set nothing is built and onDraw draws nothing. Layers added earlier
		// join once the second axis arrives.
		if (xAxisPainter == null || yAxisPainter == null) return;

		allLayers.clear();
		allLayers.addAll(layers);
		allLayers.add(xAxisPainter);
		allLayers.add(yAxisPainter);
		margins.set(0, 0, 0, 0);
		RectF margin = new RectF();
		// Each side takes the largest margin any layer asks for, not the sum: 19 px from a grid
		// and 40 px from an axis give 40. Margins are read only here, so a painter whose margins
		// change later needs another setter call before the change takes effect.
		for (ChartLayerPainter layer : allLayers) {
			margin.set(layer.getMarginLeft(), layer.getMarginTop(),
					layer.getMarginRight(), layer.getMarginBottom());
			if (margin.left > margins.left) margins.left = margin.left;
			if (margin.top > margins.top) margins.top = margin.top;
			if (margin.right > margins.right) margins.right = margin.right;
			if (margin.bottom > margins.bottom) margins.bottom = margin.bottom;
		}
		invalidate();
	}

	public ChartCoordinates getChartCoordinates() {
		return coordinates;
	}

	/**
	 * Start animation.
	 */
	public void startAnimation() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		drawStartTime = System.currentTimeMillis();
		// Checks at time zero. When every painter is finished at once, no timer starts and a
		// single redraw follows.
		if (!isAnimationFinished(0)) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Timer callbacks run on the timer's own thread, so the work is posted to the
					// handler before it touches the view.
					handler.post(() -> runAnimation());
				}
			}, (long)ANIMATE_INTERVAL, (long)ANIMATE_INTERVAL);
		}
		invalidate();
	}

	/**
	 * Stop animation.
	 */
	public void stopAnimation() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		drawStartTime = 0;
		invalidate();
	}

	/**
	 * Refreshes the coordinates first, because layers judge completion against the current chart
	 * geometry.
	 */
	private boolean isAnimationFinished(long drawTime) {
		if (xAxisPainter != null && yAxisPainter != null) {
			updateDrawProps();
			for (ChartLayerPainter layer : allLayers) {
				if (!layer.isAnimationFinished(coordinates, drawTime)) {
					return false;
				}
			}
		}
		return true;
	}

	private void runAnimation() {
		long now = System.currentTimeMillis();
		// Stops the timer once every layer reports finished at the elapsed time, but still
		// invalidates so that the final frame is drawn.
		if (timer != null && isAnimationFinished(now-drawStartTime)) {
			timer.cancel();
			timer = null;
		}
		invalidate();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Leaving the screen ends the animation. With drawStartTime at 0, the next draw passes the
		// current epoch time as drawTime, which is a very large value.
		if (timer != null && visibility != VISIBLE) {
			timer.cancel();
			timer = null;
			drawStartTime = 0;
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (timer != null) {
			timer.cancel();
			timer = null;
			drawStartTime = 0;
		}
	}

	private void updateDrawProps() {
		// The content rectangle is the view size minus the reserved margins. Pixel bottom and top
		// are passed in that order, so a larger chart y moves up.
		contentRect.set(margins.left, margins.top,
				getWidth() - margins.right, getHeight() - margins.bottom);
		coordinates.setCoordinates(xAxisPainter.getValueStart(),
				xAxisPainter.getValueEnd(), contentRect.left, contentRect.right,
				yAxisPainter.getValueStart(), yAxisPainter.getValueEnd(),
				contentRect.bottom, contentRect.top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (xAxisPainter == null || yAxisPainter == null) return;

		updateDrawProps();
		long now = System.currentTimeMillis();
		// List order is paint order, so the axes, added last, cover the other layers.
		for (ChartLayerPainter layer : allLayers) {
			layer.paint(this, canvas, coordinates,
					now-drawStartTime);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
