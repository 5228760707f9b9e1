/*
 * Home-screen panel for the sleep module. It inflates its own layout and sets the capitalized
 * module title once, then passes per-stage minutes to a SleepCircleView while writing the
 * light-plus-deep total into a progress label. Callers drive it through setSleepMinutes, and
 * startAnimation and stopAnimation go straight to the circle. Each constructor ends in init, which
 * finishes by setting all stages to zero so the label and ring show an empty state before any data
 * arrives.
 */
package nl.zalleren.activitycoach.androidlib.view.sleep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.sleep.SleepStage;
import nl.zalleren.activitycoach.androidlib.fragment.sleep.SleepUtils;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;

public class HomeSleepSummaryPanel extends ScaledFrameLayout {
	private TextView moduleProgressView;
	private SleepCircleView sleepCircleView;

	public HomeSleepSummaryPanel(Context context) {
		super(context);
		init(context);
	}

	public HomeSleepSummaryPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HomeSleepSummaryPanel(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v= inflater.inflate(R.layout.view_home_sleep_summary_panel,
				this, false);
		addView(v);
		sleepCircleView = v.findViewById(R.id.sleep_circle);

		TextView moduleNameView = v.findViewById(R.id.module_name);
		// Only the first character of the translated word is upper-cased, so sleep becomes Sleep;
		// an empty translation would make substring(0, 1) throw.
		String text = I18n.ts(context, "sleep");
		text = text.substring(0, 1).toUpperCase() +
				text.substring(1);
		moduleNameView.setText(text);

		moduleProgressView = v.findViewById(R.id.module_progress);
		setSleepMinutes(0, 0, 0);
	}

	public void startAnimation() {
		sleepCircleView.startAnimation();
	}

	public void stopAnimation() {
		sleepCircleView.stopAnimation();
	}

	/**
	 * Awake minutes reach the circle but are left out of the label's total, which counts light
	 * plus deep only.
	 */
	public void setSleepMinutes(int lightMinutes, int deepMinutes,
			int awakeMinutes) {
		Context context = getContext();

		String text = I18n.ts(context, "sleep_time_period");
		String sleepPeriodStr = SleepUtils.getSleepPeriodString(context,
				lightMinutes + deepMinutes);
		text = String.format(text, sleepPeriodStr);
		moduleProgressView.setText(text);
		moduleProgressView.invalidate();

		sleepCircleView.setStageMinutes(SleepStage.LIGHT, lightMinutes);
		sleepCircleView.setStageMinutes(SleepStage.DEEP, deepMinutes);
		sleepCircleView.setStageMinutes(SleepStage.AWAKE, awakeMinutes);
		sleepCircleView.invalidate();
	}
}
