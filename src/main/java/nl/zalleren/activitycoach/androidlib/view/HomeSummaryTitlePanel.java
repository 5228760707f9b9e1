/*
 * Title variant of the summary panel: it inflates its own layout with a GoalCircleView and a
 * single text view for the module name. The drawable, progress and animation calls forward to the
 * circle, and the name calls forward to the text view. The children are found once in init, so the
 * layout must provide the goal_circle and module_name ids.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;

/**
 * A title panel showing a module name with its goal progress.
 */
public class HomeSummaryTitlePanel extends ScaledFrameLayout {
    private GoalCircleView goalCircleView;
    private TextView moduleNameView;

    public HomeSummaryTitlePanel(Context context) {
        super(context);
        init(context, null);
    }

    public HomeSummaryTitlePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HomeSummaryTitlePanel(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The panel itself supplies layout params for the inflated root, which is then added as
        // its only child.
        View layout = inflater.inflate(R.layout.view_home_summary_title_panel,
                this, false);
        addView(layout);

        // These references are fixed after init; the accessors below rely on them being non-null.
        goalCircleView = layout.findViewById(R.id.goal_circle);
        moduleNameView = layout.findViewById(R.id.module_name);

        // Read from attributes
        if (attrs == null) return;
        // The only attribute handled is android:drawable, passed on as the circle's icon.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HomeSummaryTitlePanel, 0, 0);
        for (int i=0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.HomeSummaryTitlePanel_android_drawable) {
                goalCircleView.setDrawable(a.getDrawable(attr));
            }
        }
        a.recycle();
    }

    public Drawable getDrawable() {
        return goalCircleView.getDrawable();
    }

    public void setDrawable(Drawable drawable) {
        goalCircleView.setDrawable(drawable);
        goalCircleView.invalidate();
    }

    public float getGoalProgress() {
        return goalCircleView.getGoalProgress();
    }

    public void setGoalProgress(float progress) {
        goalCircleView.setGoalProgress(progress);
        goalCircleView.invalidate();
    }

    /**
     * Starts the circle's grow-in animation from empty to its current progress.
     */
    public void startAnimation() {
        goalCircleView.startAnimation();
    }

    public void stopAnimation() {
        goalCircleView.stopAnimation();
    }

    public CharSequence getModuleName() {
        return moduleNameView.getText();
    }

    public void setModuleName(CharSequence moduleName) {
        moduleNameView.setText(moduleName);
        moduleNameView.invalidate();
    }
}
