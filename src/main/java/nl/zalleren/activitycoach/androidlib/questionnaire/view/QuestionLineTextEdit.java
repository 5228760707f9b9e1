/*
 * Builds a single-line text input in which a separate hint TextView overlays the EditText and
 * shows only while the text is empty. init inflates the layout and hooks a TextWatcher that
 * refreshes the hint after every change. It also copies the inputType, imeOptions and hint
 * attributes from XML to the inner views. Callers reach the EditText through getEditText to read
 * the text or add their own watchers.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A view that looks like a text edit in a Questionnaire View; a single line
 * text edit field with a hint if the field is empty.
 */
public class QuestionLineTextEdit extends FrameLayout {
	/**
	 * The hint lives in its own view rather than going through EditText.setHint, and onTextChanged
	 * toggles its visibility.
	 */
	private TextView hintTextView;
	private EditText editText;

	public QuestionLineTextEdit(Context context) {
		super(context);
		init(context, null);
	}

	public QuestionLineTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public QuestionLineTextEdit(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		View layout = LayoutInflater.from(context).inflate(
				R.layout.view_question_line_text_input, this, false);
		addView(layout);

		editText = (EditText)layout.findViewById(R.id.edit);
		// afterTextChanged fires both for typing and for programmatic setText, so the hint follows
		// every change made through getEditText.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				QuestionLineTextEdit.this.onTextChanged();
			}
		});

		hintTextView = (TextView)layout.findViewById(R.id.hint);

		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.QuestionLineTextEdit, 0, 0);
			// Only attributes actually set in XML are visited, so an unset attribute leaves the
			// layout's own value in place instead of being overwritten by a default.
			for (int i=0; i<typedArray.getIndexCount(); i++) {
				int attr = typedArray.getIndex(i);
				if (attr == R.styleable.QuestionLineTextEdit_android_inputType){
					initInputType(typedArray);
				} else if (attr ==
						R.styleable.QuestionLineTextEdit_android_imeOptions) {
					initImeOptions(typedArray);
				} else if (attr ==
						R.styleable.QuestionLineTextEdit_android_hint) {
					initHint(typedArray);
				}
			}
			typedArray.recycle();
		}
	}

	private void initInputType(TypedArray typedArray) {
		// The TYPE_NULL default is only a fallback, because this method runs only when the
		// attribute is present.
		int inputType = typedArray.getInt(
				R.styleable.QuestionLineTextEdit_android_inputType,
				InputType.TYPE_NULL);
		editText.setInputType(inputType);
	}

	private void initImeOptions(TypedArray typedArray) {
		int imeOptions = typedArray.getInt(
				R.styleable.ScaledIconTextEdit_android_imeOptions,
				EditorInfo.IME_ACTION_NONE);
		editText.setImeOptions(imeOptions);
	}

	private void initHint(TypedArray typedArray) {
		CharSequence hint = typedArray.getText(
				R.styleable.ScaledIconTextEdit_android_hint);
		if (hint != null) {
			hintTextView.setText(hint);
		}
	}

	public CharSequence getHint() {
		return hintTextView.getText();
	}

	/**
	 * Changes only the overlay text; whether it shows still depends on whether the field is empty.
	 */
	public void setHint(CharSequence hint) {
		this.hintTextView.setText(hint);
		this.hintTextView.invalidate();
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * Runs only on text changes, so before the first edit the hint keeps whatever visibility the
	 * layout gives it.
	 */
	private void onTextChanged() {
		if (editText.getText().length() == 0) {
			hintTextView.setVisibility(View.VISIBLE);
		} else {
			hintTextView.setVisibility(View.GONE);
		}
	}
}
