/*
 * Computes where a bar's end should be at a given animation time. Bars start one after another by
 * index, and each grows over a time proportional to its length relative to the largest possible
 * bar. The time span computed for the latest bar is kept in animTimeSpan, so getAnimTimeSpan must
 * be read right after getAnimatedYPos for the same bar.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

public class BarChartAnimation {
	
	private static final int ANIM_INTERVAL_MAX_DURATION = 50;
	private static final int ANIM_BAR_DURATION = 300;
	private static final int ANIM_GRAPH_MAX_DURATION = 500;

	private float minBarHeight = 0;
	private int[] animTimeSpan = new int[2];
	private TimeInterpolator interpolator =
			new AccelerateDecelerateInterpolator();
	
	public BarChartAnimation() {
	}
	
	public float getMinBarHeight() {
		return minBarHeight;
	}

	public void setMinBarHeight(float minBarHeight) {
		this.minBarHeight = minBarHeight;
	}

	/**
	 * Bars grow from a minimum-height point next to zeroY. For example, a yDiff of 100 px with a
	 * maxBarHeight of 200 px gives 0.5 of ANIM_BAR_DURATION, which is 150 ms.
	 */
	public float getAnimatedYPos(long time, int barListIndex, int barCount,
			float y, float zeroY, float maxBarHeight) {
		float targetY;
		if (y <= zeroY) {
			targetY = zeroY - minBarHeight;
		} else {
			targetY = zeroY + minBarHeight;
		}
		float yDiff = Math.abs(targetY - y);
		float barAnimLength = yDiff / maxBarHeight;
		getBarAnimTimeSpan(barListIndex, barCount, barAnimLength, animTimeSpan);
		
		// Before its start time the bar has collapsed to the zero line.
		if (time < animTimeSpan[0]) {
			return zeroY;
		}
		if (time >= animTimeSpan[1]) {
			return y;
		}

		float fraction = (float)(time - animTimeSpan[0]) /
				(float)(animTimeSpan[1] - animTimeSpan[0]);
		fraction = interpolator.getInterpolation(fraction);
		float animYDiff = yDiff * fraction;
		float animY;
		// The result is clamped so it never passes the bar's final y.
		if (y <= zeroY) {
			animY = Math.max(y, targetY - animYDiff);
		} else {
			animY = Math.min(y, targetY + animYDiff);
		}
		return animY;
	}
	
	/**
	 * Returns the array with the time span (in milliseconds) for the
	 * animation.
	 *
	 * @return                 the time span array
	 */
	public int[] getAnimTimeSpan() {
		return animTimeSpan;
	}

	/**
	 * For example, 5 bars give an interval of 200/4 = 50 ms, 3 bars give 100 ms capped to 50 ms,
	 * and 11 bars give 20 ms.
	 */
	private int getBarAnimStart(int barListIndex, int numBars) {
		if (numBars == 1) {
			return 0;
		}
		// The last bar must start early enough to finish within the graph
		// duration
		int interval = (ANIM_GRAPH_MAX_DURATION - ANIM_BAR_DURATION) /
				(numBars - 1);
		if (interval > ANIM_INTERVAL_MAX_DURATION) {
			interval = ANIM_INTERVAL_MAX_DURATION;
		}
		return barListIndex * interval;
	}

	private void getBarAnimTimeSpan(int barListIndex, int barCount,
			float ammountOfBarAnimation, int[] animTimeSpan) {
		int animTime = Math.round(ammountOfBarAnimation * ANIM_BAR_DURATION);
		animTimeSpan[0] = getBarAnimStart(barListIndex, barCount);
		animTimeSpan[1] = animTimeSpan[0] + animTime;
	}

}
