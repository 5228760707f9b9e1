/*
 * A list row for the tree-selection option that lets the user enter free text, showing its
 * resolved label beside a radio button. It has no listeners and does not forward touches. Its
 * radio button changes state only through setChecked or through taps on the button itself.
 */
package nl.zalleren.activitycoach.androidlib.view.treeselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFreeTextItem;

public class TreeSelectionFreeTextItemView extends TreeSelectionItemView {
    private TreeSelectionFreeTextItem item = null;

    private RadioButton radioButton;
    private TextView textView;

    public TreeSelectionFreeTextItemView(Context context) {
        super(context);
        init(context);
    }

    public TreeSelectionFreeTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_tree_selection_free_text_item, this,
                true);
        radioButton = (RadioButton) findViewById(
                R.id.tree_selection_free_text_item_radio);
        textView = (TextView) findViewById(
                R.id.tree_selection_free_text_item_text);
    }

    @Override
    public TreeSelectionFreeTextItem getItem() {
        // Null until setItem has been called.
        return item;
    }

    /**
     * item and resolver must not be null. The label is the resource text looked up by the item's
     * id.
     */
    public void setItem(TreeSelectionFreeTextItem item,
            StringResourceResolver resolver) {
        this.item = item;
        textView.setText(resolver.resolve(item.getTextResourceId()));
        textView.invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // Nothing inside this view observes the change.
        radioButton.setChecked(checked);
    }
}
