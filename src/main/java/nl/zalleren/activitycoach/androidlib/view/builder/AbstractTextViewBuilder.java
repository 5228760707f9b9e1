/*
 * Extends the generic builder with text-view setters for text color and font. Each setter changes
 * the wrapped view and returns the builder cast to its concrete type, so calls can be chained.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.graphics.Typeface;
import android.widget.TextView;

public abstract class AbstractTextViewBuilder<V extends TextView,
		B extends AbstractTextViewBuilder<?, ?>> extends
		GenericViewBuilder<V, B> {
	/**
	 * Kept here as well because the superclass stores its own copies in private fields.
	 */
	private V view;
	private Class<B> builderClass;

	protected AbstractTextViewBuilder(V view, Class<B> builderClass) {
		super(view, builderClass);
		this.view = view;
		this.builderClass = builderClass;
	}

	/**
	 * A resource ID yields a color state list, so the text color can vary by view state; a name
	 * yields one project color for all states.
	 */
	public B setTextColorResource(int colorResId) {
		view.setTextColor(getColorStateList(colorResId));
		return builderClass.cast(this);
	}

	public B setTextColorResource(String colorResName) {
		view.setTextColor(getColor(colorResName));
		return builderClass.cast(this);
	}

	public B setFontResource(int fontResId) {
		view.setTypeface(getFont(fontResId), Typeface.NORMAL);
		return builderClass.cast(this);
	}
}
