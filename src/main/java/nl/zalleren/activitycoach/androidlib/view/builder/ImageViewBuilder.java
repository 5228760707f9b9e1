/*
 * Builds ImageView views and sets their image and tint from resource IDs or project resource
 * names. Unlike the generic setters, these return this directly because the builder type is fixed.
 * STYLE_BACK_BUTTON applies a fixed size, margins, tint and back icon, and expects an
 * ImageViewBuilder.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import nl.zalleren.activitycoach.androidlib.R;

public class ImageViewBuilder extends
		GenericViewBuilder<ImageView, ImageViewBuilder> {
	public static GenericViewBuilder.Style STYLE_BACK_BUTTON =
			ImageViewBuilder::applyBackButton;

	private ImageView view;

	private ImageViewBuilder(ImageView view) {
		super(view, ImageViewBuilder.class);
		this.view = view;
	}

	public static ImageViewBuilder create(Context context) {
		ImageView view = new ImageView(context);
		return new ImageViewBuilder(view);
	}

	public ImageViewBuilder setImageResource(int drawableResId) {
		view.setImageDrawable(getDrawable(drawableResId));
		return this;
	}

	public ImageViewBuilder setImageResource(String drawableResName) {
		view.setImageDrawable(getDrawable(drawableResName));
		return this;
	}

	public ImageViewBuilder setImageTint(int colors) {
		setImageTint(ColorStateList.valueOf(colors));
		return this;
	}

	/**
	 * SRC_IN keeps the image's alpha and replaces its colors with the tint.
	 */
	public ImageViewBuilder setImageTint(ColorStateList colors) {
		view.setImageTintList(colors);
		view.setImageTintMode(PorterDuff.Mode.SRC_IN);
		return this;
	}

	public ImageViewBuilder setImageTintResource(int colorResId) {
		setImageTint(getColorStateList(colorResId));
		return this;
	}

	public ImageViewBuilder setImageTintResource(String colorResName) {
		setImageTint(getColor(colorResName));
		return this;
	}

	/**
	 * Gives a 27 by 27 scaled icon with 12 scaled units of margin on every side, which makes the
	 * touch area 51 by 51 scaled units.
	 */
	private static void applyBackButton(GenericViewBuilder<?, ?> builder) {
		ImageViewBuilder imageBuilder = (ImageViewBuilder)builder;
		ImageView view = imageBuilder.getView();
		imageBuilder.setScaledSize(27, 27)
				.setScaledMargin(12, 12, 12, 12)
				.setImageTintResource("default_blue");
		view.setImageDrawable(imageBuilder.getDrawable(
				R.drawable.icon_top_back));
	}
}
