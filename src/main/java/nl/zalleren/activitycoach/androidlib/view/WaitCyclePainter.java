/*
 * Draws a spinning progress ring: the constructor and each setter rebuild a ring-shaped path and a
 * sweep-gradient paint from the bounds, size and color, and draw renders them rotated by
 * cyclePosition. startAnimation drives cyclePosition through a PropertyAnimator and keeps the
 * given view, so every setCyclePosition call invalidates it and triggers a redraw. Pause and
 * resume only act on a running animator, and stopAnimation releases both the animator and the
 * view.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.animation.PropertyAnimator;

/**
 * Paints a little rotating wheel indicating progress. To draw pause the animation using {@link
 * #pauseAnimation()}, use {@link #draw(Canvas)} to draw, and resume the animation using {@link
 * #resumeAnimation()}.
 */
public class WaitCyclePainter {
	public static final float DEFAULT_SIZE = 20f;
	
	/**
	 * Must be non-null whenever draw properties are computed, because the ring is centred in it
	 * and draw clips to it, even when cycleSize is set.
	 */
	private RectF bounds;
	/**
	 * Size of the cycle, or null for the minimum of the width and height of the bounds.
	 */
	private Float cycleSize;
	private int color;
	
	/**
	 * Ring centre in canvas coordinates; draw translates to this point, so the path and gradient
	 * can be built around the origin.
	 */
	private float cx, cy;
	
	private Paint cyclePaint;
	private Path cyclePath;
	
	private View animatedView = null;
	private PropertyAnimator animator = null;
	private float cyclePosition = 0f;
	
	public WaitCyclePainter(Context context, RectF bounds, Float cycleSize) {
		this.bounds = bounds;
		this.cycleSize = cycleSize;
		Resources res = context.getResources();
		color = res.getColor(R.color.mid_grey);
		computeDrawProperties();
	}
	
	public RectF getBounds() {
		return bounds;
	}
	
	public void setBounds(RectF bounds) {
		this.bounds = bounds;
		computeDrawProperties();
	}
	
	public Float getCycleSize() {
		return cycleSize;
	}
	
	public void setCycleSize(Float cycleSize) {
		this.cycleSize = cycleSize;
		computeDrawProperties();
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
		computeDrawProperties();
	}
	
	public float getCyclePosition() {
		return cyclePosition;
	}
	
	public void setCyclePosition(float cyclePosition) {
		this.cyclePosition = cyclePosition;
		if (animatedView != null) {
			animatedView.invalidate();
		}
	}
	
	public void startAnimation(View animatedView) {
		// Stops any earlier animator first so two animators never drive cyclePosition at once.
		if (animator != null) {
			animator.stop();
		}
		
		this.animatedView = animatedView;
		this.cyclePosition = 0f;
		animator = new PropertyAnimator(this, "cyclePosition", 0f, 1f, 1000, -1);
		animator.start();
	}
	
	public void pauseAnimation() {
		if (animator != null) {
			animator.pause();
		}
	}
	
	public void resumeAnimation() {
		if (animator != null) {
			animator.resume();
		}
	}
	
	public void stopAnimation() {
		if (animator != null) {
			animator.stop();
			animator = null;
			// Clearing the view means later setCyclePosition calls no longer invalidate it.
			animatedView = null;
		}
	}
	
	private void computeDrawProperties() {
		float size;
		if (cycleSize != null) {
			size = cycleSize;
		} else {
			// With no explicit size the ring fits the shorter side, e.g. bounds 100 wide and 60
			// high give size 60, a left offset of 20, centre (left+50, top+30) and radii 30 and
			// 21.
			if (bounds.width() > bounds.height()) {
				size = bounds.height();
			} else {
				size = bounds.width();
			}
		}
		float cycleLeft = bounds.left + (bounds.width() - size) / 2f;
		float cycleTop = bounds.top + (bounds.height() - size) / 2f;
		RectF cycleBounds = new RectF(cycleLeft, cycleTop, cycleLeft + size,
				cycleTop + size);
		cx = cycleBounds.left + cycleBounds.width() / 2f;
		cy = cycleBounds.top + cycleBounds.height() / 2f;
		
		cyclePaint = new Paint();
		cyclePaint.setAntiAlias(true);
		// The gradient runs from the color with alpha cleared (fully transparent) to the full
		// color, centred at the origin so it lines up with the ring after draw translates there.
		cyclePaint.setShader(new SweepGradient(0f, 0f, color & 0xffffff, color));
		cyclePaint.setStyle(Paint.Style.FILL);
		
		// Note that we add the inner circle counterclockwise so that the cycle will be
		// transparent inside.
		cyclePath = new Path();
		float outerR = cycleBounds.width() / 2f;
		cyclePath.addCircle(0f, 0f, outerR, Path.Direction.CW);
		cyclePath.addCircle(0f, 0f, outerR * 0.7f, Path.Direction.CCW);
	}
	
	public void draw(Canvas canvas) {
		// Saving and restoring keeps the clip, translation and rotation from leaking into later
		// drawing on the same canvas.
		canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(cx, cy);
		// cyclePosition maps to a full turn, e.g. 0.25 rotates 90 degrees.
		canvas.rotate(cyclePosition * 360);
		canvas.drawPath(cyclePath, cyclePaint);
		canvas.restore();
	}
}
