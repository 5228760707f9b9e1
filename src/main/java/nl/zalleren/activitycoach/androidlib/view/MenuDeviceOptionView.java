package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A simple view with an icon, a text and a description. Intended for use in a settings option
 * list element.
 */
public class MenuDeviceOptionView extends FrameLayout {

    private ImageView iconView;
    private TextView actionTextView;
    private TextView detailTextView;

    /**
     * Only a Context constructor exists, so this view is created in code and cannot be declared in
     * layout XML.
     */
    public MenuDeviceOptionView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        addView(inflater.inflate(R.layout.menu_device_option, this, false));
        iconView = findViewById(R.id.icon);
        actionTextView = findViewById(R.id.action_text);
        detailTextView = findViewById(R.id.detail_text);
    }

    /**
     * Returns the icon.
     *
     * @return the icon
     */
    public Drawable getIcon() {
        return iconView.getDrawable();
    }

    /**
     * Sets the icon. Specify null for a blank icon.
     *
     * @param icon the icon
     */
    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.invalidate();
    }

    /**
     * Returns the action text. The action text describes what the action does.
     *
     * @return the action text
     */
    public String getActionText() {
        // Converts the CharSequence to a String, so any styling spans are dropped.
        return actionTextView.getText().toString();
    }

    /**
     * Sets the action text. The action text describes what the action does.
     *
     * @param text the action text
     */
    public void setActionText(String text) {
        actionTextView.setText(text);
        actionTextView.invalidate();
    }

    /**
     * Returns the optional detail text.
     *
     * @return the optional detail text
     */
    public String getDetailText() {
        return detailTextView.getText().toString();
    }

    /**
     * Sets the optional detail text. Specify an empty string for no detail text.
     *
     * @param text the optional detail text
     */
    public void setDetailText(String text) {
        // text must not be null, because isEmpty() is called on it. Use "" for no detail text.
        detailTextView.setText(text);
        detailTextView.invalidate();
        // GONE rather than INVISIBLE, so an empty detail takes no space.
        detailTextView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
