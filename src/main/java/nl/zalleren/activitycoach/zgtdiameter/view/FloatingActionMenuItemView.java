/*
 * Inflates a title and icon layout into a scaled frame. When constructed from XML, it fills them
 * from styled attributes. Otherwise FloatingActionMenu fills them through the setters when items
 * are added in code.
 */
package nl.zalleren.activitycoach.zgtdiameter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.zgtdiameter.R;

/**
 * A view shown in {@link FloatingActionMenu} representing a single menu item.
 */
public class FloatingActionMenuItemView extends ScaledFrameLayout {
	private TextView titleView;
	private ImageView iconView;

	public FloatingActionMenuItemView(Context context) {
		super(context);
		init(context, null);
	}

	public FloatingActionMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public FloatingActionMenuItemView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_floating_action_menu_item, this,
				false);
		titleView = (TextView)view.findViewById(R.id.title);
		iconView = (ImageView)view.findViewById(R.id.icon);
		addView(view);

		// The code-only constructor passes null, so no styled attributes are read and the layout's
		// own title and icon stay until the setters are used.
		if (attrs == null) return;

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.FloatingActionMenuItemView, 0, 0);
		// styleable index 0: icon, index 1: title
		iconView.setImageDrawable(typedArray.getDrawable(0));
		// A title is only applied when the attribute is present, so the layout's text survives.
		// The icon line above runs unconditionally, so a missing icon attribute replaces the
		// layout's drawable with null.
		CharSequence title = typedArray.getText(1);
		if (title != null) titleView.setText(title);
		// The TypedArray goes back to the pool here and must not be read after this call.
		typedArray.recycle();
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
		titleView.invalidate();
	}

	public CharSequence getTitle() {
		return titleView.getText();
	}

	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
		iconView.invalidate();
	}

	public Drawable getIcon() {
		return iconView.getDrawable();
	}
}
