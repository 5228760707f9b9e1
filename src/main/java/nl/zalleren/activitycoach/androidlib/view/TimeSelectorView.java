/*
 * An hour and minute picker made of two RecyclerViews from an inflated layout, each an effectively
 * endless list whose positions are mapped to values by taking the offset from a base position for
 * 0:00, modulo 24 or the number of minute steps. Snap helpers settle each list on a row. A scroll
 * listener clears its adapter's selection while the list moves and, once idle, selects the row
 * just below the top visible one. getSelectedTime combines the two adapters' selections, and
 * setSelectedTime scrolls each list so that the target lands in that second row. Instance state is
 * kept as an HH:mm string plus the minute interval in a Bundle wrapped by SavedState.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.R;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class TimeSelectorView extends FrameLayout {
	/**
	 * Row height in dp, turned into pixels with the display density in the view holder; at density
	 * 3 it is 144 px.
	 */
	private static final int TIME_HEIGHT = 48;

	private static final String STATE_KEY_TIME = TimeSelectorView.class.getName() +
			"_time";
	private static final String STATE_KEY_MINUTE_INTERVAL = TimeSelectorView.class.getName() +
			"_minuteInterval";

	private HourAdapter hourAdapter;
	private LinearLayoutManager hourLayoutMgr;
	private MinuteAdapter minuteAdapter;
	private LinearLayoutManager minuteLayoutMgr;
	/**
	 * The default of 1 gives every minute 0 to 59 its own row; the value divides the minute in
	 * setSelectedTime and 60 in getMinuteForPosition, so 0 would throw ArithmeticException.
	 */
	private int minuteInterval = 1;
	/**
	 * Used as a fallback by onSaveInstanceState when a list is scrolling and so has no selected
	 * row; only setSelectedTime updates it.
	 */
	private LocalTime lastSetTime;

	// This is a position that is near the center of the reported integer range (0 to
	// Integer.MAX_VALUE). The position belongs to 0:00, and the time values of all other
	// positions are computed in reference to this position
	private int basePosition;

	public TimeSelectorView(Context context) {
		super(context);
		init(context);
	}

	public TimeSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TimeSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_time_selector, this, true);

		// Integer.MAX_VALUE / 2 is not a multiple of 24 or of the minute step count, which does
		// not matter because values come from the offset to this position; each list can move
		// about a billion rows either way.
		basePosition = Integer.MAX_VALUE / 2;

		RecyclerView hourView = view.findViewById(R.id.time_selector_hour);
		// The lists save no scroll state of their own; after a restore their positions come only
		// from the stored time through setSelectedTime.
		hourView.setSaveEnabled(false);
		LinearSnapHelper hourSnapHelper = new LinearSnapHelper();
		hourSnapHelper.attachToRecyclerView(hourView);
		hourView.setOnFlingListener(hourSnapHelper);
		hourLayoutMgr = new LinearLayoutManager(context);
		hourView.setLayoutManager(hourLayoutMgr);
		hourAdapter = new HourAdapter();
		hourView.setAdapter(hourAdapter);
		hourView.addOnScrollListener(new TimeScrollListener(hourLayoutMgr, hourAdapter));

		RecyclerView minuteView = view.findViewById(R.id.time_selector_minute);
		minuteView.setSaveEnabled(false);
		LinearSnapHelper minuteSnapHelper = new LinearSnapHelper();
		minuteSnapHelper.attachToRecyclerView(minuteView);
		minuteView.setOnFlingListener(minuteSnapHelper);
		minuteLayoutMgr = new LinearLayoutManager(context);
		minuteView.setLayoutManager(minuteLayoutMgr);
		minuteAdapter = new MinuteAdapter();
		minuteView.setAdapter(minuteAdapter);
		minuteView.addOnScrollListener(new TimeScrollListener(minuteLayoutMgr, minuteAdapter));

		// Starting at 00:00 means lastSetTime and both selections are set before any state can be
		// saved.
		setSelectedTime(new LocalTime(0, 0, 0));
	}

	/**
	 * Sets the minute interval (for example 5 for 5 minute intervals). Must be a divisor of 60.
	 */
	public void setMinuteInterval(int minuteInterval) {
		// Only the minute rows are rebound; the selected position stays the same, so the same
		// offset reads as a new minute, for example offset 3 gives 3 at interval 1 but 15 at
		// interval 5.
		this.minuteInterval = minuteInterval;
		minuteAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the minute interval (for example 5 for 5 minute intervals).
	 */
	public int getMinuteInterval() {
		return minuteInterval;
	}

	/**
	 * Sets the currently selected time. The minute part will be rounded down to the current
	 * minute interval.
	 */
	public void setSelectedTime(LocalTime time) {
		lastSetTime = time;
		// Scrolling to one row above the target with offset 0 puts that row at the top, which
		// makes the target the second row, the one findSelectedItem picks. Example: 14:37 at
		// interval 5 gives hour position base+14 and minute index 37/5 = 7, shown as 35.
		int hourPos = basePosition + time.getHourOfDay();
		hourAdapter.setSelectedPosition(hourPos);
		hourLayoutMgr.scrollToPositionWithOffset(hourPos - 1, 0);
		int minuteIndex = time.getMinuteOfHour() / minuteInterval;
		int minutePos = basePosition + minuteIndex;
		minuteAdapter.setSelectedPosition(minutePos);
		minuteLayoutMgr.scrollToPositionWithOffset(minutePos - 1, 0);
	}

	/**
	 * Returns the currently selected time. Returns null if nothing is selected yet.
	 */
	public LocalTime getSelectedTime() {
		// An adapter's selection is null while its list is scrolling, so the result is null during
		// any scroll.
		Integer hours = hourAdapter.getSelectedHour();
		Integer minutes = minuteAdapter.getSelectedMinute();
		if (hours == null || minutes == null) {
			return null;
		}
		return new LocalTime(hours, minutes);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable originalState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();

		// During a scroll the saved time is the last one passed to setSelectedTime, not the row
		// passing under the user's finger.
		LocalTime time = getSelectedTime();
		if (time == null) {
			time = lastSetTime;
		}
		bundle.putString(STATE_KEY_TIME, time.toString("HH:mm"));
		bundle.putInt(STATE_KEY_MINUTE_INTERVAL, minuteInterval);

		return new SavedState(originalState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcel) {
		SavedState savedState = (SavedState)parcel;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();
		// The interval is restored before the time because setSelectedTime divides the minute by
		// the current interval.
		setMinuteInterval(bundle.getInt(STATE_KEY_MINUTE_INTERVAL));
		String timeText = bundle.getString(STATE_KEY_TIME);
		LocalTime time = DateTimeFormat.forPattern("HH:mm")
				.parseLocalTime(timeText);
		setSelectedTime(time);
	}

	private static class SavedState extends BaseSavedState {
		/**
		 * Parcelable requires this static CREATOR so the system can rebuild a SavedState from a
		 * Parcel.
		 */
		public static final SavedStateCreator CREATOR = new SavedStateCreator();

		private Bundle bundle;

		public SavedState(Parcelable originalState, Bundle bundle) {
			super(originalState);
			this.bundle = bundle;
		}

		public SavedState(Parcel source) {
			super(source);
			ClassLoader classLoader = getClass().getClassLoader();
			bundle = source.readBundle(classLoader);
		}

		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeBundle(bundle);
		}
	}

	private static class SavedStateCreator implements Parcelable.Creator<SavedState> {
		@Override
		public SavedState createFromParcel(Parcel source) {
			return new SavedState(source);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	}

	private class TimeScrollListener extends RecyclerView.OnScrollListener {
		private boolean scrolling = false;
		private LinearLayoutManager layoutMgr;
		private TimeAdapter adapter;

		public TimeScrollListener(LinearLayoutManager layoutMgr, TimeAdapter adapter) {
			this.layoutMgr = layoutMgr;
			this.adapter = adapter;
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Moving from idle to dragging or settling clears the selection once; going from
			// dragging to settling keeps it cleared; any move to idle selects a row again.
			boolean oldScrolling = scrolling;
			scrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
			if (!oldScrolling && scrolling) {
				adapter.setSelectedPosition(null);
			} else if (!scrolling) {
				int pos = findSelectedItem();
				adapter.setSelectedPosition(pos);
			}
		}

		/**
		 * Example with 144 px rows: when the top row sits at -80, more than half of it (72) is
		 * off-screen, so the result is topPos + 2 rather than topPos + 1.
		 */
		private int findSelectedItem() {
			int topPos = layoutMgr.findFirstVisibleItemPosition();
			View topView = layoutMgr.findViewByPosition(topPos);
			int topY = topView.getTop();
			int itemHeight = topView.getHeight();

			// The selected item is the one below the top item. If the top item is more
			// off-screen than on-screen, the next item counts as the top item.
			if (topY < -itemHeight/2) {
				return topPos + 2;
			} else {
				return topPos + 1;
			}
		}
	}

	private abstract class TimeAdapter extends RecyclerView.Adapter<TimeSelectorViewHolder> {
		/**
		 * Null means no row is selected, which is the case while the list scrolls.
		 */
		private Integer selectedPos = null;

		@NonNull
		@Override
		public TimeSelectorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			TextView view = new TextView(TimeSelectorView.this.getContext());
			return new TimeSelectorViewHolder(view);
		}

		@Override
		public int getItemCount() {
			// A count of Integer.MAX_VALUE lets the list scroll practically without end in both
			// directions from basePosition.
			return Integer.MAX_VALUE;
		}

		/**
		 * Sets which position is selected. Sets null if nothing is selected.
		 */
		public void setSelectedPosition(Integer pos) {
			// Returns early when nothing changes; otherwise only the old and the new row are
			// rebound, so only those two change style.
			if (isEqualPositions(pos, selectedPos)) {
				return;
			}
			Integer oldPos = selectedPos;
			selectedPos = pos;
			if (oldPos != null) {
				notifyItemChanged(oldPos);
			}
			if (pos != null) {
				notifyItemChanged(pos);
			}
		}

		/**
		 * Returns the currently selected position, or null if nothing is selected.
		 */
		public Integer getSelectedPosition() {
			return selectedPos;
		}

		public boolean isSelected(int pos) {
			return isEqualPositions(pos, selectedPos);
		}

		/**
		 * Null-safe comparison; isSelected boxes its int argument so that it can be compared with
		 * the nullable selection.
		 */
		private boolean isEqualPositions(Integer pos1, Integer pos2) {
			if (pos1 == null && pos2 == null) {
				return true;
			}
			if ((pos1 == null && pos2 != null) || (pos1 != null && pos2 == null)) {
				return false;
			}
			return pos1.equals(pos2);
		}
	}

	private class HourAdapter extends TimeAdapter {
		public Integer getSelectedHour() {
			Integer pos = getSelectedPosition();
			if (pos == null) {
				return null;
			}
			return getHourForPosition(pos);
		}

		private int getHourForPosition(int pos) {
			// Java's % keeps the sign of the dividend, so rows above basePosition give negative
			// results, corrected by adding 24: base-1 gives -1, which becomes 23.
			int hour = (pos - basePosition) % 24;
			if (hour < 0) {
				hour += 24;
			}
			return hour;
		}

		@Override
		public void onBindViewHolder(@NonNull TimeSelectorViewHolder holder, int position) {
			int hour = getHourForPosition(position);
			holder.setTime(hour, isSelected(position));
		}
	}

	private class MinuteAdapter extends TimeAdapter {
		public Integer getSelectedMinute() {
			Integer pos = getSelectedPosition();
			if (pos == null) {
				return null;
			}
			return getMinuteForPosition(pos);
		}

		private int getMinuteForPosition(int pos) {
			// At interval 5 there are 12 steps per hour; base-1 gives index -1, which becomes 11,
			// shown as minute 55.
			int minutesInHour = 60 / minuteInterval;
			int minuteIndex = (pos - basePosition) % minutesInHour;
			if (minuteIndex < 0) {
				minuteIndex += minutesInHour;
			}
			return minuteInterval*minuteIndex;
		}

		@Override
		public void onBindViewHolder(@NonNull TimeSelectorViewHolder holder, int position) {
			int minute = getMinuteForPosition(position);
			holder.setTime(minute, isSelected(position));
		}
	}

	private class TimeSelectorViewHolder extends RecyclerView.ViewHolder {
		private TextView view;

		public TimeSelectorViewHolder(TextView view) {
			super(view);
			this.view = view;
			Resources res = getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();

			int height = Math.round(TIME_HEIGHT*metrics.density);
			view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			float textSize = res.getDimension(R.dimen.medium_text_size);
			// getDimension returns pixels; dividing by scaledDensity turns them into sp, the unit
			// setTextSize(float) expects, so the text keeps the dimension's size.
			view.setTextSize(textSize / metrics.scaledDensity);
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					height));

			setDefaultStyle();
			view.invalidate();
		}

		public void setTime(int value, boolean selected) {
			// Locale.US keeps the digits ASCII, and %02d pads single digits, so 5 is shown as
			// "05".
			view.setText(String.format(Locale.US, "%02d", value));
			if (selected) {
				setSelectedStyle();
			} else {
				setDefaultStyle();
			}
			view.invalidate();
		}

		private void setSelectedStyle() {
			Resources res = getResources();
			view.setTextColor(res.getColor(R.color.rrd_button_normal));
			view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		}

		private void setDefaultStyle() {
			Resources res = getResources();
			view.setTextColor(res.getColor(R.color.text));
			view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		}
	}
}
