/*
 * Lays out a row of numbered toggle buttons for a Likert scale, with optional text labels above
 * chosen values, and keeps at most one button selected. setValues creates one button per integer
 * in the range, and setLabel attaches a caption to a value. The view measures and positions both
 * buttons and labels itself. A click records the selected value and notifies the
 * LikertClickListener. The selection is kept across recreation through a Bundle wrapped in
 * SavedState.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.woolplatform.utils.ValueIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class LikertBar extends ViewGroup {
	/**
	 * Gap between the label row and the buttons, in scaled units; init converts it to pixels once
	 * and stores it as labelMargin.
	 */
	private final static float LABEL_MARGIN = 9;

	private final static String STATE_KEY_SELECTED_VALUE =
			LikertBar.class.getName() + "_selectedValue";

	private ScaledViewUtils scaleUtils;
	private int labelMargin;

	/**
	 * values and buttons are parallel lists, so the button at index i shows values.get(i); labels
	 * is keyed by value and may hold values outside the current range.
	 */
	private List<Integer> values = new ArrayList<>();
	private List<ToggleButton> buttons = new ArrayList<>();
	private Map<Integer, TextView> labels = new HashMap<>();
	private LikertClickListener listener = null;
	private Integer selectedValue = null;

	public LikertBar(Context context) {
		super(context);
		init(context);
	}

	public LikertBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LikertBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scaleUtils = new ScaledViewUtils(context);
		labelMargin = Math.round(scaleUtils.sizeScaledToPx(LABEL_MARGIN));
	}

	public void setValues(int from, int to) {
		values.clear();
		buttons.clear();
		// The step is +1 or -1, so the button order follows the direction from from to to, and a
		// descending range gives descending buttons.
		ValueIterator iterator = new ValueIterator(from, to, (from <= to ?
				1 : -1));
		while (iterator.hasNext()) {
			int value = iterator.next().intValue();
			values.add(value);
			createButton(value);
		}
		// Labels set before this call are shown only if their value is now in the range; the
		// others are hidden rather than removed, so a later range that covers them makes them
		// reappear.
		for (Integer value : labels.keySet()) {
			TextView label = labels.get(value);
			if (values.contains(value)) {
				label.setVisibility(View.VISIBLE);
			} else {
				label.setVisibility(View.GONE);
			}
		}
	}

	private void createButton(int value) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		ToggleButton button = (ToggleButton)inflater.inflate(
				R.layout.view_likert_button, this, false);
		// Both states use the same text, so the number stays visible whether or not the button is
		// checked.
		button.setTextOn(Integer.toString(value));
		button.setTextOff(Integer.toString(value));
		button.setChecked(false);
		button.setOnClickListener(v -> onButtonClick(button, value));
		buttons.add(button);
		addView(button);
	}

	public void setLabel(int value, CharSequence label) {
		// A second label for the same value replaces the first instead of stacking on it.
		if (labels.containsKey(value)) {
			removeView(labels.remove(value));
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		TextView textView = (TextView)inflater.inflate(
				R.layout.view_question_caption, this, false);
		textView.setText(label);
		labels.put(value, textView);
		addView(textView);
		if (values.contains(value)) {
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	public void setLikertClickListener(LikertClickListener listener) {
		this.listener = listener;
	}

	public Integer getSelectedValue() {
		return selectedValue;
	}

	private void onButtonClick(ToggleButton button, int value) {
		// Makes the buttons act like radio buttons: the other buttons are unchecked and the
		// clicked one is forced checked again, because a ToggleButton click on a checked button
		// would otherwise uncheck it.
		for (ToggleButton eachButton : buttons) {
			if (eachButton != button) {
				eachButton.setChecked(false);
			}
		}
		button.setChecked(true);
		selectedValue = value;
		if (listener != null) {
			listener.onClick(this, value);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren();

		// Calculate width and height based on the child views
		int width = 0;
		int height = 0;
		// The size assumes every button is as large as the first. With 5 buttons of 40 × 40 px and
		// a tallest label of 20 px, the wanted size is 200 × (40 + labelMargin + 20).
		if (!buttons.isEmpty()) {
			ToggleButton button = buttons.get(0);
			int buttonWidth = button.getMeasuredWidth();
			int buttonHeight = button.getMeasuredHeight();
			// Get the label height
			int labelHeight = 0;
			// Only labels for values in the current range count, so hidden labels add no height.
			for (int value : values) {
				TextView label = labels.get(value);
				if (label == null) continue;
				if (label.getMeasuredHeight() > labelHeight) {
					labelHeight = label.getMeasuredHeight();
				}
			}
			// Calculate the width and height
			width = buttons.size() * buttonWidth;
			height = buttonHeight;
			if (labelHeight > 0) {
				height += labelMargin + labelHeight;
			}
		}

		// Adapt the width to the specified mode
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// EXACTLY always takes the given size; AT_MOST takes it only when the content would be as
		// large or larger; UNSPECIFIED keeps the content size.
		if (widthMode == MeasureSpec.EXACTLY ||
				(widthMode == MeasureSpec.AT_MOST && width >= widthSize)) {
			width = widthSize;
		}

		// Adapt the height to the specified mode
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode == MeasureSpec.EXACTLY ||
				(heightMode == MeasureSpec.AT_MOST && height >= heightSize)) {
			height = heightSize;
		}

		setMeasuredDimension(width, height);
	}

	private void measureChildren() {
		for (ToggleButton button : buttons) {
			scaleUtils.measureView(button, null, null, null, null, false);
		}
		for (TextView label : labels.values()) {
			scaleUtils.measureView(label, null, null, null, null, false);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (buttons.isEmpty()) return;

		int labelHeight = 0;
		for (int value : values) {
			TextView label = labels.get(value);
			if (label == null) continue;
			if (label.getMeasuredHeight() > labelHeight) {
				labelHeight = label.getMeasuredHeight();
			}
		}

		// Labels sit above the buttons, so the buttons start below the tallest label plus the
		// margin.
		int top = 0;
		if (labelHeight > 0) {
			top = labelHeight + labelMargin;
		}
		ToggleButton button = buttons.get(0);
		int buttonWidth = button.getMeasuredWidth();
		int buttonHeight = button.getMeasuredHeight();
		// Calculate total spacing between buttons to distribute over the total
		// width
		int width = getWidth();
		// The space left after all the buttons is shared evenly between them; the first button
		// sits at 0 and the last is pinned to the right edge.
		int fullSpacing = width - (buttons.size() * buttonWidth);
		for (int i=0; i<buttons.size(); i++) {
			int value = values.get(i);
			button = buttons.get(i);
			int x;
			// This branch also covers a single button, which avoids dividing by buttons.size() - 1
			// = 0. For example, a width of 300 with five 40 px buttons gives fullSpacing 100, so x
			// is 0, 65, 130, 195 and 260.
			if (i == (buttons.size() - 1)) {
				x = width - buttonWidth;
			} else {
				x = (i * buttonWidth) + ((i * fullSpacing) / (buttons.size()-1));
			}
			button.layout(x, top, x + buttonWidth, top + buttonHeight);

			TextView label = labels.get(value);
			if (label != null) {
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				int labelWidth = label.getMeasuredWidth();
				int currLabelHeight = label.getMeasuredHeight();
				// A label is centred over its button but shifted inward, with its gravity changed,
				// if it would stick out of the view; the left-edge check runs last, so it wins for
				// a label wider than the view.
				int labelX = x + ((buttonWidth - label.getMeasuredWidth()) / 2);
				if (labelX + labelWidth > getWidth()) {
					labelX = getWidth() - labelWidth;
					label.setGravity(Gravity.END);
				}
				if (labelX < 0) {
					labelX = 0;
					label.setGravity(Gravity.START);
				}
				// Align the bottom of each label with the tallest label
				label.layout(labelX, labelHeight - currLabelHeight,
						labelX + labelWidth, labelHeight);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable parcelable = super.onSaveInstanceState();
		Bundle state = new Bundle();
		// No selection means no key, which onRestoreInstanceState reads as nothing to restore.
		if (selectedValue != null) {
			state.putInt(STATE_KEY_SELECTED_VALUE, this.selectedValue);
		}
		return new SavedState(parcelable, state);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// State that this class did not write goes straight to the superclass.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();
		if (bundle.containsKey(STATE_KEY_SELECTED_VALUE)) {
			this.selectValue(bundle.getInt(STATE_KEY_SELECTED_VALUE));
		}
	}

	/**
	 * Only checks the matching button and does not notify the listener; if no button has that
	 * value, selectedValue is still set but nothing is checked.
	 */
	private void selectValue(int selectedValue) {
		this.selectedValue = selectedValue;

		for (int i=0; i<values.size(); i++) {
			if (values.get(i) == selectedValue) {
				buttons.get(i).setChecked(true);
				return;
			}
		}
	}

	public interface LikertClickListener {
		void onClick(LikertBar view, int value);
	}

	private static class SavedStateCreator implements
			Parcelable.Creator<SavedState> {
		@Override
		public SavedState createFromParcel(Parcel source) {
			return new SavedState(source);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	}

	private static class SavedState extends BaseSavedState {
		/**
		 * Parcelable needs this creator so the framework can rebuild a SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
				new SavedStateCreator();

		private Bundle bundle;

		public SavedState(Parcelable superState, Bundle bundle) {
			super(superState);
			this.bundle = bundle;
		}

		public SavedState(Parcel source) {
			super(source);
			// The Bundle is read in the same order that writeToParcel writes it: the superclass
			// state first, then the Bundle.
			this.bundle = source.readBundle(getClass().getClassLoader());
		}

		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeBundle(bundle);
		}
	}
}
