/*
 * Displays one entered activity as an icon, an activity name and a minute count. The count is
 * stored in a field and rendered through I18n, with a singular text for exactly one minute and a
 * formatted plural text for every other value. Construction fills the label for zero minutes. A
 * view declared in XML may also take its icon from a styled attribute.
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

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.zgtdiameter.R;

public class ZGTDiameterEnteredActivityView extends ScaledFrameLayout {
    private ImageView iconView;
    private TextView activityView;
    private TextView minutesView;
    /**
     * The last value passed to setMinutes. getMinutes returns this field and never parses the
     * label back.
     */
    private int minutes;

    public ZGTDiameterEnteredActivityView(Context context) {
        super(context);
        init(context, null);
    }

    public ZGTDiameterEnteredActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ZGTDiameterEnteredActivityView(Context context, AttributeSet attrs,
                                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(
                R.layout.view_zgtdiameter_entered_activity, this, false);
        addView(view);
        iconView = (ImageView)view.findViewById(R.id.icon);
        activityView = (TextView)view.findViewById(R.id.activity);
        minutesView = (TextView)view.findViewById(R.id.minutes);

        // The label is filled right away, so it is never blank. Zero takes the plural branch and
        // is formatted with 0.
        setMinutes(0);

        if (attrs == null) return;

        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ZGTDiameterEnteredActivityView, 0, 0);
        // Only attributes actually set in XML are visited, so a view without an icon attribute
        // keeps whatever drawable the layout defines.
        for (int i=0; i<array.getIndexCount(); i++) {
            int index = array.getIndex(i);
            // styleable index 0: icon
            if (index == 0) {
                setIcon(array.getDrawable(index));
            }
        }
        array.recycle();
    }

    public Drawable getIcon() {
        return iconView.getDrawable();
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.invalidate();
    }

    public CharSequence getActivity() {
        return activityView.getText();
    }

    public void setActivity(CharSequence activity) {
        activityView.setText(activity);
        activityView.invalidate();
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
        Context context = this.getContext();
        String text;
        // Only exactly 1 uses the singular text, which is not formatted. Any other value,
        // including 0 or a negative number, is passed to String.format on the plural text; for
        // example, 5 formats that text with 5.
        if (minutes == 1) {
            text = I18n.ts(context, "project_zgtdiameter_minutes__sg");
            minutesView.setText(text);
        }
        else {
            String fmt = I18n.ts(context, "project_zgtdiameter_minutes__pl");
            text = String.format(fmt, minutes);
            minutesView.setText(text);
        }
        minutesView.invalidate();
    }
}
