/*
 * Builds ScaledFrameLayout containers and adds children to them. Because the generic builder's
 * gravity and weight setters give children LinearLayout params, addView converts those to
 * FrameLayout params before adding the child.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;

public class FrameLayoutBuilder extends
		GenericViewBuilder<ScaledFrameLayout, FrameLayoutBuilder> {
	private ScaledFrameLayout view;

	public FrameLayoutBuilder(ScaledFrameLayout view) {
		super(view, FrameLayoutBuilder.class);
		this.view = view;
	}

	public static FrameLayoutBuilder create(Context context) {
		ScaledFrameLayout view = new ScaledFrameLayout(context);
		return new FrameLayoutBuilder(view);
	}

	public void addView(View child) {
		// Convert LinearLayout.LayoutParams to FrameLayout.LayoutParams,
		// keeping the gravity.
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams linearParams =
					(LinearLayout.LayoutParams)params;
			FrameLayout.LayoutParams frameParams =
					new FrameLayout.LayoutParams(linearParams);
			frameParams.gravity = linearParams.gravity;
			child.setLayoutParams(frameParams);
		}

		view.addView(child);
	}
}
