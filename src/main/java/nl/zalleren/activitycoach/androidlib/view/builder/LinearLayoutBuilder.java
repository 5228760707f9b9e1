/*
 * Builds horizontal or vertical ScaledLinearLayout containers and adds children to them. The
 * children's LinearLayout params from the generic builder's weight and gravity setters need no
 * conversion here, so addView passes each child straight to the layout.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;

public class LinearLayoutBuilder extends
		GenericViewBuilder<ScaledLinearLayout, LinearLayoutBuilder> {
	private ScaledLinearLayout view;
	
	public LinearLayoutBuilder(ScaledLinearLayout view) {
		super(view, LinearLayoutBuilder.class);
		this.view = view;
	}

	/**
	 * Baseline alignment is chosen only for horizontal layouts; the vertical factory leaves the
	 * view's default.
	 */
	public static LinearLayoutBuilder createHorizontal(Context context,
			boolean baselineAligned) {
		ScaledLinearLayout view = new ScaledLinearLayout(context);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setBaselineAligned(baselineAligned);
		return new LinearLayoutBuilder(view);
	}

	public static LinearLayoutBuilder createVertical(Context context) {
		ScaledLinearLayout view = new ScaledLinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		return new LinearLayoutBuilder(view);
	}

	public void addView(View child) {
		view.addView(child);
	}
}
