/*
 * Combines a check box with a single-line text field whose hint is the translated "other" text,
 * for an option the user can tick and also describe. The text accessors and watcher methods all
 * delegate to the EditText inside QuestionLineTextEdit. The checked state and the text are kept
 * independently, so callers must link the two themselves if needed.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class CheckBoxInputView extends FrameLayout {
	private CheckBox checkbox;
	private QuestionLineTextEdit editText;

	public CheckBoxInputView(Context context) {
		super(context);
		init(context);
	}

	public CheckBoxInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CheckBoxInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The layout is inflated without attaching and then added, so it becomes the single child
		// of this FrameLayout.
		View layout = LayoutInflater.from(context).inflate(
				R.layout.view_question_check_box_input, this, false);
		checkbox = (CheckBox)layout.findViewById(R.id.check);
		editText = layout.findViewById(R.id.text);
		editText.setHint(I18n.t(context, "other"));
		addView(layout);
	}

	public Editable getText() {
		return editText.getEditText().getText();
	}

	public void setText(CharSequence text) {
		editText.getEditText().setText(text);
		editText.getEditText().invalidate();
	}

	/**
	 * The watcher goes on the inner EditText, so it fires both for typing and for setText.
	 */
	public void addTextChangedListener(TextWatcher watcher) {
		editText.getEditText().addTextChangedListener(watcher);
	}

	public void removeTextChangedListener(TextWatcher watcher) {
		editText.getEditText().removeTextChangedListener(watcher);
	}

	public boolean isChecked() {
		return checkbox.isChecked();
	}

	public void setChecked(boolean checked) {
		checkbox.setChecked(checked);
	}
}
