/*
 * A selectable list row for a user-added tree-selection item, showing its text next to a radio
 * button and a delete control. Checking the radio button, either by tapping the row or through
 * setChecked, reports the row to the check listener. The delete control reports the row to the
 * delete listener. Taps anywhere on the row are copied to the radio button, so the whole row acts
 * as the button. The label is the item's own text, not a resolved resource.
 */
package nl.zalleren.activitycoach.androidlib.view.treeselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionCustomItem;

public class TreeSelectionCustomItemView extends TreeSelectionItemView {
    /**
     * Both listeners are optional, and their events are dropped while they are null.
     */
    private OnCheckListener onCheckListener = null;
    private OnDeleteListener onDeleteListener = null;
    private TreeSelectionCustomItem item = null;

    private RadioButton radioButton;
    private TextView textView;

    public TreeSelectionCustomItemView(Context context) {
        super(context);
        init(context);
    }

    public TreeSelectionCustomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_tree_selection_custom_item, this, true);
        radioButton = (RadioButton) findViewById(
                R.id.tree_selection_custom_item_radio);
        textView = (TextView) findViewById(R.id.tree_selection_custom_item_text);
        radioButton.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                            boolean b) {
                        TreeSelectionCustomItemView.this
                                .onCheckedChanged(b);
                    }
                });
        findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClick();
            }
        });
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    @Override
    public TreeSelectionCustomItem getItem() {
        return item;
    }

    public void setItem(TreeSelectionCustomItem item) {
        this.item = item;
        // The text is shown as stored, with no resource lookup; item must not be null.
        textView.setText(item.getText());
        textView.invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // A change of state here also runs the checked-change listener, so setChecked(true) on an
        // unchecked row notifies the check listener.
        radioButton.setChecked(checked);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = super.onTouchEvent(e);
        // Forward touch events to the radio button
        if (Arrays.asList(new Integer[]{MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_HOVER_ENTER,
                MotionEvent.ACTION_HOVER_EXIT, MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_UP})
                .contains(e.getAction())) {
            // The copy uses coordinates 0, 0, which lie inside the radio button's own bounds, so
            // the button treats a touch anywhere on the row as a touch on itself. Move events are
            // not in the list and are not forwarded.
            MotionEvent event = MotionEvent.obtain(e.getDownTime(),
                    e.getEventTime(), e.getAction(), 0f,
                    0f, e.getMetaState());
            radioButton.dispatchTouchEvent(event);
            // Obtained events come from a pool and must be recycled once dispatched.
            event.recycle();
        }
        return result;
    }

    private void onCheckedChanged(boolean checked) {
        // Only a change to checked is reported. Becoming unchecked raises nothing.
        if (checked) {
            if (onCheckListener != null) {
                onCheckListener.onCheck(this);
            }
        }
    }

    private void onDeleteClick() {
        if (onDeleteListener != null) {
            onDeleteListener.onDelete(this);
        }
    }

    public static interface OnCheckListener {
        void onCheck(TreeSelectionCustomItemView view);
    }

    public static interface OnDeleteListener {
        void onDelete(TreeSelectionCustomItemView view);
    }
}
