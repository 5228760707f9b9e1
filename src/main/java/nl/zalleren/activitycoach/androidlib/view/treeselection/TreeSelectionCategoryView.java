/*
 * A highlighted list row that shows the resolved label of one tree-selection category and keeps
 * that category so callers can read it back from the view.
 */
package nl.zalleren.activitycoach.androidlib.view.treeselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.view.RoundedListItemView;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionCategory;

public class TreeSelectionCategoryView extends RoundedListItemView {
    private TreeSelectionCategory category = null;
    private TextView textView;

    public TreeSelectionCategoryView(Context context) {
        super(context);
        init(context);
    }

    public TreeSelectionCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_tree_selection_category, this, true);
        textView = (TextView) findViewById(R.id.text);
        // Every category row is set to highlighted once, when it is built.
        setHighlight(true);
    }

    public TreeSelectionCategory getCategory() {
        // Null until setCategory has been called.
        return category;
    }

    /**
     * Both arguments are dereferenced, so neither may be null. The label is found by looking up
     * the category's text resource id through the resolver.
     */
    public void setCategory(TreeSelectionCategory category,
            StringResourceResolver resolver) {
        this.category = category;
        textView.setText(resolver.resolve(category.getTextResourceId()));
        textView.invalidate();
    }
}
