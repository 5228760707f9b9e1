package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * A simple view with an icon, a title, and optionally a caret. Intended for use in a settings
 * option list element.
 */
public class MenuSimpleOptionView extends FrameLayout {

    private View optionFrame;
    private ImageView iconView;
    private TextView titleView;
    private View caretView;

    /**
     * Only a Context constructor exists, so this view is created in code, not from layout XML.
     */
    public MenuSimpleOptionView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        View root = inflater.inflate(R.layout.menu_simple_option, this, false);
        addView(root);
        optionFrame = root.findViewById(R.id.option_frame);
        iconView = root.findViewById(R.id.icon);
        titleView = root.findViewById(R.id.title);
        caretView = root.findViewById(R.id.caret);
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
     * Background and caret follow whether a listener is set. Until this is first called, the frame
     * keeps the background from the layout.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);

        Context context = getContext();
        ScaledViewUtils drawUtils = new ScaledViewUtils(context);
        // No listener shows the content panel background and hides the caret. INVISIBLE keeps its
        // space, so the title does not shift.
        if (l == null) {
            Drawable bg = drawUtils.getScaledDrawable(R.raw.bg_settings_content_panel);
            optionFrame.setBackground(bg);
            optionFrame.invalidate();
            caretView.setVisibility(View.INVISIBLE);
        } else {
            // With a listener the item background is used and the caret is shown.
            Drawable bg = drawUtils.getScaledDrawable(R.raw.settings_menu_item_background);
            optionFrame.setBackground(bg);
            optionFrame.invalidate();
            caretView.setVisibility(View.VISIBLE);
        }
    }
}
