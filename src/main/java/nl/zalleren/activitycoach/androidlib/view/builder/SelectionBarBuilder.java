/*
 * Wraps a newly made ScaledSelectionBar in a fluent builder and offers one style that sets the
 * bar's height, stroke width, label text size and label base from fixed sizes converted through
 * ScaledViewUtils.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledSelectionBar;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class SelectionBarBuilder extends GenericViewBuilder<ScaledSelectionBar,
		SelectionBarBuilder> {
	public static Style STYLE_SIMPLIFIED = SelectionBarBuilder::applySimplified;

	private SelectionBarBuilder(ScaledSelectionBar view) {
		super(view, SelectionBarBuilder.class);
	}

	public static SelectionBarBuilder create(Context context) {
		ScaledSelectionBar view = new ScaledSelectionBar(context);
		return new SelectionBarBuilder(view);
	}

	/**
	 * Casts the builder to SelectionBarBuilder, so this style works only on this builder type; any
	 * other builder type throws ClassCastException. Only the bar height is rounded to whole
	 * pixels, while the other three sizes are passed on as floats.
	 */
	private static void applySimplified(GenericViewBuilder<?, ?> builder) {
		ScaledSelectionBar view = ((SelectionBarBuilder)builder).getView();
		Context context = view.getContext();
		ScaledViewUtils utils = new ScaledViewUtils(context);

		view.setBarHeight(Math.round(utils.sizeScaledToPx(34f)));
		view.setBarStrokeWidth(utils.sizeScaledToPx(0.75f));
		view.setLabelTextSize(utils.sizeScaledToPx(19f));
		view.setLabelBase(utils.sizeScaledToPx(26f));
	}
}
