/*
 * Draws a sensor icon chosen by connection state, with a battery fill rectangle painted over it.
 * Setters only store the state and battery level. onDraw checks whether the content rectangle,
 * state or level differ from the last DrawInputs snapshot, and if so updateDrawProps recomputes
 * the icon bounds, fill rectangle and paint. The measured size comes from the connected icon's
 * intrinsic size plus padding.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;

/**
 * Sensor icon with status information and optional battery level.
 */
public class SensorView extends View {
	/**
	 * Fill bounds in dp relative to the icon's top-left corner, scaled by density; at density 2
	 * the full fill spans 48 to 60 px across and 16 to 44 px down from the padding origin.
	 */
	private static final float BATTERY_FILL_LEFT = 24f;
	private static final float BATTERY_FILL_TOP = 8f;
	private static final float BATTERY_FILL_RIGHT = 30f;
	private static final float BATTERY_FILL_BOTTOM = 22f;
	/**
	 * Levels at or below this percentage are filled in the low-battery colour.
	 */
	public static final int LOW_BATTERY_THRESHOLD = 15;

	private Drawable connectedDrawable;
	private Drawable disconnectedDrawable;
	private int fillLowColor;

	private SensorConnectionState.State connectionState = null;
	/**
	 * -1 means no level is known, and no fill is drawn.
	 */
	private int batteryPct = -1;
	/**
	 * The drawing inputs.
	 */
	private DrawInputs drawInputs = null;
	/**
	 * The current icon to display.
	 */
	private Drawable currentDrawable;
	/**
	 * The rectangle to fill for the battery. If this is null, no battery fill
	 * should be drawn.
	 */
	private RectF fillBatteryRect;
	/**
	 * The painter for the rectangle to fill for the battery.
	 */
	private Paint fillBatteryPaint;

	public SensorView(Context context) {
		super(context);
		init(context);
	}

	public SensorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SensorView(Context context, AttributeSet attrs, int
			defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		Resources r = context.getResources();
		connectedDrawable = ResourcesCompat.getDrawable(r, R.drawable
				.sensor_battery_connected, null);
		disconnectedDrawable = ResourcesCompat.getDrawable(r, R.drawable
				.sensor_battery_disconnected, null);
		fillLowColor = r.getColor(R.color.red);
	}

	public SensorConnectionState.State getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(SensorConnectionState.State connectionState) {
		this.connectionState = connectionState;
	}

	public int getBatteryPct() {
		return batteryPct;
	}

	public void setBatteryPct(int batteryPct) {
		this.batteryPct = batteryPct;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always measured from the connected icon, whichever state is shown.
		int desiredWidth = connectedDrawable.getIntrinsicWidth() +
				getPaddingLeft() + getPaddingRight();
		int desiredHeight = connectedDrawable.getIntrinsicHeight() +
				getPaddingTop() + getPaddingBottom();

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = desiredWidth < widthSize ? desiredWidth : widthSize;
		} else {
			width = desiredWidth;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = desiredHeight < heightSize ? desiredHeight : heightSize;
		} else {
			height = desiredHeight;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawPropsNeedsUpdate()) {
			updateDrawProps();
		}
		if (currentDrawable == null) return;
		currentDrawable.draw(canvas);
		if (fillBatteryRect != null) {
			canvas.drawRect(fillBatteryRect, fillBatteryPaint);
		}
	}

	/**
	 * Whether the draw properties need to be updated.
	 *
	 * @return whether the draw properties need to be updated
	 */
	private boolean drawPropsNeedsUpdate() {
		if (drawInputs == null) return true;
		// The content rectangle is rebuilt from padding and view size, so a change to either
		// forces new draw properties.
		if (drawInputs.contentRect.left != getPaddingLeft()) return true;
		if (drawInputs.contentRect.top != getPaddingTop()) return true;
		if (drawInputs.contentRect.right != getWidth() - getPaddingRight()) return true;
		if (drawInputs.contentRect.bottom != getHeight() -
				getPaddingBottom()) return true;
		if (drawInputs.connectionState != connectionState) return true;
		return drawInputs.batteryPct != batteryPct;
	}

	/**
	 * Updates the draw properties.
	 */
	private void updateDrawProps() {
		// Taken before the early return, so a null state is also recorded and not rebuilt on every
		// draw.
		createDrawInputs();

		if (connectionState == null) {
			currentDrawable = null;
			return;
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		boolean connected = connectionState == SensorConnectionState.State
				.CONNECTED;

		if (connected) {
			currentDrawable = connectedDrawable;
		} else {
			currentDrawable = disconnectedDrawable;
		}
		// Drawn at its intrinsic size at the padding origin, not scaled to the view size.
		currentDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
				getPaddingLeft() + currentDrawable.getIntrinsicWidth(),
				getPaddingTop() + currentDrawable.getIntrinsicHeight());

		if (batteryPct == -1) {
			fillBatteryRect = null;
		} else {
			float left = getPaddingLeft() + BATTERY_FILL_LEFT * dm.density;
			float top = getPaddingTop() + BATTERY_FILL_TOP * dm.density;
			float right = getPaddingLeft() + BATTERY_FILL_RIGHT * dm.density;
			float bottom = getPaddingTop() + BATTERY_FILL_BOTTOM * dm.density;
			// Only partial levels shrink the fill from the top. At density 2 the full height is 28
			// px, so 50% gives 14 px and 5% gives 1.4 px, which is raised to the 6 px minimum.
			if (batteryPct != 100) {
				// The fill height must be 3dp at minimum.
				float minHeightPx = 3f * dm.density;
				float height = (bottom - top) * batteryPct / 100f;
				if (height < minHeightPx) height = minHeightPx;
				top = bottom - height;
			}
			fillBatteryRect = new RectF(left, top, right, bottom);

			fillBatteryPaint = new Paint();
			fillBatteryPaint.setAntiAlias(true);
			// -1 has every bit set and gives opaque white; Integer.MAX_VALUE clears the top alpha
			// bit, giving white at alpha 0x7F when not connected. The AND applies the same alpha
			// cut to the low colour.
			int color = connected ? -1 : Integer.MAX_VALUE;
			if (batteryPct <= LOW_BATTERY_THRESHOLD) {
				fillBatteryPaint.setColor(fillLowColor & color);
			} else {
				fillBatteryPaint.setColor(color);
			}
			fillBatteryPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Creates the draw inputs.
	 */
	private void createDrawInputs() {
		// Snapshot of the values the coming rebuild uses, compared later by drawPropsNeedsUpdate.
		drawInputs = new DrawInputs();
		drawInputs.contentRect = new Rect(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		drawInputs.connectionState = connectionState;
		drawInputs.batteryPct = batteryPct;
	}

	/**
	 * Sensor view draw inputs. If any of the fields have changed, the draw
	 * properties need to be updated.
	 */
	private class DrawInputs {
		/**
		 * The fields mirror the view's padding-based content area, state and level at the last
		 * rebuild.
		 */
		public Rect contentRect;
		public SensorConnectionState.State connectionState;
		public int batteryPct;
	}
}
