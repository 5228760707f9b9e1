package nl.zalleren.activitycoach.zgtdiameter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.zalleren.activitycoach.zgtdiameter.R;

/**
 * A view which displays a notification to the user with an icon and a text.
 */
public class ZGTDiameterNotificationView extends FrameLayout {
	private ImageView iconView;
	private TextView textView;

	public ZGTDiameterNotificationView(Context context) {
		super(context);
		init(context, null);
	}

	public ZGTDiameterNotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ZGTDiameterNotificationView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(
				R.layout.view_zgtdiameter_notification, this, false);
		// Inflated with attachToRoot false, so the root is added here once.
		addView(root);
		iconView = (ImageView)root.findViewById(R.id.icon);
		textView = (TextView)root.findViewById(R.id.text);
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.ZGTDiameterNotificationView, 0, 0);
			// index 1: icon, index 0: text
			iconView.setImageDrawable(a.getDrawable(1));
			CharSequence text = a.getText(0);
			if (text != null) {
				textView.setText(text);
			}
			a.recycle();
		}
	}

	/**
	 * Returns the icon of this view.
	 */
	public Drawable getIcon() {
		// Reads from the inner view, so values set from XML attributes are returned too.
		return iconView.getDrawable();
	}

	/**
	 * Sets the icon of this view.
	 */
	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
		iconView.invalidate();
	}

	/**
	 * Returns the text of this view.
	 */
	public CharSequence getText() {
		return textView.getText();
	}

	/**
	 * Sets the text of this view.
	 */
	public void setText(CharSequence text) {
		textView.setText(text);
		textView.invalidate();
	}
}
