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
 * A simple view with an icon, a title, and optionally a value. Intended for use in a settings
 * option list element.
 */
public class MenuTitleValueOptionView extends FrameLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView valueView;

    /**
     * Only a Context constructor exists, so this view is created in code, not from layout XML.
     */
    public MenuTitleValueOptionView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        addView(inflater.inflate(R.layout.menu_titlevalue_option, this, false));
        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        valueView = findViewById(R.id.value);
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
     * Returns the title.
     *
     * @return the title
     */
    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Sets the title.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.invalidate();
    }

    /**
     * Returns the value. If there is no value, returns null.
     *
     * @return the value
     */
    public String getValue() {
        // GONE marks "no value", so this returns null after setValue(null) even if text remains.
        if (valueView.getVisibility() == View.GONE) return null;
        return valueView.getText().toString();
    }

    /**
     * Sets the value. Specify null to hide the value field.
     *
     * @param value the value
     */
    public void setValue(String value) {
        if (value == null) {
            valueView.setVisibility(View.GONE);
            // Clears the text so a hidden field holds no stale value.
            valueView.setText("");
        } else {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value);
            valueView.invalidate();
        }
    }
}
