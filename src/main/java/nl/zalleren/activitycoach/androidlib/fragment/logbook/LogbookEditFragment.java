package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardContainerFragment;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fragment that allows the user to edit activities and their ratings. The fragment is a
 * container for the activity and rating wizard pages. The caller has to
 * set the logbook parameters and then call {@link #initTimeBlockClick(LocalDateTime, LocalDateTime)}
 * or {@link #initItemClick(ActivityLog, String, LocalDateTime)}.
 */
public class LogbookEditFragment extends WizardContainerFragment {
	/**
	 * Second precision only: the saved clicked times keep no milliseconds after a save and
	 * restore.
	 */
	private final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Minute precision only: for example, a min start time of 08:30:45 comes back as 08:30 after a
	 * save and restore.
	 */
	private final static String TIME_FORMAT = "HH:mm";

	/**
	 * String.valueOf(Class) gives "class " plus the full class name, so these keys cannot clash
	 * with keys that other fragments put in the same Bundle.
	 */
	private static final String STATE_KEY_MIN_START_TIME = String.valueOf(
			LogbookEditFragment.class) + "_minStartTime";
	private static final String STATE_KEY_MAX_END_TIME = String.valueOf(
			LogbookEditFragment.class) + "_maxEndTime";
	private static final String STATE_KEY_MINUTE_INTERVAL = String.valueOf(
			LogbookEditFragment.class) + "_minuteInterval";
	private static final String STATE_KEY_ACTIVITY_TREE_RESOURCE = String.valueOf(
			LogbookEditFragment.class) + "_activityTreeResource";
	private static final String STATE_KEY_ACTIVITY_TREE_TABLE = String.valueOf(
			LogbookEditFragment.class) + "_activityTreeTable";
	private static final String STATE_KEY_CLICKED_BLOCK_START = String.valueOf(
			LogbookEditFragment .class) + "_clickedBlockStart";
	private static final String STATE_KEY_CLICKED_RATING = String.valueOf(
			LogbookEditFragment.class) + "_clickedRating";
	private static final String STATE_KEY_CLICKED_ITEM = String.valueOf(
			LogbookEditFragment.class) + "_clickedItem";
	private static final String STATE_KEY_CLICKED_TIME = String.valueOf(
			LogbookEditFragment.class) + "_clickedTime";
	private static final String STATE_KEY_RATING_COLUMNS = String.valueOf(
			LogbookEditFragment.class) + "_ratingColumns";

	/**
	 * Only initFragment sets this to true. An instance that the system recreates keeps false and
	 * gets its fields from saved state instead.
	 */
	private boolean firstInit = false;
	private LocalTime minStartTime = null;
	private LocalTime maxEndTime = null;
	private int minuteInterval = 0;
	private String activityTreeResource = null;
	private String activityTreeTable = null;
	private List<LogbookRatingColumn> ratingColumns = null;

	private LocalDateTime clickedBlockStart = null;
	private String clickedRating = null;
	private ActivityLog clickedItem = null;
	private LocalDateTime clickedTime = null;

	/**
	 * Initializes general parameters of the fragment. These parameters only have to be set once
	 * when creating the fragment.
	 * 
	 * @param minStartTime the local time indicating the minimum start time of a new activity
	 * @param maxEndTime the local time indicating the maximum end time of a activity under edit
	 * @param minuteInterval the minute interval between subsequent time blocks. For example 20 if
	 * the logbook shows activities in blocks of every 20 minutes.
	 * @param activityTreeResource the activity tree file resource
	 * @param activityTreeTable the table with activities to display
	 * @param ratingColumns the list with questions to be displayed or null to disable rating
	 */
	public void initFragment(LocalTime minStartTime, LocalTime maxEndTime, int minuteInterval,
			String activityTreeResource, String activityTreeTable,
			List<LogbookRatingColumn> ratingColumns) {
		firstInit = true;
		this.minStartTime = minStartTime;
		this.maxEndTime = maxEndTime;
		this.minuteInterval = minuteInterval;
		this.activityTreeResource = activityTreeResource;
		this.activityTreeTable = activityTreeTable;
		this.ratingColumns = ratingColumns;
	}

	/**
	 * Initializes the parameters for adding an activity in the logbook.
	 * 
	 * @param clickedBlockStart the start time of the clicked time block
	 * @param clickedTime the start time of the new activity
	 */
	public void initTimeBlockClick(LocalDateTime clickedBlockStart, LocalDateTime clickedTime) {
		// Clears the item-click fields, so only the fields of the latest click mode are set.
		this.clickedBlockStart = clickedBlockStart;
		this.clickedTime = clickedTime;
		this.clickedRating = null;
		this.clickedItem = null;
	}

	/**
	 * Initializes the parameters for editing an existing activity in the logbook.
	 * 
	 * @param clickedItem the item that has been clicked by the user
	 * @param clickedRating the name of the question of the rating that has been clicked by the user
	 * @param clickedTime the time of the click
	 */
	public void initItemClick(ActivityLog clickedItem, String clickedRating,
			LocalDateTime clickedTime) {
		// Clears the block start, so clickedBlockStart and clickedItem are never both set by these
		// methods.
		this.clickedItem = clickedItem;
		this.clickedRating = clickedRating;
		this.clickedTime = clickedTime;
		this.clickedBlockStart = null;
	}

	public boolean isFirstInit() {
		return firstInit;
	}

	public LocalTime getMinStartTime() {
		return minStartTime;
	}

	public LocalTime getMaxEndTime() {
		return maxEndTime;
	}

	public int getMinuteInterval() {
		return minuteInterval;
	}

	public String getActivityTreeResource() {
		return activityTreeResource;
	}

	public String getActivityTreeTable() {
		return activityTreeTable;
	}

	public List<LogbookRatingColumn> getRatingColumns() {
		return ratingColumns;
	}

	public LocalDateTime getClickedBlockStart() {
		return clickedBlockStart;
	}

	/**
	 * Returns the clicked rating question. Can be null if a time block has been clicked.
	 * 
	 * @return the clicked rating question or null
	 */
	public String getClickedRating() {
		return clickedRating;
	}

	public ActivityLog getClickedItem() {
		return clickedItem;
	}

	/**
	 * The rating page reads this item each time it opens, so a replacement set here shows up
	 * there.
	 */
	public void setClickedItem(ActivityLog clickedItem) {
		this.clickedItem = clickedItem;
	}

	public LocalDateTime getClickedTime() {
		return clickedTime;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {
		DateTimeFormatter timeFormatter = DateTimeFormat.forPattern(TIME_FORMAT);
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(DATE_TIME_FORMAT);

		// A field is restored only when its key is present, and otherwise keeps its current value.
		// onSaveInstanceState leaves out the block start, rating and item when they are null.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_MIN_START_TIME)) {
				String dateTimeString = savedInstanceState.getString(STATE_KEY_MIN_START_TIME);
				minStartTime = timeFormatter.parseLocalTime(dateTimeString);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_MAX_END_TIME)) {
				String dateTimeString = savedInstanceState.getString(STATE_KEY_MAX_END_TIME);
				maxEndTime = timeFormatter.parseLocalTime(dateTimeString);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_MINUTE_INTERVAL)) {
				minuteInterval = savedInstanceState.getInt(STATE_KEY_MINUTE_INTERVAL, 0);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_ACTIVITY_TREE_RESOURCE)) {
				activityTreeResource = savedInstanceState.getString(STATE_KEY_ACTIVITY_TREE_RESOURCE);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_ACTIVITY_TREE_TABLE)) {
				activityTreeTable = savedInstanceState.getString(STATE_KEY_ACTIVITY_TREE_TABLE);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_RATING_COLUMNS)) {
				String json = savedInstanceState.getString(STATE_KEY_RATING_COLUMNS);
				try {
					ratingColumns = JsonMapper.parse(json,
							new TypeReference<List<LogbookRatingColumn>>() {});
				} catch (ParseException e) {
					// A state string that cannot be parsed stops view creation with an unchecked
					// exception.
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_CLICKED_BLOCK_START)) {
				String dateTimeString = savedInstanceState.getString(STATE_KEY_CLICKED_BLOCK_START);
				clickedBlockStart = dateTimeFormatter.parseLocalDateTime(dateTimeString);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_CLICKED_TIME)) {
				String dateTimeString = savedInstanceState.getString(STATE_KEY_CLICKED_TIME);
				clickedTime = dateTimeFormatter.parseLocalDateTime(dateTimeString);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_CLICKED_RATING)) {
				clickedRating = savedInstanceState.getString(STATE_KEY_CLICKED_RATING);
			}
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_CLICKED_ITEM)) {
				String json = savedInstanceState.getString(STATE_KEY_CLICKED_ITEM);
				Map<String,Object> map;
				try {
					// Reverses onSaveInstanceState: the JSON is parsed into a map, then mapped to
					// ActivityLog with the same false flag used by objectToMap.
					map = JsonMapper.parse(json, Map.class);
				} catch (ParseException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
				clickedItem = new DatabaseObjectMapper().mapToObject(map, ActivityLog.class, false);
			}
		}

		return inflater.inflate(R.layout.fragment_logbook_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// open the rating page directly if a rating of a finished activity was clicked
		boolean isActivity = false;
		if (clickedItem != null) {
			LocalDateTime endTime = clickedItem.toEndTime();
			// True when the click is at or after the end of the activity. For example, with an end
			// of 10:20, a click at 10:20 counts. clickedTime must be non-null whenever clickedItem
			// is set.
			isActivity = !clickedTime.isBefore(endTime);
		}

		if (isActivity && clickedRating != null) {
			openWizardPage(R.id.frame_logbook_edit_rating);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// minStartTime, maxEndTime and clickedTime are dereferenced here, so initFragment and one
		// of the init click methods must have run before state is saved.
		outState.putString(STATE_KEY_MIN_START_TIME, minStartTime.toString(TIME_FORMAT));
		outState.putString(STATE_KEY_MAX_END_TIME, maxEndTime.toString(TIME_FORMAT));
		outState.putInt(STATE_KEY_MINUTE_INTERVAL, minuteInterval);
		outState.putString(STATE_KEY_ACTIVITY_TREE_RESOURCE, activityTreeResource);
		outState.putString(STATE_KEY_ACTIVITY_TREE_TABLE, activityTreeTable);
		String json = JsonMapper.generate(ratingColumns);
		outState.putString(STATE_KEY_RATING_COLUMNS, json);
		if (clickedBlockStart != null) {
			outState.putString(STATE_KEY_CLICKED_BLOCK_START,
					clickedBlockStart.toString(DATE_TIME_FORMAT));
		}
		outState.putString(STATE_KEY_CLICKED_TIME, clickedTime.toString(DATE_TIME_FORMAT));
		if (clickedRating != null) {
			outState.putString(STATE_KEY_CLICKED_RATING, clickedRating);
		}
		if (clickedItem != null) {
			Map<String,Object> clickedItemMap = new DatabaseObjectMapper().objectToMap(clickedItem,
					false);
			json = JsonMapper.generate(clickedItemMap);
			outState.putString(STATE_KEY_CLICKED_ITEM, json);
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
				getContext());

		// Tells the logbook that editing has closed. This also happens when the fragment is
		// destroyed for recreation, for example on rotation. It is sent before super.onDestroy.
		broadcastManager.sendBroadcast(new Intent(LogbookFragment.ACTION_EDIT_CLOSED));
		super.onDestroy();
	}

}
