/*
 * A selectable list row for a predefined tree-selection item, whose label is looked up by resource
 * id through a resolver. Checking its radio button, either by a tap anywhere on the row or through
 * setChecked, reports the row to the check listener. There is no delete control.
 */
package nl.zalleren.activitycoach.androidlib.view.treeselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFixedItem;

public class TreeSelectionFixedItemView extends TreeSelectionItemView {
    /**
     * Optional; while it is null, checking the row notifies nobody.
     */
    private OnCheckListener onCheckListener = null;
    private TreeSelectionFixedItem item = null;

    private RadioButton radioButton;
    private TextView textView;

    public TreeSelectionFixedItemView(Context context) {
        super(context);
        init(context);
    }

    public TreeSelectionFixedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_tree_selection_fixed_item, this, true);
        radioButton = (RadioButton) findViewById(
                R.id.tree_selection_fixed_item_radio);
        textView = (TextView) findViewById(R.id.tree_selection_fixed_item_text);
        radioButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                            boolean b) {
                        TreeSelectionFixedItemView.this
                                .onCheckedChanged(b);
                    }
                });
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    @Override
    public TreeSelectionFixedItem getItem() {
        return item;
    }

    public void setItem(TreeSelectionFixedItem item,
            StringResourceResolver resolver) {
        this.item = item;
        // item and resolver are both dereferenced and must not be null.
        textView.setText(resolver.resolve(item.getTextResourceId()));
        textView.invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // When this changes the state, the checked-change listener runs too, so setChecked(true)
        // on an unchecked row also calls onCheck.
        radioButton.setChecked(checked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The superclass handles the event first, and its result is the one returned; the radio
        // button only receives a copy.
        boolean result = super.onTouchEvent(e);
        // Forward touch events to the radio button
        if (Arrays.asList(new Integer[]{MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_EXIT, MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_UP})
                .contains(e.getAction())) {
            // Placing the copy at 0, 0 keeps it inside the radio button's bounds, so a down and an
            // up on the row toggle the button as if it were tapped. The action is boxed and
            // compared by value against the listed actions.
            MotionEvent event = MotionEvent.obtain(e.getDownTime(),
                    e.getEventTime(), e.getAction(), 0f,
                    0f, e.getMetaState());
            radioButton.dispatchTouchEvent(event);
            // Returns the obtained copy to the event pool.
            event.recycle();
        }
        return result;
    }

    private void onCheckedChanged(boolean checked) {
        // Unchecking is not reported.
        if (checked) {
            if (onCheckListener != null) {
                onCheckListener.onCheck(this);
            }
        }
    }

    public static interface OnCheckListener {
        void onCheck(TreeSelectionFixedItemView view);
    }
}
