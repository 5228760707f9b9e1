/*
 * Shows a check box with a text label, where a touch on the row toggles the box. The label comes
 * from android:text in XML or from setText. Touch events on the inflated layout are copied and
 * replayed on the check box at its own origin, so it reacts as if it had been tapped directly.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;

public class CheckBoxOptionView extends FrameLayout {
	private CheckBox checkbox;
	private TextView textView;

	public CheckBoxOptionView(Context context) {
		super(context);
		init(context, null);
	}

	public CheckBoxOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CheckBoxOptionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		View layout = LayoutInflater.from(context).inflate(
				R.layout.view_question_check_box_text, this, false);
		layout.setOnTouchListener((view, event) -> onTouchOutsideCheckBox(
				event));

		checkbox = (CheckBox)layout.findViewById(R.id.check);
		textView = (TextView)layout.findViewById(R.id.text);

		// Only views inflated from XML carry attributes; the one-argument constructor passes null
		// and leaves the text as the layout sets it.
		if (attrs != null) {
			Resources.Theme theme = context.getTheme();
			TypedArray typedArray = theme.obtainStyledAttributes(attrs,
					R.styleable.CheckBoxOptionView, 0, 0);
			CharSequence text = typedArray.getText(
					R.styleable.CheckBoxOptionView_android_text);
			if (text != null) {
				textView.setText(text);
			}
			// The TypedArray is recycled once the text is read, as the Android API requires.
			typedArray.recycle();
		}

		addView(layout);
	}

	public CharSequence getText() {
		return textView.getText();
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		textView.invalidate();
	}

	public boolean isChecked() {
		return checkbox.isChecked();
	}

	public void setChecked(boolean checked) {
		checkbox.setChecked(checked);
	}

	private boolean onTouchOutsideCheckBox(MotionEvent event) {
		List<Integer> actions = Arrays.asList(
				MotionEvent.ACTION_CANCEL,
				MotionEvent.ACTION_DOWN,
				MotionEvent.ACTION_HOVER_ENTER,
				MotionEvent.ACTION_HOVER_EXIT,
				MotionEvent.ACTION_OUTSIDE,
				MotionEvent.ACTION_UP
		);
		// Only the listed press, release, cancel, hover and outside actions are forwarded; moves
		// and other actions return false and are left unhandled here.
		if (!actions.contains(event.getAction())) return false;

		// The copy keeps the times, action and meta state but puts the touch at (0, 0) in the
		// check box's own coordinates, which lies inside its bounds, so it counts as a tap on the
		// box wherever the row was touched. The copy came from the pool, so it is recycled right
		// after dispatch.
		MotionEvent copy = MotionEvent.obtain(event.getDownTime(),
				event.getEventTime(), event.getAction(), 0, 0,
				event.getMetaState());
		checkbox.dispatchTouchEvent(copy);
		copy.recycle();
		return true;
	}
}
