/*
 * Styles a text view as one calendar header cell: full parent width at one clickable-size height,
 * centered, a single line ending in an ellipsis when too long, and dark text at a small fixed
 * size.
 */
package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A single header cell text view in the calendar.
 */
public class CalendarHeaderCellView extends AppCompatTextView {
	public CalendarHeaderCellView(Context context) {
		super(context);
		init(context);
	}

	public CalendarHeaderCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CalendarHeaderCellView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		Resources res = context.getResources();
		int headerHeight = res.getDimensionPixelSize(R.dimen.clickable_size);

		// LinearLayout params are set here, so the cell expects a LinearLayout parent. The text
		// size is given in raw pixels straight from a dimension, so it is not scaled again as sp.
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setGravity(Gravity.CENTER);
		setTextColor(res.getColor(R.color.text_darker));
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimension(R.dimen.constant_small_text_size));
	}
}
