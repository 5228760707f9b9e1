/*
 * Builds a horizontal summary row inside a frame, with sizes and margins given in scaled units
 * through the view builders. The row holds an icon on the left, a vertical column with a name line
 * and a progress line, and a fixed tinted icon on the right. Every constructor runs init, which
 * builds all child views and then reads the HomeSummaryPanel drawable attribute into the left
 * icon, but only when XML attributes are given. The public getters and setters only read or write
 * the three child views kept in fields, so they rely on init having run first.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class SimplifiedHomeSummaryPanel extends ScaledFrameLayout {
	private ImageView iconView;
	private ScaledTextView moduleNameView;
	private ScaledTextView moduleProgressView;

	public SimplifiedHomeSummaryPanel(Context context) {
		super(context);
		init(context, null);
	}

	public SimplifiedHomeSummaryPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SimplifiedHomeSummaryPanel(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// The row fills the parent's width and is 90 scaled units tall; the builder's
		// ScaledViewUtils then load the background from a raw resource.
		LinearLayoutBuilder layoutBuilder = LinearLayoutBuilder
				.createHorizontal(context, false)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 90f);
		ScaledViewUtils scaleUtils = layoutBuilder.getScaleUtils();
		ScaledLinearLayout layout = layoutBuilder.getView();
		layout.setBackground(scaleUtils.getScaledDrawable(
				R.raw.bg_simplified_home_summary_panel));
		addView(layout);

		iconView = ImageViewBuilder.create(context)
				.setScaledSize(71f, 71f)
				.setScaledMargin(14f, 0f, 0f, 0f)
				.setLayoutGravity(Gravity.CENTER_VERTICAL)
				.getView();
		layoutBuilder.addView(iconView);

		// A width of 0 with weight 1 gives the text column all the row width left after the two
		// fixed-size icons and their margins, so the right icon stays in place whatever the text
		// length.
		LinearLayoutBuilder textLayoutBuilder = LinearLayoutBuilder
				.createVertical(context)
				.setSize(0, ViewBuilder.WRAP_CONTENT)
				.setScaledMargin(8f, 0f, 0f, 0f)
				.setWeight(1f);
		layoutBuilder.addView(textLayoutBuilder.getView());

		moduleNameView = (ScaledTextView)TextViewBuilder.create(context)
				.setSizeMatchWrap()
				.setFontResource(R.font.oswald_regular)
				.setTextColorResource(R.color.text_default)
				.setScaledMargin(0f, 12f, 0f, 0f)
				.getView();
		moduleNameView.setScaledTextSize(22f);
		textLayoutBuilder.addView(moduleNameView);

		// The negative top margin of -5 pulls the progress line up closer to the name line above
		// it.
		moduleProgressView = (ScaledTextView)TextViewBuilder
				.create(context)
				.setSizeMatchWrap()
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource(R.color.text_default)
				.setScaledMargin(0f, -5f, 0f, 0f)
				.getView();
		moduleProgressView.setScaledTextSize(22f);
		textLayoutBuilder.addView(moduleProgressView);

		// This trailing icon is kept in no field, so nothing after init can change it; its tint is
		// a fixed ARGB colour.
		layoutBuilder.addView(ImageViewBuilder.create(context)
				.setScaledSize(32f, 32f)
				.setScaledMargin(9f, 0f, 9f, 0f)
				.setLayoutGravity(Gravity.CENTER_VERTICAL)
				.setImageResource(R.drawable.icon_summary_open)
				.setImageTint(0xffdcdcde)
				.getView());

		// With no XML attributes, as from the one-argument constructor, there is nothing to read,
		// and the left icon stays empty until setDrawable is called.
		if (attrs == null) {
			return;
		}

		// Looping over getIndexCount and getIndex visits only attributes that are actually set, so
		// an absent drawable attribute leaves the icon as it is; recycle must come after the last
		// read.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.HomeSummaryPanel, 0, 0);
		for (int n = 0; n < typedArray.getIndexCount(); n++) {
			int attrIndex = typedArray.getIndex(n);
			if (attrIndex == R.styleable.HomeSummaryPanel_android_drawable) {
				iconView.setImageDrawable(typedArray.getDrawable(attrIndex));
			}
		}
		typedArray.recycle();
	}

	/**
	 * Returns the icon drawable.
	 */
	public Drawable getDrawable() {
		return iconView.getDrawable();
	}

	/**
	 * Sets the icon drawable.
	 */
	public void setDrawable(Drawable drawable) {
		iconView.setImageDrawable(drawable);
		iconView.invalidate();
	}

	/**
	 * Returns the module name.
	 */
	public CharSequence getModuleName() {
		return moduleNameView.getText();
	}

	/**
	 * Sets the module name.
	 */
	public void setModuleName(CharSequence text) {
		moduleNameView.setText(text);
		moduleNameView.invalidate();
	}

	/**
	 * Returns the module progress text.
	 */
	public CharSequence getProgressText() {
		return moduleProgressView.getText();
	}

	/**
	 * Sets the module progress text.
	 */
	public void setProgressText(CharSequence text) {
		moduleProgressView.setText(text);
		moduleProgressView.invalidate();
	}
}
