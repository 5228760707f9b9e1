/*
 * Builds a composite text input: a background plus one inflated child holding an optional start
 * icon with separator, an EditText, a hint label and an optional end icon. init inflates that
 * layout, caches its views and applies XML attributes through the same public setters callers use
 * later. A text watcher on the EditText shows the hint label only while the text is empty.
 * onMeasure gives the child a scaled default height unless the parent limits it. The EditText's
 * state is saved and restored inside this view's own SavedState bundle rather than by the inner
 * view's id.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;

/**
 * XML attributes read in init: drawableStart and drawableEnd with their Width, Height and Tint,
 * android:inputType, android:imeOptions, android:hint, android:background and scaledBackground,
 * plus the scaled padding read by ScaledViewUtils.
 */
public class ScaledIconTextEdit extends ViewGroup {
	/**
	 * Bundle key is prefixed with the class name so it is unique to this view's saved state.
	 */
	private static final String STATE_KEY_EDIT_STATE =
			ScaledIconTextEdit.class.getName() + "_editState";

	private ScaledViewUtils scaleUtils;
	private View startIconContainer;
	private ImageView startIconView;
	private View startIconSeparator;
	private View endIconContainer;
	private ImageView endIconView;
	private TextView hintTextView;
	private EditText editText;

	public ScaledIconTextEdit(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledIconTextEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledIconTextEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		// Default scaled background; an android:background or scaledBackground attribute replaces
		// it further down.
		ViewCompat.setBackground(this, scaleUtils.getScaledDrawable(
				R.raw.bg_icon_text_input));

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with attachToRoot false and then added explicitly, so the inflated root is the
		// only child, at index 0, which onMeasure and onLayout read with getChildAt(0).
		View view = inflater.inflate(R.layout.view_icon_text_input_scaled,
				this, false);
		addView(view);
		startIconContainer = view.findViewById(R.id.icon_start_container);
		startIconView = view.findViewById(R.id.icon_start);
		startIconSeparator = view.findViewById(R.id.icon_start_separator);
		endIconContainer = view.findViewById(R.id.icon_end_container);
		endIconView = view.findViewById(R.id.icon_end);
		editText = view.findViewById(R.id.edit);
		// The framework saves a view's state only if it has an id, so clearing it stops the inner
		// EditText from being saved under the layout's shared id; its state travels in this view's
		// SavedState instead.
		editText.setId(View.NO_ID);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including programmatic setText calls, so the hint label
				// follows the current text.
				ScaledIconTextEdit.this.onTextChanged();
			}
		});
		hintTextView = view.findViewById(R.id.hint);

		// Without attributes the icons, hint and input type keep whatever the inflated layout
		// defines.
		if (attrs == null) return;

		// Read other XML attributes
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledIconTextEdit, 0, 0);
		// getIndexCount covers only the attributes actually set, so each branch runs only for an
		// attribute present in the XML.
		for (int i=0; i<arr.getIndexCount(); i++) {
			int attr = arr.getIndex(i);
			if (attr == R.styleable.ScaledIconTextEdit_drawableStart) {
				setStartDrawable(arr.getDrawable(attr));
			} else if (attr == R.styleable.ScaledIconTextEdit_drawableStartWidth) {
				// getLayoutDimension yields a pixel size or the match_parent or wrap_content
				// constant, which is written straight into the icon's layout params.
				setStartDrawableLayoutWidth(arr.getLayoutDimension(attr, 0));
			} else if (attr == R.styleable.ScaledIconTextEdit_drawableStartHeight) {
				setStartDrawableLayoutHeight(arr.getLayoutDimension(attr, 0));
			} else if (attr == R.styleable.ScaledIconTextEdit_drawableStartTint) {
				setStartDrawableTint(arr.getColor(attr, 0));
			} else if (attr == R.styleable.ScaledIconTextEdit_drawableEnd) {
				setEndDrawable(arr.getDrawable(attr));
			} else if (attr == R.styleable.ScaledIconTextEdit_drawableEndWidth) {
				setEndDrawableLayoutWidth(arr.getLayoutDimension(attr, 0));
			} else if (attr == R.styleable.ScaledIconTextEdit_drawableEndHeight) {
				setEndDrawableLayoutHeight(arr.getLayoutDimension(attr, 0));
			} else if (attr == R.styleable.ScaledIconTextEdit_drawableEndTint) {
				setEndDrawableTint(arr.getColor(attr, 0));
			} else if (attr == R.styleable.ScaledIconTextEdit_android_inputType) {
				initInputType(arr);
			} else if (attr == R.styleable.ScaledIconTextEdit_android_imeOptions) {
				initImeOptions(arr);
			} else if (attr == R.styleable.ScaledIconTextEdit_android_hint) {
				initHint(arr);
			} else if (attr == R.styleable.ScaledIconTextEdit_android_background) {
				// Both background attributes overwrite the default set at the start of init.
				ViewCompat.setBackground(this, arr.getDrawable(attr));
			} else if (attr == R.styleable.ScaledIconTextEdit_scaledBackground) {
				ViewCompat.setBackground(this, scaleUtils.getScaledDrawable(arr.getResourceId(
						attr, 0)));
			}

			scaleUtils.initScaledPadding(this, "ScaledIconTextEdit", attrs);
		}
		arr.recycle();
	}

	/**
	 * Only reached when android:inputType is present, so the TYPE_NULL default is a fallback.
	 */
	private void initInputType(TypedArray arr) {
		int inputType = arr.getInt(R.styleable.ScaledIconTextEdit_android_inputType,
				InputType.TYPE_NULL);
		editText.setInputType(inputType);
	}

	private void initImeOptions(TypedArray arr) {
		int imeOptions = arr.getInt(R.styleable.ScaledIconTextEdit_android_imeOptions,
				EditorInfo.IME_ACTION_NONE);
		editText.setImeOptions(imeOptions);
	}

	private void initHint(TypedArray arr) {
		CharSequence hint = arr.getText(R.styleable.ScaledIconTextEdit_android_hint);
		if (hint != null) {
			// A null hint leaves the text from the inflated layout in place.
			hintTextView.setText(hint);
		}
	}

	public void setOnStartIconClickListener(OnClickListener listener) {
		startIconContainer.setOnClickListener(listener);
	}

	public void setOnEndIconClickListener(OnClickListener listener) {
		endIconContainer.setOnClickListener(listener);
	}

	public Drawable getStartDrawable() {
		return startIconView.getDrawable();
	}

	/**
	 * A null drawable hides the container and the separator with GONE, so neither keeps its space;
	 * a drawable makes both visible again.
	 */
	public void setStartDrawable(Drawable drawable) {
		startIconView.setImageDrawable(drawable);
		if (drawable == null) {
			startIconContainer.setVisibility(GONE);
			startIconSeparator.setVisibility(GONE);
		} else {
			startIconContainer.setVisibility(VISIBLE);
			startIconSeparator.setVisibility(VISIBLE);
		}
	}

	public void setStartDrawableLayoutWidth(int width) {
		// Mutating the existing layout params does not trigger a relayout by itself, hence
		// requestLayout.
		startIconView.getLayoutParams().width = width;
		requestLayout();
	}

	public void setStartDrawableLayoutHeight(int height) {
		startIconView.getLayoutParams().height = height;
		requestLayout();
	}

	public void setStartDrawableTint(int color) {
		// SRC_IN keeps the drawable's alpha shape and fills it with the given color.
		startIconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public Drawable getEndDrawable() {
		return endIconView.getDrawable();
	}

	public void setEndDrawable(Drawable drawable) {
		endIconView.setImageDrawable(drawable);
		if (drawable == null) {
			// Unlike the start icon, the end icon has no separator to toggle.
			endIconContainer.setVisibility(GONE);
		} else {
			endIconContainer.setVisibility(VISIBLE);
		}
	}

	public void setEndDrawableLayoutWidth(int width) {
		endIconView.getLayoutParams().width = width;
		requestLayout();
	}

	public void setEndDrawableLayoutHeight(int height) {
		endIconView.getLayoutParams().height = height;
		requestLayout();
	}

	public void setEndDrawableTint(int color) {
		endIconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public CharSequence getHint() {
		return hintTextView.getHint();
	}

	public void setHint(CharSequence text) {
		hintTextView.setText(text);
		hintTextView.invalidate();
	}

	/**
	 * Exposes the inner EditText so callers can read the text or add their own listeners.
	 */
	public EditText getEditText() {
		return editText;
	}

	private void onTextChanged() {
		// An empty text shows the hint label; any character hides it with GONE.
		if (editText.getText().length() == 0) {
			hintTextView.setVisibility(VISIBLE);
		} else {
			hintTextView.setVisibility(GONE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Resources res = getResources();
		View view = getChildAt(0);
		// Default height from a dimension resource, converted by ScaledViewUtils into screen
		// pixels.
		int defaultHeight = Math.round(scaleUtils.sizeResPxToScreenPx(res.getDimension(
				R.dimen.text_input_height)));

		// Use the default height unless the parent requires an exact or a smaller height
		int childHeightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int childHeightMeasureSpecValue = MeasureSpec.getSize(heightMeasureSpec);
		int childHeight;
		// With a default of 48 px: EXACTLY 60 gives 60, AT_MOST 40 gives 40, AT_MOST 100 gives 48,
		// UNSPECIFIED gives 48.
		if (childHeightMeasureSpecMode == MeasureSpec.EXACTLY ||
				(childHeightMeasureSpecMode == MeasureSpec.AT_MOST &&
						defaultHeight >= childHeightMeasureSpecValue))
		{
			childHeight = childHeightMeasureSpecValue;
		} else {
			childHeight = defaultHeight;
		}
		// First pass with no width yields the child's own measured width, which sets the desired
		// width below.
		ViewUtils.measureView(view, null, childHeight);

		int desiredWidth = view.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
		int widthMeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthMeasureSpecValue = MeasureSpec.getSize(widthMeasureSpec);
		int width;
		// Example: child 200 px with padding 10 and 10 desires 220; AT_MOST 180 gives 180 and a
		// child width of 160, AT_MOST 300 gives 220.
		if (widthMeasureSpecMode == MeasureSpec.EXACTLY ||
				(widthMeasureSpecMode == MeasureSpec.AT_MOST &&
						desiredWidth >= widthMeasureSpecValue))
		{
			width = widthMeasureSpecValue;
		} else {
			width = desiredWidth;
		}
		int childWidth = width - getPaddingLeft() - getPaddingRight();

		// Second pass fixes the child to the final inner width; when padding exceeds the width the
		// value is clamped to 0.
		ViewUtils.measureView(view, childWidth >= 0 ? childWidth : 0, childHeight);

		// The measured height is the child's height alone; vertical padding is not added.
		setMeasuredDimension(width, childHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChildAt(0);
		// The child is positioned at the left padding and at top 0, consistent with onMeasure
		// adding no vertical padding.
		child.layout(getPaddingLeft(), 0, child.getMeasuredWidth(),
				child.getMeasuredHeight());
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();

		// Save the state of the EditText
		Parcelable editState = editText.onSaveInstanceState();
		// Stored in a Bundle so the EditText's state can ride along with the superclass state in
		// one SavedState.
		bundle.putParcelable(STATE_KEY_EDIT_STATE, editState);

		return new SavedState(superState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A state not produced by onSaveInstanceState is handed unchanged to the superclass.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState savedState = (SavedState)state;
		// The unwrapped superclass state must go to super so the ViewGroup restores its own part
		// before the EditText is restored.
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();

		// Restore the state of the EditText
		Parcelable editState = bundle.getParcelable(STATE_KEY_EDIT_STATE);
		editText.onRestoreInstanceState(editState);
	}

	private static class SavedStateCreator
			implements Parcelable.Creator<SavedState>
	{
		@Override
		public SavedState createFromParcel(Parcel in) {
			return new SavedState(in);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	}

	private static class SavedState extends View.BaseSavedState {
		/**
		 * The Parcelable mechanism looks up this public static CREATOR field to rebuild SavedState
		 * from a parcel.
		 */
		public static final SavedStateCreator CREATOR = new SavedStateCreator();

		private Bundle bundle;

		public SavedState(Parcelable superState, Bundle bundle) {
			super(superState);
			this.bundle = bundle;
		}

		public SavedState(Parcel in) {
			super(in);
			// Reads the bundle after the superclass fields, in the order writeToParcel writes
			// them; the class loader lets the bundle unmarshal the EditText's Parcelable state.
			bundle = in.readBundle(getClass().getClassLoader());
		}

		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// The bundle is written after the superclass state, the order the Parcel constructor
			// reads it back.
			out.writeBundle(bundle);
		}
	}
}
