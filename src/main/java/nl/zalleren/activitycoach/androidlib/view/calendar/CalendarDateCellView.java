/*
 * Shows a single calendar date as a text cell whose layout size, colors, background and weight
 * follow five flags: today, other month, data mark, selected and selectable. Each setter stores
 * its flag and calls updateStyle, which rebuilds the whole look from all flags together, so the
 * flags can be set in any order. Three of the setters return early when the value is unchanged.
 */
package nl.zalleren.activitycoach.androidlib.view.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A date cell in the calendar view, used to show one specific date.
 */
public class CalendarDateCellView extends AppCompatTextView {
	private boolean isToday = false;
	private boolean isOtherMonth = false;
	private boolean hasDataMark = false;
	private boolean dateSelected = false;
	private boolean selectable = true;

	public CalendarDateCellView(Context context) {
		super(context);
		init();
	}

	public CalendarDateCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CalendarDateCellView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		Resources res = getResources();
		int cellSize = res.getDimensionPixelSize(R.dimen.clickable_size);

		setLayoutParams(new ViewGroup.LayoutParams(cellSize, cellSize));
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimension(R.dimen.constant_medium_text_size));

		updateStyle();
	}

	public void setIsToday(boolean today) {
		this.isToday = today;
		updateStyle();
	}

	public void setIsOtherMonth(boolean otherMonth) {
		if (isOtherMonth == otherMonth) return;
		isOtherMonth = otherMonth;
		updateStyle();
	}

	public void setHasDataMark(boolean hasDataMark) {
		if (this.hasDataMark == hasDataMark) return;
		this.hasDataMark = hasDataMark;
		updateStyle();
	}

	/**
	 * Only selection and selectability switch the layout params between the full square, the inset
	 * square and the full-width forms, and only these two setters also request a layout pass.
	 */
	public void setDateSelected(boolean dateSelected) {
		if (this.dateSelected == dateSelected) return;
		this.dateSelected = dateSelected;
		updateStyle();
		requestLayout();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		updateStyle();
		requestLayout();
	}

	/**
	 * Unselectable takes priority over selected, which takes priority over the normal state.
	 * Unselectable cells stretch to the parent width at one cell height. Selected cells shrink by
	 * a margin on each side: with density 2 the margin is 6 px, so a 96 px cell becomes 84 px with
	 * 6 px on every side.
	 */
	private void updateStyle() {
		Resources res = getResources();
		int cellSize = res.getDimensionPixelSize(R.dimen.clickable_size);
		float density = res.getDisplayMetrics().density;
		// Kept at least one pixel, so that even at very low densities a gap remains around the
		// selected highlight.
		int margin = Math.max(1, Math.round(3 * density));

		if (!selectable) {
			setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
			setTextColor(res.getColor(R.color.mid_light_grey_2));
			setBackgroundColor(res.getColor(R.color.lightest_grey));
		}
		else if (dateSelected) {
			int size = cellSize - margin * 2;
			ViewGroup.MarginLayoutParams params =
					new ViewGroup.MarginLayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			setLayoutParams(params);
			setTextColor(Color.WHITE);
			setBackgroundResource(R.drawable.round_icon_light_button_checked);
		}
		else {
			setLayoutParams(new ViewGroup.LayoutParams(cellSize, cellSize));
			// In the normal state, today's color overrides the other-month and data-mark colors.
			// An other-month date with data gets a different grey from one without data.
			if (isToday) {
				setTextColor(res.getColor(R.color.rrd_button_checked));
			}
			else if (isOtherMonth || hasDataMark) {
				if (isOtherMonth) {
					if (hasDataMark) {
						setTextColor(res.getColor(R.color.mid_light_grey_2));
					}
					else {
						setTextColor(res.getColor(R.color.mid_light_grey_1));
					}
				}
				else {
					setTextColor(res.getColor(R.color.text_darker));
				}
			}
			else {
				setTextColor(res.getColor(R.color.mid_grey));
			}
			setBackgroundResource(R.drawable.round_icon_light_button);
		}

		// Bold marks data or today only on selectable cells. The new typeface is derived from the
		// current one, so the font family stays the same and only the style changes.
		if (selectable && (hasDataMark || isToday)) {
			setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));
		}
		else {
			setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL));
		}
	}
}
