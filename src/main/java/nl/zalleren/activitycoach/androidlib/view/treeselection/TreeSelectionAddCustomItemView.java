/*
 * A list row with a text field and a button for entering a new custom item. While the user types,
 * the button stays enabled only if the trimmed text is non-empty. The button and the keyboard's
 * Done action both run the same submit step. That step hides the soft keyboard, empties the field
 * and hands the trimmed text to the registered listener. The view keeps no items itself, so adding
 * the entry to a list is left to the listener.
 */
package nl.zalleren.activitycoach.androidlib.view.treeselection;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.RoundedListItemView;

public class TreeSelectionAddCustomItemView extends RoundedListItemView {
    /**
     * Optional; while it is null, a submit still hides the keyboard and clears the field, but the
     * text is dropped.
     */
    private OnAddCustomItemListener onAddCustomItemListener = null;
    private EditText editText;
    private Button button;

    public TreeSelectionAddCustomItemView(Context context) {
        super(context);
        init(context);
    }

    public TreeSelectionAddCustomItemView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setOnAddCustomItemListener(
            OnAddCustomItemListener onAddCustomItemListener) {
        this.onAddCustomItemListener = onAddCustomItemListener;
    }

    private void init(Context context) {
        // The row's background does not animate on click, because the interaction happens in the
        // child field and button.
        setAnimateBackgroundOnClick(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(
                R.layout.view_tree_selection_add_custom_item, this, true);
        editText = (EditText) rootView.findViewById(
                R.id.tree_selection_add_custom_edit);
        button = (Button) rootView.findViewById(
                R.id.tree_selection_add_custom_button);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId,
                    KeyEvent event) {
                // Only Done submits. Because the submit result is returned, an empty field leaves
                // the action unconsumed, while a successful submit consumes it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return onOkClick();
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                onEditorTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkClick();
            }
        });
    }

    private void onEditorTextChanged() {
        // The text is trimmed, so a field holding only spaces, such as "  ", still disables the
        // button.
        String text = editText.getText().toString().trim();
        button.setEnabled(text.length() > 0);
    }

    private boolean onOkClick() {
        String text = editText.getText().toString().trim();
        if (text.trim().length() == 0) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        // Clearing the field fires the text watcher, which disables the button again because the
        // field is now empty.
        editText.getText().clear();
        if (onAddCustomItemListener != null) {
            // The listener gets the trimmed text, so " walk " arrives as "walk".
            onAddCustomItemListener.onAddCustomItem(this, text);
        }
        return true;
    }

    public static interface OnAddCustomItemListener {
        void onAddCustomItem(TreeSelectionAddCustomItemView view, String text);
    }
}
