/*
 * Shows one logbook entry as a row: the inflated layout's first child holds the activity text, and
 * one TextView column per rating name is appended after it, each showing a circle icon. setItem
 * and setStringResolver refresh the text and icons, while setRatingNames and addRatingName rebuild
 * the columns before refreshing the icons. updateRatings can also be called from outside with a
 * time point, because an icon depends on whether that time is before the item's end. Touches on
 * the text or on a rating column are reported through OnItemClickListener and then passed on to
 * the container.
 */
package nl.zalleren.activitycoach.androidlib.view.logbook;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;

import org.joda.time.LocalDateTime;

/**
 * View that displays a {@link ActivityLog logbook item} in a list. A logbook list
 * item displays the activity text followed by a column for each rating.
 *
 * <p>Use {@link #setStringResolver(StringResourceResolver)} to give the item a way to
 * resolve any string resources ID's used in the log items.
 */
public class LogbookListItemView extends FrameLayout {
	public static final int RATING_ICON_SIZE = 24;

	/**
	 * Minimum rating column size.
	 */
	public static final int MIN_RATING_COLUMN_SIZE = 60;
	
	private StringResourceResolver stringResolver = null;
	private TextView textView;
	/**
	 * Width in pixels of every rating column; createRatingViews and resizeRatingViews apply it to
	 * each column.
	 */
	private int ratingColumnSize;
	private LinearLayout container;
	private ActivityLog item = null;
	/**
	 * The name at index i belongs to container child i + 1, because child 0 is the activity text.
	 */
	private List<String> ratingNames = new ArrayList<>();

	private OnItemClickListener onItemClickListener = null;
	
	public LogbookListItemView(Context context) {
		super(context);
		init(context);
	}

	public LogbookListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LogbookListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching, so it can be added below with MATCH_PARENT params and fill
		// this frame.
		container = (LinearLayout)inflater.inflate(
			R.layout.view_logbook_item, this, false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		addView(container, params);
		// createRatingViews keeps only child 0 of the container, so the text view must be that
		// child.
		textView = (TextView)container.findViewById(R.id.text);
		ratingColumnSize = Math.round(
			context.getResources().getDisplayMetrics().density * MIN_RATING_COLUMN_SIZE);

		// Registering a listener makes the container clickable, so container.onTouchEvent consumes
		// the events forwarded from the children and keeps receiving the rest of the gesture.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Intentionally empty: clicks are handled in the OnTouchListeners below
			}
		});

		textView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A null rating tells the listener that the text was touched; the event is still
				// forwarded so the container reacts to the touch.
				if (event.getAction() == MotionEvent.ACTION_UP) onItemClick(null);
				return container.onTouchEvent(event);
			}
		});
	}
	
	public StringResourceResolver getStringResolver() {
		return stringResolver;
	}

	public void setStringResolver(StringResourceResolver stringResolver) {
		this.stringResolver = stringResolver;
		updateItem();
	}

	/**
	 * Passing null clears the text and all rating icons.
	 */
	public void setItem(ActivityLog item)
			throws IllegalArgumentException {
		this.item = item;
		updateItem();
	}

	public ActivityLog getItem() {
		return item;
	}
	
	public int getRatingColumnSize() {
		return ratingColumnSize;
	}

	public void setRatingColumnSize(int ratingColumnSize) {
		// Returning early on an unchanged size avoids replacing every column's layout params and
		// requesting a layout.
		if (ratingColumnSize == this.ratingColumnSize) return;
		this.ratingColumnSize = ratingColumnSize;
		resizeRatingViews();
	}

	public List<String> getRatingNames() {
		return ratingNames;
	}

	public void setRatingNames(List<String> ratingNames) {
		// The list is stored as given rather than copied, so a later addRatingName also adds to
		// the caller's list.
		this.ratingNames = ratingNames;
		createRatingViews();
		updateRatings(new LocalDateTime());
	}

	public void addRatingName(String ratingName) {
		ratingNames.add(ratingName);
		createRatingViews();
		updateRatings(new LocalDateTime());
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	private void createRatingViews() {
		Context context = getContext();
		while (container.getChildCount() > 1) container.removeViewAt(1);
		int ratingMarginTop = getResources().getDimensionPixelSize(
			R.dimen.logbook_item_rating_margin_top);
		for (final String ratingName : ratingNames) {
			TextView ratingView = new TextView(context);
			initRatingView(ratingView, ratingName);
			// Top padding stands in for a margin, so the icon drawn on top sits lower in the
			// column.
			ratingView.setPadding(0, ratingMarginTop, 0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ratingColumnSize, LinearLayout.LayoutParams.MATCH_PARENT);
			container.addView(ratingView, params);
		}
	}

	private void initRatingView(final TextView ratingView, final String rating) {
		ratingView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onItemClick(rating);
				}
				// The event arrives in the column's own coordinates; shifting it by the column's x
				// turns it into container coordinates before it is forwarded.
				event.offsetLocation(ratingView.getX(), 0);
				return container.onTouchEvent(event);
			}
		});
	}

	private void resizeRatingViews() {
		// Expects one column per name, which holds after createRatingViews has run for the current
		// list.
		for (int i = 0; i < ratingNames.size(); i++) {
			container.getChildAt(i + 1).setLayoutParams(new LinearLayout.LayoutParams(
				ratingColumnSize, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		requestLayout();
	}
	
	private void updateItem() {
		if (item != null)
			setItemView(item);
		else
			clearItemView();
		updateRatings(new LocalDateTime());
	}
	
	/**
	 * Update the rating icons.
	 * 
	 * @param timePoint the current time point
	 */
	public void updateRatings(LocalDateTime timePoint) {
		if (item != null)
			setItemRatings(item, timePoint);
		else
			clearItemRatings();
	}

	private void clearItemView() {
		textView.setText("");
		textView.invalidate();
	}
	
	private void setItemView(ActivityLog item) {
		CharSequence activityText = null;
		// Resolved resource text wins; plain activity text is used when there is no resolver, no
		// resource ID, or the resolver returns null.
		if (stringResolver != null && item.getActivityTextResourceId() != null) {
			activityText = stringResolver.resolve(item.getActivityTextResourceId());
		}
		if (activityText == null) activityText = item.getActivityText();
		textView.setText(activityText);
		textView.invalidate();
	}
	
	private void clearItemRatings() {
		// Walks the children instead of ratingNames, so it clears every column that is present.
		for (int i = 1; i < container.getChildCount(); i++) {
			TextView ratingView = (TextView)container.getChildAt(i);
			ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			ratingView.invalidate();
		}
	}
	
	private void setItemRatings(ActivityLog item, LocalDateTime timePoint) {
		for (int i = 0; i < ratingNames.size(); i++) {
			TextView ratingView = (TextView)container.getChildAt(i + 1);
			ratingView.setCompoundDrawablesWithIntrinsicBounds(null,
				getRatingIcon(ratingNames.get(i), item, timePoint), null, null);
			ratingView.invalidate();
		}
	}
	
	private void onItemClick(String rating) {
		if (onItemClickListener == null) return;
		onItemClickListener.onItemClick(this, item, rating);
	}
	
	/**
	 * Before the item's end time an open grey circle is shown. Otherwise a closed circle is
	 * coloured by the annotation: grey when missing, red below zero, yellow at zero, green above
	 * zero. For example, "2" gives green and "-1" gives red. The value must be an integer string,
	 * since Integer.parseInt throws on text such as "1.5".
	 */
	private Drawable getRatingIcon(String ratingName, ActivityLog item,
			LocalDateTime timePoint) {
		Resources r = getResources();
		String ratingStr = item.getAnnotationMap().get(ratingName);
		int iconColor;
		if (timePoint.isBefore(item.toEndTime())) {
			// A new Drawable is built from the constant state on each call, so each column gets
			// its own object carrying its own colour filter.
			Drawable icon = r.getDrawable(R.drawable.open_circle).getConstantState()
				.newDrawable();
			icon.setColorFilter(r.getColor(R.color.mid_light_grey_1), PorterDuff.Mode.SRC_IN);
			return icon;
		}
		if (ratingStr == null) {
			iconColor = r.getColor(R.color.mid_light_grey_1);
		} else {
			int rating = Integer.parseInt(ratingStr);
			if (rating < 0) iconColor = r.getColor(R.color.red);
			else if (rating == 0) iconColor = r.getColor(R.color.yellow);
			else iconColor = r.getColor(R.color.green);
		}
		Drawable icon = r.getDrawable(R.drawable.closed_circle).getConstantState()
			.newDrawable();
		icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		return icon;
	}

	/**
	 * Listener of clicks on logbook list items.
	 */
	public interface OnItemClickListener {
		/**
		 * Called when a logbook list item is clicked.
		 *
		 * @param v the logbook list item view
		 * @param item the logbook item
		 * @param rating the name of the rating that has been clicked, or null if the
		 * text was clicked
		 */
		void onItemClick(LogbookListItemView v, ActivityLog item, String rating);
	}
}
