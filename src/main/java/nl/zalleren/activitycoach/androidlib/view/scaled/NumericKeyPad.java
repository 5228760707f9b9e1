/*
 * Inflates a keypad layout and connects its ten digit frames, its backspace frame and its enabled
 * decimal button to an optional OnKeyPressListener, which NumericInputView implements. Digit
 * frames are found by the id names "num_0" to "num_9". The decimal icon follows the locale's
 * decimal separator, and setDecimalEnabled swaps the visible decimal button.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.ReflectionUtils;

import java.text.DecimalFormatSymbols;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

/**
 * A numeric key pad with button numbers from 0 to 9, a decimal point button
 * and a backspace button.
 */
public class NumericKeyPad extends FrameLayout {
	/**
	 * When null, presses are dropped; each handler reads this field at click time, so the listener
	 * can be set after construction.
	 */
	private OnKeyPressListener onKeyPressListener = null;
	private View decimalEnabledButton;
	private View decimalDisabledButton;

	public NumericKeyPad(Context context) {
		super(context);
		init(context, null);
	}

	public NumericKeyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NumericKeyPad(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public OnKeyPressListener getOnKeyPressListener() {
		return onKeyPressListener;
	}

	public void setOnKeyPressListener(
			OnKeyPressListener onKeyPressListener) {
		this.onKeyPressListener = onKeyPressListener;
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, then added as the only child once every button is set up.
		View root = inflater.inflate(R.layout.view_numeric_keypad, this, false);

		// Maps the names of R.id constants starting with "num_" to their ids, so each digit frame
		// can be looked up as "num_" plus its digit.
		Map<String, Integer> ids = ReflectionUtils.getConstantIntMap(R.id.class,
				"num_");
		for (int i=0; i<10; i++) {
			initNumericKey(root, ids, i);
		}

		// Backspace button
		Resources res = getResources();
		// mutate keeps the colour filter from affecting other users of this drawable.
		final Drawable backspaceIcon = ResourcesCompat.getDrawable(res, R.drawable.backspace, null)
				.mutate();
		int iconColor = ProjectViewUtils.getProjectColor(context,
				"default_blue");
		backspaceIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		backspaceIcon.setBounds(0, 0, backspaceIcon.getIntrinsicWidth(),
				backspaceIcon.getIntrinsicHeight());
		ScaledElevatedFrame backspaceFrame = root.findViewById(R.id.backspace);
		// The frame's first child must be the ImageView that shows the icon.
		ImageView backspaceImage = (ImageView)backspaceFrame.getChildAt(0);
		backspaceImage.setImageDrawable(backspaceIcon);
		backspaceFrame.setOnClickListener(v -> {
			if (onKeyPressListener != null) {
				onKeyPressListener.onBackspacePress(NumericKeyPad.this);
			}
		});

		Drawable decimalIcon;
		// Find the decimal separator for the current locale
		char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		// Uses the same separator test as NumericInputView, so the key matches the separator drawn
		// in the input.
		if (sep == ',') {
			decimalIcon = ResourcesCompat.getDrawable(res, R.drawable.comma, null);
		} else {
			decimalIcon = ResourcesCompat.getDrawable(res, R.drawable.point, null);
		}
		// Decimal point enabled
		decimalEnabledButton = root.findViewById(R.id.decimal_enabled);
		// Decimal point disabled
		decimalDisabledButton = root.findViewById(R.id.decimal_disabled);
		// Set icon for both buttons
		decimalIcon.mutate();
		decimalIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		decimalIcon.setBounds(0, 0, decimalIcon.getIntrinsicWidth(),
				decimalIcon.getIntrinsicHeight());
		ImageView decimalIconView = root.findViewById(R.id.decimal);
		decimalIconView.setImageDrawable(decimalIcon);
		// Only the enabled button gets a click handler, so the disabled one never reports presses.
		decimalEnabledButton.setOnClickListener(v -> {
			if (onKeyPressListener != null) {
				onKeyPressListener.onDecimalPointPress(NumericKeyPad.this);
			}
		});
		// Enabled by default; the decimalEnabled attribute below can override this.
		setDecimalEnabled(true);

		addView(root);

		if (attrs == null) return;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.NumericKeyPad, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.NumericKeyPad_decimalEnabled) {
				boolean enabled = a.getBoolean(attr, true);
				setDecimalEnabled(enabled);
			}
		}
		a.recycle();
	}

	private void initNumericKey(View root, Map<String, Integer> ids,
			final int key) {
		// Each digit frame's first child is a TextView labelled with its digit, and its click
		// handler passes that digit.
		ScaledElevatedFrame frame = root.findViewById(ids.get(
				"num_" + key));
		TextView textView = (TextView)frame.getChildAt(0);
		textView.setText(Integer.toString(key));
		frame.setOnClickListener(v -> {
			if (onKeyPressListener != null) {
				onKeyPressListener.onNumericKeyPress(NumericKeyPad.this, key);
			}
		});
	}

	/**
	 * Enables or disables the decimal point button. If disabled, the disabled
	 * decimal point button is shown instead of the enabled one.
	 */
	public void setDecimalEnabled(boolean enabled) {
		if (enabled) {
			decimalDisabledButton.setVisibility(View.GONE);
			decimalEnabledButton.setVisibility(View.VISIBLE);
		} else {
			decimalEnabledButton.setVisibility(View.GONE);
			decimalDisabledButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each callback receives the keypad, so one listener can serve several keypads.
	 */
	public interface OnKeyPressListener {
		void onNumericKeyPress(NumericKeyPad keyPad, int key);
		void onBackspacePress(NumericKeyPad keyPad);
		void onDecimalPointPress(NumericKeyPad keyPad);
	}
}
