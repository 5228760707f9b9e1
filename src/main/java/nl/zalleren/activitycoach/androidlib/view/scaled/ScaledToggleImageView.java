package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ToggleImageView;

/**
 * ToggleImageView that sets the background XML drawable equal to {@link
 * ScaledButton}. It also reads the attribute <code>scaledBackground</code>,
 * which is a drawable resource that is scaled to the screen size.
 */
public class ScaledToggleImageView extends ToggleImageView {
	public ScaledToggleImageView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledToggleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledToggleImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Without attributes nothing is scaled, so a view built in code keeps the ToggleImageView
	 * defaults.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs == null) return;
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledToggleImageView, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attrIndex = a.getIndex(i);
			if (attrIndex ==
					R.styleable.ScaledToggleImageView_scaledBackground) {
				// The XML drawable is parsed again with its pixel sizes scaled to this screen.
				// Failures surface as a RuntimeException from the constructor.
				setBackground(scaleUtils.getScaledDrawable(
						a.getResourceId(attrIndex, 0)));
			}
		}
		a.recycle();
		scaleUtils.initScaledPadding(this, "ScaledToggleImageView", attrs);
		scaleUtils.initScaledMinSize(this, "ScaledToggleImageView", attrs);
	}
}
