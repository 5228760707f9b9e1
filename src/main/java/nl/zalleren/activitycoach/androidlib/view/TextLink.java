/*
 * Text view that always draws underlined text: init ORs the underline paint flag into the current
 * flags, so any flags set before are kept.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextLink extends AppCompatTextView {
	public TextLink(Context context) {
		super(context);
		init();
	}

	public TextLink(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextLink(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
}
