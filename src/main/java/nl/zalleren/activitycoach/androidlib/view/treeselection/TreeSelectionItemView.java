/*
 * Abstract base for the selectable rows of a tree selection. Each subclass exposes the model node
 * it shows and lets a caller set its checked state.
 */
package nl.zalleren.activitycoach.androidlib.view.treeselection;

import android.content.Context;
import android.util.AttributeSet;

import nl.zalleren.activitycoach.androidlib.view.RoundedListItemView;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionNode;

public abstract class TreeSelectionItemView extends RoundedListItemView {
    public TreeSelectionItemView(Context context) {
        super(context);
        init();
    }

    public TreeSelectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TreeSelectionItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Called from every constructor, so no item row animates its background on click.
        setAnimateBackgroundOnClick(false);
    }

    public abstract TreeSelectionNode getItem();

    public abstract void setChecked(boolean checked);
}
