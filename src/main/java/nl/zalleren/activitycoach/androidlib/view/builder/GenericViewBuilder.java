package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * Fluent base builder. Every setter returns builderClass.cast(this), so B must be the class of the
 * actual instance or the cast fails.
 */
public class GenericViewBuilder<V extends View, B extends GenericViewBuilder<?,
		?>> {
	public static interface Style {
		public void apply(GenericViewBuilder<?, ?> builder);
	}

	/**
	 * Value for setSize to set the width/height to the parent size.
	 */
	public static int MATCH_PARENT = -1;

	/**
	 * Value for setSize to set the width/height to the view content size.
	 */
	public static int WRAP_CONTENT = -2;

	private V view;
	private Class<B> builderClass;
	private Context context;
	private Resources res;
	private ScaledViewUtils scaleUtils;
	
	public GenericViewBuilder(V view, Class<B> builderClass) {
		this.view = view;
		this.builderClass = builderClass;
		this.context = view.getContext();
		this.res = context.getResources();
		this.scaleUtils = new ScaledViewUtils(context);
	}

	public V getView() {
		return view;
	}

	public ScaledViewUtils getScaleUtils() {
		return scaleUtils;
	}

	/**
	 * Changes the width and height of the view, setting the layout parameters.
	 * 
	 * @param width the width, as scaled size, or one of the values {@link
	 * ViewBuilder#MATCH_PARENT}, {@link ViewBuilder#WRAP_CONTENT}
	 * @param height the height, as scaled size, or one of the values {@link
	 * ViewBuilder#MATCH_PARENT}, {@link ViewBuilder#WRAP_CONTENT}
	 * @return this instance
	 */
	public B setScaledSize(float width, float height) {
		int wPixels, hPixels;
		// Only positive values are scaled. Zero and negatives pass through, so -1 and -2 stay
		// MATCH_PARENT and WRAP_CONTENT, and 0 stays 0.
		if (width > 0f) {
			wPixels = Math.round(scaleUtils.sizeScaledToResPx(width));
			// A tiny positive size such as 0.3 pixels would round to 0, so it is raised to 1 pixel
			// to keep it from reading as zero.
			if (wPixels == 0) wPixels = 1;
		} else {
			wPixels = Math.round(width);
		}
		if (height > 0f) {
			hPixels = Math.round(scaleUtils.sizeScaledToResPx(height));
			if (hPixels == 0) hPixels = 1;
		} else {
			hPixels = Math.round(height);
		}
		return setSize(wPixels, hPixels);
	}

	/**
	 * Changes the width and height of the view, setting the layout parameters.
	 * 
	 * @param width the width, in pixels, or one of the values {@link
	 * #MATCH_PARENT}, {@link #WRAP_CONTENT}
	 * @param height the height, in pixels, or one of the values {@link
	 * #MATCH_PARENT}, {@link #WRAP_CONTENT}
	 * @return this instance
	 */
	public B setSize(int width, int height) {
		// Parameters are created on demand and changed in place, so later setters see the same
		// object.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		return builderClass.cast(this);
	}

	/**
	 * Changes the width and height of the view to {@link #MATCH_PARENT}.
	 * 
	 * @return this instance
	 */
	public B setSizeMatchMatch() {
		return setSize(MATCH_PARENT, MATCH_PARENT);
	}

	/**
	 * Changes the width and height of the view to {@link #MATCH_PARENT} and
	 * {@link #WRAP_CONTENT}, respectively.
	 * 
	 * @return this instance
	 */
	public B setSizeMatchWrap() {
		return setSize(MATCH_PARENT, WRAP_CONTENT);
	}

	/**
	 * Changes the width and height of the view to {@link #WRAP_CONTENT}.
	 * 
	 * @return this instance
	 */
	public B setSizeWrapWrap() {
		return setSize(WRAP_CONTENT, WRAP_CONTENT);
	}

	/**
	 * Weight and gravity need LinearLayout parameters, so any existing parameters are converted to
	 * them here.
	 */
	public B setWeight(float weight) {
		LinearLayout.LayoutParams params = getLinearLayoutParams();
		params.weight = weight;
		return builderClass.cast(this);
	}

	public B setLayoutGravity(int gravity) {
		LinearLayout.LayoutParams params = getLinearLayoutParams();
		params.gravity = gravity;
		return builderClass.cast(this);
	}

	public B setScaledMargin(float left, float top, float right, float bottom) {
		ViewGroup.MarginLayoutParams params = getMarginLayoutParams();
		// Margins go through sizeScaledToResPx, like sizes, while padding uses sizeScaledToPx.
		params.leftMargin = Math.round(scaleUtils.sizeScaledToResPx(left));
		params.topMargin = Math.round(scaleUtils.sizeScaledToResPx(top));
		params.rightMargin = Math.round(scaleUtils.sizeScaledToResPx(right));
		params.bottomMargin = Math.round(scaleUtils.sizeScaledToResPx(bottom));
		return builderClass.cast(this);
	}

	/**
	 * A new view has no parameters. They start at 0 by 0 with margins, and setSize then overwrites
	 * width and height.
	 */
	private ViewGroup.LayoutParams getLayoutParams() {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			return params;
		}
		params = new ViewGroup.MarginLayoutParams(0, 0);
		view.setLayoutParams(params);
		return params;
	}

	private ViewGroup.MarginLayoutParams getMarginLayoutParams() {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			ViewGroup.MarginLayoutParams marginParams =
					new ViewGroup.MarginLayoutParams(0, 0);
			view.setLayoutParams(marginParams);
			return marginParams;
		}
		
		if (params instanceof ViewGroup.MarginLayoutParams) {
			return (ViewGroup.MarginLayoutParams)params;
		}
		
		// Plain parameters are wrapped in margin parameters, which keeps their width and height.
		ViewGroup.MarginLayoutParams margins =
				new ViewGroup.MarginLayoutParams(params);
		view.setLayoutParams(margins);
		return margins;
	}

	/**
	 * A new LinearLayout.LayoutParams starts at 0 by 0, so call setSize as well.
	 */
	private LinearLayout.LayoutParams getLinearLayoutParams() {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			LinearLayout.LayoutParams linearParams =
					new LinearLayout.LayoutParams(0, 0);
			view.setLayoutParams(linearParams);
			return linearParams;
		}
		
		if (params instanceof LinearLayout.LayoutParams) {
			return (LinearLayout.LayoutParams)params;
		}
		
		// Checked before the plain case so that existing margins are carried over into the new
		// parameters.
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins =
					(ViewGroup.MarginLayoutParams)params;
			LinearLayout.LayoutParams linearParams =
					new LinearLayout.LayoutParams(margins);
			view.setLayoutParams(linearParams);
			return linearParams;
		}
		
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				params);
		view.setLayoutParams(linearParams);
		return linearParams;
	}

	/**
	 * Makes the view a page root: full size, white background, clickable and
	 * focusable.
	 *
	 * @return this instance
	 */
	public B setPageRoot() {
		// A clickable page root takes touches itself, so they do not fall through to views
		// underneath it.
		setSizeMatchMatch();
		setBackgroundWhite();
		view.setClickable(true);
		view.setFocusable(true);
		return builderClass.cast(this);
	}

	/**
	 * Sets the padding for the view.
	 *
	 * @param left the padding to the left of the view content, as scaled size
	 * @param top the padding to the top of the view content, as scaled size
	 * @param right the padding to the right of the view content, as scaled
	 * size
	 * @param bottom the padding to the bottom of the view content, as scaled
	 * size
	 * @return this instance
	 */
	public B setScaledPadding(float left, float top, float right, float bottom) {
		view.setPadding(
				Math.round(scaleUtils.sizeScaledToPx(left)),
				Math.round(scaleUtils.sizeScaledToPx(top)),
				Math.round(scaleUtils.sizeScaledToPx(right)),
				Math.round(scaleUtils.sizeScaledToPx(bottom)));
		return builderClass.cast(this);
	}

	/**
	 * Sets the background tint.
	 *
	 * @param colors the color spec to apply to the background, for any state
	 * @return this instance
	 */
	public B setBackgroundTint(int colors) {
		setBackgroundTint(ColorStateList.valueOf(colors));
		return builderClass.cast(this);
	}

	/**
	 * Sets the background tint.
	 *
	 * @param colors the color spec to apply to the background for each state
	 * @return this instance
	 */
	public B setBackgroundTint(ColorStateList colors) {
		view.setBackgroundTintList(colors);
		// SRC_IN keeps the background's alpha shape and replaces its colours with the tint.
		view.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
		return builderClass.cast(this);
	}

	public B setBackgroundTintResource(int colorResId) {
		setBackgroundTint(getColorStateList(colorResId));
		return builderClass.cast(this);
	}

	public B setBackgroundTintResource(String colorResName) {
		setBackgroundTint(getColor(colorResName));
		return builderClass.cast(this);
	}

	/**
	 * Sets the background to white (#ffffff).
	 *
	 * @return this instance
	 */
	public B setBackgroundWhite() {
		view.setBackgroundColor(Color.WHITE);
		return builderClass.cast(this);
	}

	/**
	 * Sets the background to the project color "background_tinted".
	 *
	 * @return this instance
	 */
	public B setBackgroundTinted() {
		view.setBackgroundColor(getColor("background_tinted"));
		return builderClass.cast(this);
	}

	/**
	 * The style gets this builder and casts it to its own builder type, so it must match.
	 */
	public B applyStyle(GenericViewBuilder.Style style) {
		style.apply(this);
		return builderClass.cast(this);
	}

	public float getScaledDim(int dimenResId) {
		// getDimension returns pixels for the current density. This turns them into scaled units
		// for the setScaled methods.
		return scaleUtils.sizeResPxToScaled(res.getDimension(dimenResId));
	}

	public int getColor(int colorResId) {
		return ContextCompat.getColor(context, colorResId);
	}

	public int getColor(String colorResName) {
		return ProjectViewUtils.getProjectColor(context, colorResName);
	}

	public ColorStateList getColorStateList(int colorResId) {
		return ContextCompat.getColorStateList(context, colorResId);
	}

	public Drawable getDrawable(int drawableResId) {
		return ContextCompat.getDrawable(context, drawableResId);
	}

	public Drawable getDrawable(String drawableResName) {
		return ProjectViewUtils.getProjectDrawable(context, drawableResName);
	}

	public Typeface getFont(int fontResId) {
		return ResourcesCompat.getFont(context, fontResId);
	}
}
