/*
 * Adds tap-style pressed feedback and click dispatch to any view whose touch events are forwarded
 * to onTouchEvent. A down schedules the pressed state after the tap timeout. An up cancels that
 * and keeps the pressed look for at least the pressed-state duration before clearing it, then
 * calls performClick and the optional listener. isDown, pressTime and the two pending runnables
 * carry state between events.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Utility class to handle press effects for a View.
 * Consumers must send touch event for view to {@link #onTouchEvent(MotionEvent)}.
 */
public class PressHandler {
	private View view;
	private boolean isDown = false;
	/**
	 * When the pressed state was last turned on, or -1 when no press is being timed.
	 */
	private long pressTime = -1;
	private Runnable delayedPressOnDown = null, delayedPressOnUp = null;
	private View.OnClickListener onClickListener = null;

	public PressHandler(View view) {
		this.view = view;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Only down, up and cancel are consumed. Moves and other actions return false.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handleMotionDown();
				return true;
			case MotionEvent.ACTION_UP:
				handleMotionUp();
				return true;
			case MotionEvent.ACTION_CANCEL:
				handleMotionCancel();
				return true;
			default:
				return false;
		}
	}

	private void handleMotionDown() {
		// A new touch removes a pending unpress from the previous tap, so it cannot clear this
		// press.
		cancelDelayedPressOnUp();
		isDown = true;
		delayedPressOnDown = new Runnable() {
			@Override
			public void run() {
				delayedPressOnDown = null;
				pressTime = System.currentTimeMillis();
				view.setPressed(true);
			}
		};
		view.postDelayed(delayedPressOnDown, ViewConfiguration.getTapTimeout());
	}

	private void handleMotionUp() {
		// An up without a preceding down, or after a cancel, does nothing.
		if (!isDown)
			return;
		isDown = false;
		cancelDelayedPressOnDown();

		long now = System.currentTimeMillis();
		// If released before the tap timeout, pressTime is -1 and the duration is 0, so the
		// pressed look shows for the full pressed-state duration. If the press was already shown
		// 30ms against a 64ms duration, it stays 34ms more.
		long pressDuration = (pressTime == -1 ? 0 : now - pressTime);
		long pressStateDuration = ViewConfiguration.getPressedStateDuration();
		if (pressDuration < pressStateDuration) {
			delayedPressOnUp = new Runnable() {
				@Override
				public void run() {
					delayedPressOnUp = null;
					pressTime = -1;
					view.setPressed(false);
				}
			};
			pressTime = now;
			view.setPressed(true);
			view.postDelayed(delayedPressOnUp, pressStateDuration - pressDuration);
		} else {
			pressTime = -1;
			view.setPressed(false);
		}

		// Reached in both branches, so every accepted up produces a click.
		view.performClick();
		if (onClickListener != null) {
			onClickListener.onClick(view);
		}
	}

	private void handleMotionCancel() {
		cancelDelayedPressOnDown();
		isDown = false;
		pressTime = -1;
		view.setPressed(false);
	}

	private void cancelDelayedPressOnUp() {
		if (delayedPressOnUp == null)
			return;
		view.removeCallbacks(delayedPressOnUp);
		delayedPressOnUp = null;
	}

	private void cancelDelayedPressOnDown() {
		if (delayedPressOnDown == null)
			return;
		view.removeCallbacks(delayedPressOnDown);
		delayedPressOnDown = null;
	}
}
