/*
 * Wraps a plain View in the generic fluent builder; the blank-page helper returns a View that
 * fills its parent in both directions and has a white background.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;
import android.view.View;

public class ViewBuilder extends GenericViewBuilder<View,ViewBuilder> {
	public ViewBuilder(View view) {
		super(view, ViewBuilder.class);
	}

	public static ViewBuilder create(Context context) {
		View view = new View(context);
		return new ViewBuilder(view);
	}

	public static View createBlankPage(Context context) {
		ViewBuilder builder = create(context);
		builder.setSizeMatchMatch();
		builder.setBackgroundWhite();

		return builder.getView();
	}
}
