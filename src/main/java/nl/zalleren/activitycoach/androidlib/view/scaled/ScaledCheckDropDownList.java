/*
 * Multi-select drop-down: a toggle title button opens an overlay panel below itself listing one
 * checkbox row per added item. The overlay is attached to a FrameLayout in the activity, found by
 * the containerFrame attribute, and fills it. setOpened is the one path that syncs the button's
 * checked state, the title colours and caret, and whether the overlay is attached. Both the title
 * button's listener and touches outside the panel go through setOpened. The panel's position is
 * recomputed from window coordinates on each layout, draw and touch, so it follows the title
 * wherever it sits.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

public class ScaledCheckDropDownList extends ScaledFrameLayout {
	public interface OnItemCheckedChangeListener {
		void onItemCheckedChange(ScaledCheckDropDownList list);
	}

	public static class ListItem {
		private String id;
		private String text;
		private boolean checked;

		public ListItem(String id, String text, boolean checked) {
			this.id = id;
			this.text = text;
			this.checked = checked;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}

	/**
	 * Full-size overlay that draws a shadowed rounded panel under the list rows and catches
	 * touches outside that panel to close the drop-down.
	 */
	private class ExpandedList extends ViewGroup {
		private ScaledCheckDropDownList parent;
		private View listView;
		private LinearLayout itemsList;
		private Paint backgroundPaint;
		private Paint shadowPaint;
		private final int[] titleLocation = new int[2];
		private final int[] containerLocation = new int[2];
		private final RectF titleRect = new RectF();
		private final RectF listRect = new RectF();
		private final RectF shadowRect = new RectF();

		/**
		 * Remembers whether the current gesture started inside the panel, so an up event can tell
		 * a drag out of the list from a tap outside it.
		 */
		private boolean touchActionDownInList = false;

		public ExpandedList(Context context) {
			super(context);
			init(context);
		}

		public ExpandedList(Context context, AttributeSet attrs,
				int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init(context);
		}

		public ExpandedList(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		private void init(Context context) {
			parent = ScaledCheckDropDownList.this;
			// A ViewGroup skips onDraw unless this is cleared, and BlurMaskFilter only renders on
			// a software layer.
			setWillNotDraw(false);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			// Starts hidden; setOpened compares this visibility to decide whether to attach or
			// detach the overlay.
			setVisibility(GONE);
			LayoutInflater inflater = LayoutInflater.from(context);
			listView = inflater.inflate(
					R.layout.view_checkdropdownlist_expanded, this, false);
			itemsList = listView.findViewById(R.id.items);
			Button clearButton = listView.findViewById(R.id.clear_button);
			clearButton.setText(I18n.t(context, "clear"));
			clearButton.setOnClickListener(v -> onClearClick());
			addView(listView);

			backgroundPaint = new Paint();
			backgroundPaint.setAntiAlias(true);
			backgroundPaint.setColor(WHITE);
			backgroundPaint.setStyle(Paint.Style.FILL);

			shadowPaint = new Paint();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setColor(SHADOW_COLOR);
			shadowPaint.setStyle(Paint.Style.FILL);
			BlurMaskFilter shadowFilter =
					new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL);
			shadowPaint.setMaskFilter(shadowFilter);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int wd = parent.getWidth();
			// Measures the panel using the title's current width; the panel is laid out at its
			// measured size in onLayout.
			scaleUtils.measureView(listView, null, null, wd, null, false);

			// The overlay takes up all the space it is given
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		}

		private void getTitleRect() {
			getLocationInWindow(containerLocation);
			parent.getLocationInWindow(titleLocation);
			// Converts the title's window position into this overlay's own coordinates by
			// subtracting the overlay's window position.
			int titleLeft = titleLocation[0] - containerLocation[0];
			int titleTop = titleLocation[1] - containerLocation[1];
			titleRect.set(titleLeft, titleTop, titleLeft + parent.getWidth(),
					titleTop + parent.getHeight());
		}

		private void getListRect() {
			getLocationInWindow(containerLocation);
			parent.getLocationInWindow(titleLocation);
			int listLeft = titleLocation[0] - containerLocation[0];
			// The panel starts listMarginTop pixels below the title's bottom edge. For example,
			// title at window (40, 200) with height 50, overlay at (0, 80) and a margin of 6 gives
			// listLeft 40 and listTop 200 + 50 - 80 + 6 = 176.
			int listTop = titleLocation[1] + parent.getHeight() -
					containerLocation[1] + listMarginTop;
			listRect.set(listLeft, listTop,
					listLeft + listView.getMeasuredWidth(),
					listTop + listView.getMeasuredHeight());
			shadowRect.set(listRect);
			// A negative inset grows the shadow by shadowMargin on each side; the offset then
			// shifts it down by shadowOffset so it shows below the panel.
			shadowRect.inset(-shadowMargin, -shadowMargin);
			shadowRect.offset(0.0f, shadowOffset);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			getListRect();
			listView.layout((int) listRect.left, (int) listRect.top,
					(int) listRect.right, (int) listRect.bottom);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Both rectangles are refreshed here because the title may have moved since the last
			// layout.
			getTitleRect();
			getListRect();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					return onTouchActionDown(event);
				case MotionEvent.ACTION_UP:
					return onTouchActionUp(event);
				default:
					// Moves and other actions are consumed so views under the overlay never
					// receive them.
					return true;
			}
		}

		private boolean onTouchActionDown(MotionEvent event) {
			if (titleRect.contains(event.getX(), event.getY())) {
				// Let the title handle the touch
				return false;
			}
			touchActionDownInList = listRect.contains(event.getX(),
					event.getY());
			return true;
		}

		private boolean onTouchActionUp(MotionEvent event) {
			boolean touchActionUpInList = listRect.contains(event.getX(),
					event.getY());
			// A gesture that starts or ends inside the panel keeps it open, so dragging from a row
			// out of the panel does not close it.
			if (!touchActionDownInList && !touchActionUpInList) {
				// User touched outside the combo box, outside the list, and
				// the down and up events are not inside the list -> close the
				// list
				setOpened(false);
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			getListRect();

			// Shadow first, then the white panel over it; the row views are drawn on top by the
			// normal child pass.
			canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius,
					shadowPaint);
			canvas.drawRoundRect(listRect, cornerRadius, cornerRadius,
					backgroundPaint);
		}
	}

	/**
	 * Sizes below are in scaled units and are converted to pixels once in init.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int CORNER_RADIUS = 5;
	private static final int SHADOW_COLOR = 0x55000000;
	private static final int SHADOW_RADIUS = 2;
	private static final int SHADOW_MARGIN = 0;
	private static final int SHADOW_OFFSET = 1;
	private static final int LIST_MARGIN_TOP = 6;

	private float cornerRadius;
	private float shadowRadius;
	private float shadowMargin;
	private float shadowOffset;
	private int listMarginTop;

	private List<ListItem> items = new ArrayList<>();
	private ScaledToggleButton titleButton;
	private TextView titleView;
	private ImageView caretView;
	private ExpandedList expandedList;
	private ScaledViewUtils scaleUtils;
	private Drawable iconCaretUp;
	private Drawable iconCaretDown;
	/**
	 * Zero means no container was configured; getListContainer then returns null and the overlay
	 * is never attached.
	 */
	private int containerFrameId = 0;
	private OnItemCheckedChangeListener onItemCheckedChangeListener = null;

	public ScaledCheckDropDownList(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledCheckDropDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledCheckDropDownList(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		cornerRadius = scaleUtils.sizeScaledToPx(CORNER_RADIUS);
		shadowRadius = scaleUtils.sizeScaledToPx(SHADOW_RADIUS);
		shadowMargin = scaleUtils.sizeScaledToPx(SHADOW_MARGIN);
		shadowOffset = scaleUtils.sizeScaledToPx(SHADOW_OFFSET);
		// Rounded because it takes part in integer pixel arithmetic in getListRect.
		listMarginTop = Math.round(scaleUtils.sizeScaledToPx(LIST_MARGIN_TOP));
		iconCaretUp = ContextCompat.getDrawable(context,
				R.drawable.icon_caret_up);
		iconCaretDown = ContextCompat.getDrawable(context,
				R.drawable.icon_caret_down);

		LayoutInflater inflater = LayoutInflater.from(context);
		View main = inflater.inflate(R.layout.view_checkdropdownlist, this,
				false);
		titleButton = main.findViewById(R.id.button);
		titleView = main.findViewById(R.id.text);
		caretView = main.findViewById(R.id.caret);
		// The button's checked state and the open state stay linked: toggling the button opens or
		// closes the list.
		titleButton.setOnCheckedChangeListener(
				(otherButton, isChecked) -> setOpened(isChecked));

		expandedList = new ExpandedList(context);
		addView(main);

		// Applies the closed colours and caret. The overlay is already GONE, so nothing is
		// detached here.
		setOpened(false);

		// Without attributes containerFrameId stays 0.
		if (attrs == null) return;

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.ScaledCheckDropDownList,
				0, 0
		);
		for (int i = 0; i < a.length(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ScaledCheckDropDownList_containerFrame) {
				containerFrameId = a.getResourceId(attr, containerFrameId);
			}
		}
		a.recycle();
	}

	public void setText(CharSequence text) {
		titleView.setText(text);
		titleView.invalidate();
	}

	/**
	 * Rows appear in insertion order, and the row view is created at once in the overlay even
	 * while it is closed.
	 */
	public void addItem(ListItem item) {
		items.add(item);
		createItemView(item);
	}

	/**
	 * Returns ids in insertion order; duplicate ids are returned once per checked item.
	 */
	public List<String> getCheckedItems() {
		List<String> result = new ArrayList<>();
		for (ListItem item : items) {
			if (item.isChecked()) {
				result.add(item.getId());
			}
		}
		return result;
	}

	public void setOnItemCheckedChangeListener(
			OnItemCheckedChangeListener onItemCheckedChangeListener) {
		this.onItemCheckedChangeListener = onItemCheckedChangeListener;
	}

	private void setOpened(boolean opened) {
		Context context = getContext();
		// setChecked re-enters this method through the button listener; this guard and the
		// visibility checks below keep that nested call from repeating the work.
		if (titleButton.isChecked() != opened) {
			titleButton.setChecked(opened);
		}
		if (opened) {
			titleView.setTextColor(Color.WHITE);
			caretView.setImageDrawable(iconCaretUp);
			caretView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		} else {
			int color = ProjectViewUtils.getProjectColor(context,
					"widget_text");
			titleView.setTextColor(color);
			caretView.setImageDrawable(iconCaretDown);
			caretView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		titleView.invalidate();
		caretView.invalidate();
		// Only a real state change attaches or detaches the overlay, so it is never added to the
		// container twice.
		if (opened && expandedList.getVisibility() != VISIBLE) {
			openList();
		} else if (!opened && expandedList.getVisibility() != GONE) {
			closeList();
		}
	}

	private void openList() {
		// Visibility is set before the container lookup, so with no container the overlay is
		// marked visible but stays detached.
		expandedList.setVisibility(VISIBLE);
		FrameLayout container = getListContainer();
		if (container == null) return;
		FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		container.addView(expandedList, mp);
	}

	private void createItemView(ListItem item) {
		LinearLayout list = expandedList.itemsList;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.view_checkdropdownlist_item, list,
				false);
		ScaledCheckBox checkBox = view.findViewById(R.id.check);
		// Set before the listener is installed, so creating a row fires no change callback.
		checkBox.setChecked(item.checked);
		checkBox.setOnCheckedChangeListener(
				(buttonView, isChecked) -> onItemCheckedChange(view, item,
						isChecked));
		TextView textView = view.findViewById(R.id.text);
		textView.setText(item.text);
		// Makes the whole row a tap target for the checkbox.
		view.setOnTouchListener(this::onItemTouch);
		list.addView(view);
	}

	private boolean onItemTouch(View item, MotionEvent event) {
		ScaledCheckBox checkBox = item.findViewById(R.id.check);
		// Copies the event with coordinates (0, 0), the checkbox's top-left corner in its own
		// frame, so a touch anywhere on the row reaches the checkbox.
		MotionEvent checkEvent = MotionEvent.obtain(event.getDownTime(),
				event.getEventTime(), event.getAction(), 0.0f, 0.0f,
				event.getMetaState());
		checkBox.dispatchTouchEvent(checkEvent);
		checkEvent.recycle();
		return true;
	}

	private void onItemCheckedChange(View itemView, ListItem item,
			boolean checked) {
		Context context = getContext();
		// Keeps the ListItem model in step with the checkbox; getCheckedItems reads the model, not
		// the views.
		item.setChecked(checked);
		TextView itemTextView = itemView.findViewById(R.id.text);
		if (checked) {
			itemTextView.setTextColor(ProjectViewUtils.getProjectColor(context,
					"highlight_blue"));
		} else {
			itemTextView.setTextColor(ProjectViewUtils.getProjectColor(context,
					"widget_text"));
		}
		itemTextView.invalidate();
		// Fires on every single change, including each box unchecked during a clear, unless the
		// listener is suspended.
		if (onItemCheckedChangeListener != null) {
			onItemCheckedChangeListener.onItemCheckedChange(this);
		}
	}

	private void closeList() {
		expandedList.setVisibility(GONE);
		FrameLayout container = getListContainer();
		if (container == null) return;
		container.removeView(expandedList);
	}

	private void onClearClick() {
		// Defers the clear by the system's short animation time instead of running it at once.
		int delay = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		postDelayed(this::performClearClick, delay);
	}

	private void performClearClick() {
		// The view may have been detached during the delay.
		if (!isAttachedToWindow()) return;

		OnItemCheckedChangeListener listener = onItemCheckedChangeListener;
		// Suspending the listener while unchecking makes the clear notify once rather than once
		// per box. With three boxes checked, onItemCheckedChange still runs three times to update
		// the models and colours, but the listener is called only once, and not at all if nothing
		// was checked.
		onItemCheckedChangeListener = null;
		boolean anyClearedItems = false;
		LinearLayout list = expandedList.itemsList;
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			ScaledCheckBox checkBox = child.findViewById(R.id.check);
			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				anyClearedItems = true;
			}
		}
		onItemCheckedChangeListener = listener;
		if (anyClearedItems && listener != null) {
			listener.onItemCheckedChange(this);
		}
	}

	private FrameLayout getListContainer() {
		// The context must be a MainActivity, or this cast throws.
		MainActivity activity = (MainActivity)getContext();
		if (activity != null && containerFrameId != 0) {
			return activity.findViewById(containerFrameId);
		} else {
			return null;
		}
	}
}
