package nl.zalleren.activitycoach.androidlib.view.treeselection;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.view.RoundedListItemView;
import nl.zalleren.activitycoach.androidlib.view.ViewClickHandler;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionCategory;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionCustomItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFixedItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFreeTextItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionModel;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionNode;

/**
 * A view to select items from a tree. The tree is defined as a {@link
 * TreeSelectionModel}, and the strings in the tree are stored as a list of
 * string resource identifiers. The identifiers are converted to strings using
 * a {@link StringResourceResolver}.
 * <p>
 * To show the tree view, first call {@link #setTree(TreeSelectionModel,
 * StringResourceResolver)}. The view can fire view events, which must be
 * handled in order for the tree view to work. See {@link #setOnTreeItemSelectListener(OnTreeItemSelectListener)} and {@link #setOnTreeSelectionCancelListener(OnTreeSelectionCancelListener)}.
 * New strings can be added by the user. These strings can be obtained from the tree.
 * The tree can be updated by the user. To receive updates to the tree, see {@link TreeSelectionView#setOnTreeChangeListener(OnTreeChangeListener)}.
 */
public class TreeSelectionView extends FrameLayout {
	/**
	 * Null until setTree; showPath, add and delete dereference it, so setTree must come before any
	 * interaction.
	 */
	private TreeSelectionModel tree = null;
	private StringResourceResolver strings = null;
	/**
	 * Categories from the root to the current level; empty means the root. The list is changed in
	 * place and passed to showPath, so it always matches what is shown.
	 */
	private List<TreeSelectionCategory> currentPath = new ArrayList<>();
	private SelectedItem selectedItem = null;

	private TextView nodePathView;
	private LinearLayout listView;
	private Button okButton;

	private OnTreeItemSelectListener onTreeItemSelectListener = null;
	private OnTreeSelectionCancelListener onTreeSelectionCancelListener = null;
	private OnTreeChangeListener onTreeChangeListener = null;

	private ViewClickHandler clickHandler = new ViewClickHandler();

	public TreeSelectionView(Context context) {
		super(context);
		init(context);
	}

	public TreeSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the findViewById calls below find the layout's views
		// as children of this view.
		inflater.inflate(R.layout.view_tree_selection, this, true);

		findViewById(R.id.tree_selection_back).setOnClickListener(
				new OnClickListener() { @Override public void onClick(View v) {
					onBackClick();
		}});

		okButton = (Button)findViewById(R.id.tree_selection_ok);
		okButton.setOnClickListener(new OnClickListener() { @Override
                public void onClick(View view) {
			onOkClick();
        }});

		nodePathView = (TextView)findViewById(R.id.tree_selection_node_path);
		listView = (LinearLayout)findViewById(R.id.tree_selection_list);
	}

	/**
	 * Sets the tree model and the string resource resolver. This method will
	 * overwrite the contents of the current view.
	 *
	 * @param tree the tree model
	 * @param strings the string resource resolver
	 */
	public void setTree(TreeSelectionModel tree,
			StringResourceResolver strings) {
		this.tree = tree;
		this.strings = strings;
		currentPath.clear();
		// The tree must be non-null when this runs, because showPath at the root reads
		// tree.getNodes(). Any previous navigation and selection is discarded.
		showPath(currentPath);
	}

	/**
	 * Sets the tree item select listener. See {@link OnTreeItemSelectListener}.
	 *
	 * @param listener tree item select listener
	 */
	public void setOnTreeItemSelectListener(
			OnTreeItemSelectListener listener) {
		this.onTreeItemSelectListener = listener;
	}

	/**
	 * Sets the tree selection cancel listener. See {@link
	 * OnTreeSelectionCancelListener}.
	 *
	 * @param listener tree selection cancel listener
	 */
	public void setOnTreeSelectionCancelListener(
			OnTreeSelectionCancelListener listener) {
		this.onTreeSelectionCancelListener = listener;
	}

	/**
	 * Sets the tree change listener. See {@link OnTreeChangeListener}.
	 *
	 * @param onTreeChangeListener tree change listener
	 */
	public void setOnTreeChangeListener(
			OnTreeChangeListener onTreeChangeListener) {
		this.onTreeChangeListener = onTreeChangeListener;
	}

	/**
	 * Returns the selected node. May return null if no node is selected.
	 *
	 * @return the selected node (may be null)
	 */
	public TreeSelectionNode getSelectedNode() {
		return selectedItem==null ? null : selectedItem.node;
	}

	/**
	 * Returns the free text of the selected item. Returns null if no item is
	 * selected or the selected item has no free text.
	 *
	 * @return the free text (may be null)
	 */
	public String getSelectedFreeText() {
		return selectedItem==null ? null : selectedItem.freeText;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != VISIBLE) {
			// Remove all scheduled click handlers, so that they won't execute
			clickHandler.cancelClickHandlers();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Remove all scheduled click handlers
		clickHandler.cancelClickHandlers();
		return super.onSaveInstanceState();
	}

	/**
	 * Goes to the parent node in the tree. If the current node is the root,
	 * fires the {@link OnTreeSelectionCancelListener#onTreeSelectionCancel(TreeSelectionView)} event.
	 */
	public void goBack() {
		onBackClick();
	}

	private void showPath(List<TreeSelectionCategory> path) {
		List<TreeSelectionNode> nodes;
		boolean allowAddCustom;

		// An empty path means the root. It shows no path text and never offers the add-custom row,
		// whatever the model says.
		if (path.isEmpty()) {
			nodePathView.setText("");
			nodePathView.invalidate();
			nodes = tree.getNodes();
			allowAddCustom = false;
		} else {
			// Joins the resolved category texts from root to current, for example "A / B" for a
			// path of two categories.
			StringBuffer buffer = new StringBuffer();
			for (TreeSelectionCategory node : path) {
				if (buffer.length() > 0) buffer.append(" / ");
				buffer.append(strings.resolve(node.getTextResourceId()));
			}
			nodePathView.setText(buffer);
			nodePathView.invalidate();

			TreeSelectionCategory currentNode = path.get(path.size() - 1);
			nodes = currentNode.getChildren();
			allowAddCustom = currentNode.isAllowAddCustom();
		}

		// Always empty the list of item views
		listView.removeAllViews();

		// No item is selected yet, so disable the OK button
		selectedItem = null;
		// Any soft keyboard left open is closed whenever the list is rebuilt, and the OK button
		// stays disabled until a row is checked.
		hideKeyboard();
		okButton.setEnabled(false);

		int viewCount = nodes.size();
		if (allowAddCustom) viewCount++;

		for (int i=0; i<nodes.size(); i++) {
			// viewCount counts the add-custom row as well, so with 3 nodes and that row viewCount
			// is 4: node 2 is not marked last, and the add-custom row gets the last position.
			listView.addView(createNodeView(nodes.get(i), i==0,
					i==viewCount-1));
		}
		if (allowAddCustom) {
			// If there are no other nodes, the "add custom item" view is the
			// first item
			listView.addView(createAddCustomItemView(nodes.isEmpty(), true));
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	private void onCategoryClick(final TreeSelectionCategoryView view) {
		// Cancelling before posting means only the most recent click runs. A second tap before the
		// posted handler runs replaces the first instead of navigating twice.
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(this, new Runnable() { @Override
				public void run() {
			performCategoryClick(view);
		}});
	}

	private void performCategoryClick(TreeSelectionCategoryView view) {
		currentPath.add(view.getCategory());
		showPath(currentPath);
	}

	private void onFixedItemCheck(TreeSelectionFixedItemView view) {
		// The check is handled at once, not posted, but a click that is still queued (back, OK,
		// category, add or delete) is dropped so it cannot run after the selection changed.
		clickHandler.cancelClickHandlers();
		selectedItem = new SelectedItem(view.getItem(), null);
		updateSelectedItem(true);
		okButton.setEnabled(true);
		hideKeyboard();
	}

	private void onCustomItemCheck(TreeSelectionCustomItemView view) {
		clickHandler.cancelClickHandlers();
		selectedItem = new SelectedItem(view.getItem(), null);
		updateSelectedItem(true);
		okButton.setEnabled(true);
		hideKeyboard();
	}

	private void onAddCustomItem(final String text) {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(this, new Runnable() { @Override
            public void run() {
			performAddCustomItem(text);
        }});
	}

	private void performAddCustomItem(String text) {
		TreeSelectionCategory category = null;
		if (!currentPath.isEmpty()) {
			// Root node has no category
			category = currentPath.get(currentPath.size() - 1);
		}

		// Add the item to the tree
		String nodeName = getNewCustomName(category);
		TreeSelectionCustomItem item = new TreeSelectionCustomItem(nodeName,
				text);
		// At the root there is no category, so the item is added to the model's top-level nodes.
		if (category == null) {
			tree.addNode(item);
		} else {
			category.addChild(item);
		}
		// showPath rebuilds every row and clears selectedItem, so the new item can only be
		// selected after this call. updateSelectedItem(false) then shows it checked at once,
		// without animation, because its row was just created.
		showPath(currentPath);
		selectedItem = new SelectedItem(item, null);
		updateSelectedItem(false);
		okButton.setEnabled(true);
		hideKeyboard();

		// Fired after the model, the rows and the selection are all updated, so the listener sees
		// the final state.
		if (onTreeChangeListener != null) {
			onTreeChangeListener.onTreeChange(this, tree);
		}
	}

	private void onDeleteCustomItem(final TreeSelectionCustomItemView view) {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(this, new Runnable() { @Override
            public void run() {
			performDeleteCustomItem(view);
        }});
	}

	private void performDeleteCustomItem(TreeSelectionCustomItemView view) {
		TreeSelectionCategory category = null;
		if (!currentPath.isEmpty()) {
			// Root node has no category
			category = currentPath.get(currentPath.size() - 1);
		}
		// Must mirror the parent chosen in performAddCustomItem, so the item is removed from the
		// same list it was added to.
		if (category == null) {
			tree.removeNode(view.getItem());
		} else {
			category.removeChild(view.getItem());
		}

		// Remove the item from the current view
		removeListItemView(view);

		// If this item was selected, un-select it
		if (selectedItem != null && selectedItem.node == view.getItem()) {
			selectedItem = null;
			okButton.setEnabled(false);
			hideKeyboard();
		}

		if (onTreeChangeListener != null) {
			onTreeChangeListener.onTreeChange(this, tree);
		}
	}

	private void removeListItemView(TreeSelectionCustomItemView view) {
		listView.removeView(view);

		// After a removal the rounded first/last flags must be recomputed from the remaining
		// children. For example, deleting the last of 3 rows makes the old middle row last. The
		// cast holds because every child was added through the create*View methods.
		for (int i=0; i<listView.getChildCount(); i++) {
			RoundedListItemView itemView = (RoundedListItemView)listView.
					getChildAt(i);
			itemView.setFirst(i == 0);
			itemView.setLast(i == listView.getChildCount() - 1);
		}
	}

	private void updateSelectedItem(boolean animate) {
		TreeSelectionNode selectedNode = (selectedItem==null ? null :
				selectedItem.node);
		for (int i=0; i<listView.getChildCount(); i++) {
			View itemView = listView.getChildAt(i);
			if (itemView instanceof TreeSelectionItemView) {
				TreeSelectionItemView treeView = (TreeSelectionItemView)itemView;
				// Rows are matched to the selection by identity, not equals. Children that are not
				// a TreeSelectionItemView are left as they are.
				treeView.setChecked(treeView.getItem() == selectedNode);
				if (!animate) {
					treeView.jumpDrawablesToCurrentState();
				}
			}
		}
	}

	/**
	 * The name is the parent category's name plus "_custom_", or "custom_" at the root, followed
	 * by a random UUID of 32 hex characters with its 4 hyphens removed. For example, category "x"
	 * gives "x_custom_" plus 32 characters.
	 */
	private String getNewCustomName(TreeSelectionCategory category) {
		StringBuilder builder = new StringBuilder();
		if (category == null) {
			builder.append("custom_");
		} else {
			builder.append(category.getName()).append("_custom_");
		}
		builder.append(UUID.randomUUID().toString().toLowerCase().replaceAll(
				"-", ""));
		return builder.toString();
	}

	private void onBackClick() {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(this, new Runnable() {
			@Override public void run() {
				performBackClick();
		}});
	}

	private void performBackClick() {
		// At the root the path stays empty. Without a cancel listener nothing happens.
		if (currentPath.isEmpty()) {
			// Nothing to go back to; fire event to the listener
			if (onTreeSelectionCancelListener != null) {
				onTreeSelectionCancelListener.onTreeSelectionCancel(this);
			}
		} else {
			// Remove one level and show the current node
			currentPath.remove(currentPath.size() - 1);
			showPath(currentPath);
		}
	}

	private void onOkClick() {
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(this, new Runnable() { @Override
            public void run() {
			performOkClick();
        }});
	}

	private void performOkClick() {
		// Ignores OK when nothing is selected, for example after the selected custom item was
		// deleted.
		if (selectedItem == null) return;
		hideKeyboard();
		if (onTreeItemSelectListener != null) {
			// Every SelectedItem built in this class has a null freeText, so the listener gets
			// null here for every selection made through this view.
			onTreeItemSelectListener.onTreeItemSelect(this, selectedItem.node,
					selectedItem.freeText);
		}
	}

	private RoundedListItemView createNodeView(TreeSelectionNode node,
			boolean first, boolean last) {
		if (node instanceof TreeSelectionCategory) {
			return createCategoryView((TreeSelectionCategory)node, first,
					last);
		} else if (node instanceof TreeSelectionFixedItem) {
			return createFixedItemView((TreeSelectionFixedItem)node, first,
					last);
		} else if (node instanceof TreeSelectionFreeTextItem) {
			return createFreeTextItemView((TreeSelectionFreeTextItem)node,
					first, last);
		} else if (node instanceof TreeSelectionCustomItem) {
			return createCustomItemView((TreeSelectionCustomItem)node, first,
					last);
		} else {
			return null;
		}
	}

	private TreeSelectionCategoryView createCategoryView(
			TreeSelectionCategory node, boolean isFirst, boolean isLast) {
		final TreeSelectionCategoryView view = new TreeSelectionCategoryView(
				getContext());
		view.setStrokeColor(getResources().getColor(
				R.color.mid_light_grey_1));
		view.setFirst(isFirst);
		view.setLast(isLast);
		view.setCategory(node, strings);
		view.setOnClickListener(new OnClickListener() { @Override
                public void onClick(View v) {
			onCategoryClick(view);
        }});
		return view;
	}

	private TreeSelectionFixedItemView createFixedItemView(
			TreeSelectionFixedItem node, boolean isFirst, boolean isLast) {
		TreeSelectionFixedItemView view = new TreeSelectionFixedItemView(getContext());
		view.setFirst(isFirst);
		view.setLast(isLast);
		view.setItem(node, strings);
		view.setOnCheckListener(new TreeSelectionFixedItemView.OnCheckListener() {
			@Override
			public void onCheck(TreeSelectionFixedItemView view) {
				onFixedItemCheck(view);
			}
		});
		return view;
	}

	private TreeSelectionFreeTextItemView createFreeTextItemView(
			TreeSelectionFreeTextItem node, boolean isFirst, boolean isLast) {
		TreeSelectionFreeTextItemView view = new TreeSelectionFreeTextItemView(getContext());
		view.setFirst(isFirst);
		view.setLast(isLast);
		view.setItem(node, strings);
		return view;
	}

	private TreeSelectionCustomItemView createCustomItemView(
			TreeSelectionCustomItem node, boolean isFirst, boolean isLast) {
		TreeSelectionCustomItemView view = new TreeSelectionCustomItemView(getContext());
		view.setFirst(isFirst);
		view.setLast(isLast);
		view.setItem(node);
		view.setOnCheckListener(new TreeSelectionCustomItemView.OnCheckListener() {
			@Override
			public void onCheck(TreeSelectionCustomItemView view) {
				onCustomItemCheck(view);
			}
		});
		view.setOnDeleteListener(new TreeSelectionCustomItemView.OnDeleteListener() {
			@Override
			public void onDelete(TreeSelectionCustomItemView view) {
				onDeleteCustomItem(view);
			}
		});
		return view;
	}

	private TreeSelectionAddCustomItemView createAddCustomItemView(
			boolean isFirst, boolean isLast) {
		TreeSelectionAddCustomItemView view = new TreeSelectionAddCustomItemView(
				getContext());
		view.setFirst(isFirst);
		view.setLast(isLast);
		view.setOnAddCustomItemListener(
			new TreeSelectionAddCustomItemView.OnAddCustomItemListener() {
			@Override
			public void onAddCustomItem(TreeSelectionAddCustomItemView view, String text) {
				TreeSelectionView.this.onAddCustomItem(text);
			}
		});
		return view;
	}

	/**
	 * Listener for when the user selects a tree item.
	 */
	public interface OnTreeItemSelectListener {
		/**
		 * Called when the user confirms the selected item.
		 *
		 * @param view the tree view
		 * @param node the selected node
		 * @param freeText the free text (may be null)
		 */
		void onTreeItemSelect(TreeSelectionView view,
							  TreeSelectionNode node, String freeText);
	}

	/**
	 * Listener for when the tree selection is cancelled by the user.
	 */
	public interface OnTreeSelectionCancelListener {
		/**
		 * Called when the tree selection is cancelled.
		 *
		 * @param view the tree view
		 */
		void onTreeSelectionCancel(TreeSelectionView view);
	}

	/**
	 * Listener for when the tree has changed (for example when a custom item
	 * is added by the user).
	 */
	public interface OnTreeChangeListener {
		/**
		 * Called when the tree is changed.
		 *
		 * @param view the tree view
		 * @param tree the changed tree
		 */
		void onTreeChange(TreeSelectionView view, TreeSelectionModel tree);
	}

	/**
	 * Pairs the checked node with its free text. Replaced on every check or add and cleared on
	 * every rebuild.
	 */
	private class SelectedItem {
		private TreeSelectionNode node;
		private String freeText;

		public SelectedItem(TreeSelectionNode node, String freeText) {
			this.node = node;
			this.freeText = freeText;
		}
	}
}
