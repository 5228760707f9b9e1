/*
 * Creates full-width, content-height BackgroundImage views whose drawable comes from a named
 * project drawable, white or tinted. The constructor is private, so the two factory methods are
 * the only way to get this builder.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.view.BackgroundImage;

public class BackgroundImageBuilder extends
		GenericViewBuilder<BackgroundImage, BackgroundImageBuilder> {
	private BackgroundImageBuilder(BackgroundImage view) {
		super(view, BackgroundImageBuilder.class);
	}

	public static BackgroundImageBuilder createWhite(Context context) {
		BackgroundImage view = new BackgroundImage(context);
		BackgroundImageBuilder builder = new BackgroundImageBuilder(view)
				.setSizeMatchWrap();
		// The drawable is looked up through the builder because it already holds the context and
		// the name-based resource lookup.
		view.setDrawable(builder.getDrawable("bg_illustration_white"));
		return builder;
	}

	public static BackgroundImageBuilder createTinted(Context context) {
		BackgroundImage view = new BackgroundImage(context);
		BackgroundImageBuilder builder = new BackgroundImageBuilder(view)
				.setSizeMatchWrap();
		view.setDrawable(builder.getDrawable("bg_illustration_tinted"));
		return builder;
	}
}
