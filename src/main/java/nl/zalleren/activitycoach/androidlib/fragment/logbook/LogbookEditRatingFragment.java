/*
 * Builds one row of three toggle buttons for each rating column of the activity log clicked in the
 * parent LogbookEditFragment, and lets the user pick one value per row. Initial selections come
 * from saved instance state when present, otherwise from the log's annotation map. Each time the
 * page is opened again, the header and ratings are refreshed from the parent. On OK, the
 * selections are compared with the stored annotations; if any changed, a database job writes the
 * updated log and an edit record, and the fragment closes once the job succeeds.
 */
package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.client.model.widget.ActivityLogEdit;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;

/**
 * Fragment that shows a rating as part of the logbook editing wizard. It is a part of
 * {@link LogbookEditFragment}.
 */
public class LogbookEditRatingFragment extends WizardFragment {
	/**
	 * Saved-state key for a JSON object mapping column name to the selected rating as a string,
	 * for example {"q1":"-1"}.
	 */
	private static final String STATE_KEY_RATING_VALUES = String.valueOf(
			LogbookEditRatingFragment.class) + "_ratingValues";

	/**
	 * Filled only in onResume, and only when the project main fragment is visible; the save job
	 * reads these values when it is constructed.
	 */
	private String project;
	private String user;
	private TextView headerTextView;
	/**
	 * Keyed by column name in column order; each array holds negative, neutral and positive
	 * buttons at indexes 0, 1 and 2.
	 */
	private Map<String,ToggleButton[]> ratingButtons = null;
	private List<LogbookRatingColumn> ratingColumns;
	private ActivityLog activityLog = null;
	/**
	 * Set by loadRatings so that onWizardPageOpen does not overwrite ratings that were already
	 * restored or loaded.
	 */
	private boolean loadedRatings = false;

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_logbook_edit_rating;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
			savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_logbook_edit_rating, container, false);

		headerTextView = v.findViewById(R.id.header_text);

		LinearLayout ratingList = v.findViewById(R.id.rating_list);
		initView(inflater, ratingList, savedInstanceState);

		Button backButton = v.findViewById(R.id.back);
		backButton.setOnClickListener(view -> onBackClick());

		Button okButton = v.findViewById(R.id.ok);
		okButton.setOnClickListener(view -> onOkClick());

		return v;
	}

	private void initView(LayoutInflater inflater, LinearLayout ratingList, Bundle
			savedInstanceState) {
		// The cast requires this page to be a child of LogbookEditFragment, which supplies both
		// the clicked item and the columns.
		LogbookEditFragment parentFragment = (LogbookEditFragment) getParentFragment();
		activityLog = parentFragment.getClickedItem();
		ratingColumns = parentFragment.getRatingColumns();

		ratingButtons = new LinkedHashMap<>();
		for (LogbookRatingColumn ratingColumn : ratingColumns) {
			final View rowView = inflater.inflate(R.layout.fragment_logbook_edit_rating_item,
					ratingList, false);
			TextView nameView = rowView.findViewById(R.id.name);
			nameView.setText(ratingColumn.getLabelResourceId());
			// Index order encodes the rating as i - 1, so negative, neutral and positive map to
			// -1, 0 and 1.
			ToggleButton[] colButtons = new ToggleButton[3];
			colButtons[0] = rowView.findViewById(R.id.rating_negative);
			colButtons[1] = rowView.findViewById(R.id.rating_neutral);
			colButtons[2] = rowView.findViewById(R.id.rating_positive);
			ratingButtons.put(ratingColumn.getName(), colButtons);
			for (ToggleButton button : colButtons) {
				// Android's own view-state restore is disabled for these buttons; their checked
				// state is restored only from the STATE_KEY_RATING_VALUES JSON instead.
				button.setSaveEnabled(false);
				// The lambda captures this row's array, so a click only changes buttons in the
				// same row.
				button.setOnClickListener(view -> onSelectRating(button, colButtons));
			}
			ratingList.addView(rowView);
		}

		if (activityLog != null) {
			headerTextView.setText(activityLog.getActivityText());
		}

		// Saved selections take precedence, and the early return keeps the log's stored
		// annotations from replacing unsaved choices after recreation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_RATING_VALUES)) {
				String json = savedInstanceState.getString(STATE_KEY_RATING_VALUES);
				Map<String,String> ratingValues;
				try {
					ratingValues = JsonMapper.parse(json,
							new TypeReference<Map<String, String>>() {});
				} catch (ParseException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
				loadRatings(ratingValues);
				return;
			}
		}
		if (activityLog != null) {
			loadRatings(activityLog.getAnnotationMap());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the main fragment is not visible, project and user keep their previous values.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();

		user = appState.getUserid();
	}

	@Override
	protected void onWizardPageOpen() {
		super.onWizardPageOpen();

		LogbookEditFragment parentFragment = (LogbookEditFragment) getParentFragment();
		// The clicked item is read again on every opening because the parent's setClickedItem can
		// replace it after this view was built.
		activityLog = parentFragment.getClickedItem();
		// Rows exist only after onCreateView; before that, the header and ratings are left for
		// initView to set.
		if (ratingButtons != null) {
			headerTextView.setText(activityLog.getActivityText());
			headerTextView.invalidate();
			if (!loadedRatings) {
				loadRatings(activityLog.getAnnotationMap());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Map<String,String> ratingValues = getRatingValues();
		String json = JsonMapper.generate(ratingValues);
		outState.putString(STATE_KEY_RATING_VALUES, json);
	}

	/**
	 * A column missing from the map leaves all three buttons unchecked; for "1", value is 1, so
	 * only index 2 (positive) is checked.
	 */
	private void loadRatings(Map<String,String> ratingValues) {
		for (LogbookRatingColumn ratingColumn : ratingColumns) {
			String stringValue = ratingValues.get(ratingColumn.getName());
			Integer value = null;
			if (stringValue != null) {
				// Integer.parseInt throws NumberFormatException for any non-numeric stored value.
				value = Integer.parseInt(stringValue);
			}
			ToggleButton[] colButtons = ratingButtons.get(ratingColumn.getName());
			for (int i=0; i<colButtons.length; i++) {
				boolean checked = (value != null && value == (i-1));
				colButtons[i].setChecked(checked);
			}
		}
		loadedRatings = true;
	}

	/**
	 * A ToggleButton flips its state before this listener runs, so re-checking the clicked one
	 * means a selected row can be changed but never cleared by clicking.
	 */
	private void onSelectRating(ToggleButton button, ToggleButton[] colButtons) {
		for (ToggleButton b : colButtons) {
			b.setChecked(b == button);
		}
	}

	@Override
	public boolean handleBackKey() {
		// Returning false when the page is hidden leaves the back key to other handlers.
		if (!isWizardPageVisible()) return false;
		openWizardPage(R.id.frame_logbook_edit_activity);
		return true;
	}

	private void onBackClick() {
		openWizardPage(R.id.frame_logbook_edit_activity);
	}

	private void onOkClick() {
		Map<String,String> ratingValues = getRatingValues();
		// Unchanged ratings close the page without writing to the database.
		if (!isActivityLogChanged(activityLog, ratingValues)) {
			closeFragment();
			return;
		}

		postDatabaseJob(new SaveActivityLogJob(activityLog, ratingValues, ratingColumns),
				new SaveActivityLogListener());
	}

	/**
	 * Rows with no checked button are left out, so the map can have fewer entries than there are
	 * columns.
	 */
	private Map<String,String> getRatingValues() {
		Map<String,String> ratingValues = new LinkedHashMap<>();
		for (LogbookRatingColumn column : ratingColumns) {
			Integer value = getRatingValue(column.getName());
			if (value == null) continue;
			ratingValues.put(column.getName(), Integer.toString(value));
		}
		return ratingValues;
	}

	private Integer getRatingValue(String question) {
		ToggleButton[] colButtons = ratingButtons.get(question);
		for (int i=0; i<colButtons.length; i++) {
			if (colButtons[i].isChecked()) {
				return i-1;
			}
		}
		return null;
	}

	private void closeFragment() {
		MainActivity activity = (MainActivity) getActivity();
		activity.getMainFragment().getChildFragmentManager().popBackStackImmediate();
	}

	/**
	 * Only keys in the new map are checked: old {q:"0"} with new {q:"1"} returns true, while new
	 * {} returns false, so an unselected row never counts as a change.
	 */
	private boolean isActivityLogChanged(ActivityLog activityLog, Map<String,String> ratingValues) {
		Map<String,String> oldRatingValues = activityLog.getAnnotationMap();
		for (String key : ratingValues.keySet()) {
			String oldValue = oldRatingValues.get(key);
			if (oldValue == null) {
				return true;
			}
			String newValue = ratingValues.get(key);
			if (!oldValue.equals(newValue)) {
				return true;
			}
		}
		return false;
	}

	private void saveActivityLog(SaveActivityLogJob job, DatabaseConnection conn)
			throws DatabaseException {
		ActivityLog newActivityLog = new ActivityLog();
		// The clicked log is copied so job.activityLog keeps its old annotations for the edit
		// record.
		newActivityLog.copyFrom(job.activityLog);

		// Every column is written; an unselected column stores null in the annotation map.
		for (LogbookRatingColumn column : job.ratingColumns) {
			String value = job.ratingValues.get(column.getName());
			newActivityLog.getAnnotationMap().put(column.getName(), value);
		}

		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		DateTime now = new DateTime();
		ActivityLogEdit edit = new ActivityLogEdit(user, now);
		edit.setType(ActivityLogEdit.Type.UPDATE);
		// The edit is dated by the activity's start date, while now records when the edit was
		// made.
		edit.setDate(newActivityLog.toStartTime().toLocalDate());
		edit.setOldLogObject(job.activityLog);
		edit.setNewLogObject(newActivityLog);
		// The new log object replaces the stored row, then the old and new versions are recorded
		// in activity_log_edits.
		db.update("activity_log", newActivityLog);
		db.insert("activity_log_edits", edit);
	}

	private void showUnexpectedError() {
		MainActivity activity = (MainActivity) getActivity();
		ToastManager.showToast(activity, R.string.unexpected_error, ToastManager.LENGTH_SHORT);
	}

	/**
	 * Holds the log, values and columns taken when OK was clicked; super receives the project and
	 * user fields as they are at construction.
	 */
	private class SaveActivityLogJob extends DatabaseJob<Object> {
		private ActivityLog activityLog;
		private Map<String,String> ratingValues;
		private List<LogbookRatingColumn> ratingColumns;

		public SaveActivityLogJob(ActivityLog activityLog, Map<String,String> ratingValues,
				List<LogbookRatingColumn> ratingColumns) {
			super(project, user);
			this.activityLog = activityLog;
			this.ratingValues = ratingValues;
			this.ratingColumns = ratingColumns;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			// Delegates to the outer fragment's saveActivityLog; there is no result, so null is
			// returned.
			saveActivityLog(this, connection);
			return null;
		}
	}

	/**
	 * Success closes the page by popping the main fragment's back stack; IO and database failures
	 * show a short toast and leave the page open for another try.
	 */
	private class SaveActivityLogListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			closeFragment();
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job, DatabaseException e) {
			showUnexpectedError();
		}
	}
}
