/*
 * Legend row for one sleep stage. It inflates its layout once and keeps the legend swatch and
 * three text views, which setProperties fills in a single call with a colour, a title and two
 * lines of text.
 */
package nl.zalleren.activitycoach.androidlib.view.sleep;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;

public class SleepStageSummaryView extends FrameLayout {
	private View legendView;
	private TextView titleView;
	private TextView line1View;
	private TextView line2View;

	public SleepStageSummaryView(Context context) {
		super(context);
		init(context);
	}

	public SleepStageSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SleepStageSummaryView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without attaching, so the child views can be looked up from the root before it
		// is added as this view's only child.
		View root = inflater.inflate(R.layout.view_sleep_stage_summary,
				this, false);
		legendView = root.findViewById(R.id.legend);
		titleView = root.findViewById(R.id.title);
		line1View = root.findViewById(R.id.line1);
		line2View = root.findViewById(R.id.line2);
		addView(root);
	}

	public void setProperties(int color, String title, String line1,
			String line2) {
		// SRC_IN tinting replaces the swatch background's colour while keeping its shape and
		// alpha, so the drawable's outline shows in the given colour.
		legendView.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
		legendView.setBackgroundTintList(ColorStateList.valueOf(color));
		legendView.invalidate();
		titleView.setText(title);
		titleView.invalidate();
		line1View.setText(line1);
		line1View.invalidate();
		line2View.setText(line2);
		line2View.invalidate();
	}
}
