/*
 * Builds one row of exercise instructions: a step number followed by its text. All three
 * constructors run the same init, which lays out a horizontal row inside this frame.
 * setExecutionStep fills the two text views, so it can be called only after construction has
 * finished.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.util.AttributeSet;

import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;

/**
 * View that shows a single step in the exercise execution. Consists of a number and text.
 */
public class BionicExerciseExecutionStepView extends ScaledFrameLayout {
	private ScaledTextView numberView;
	private ScaledTextView textView;

	public BionicExerciseExecutionStepView(Context context) {
		super(context);
		init(context);
	}

	public BionicExerciseExecutionStepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BionicExerciseExecutionStepView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// The frame fills the parent's width and wraps its content's height, and the row inside
		// does the same.
		FrameLayoutBuilder builder = new FrameLayoutBuilder(this).setSizeMatchWrap();
		LinearLayoutBuilder stepBuilder = LinearLayoutBuilder.createHorizontal(context, false).
				setSizeMatchWrap();
		ScaledLinearLayout stepContainer = stepBuilder.getView();
		// The number column has a fixed scaled width of 30 so step texts line up in one column
		// across rows.
		numberView = TextViewBuilder.create(context).setScaledSize(30, ViewBuilder.WRAP_CONTENT)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT).getView();
		stepBuilder.addView(numberView);
		// A width of 0 together with weight 1 lets the text take all the width the number column
		// leaves free.
		textView = TextViewBuilder.create(context).setScaledSize(0, ViewBuilder.WRAP_CONTENT).
				setWeight(1).applyStyle(TextViewBuilder.STYLE_BODY_TEXT).getView();
		stepBuilder.addView(textView);
		builder.addView(stepContainer);
	}

	public void setExecutionStep(int number, CharSequence text) {
		// The number is followed by a dot, so step 3 is shown as "3.".
		String numberText = number + ".";
		numberView.setText(numberText);
		numberView.invalidate();

		textView.setText(text);
		textView.invalidate();
	}
}
