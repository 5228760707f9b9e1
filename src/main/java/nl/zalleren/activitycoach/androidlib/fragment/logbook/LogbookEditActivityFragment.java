/*
 * Edits one activity log entry as a page of a logbook wizard hosted by a LogbookEditFragment
 * parent, either changing an existing clicked item or creating a new one for a clicked time block.
 * On resume, a database job loads the activity tree by merging the user's stored tree with a
 * template from the app assets, and the views stay hidden until setModels fills them in. Choosing
 * an activity swaps the main view for a tree view, and any edits to the tree are saved per user in
 * a background job. Save checks times and activity on the UI thread, then a database job rejects
 * overlaps, writes the log plus an edit record, and the listener either goes back or opens the
 * rating page.
 */
package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.model.userinput.TreeSelectionModelParser;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.TimeSelectorView;
import nl.zalleren.activitycoach.androidlib.view.treeselection.TreeSelectionView;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.client.model.widget.ActivityLogEdit;
import nl.zalleren.r2d2.client.model.widget.ActivityLogTable;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionCustomItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFixedItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFreeTextItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionModel;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionModelTable;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionNode;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.xml.sax.InputSource;

public class LogbookEditActivityFragment extends WizardFragment {
	/**
	 * Both bundle keys start with String.valueOf of this class, so they stay apart from keys that
	 * other classes put in the same saved-state bundle.
	 */
	private static final String STATE_KEY_SELECTED_ACTIVITY_NODE =
			String.valueOf(LogbookEditActivityFragment.class) +
					"_selectedActivityNode";
	private static final String STATE_KEY_SELECTED_ACTIVITY_FREE_TEXT =
			String.valueOf(LogbookEditActivityFragment.class) +
					"_selectedActivityFreeText";

	private View mainView;
	private TimeSelectorView startTimeView;
	private TimeSelectorView endTimeView;
	private TextView timeErrorView;
	private TextView activityTextView;
	private TreeSelectionView selectActivityView;
	private TextView activityErrorView;

	private String project;
	private String user;
	private List<LogbookRatingColumn> ratingColumns;
	private String activityTreeResource;
	private String activityTreeTable;
	private ActivityLog clickedItem;

	/**
	 * Stays null until the load job succeeds; onResume, performChangeActivityClick and onSaveClick
	 * all use the null check to tell whether the models are loaded.
	 */
	private TreeSelectionModel activityTree = null;
	private StringResourceResolver strings = null;
	/**
	 * Holds the activity the user picked on this page. Null means nothing new was picked, so an
	 * edited item keeps its existing activity; the value survives recreation through the
	 * saved-state bundle.
	 */
	private TreeSelectionNode selectedActivityNode = null;
	private String selectedActivityFreeText = null;

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_logbook_edit_activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_logbook_edit_activity,
				container, false);

		mainView = view.findViewById(R.id.main);
		startTimeView = (TimeSelectorView)view.findViewById(R.id.start_time);
		endTimeView = (TimeSelectorView)view.findViewById(R.id.end_time);
		timeErrorView = (TextView)view.findViewById(R.id.time_error);
		selectActivityView = (TreeSelectionView)view.findViewById(
				R.id.select_activity);
		activityTextView = (TextView)view.findViewById(R.id.activity_text);
		activityErrorView = (TextView)view.findViewById(R.id.activity_error);
		Button saveView = (Button)view.findViewById(R.id.save);
		// The node is stored as JSON. A parse failure is rethrown unchecked, so the fragment fails
		// to recreate rather than silently losing the selection.
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(STATE_KEY_SELECTED_ACTIVITY_NODE)) {
			String json = savedInstanceState.getString(
					STATE_KEY_SELECTED_ACTIVITY_NODE);
			try {
				selectedActivityNode = JsonMapper.parse(json, TreeSelectionNode.class);
			} catch (ParseException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(
						STATE_KEY_SELECTED_ACTIVITY_FREE_TEXT)) {
			selectedActivityFreeText = savedInstanceState.getString(
					STATE_KEY_SELECTED_ACTIVITY_FREE_TEXT);
		}

		// The time selectors are preset only when the parent reports its first init; otherwise
		// initView is skipped and the selectors keep their current state.
		LogbookEditFragment fragment = (LogbookEditFragment)getParentFragment();
		if (fragment.isFirstInit())
			initView();

		selectActivityView.setOnTreeSelectionCancelListener(
				(v) -> onChangeActivityCancel());
		selectActivityView.setOnTreeItemSelectListener(
				(v, node, freeText) -> onSelectActivity(node, freeText));
		selectActivityView.setOnTreeChangeListener((v, tree) ->
				onActivityTreeChange(tree));
		view.findViewById(R.id.back).setOnClickListener((e) -> onBackClick());
		activityTextView.setOnClickListener((v) -> onChangeActivityClick());
		((Button)view.findViewById(R.id.change_activity)).setOnClickListener(
				(v) -> onChangeActivityClick());
		saveView.setOnClickListener((v) -> onSaveClick());

		return view;
	}

	/**
	 * For an existing item, both times come from the item. For a new one, the range is the clicked
	 * block start plus one minute interval, e.g. a block at 10:00 with a 15-minute interval gives
	 * 10:00–10:15.
	 */
	private void initView() {
		LogbookEditFragment fragment = (LogbookEditFragment)getParentFragment();
		ActivityLog clickedItem = fragment.getClickedItem();
		int minuteInterval = fragment.getMinuteInterval();
		LocalDateTime start, end;

		if (clickedItem != null) {
			start = clickedItem.toStartTime();
			end = clickedItem.toEndTime();
		} else {
			start = fragment.getClickedBlockStart();
			end = start.plusMinutes(minuteInterval);
		}

		startTimeView.setMinuteInterval(minuteInterval);
		startTimeView.setSelectedTime(start.toLocalTime());
		endTimeView.setMinuteInterval(minuteInterval);
		endTimeView.setSelectedTime(end.toLocalTime());
	}

	/**
	 * Caches the parent's configuration once the activity exists; onSaveClick, setModels and
	 * goNext rely on these fields being set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LogbookEditFragment fragment = (LogbookEditFragment)getParentFragment();
		ratingColumns = fragment.getRatingColumns();
		activityTreeResource = fragment.getActivityTreeResource();
		activityTreeTable = fragment.getActivityTreeTable();
		clickedItem = fragment.getClickedItem();
	}

	/**
	 * When the project main fragment is not visible, this returns before reading project and user.
	 * The job constructors pass those two fields to super, so they must be set before a job is
	 * created.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return;

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();

		// The load runs only while no tree is held, so later resumes reuse the loaded models.
		if (activityTree == null) {
			// Hide the views until the models are loaded
			mainView.setVisibility(View.GONE);
			selectActivityView.setVisibility(View.GONE);

			LoadModelsJob job = new LoadModelsJob();
			postDatabaseJob(job, new LoadModelsListener());
		}
	}

	/**
	 * Only non-null values are written, so a missing key on restore leaves the field null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (selectedActivityNode != null) {
			String json = JsonMapper.generate(selectedActivityNode);
			outState.putString(STATE_KEY_SELECTED_ACTIVITY_NODE, json);
		}
		if (selectedActivityFreeText != null)
			outState.putString(STATE_KEY_SELECTED_ACTIVITY_FREE_TEXT,
					selectedActivityFreeText);
	}

	/**
	 * Back is consumed only while this page and the tree view are both showing, and it moves back
	 * up the tree; otherwise false lets the caller handle it.
	 */
	@Override
	public boolean handleBackKey() {
		if (!isWizardPageVisible())
			return false;
		if (selectActivityView.getVisibility() != View.VISIBLE)
			return false;
		selectActivityView.goBack();
		return true;
	}

	/**
	 * Runs inside LoadModelsJob and reports its outcome through fields on the job, which
	 * LoadModelsListener reads. If the asset cannot be read, only a flag is set. If no tree is
	 * stored for the user, the asset template is used as is. Otherwise applyTemplate merges the
	 * template into the stored tree, and the tree is written back only when that call returns
	 * true.
	 */
	private void loadModels(LoadModelsJob job, DatabaseConnection conn)
			throws DatabaseException {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());

		TreeSelectionModel treeResource;
		try {
			treeResource = loadActivityTreeResource();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			job.loadResourceException = true;
			return;
		}
		Database db = DatabaseLoader.initObjectDatabase(conn, project);
		TreeSelectionModelTable table =
				new TreeSelectionModelTable(activityTreeTable);
		TreeSelectionModel treeDb = db.selectOne(table,
				new DatabaseCriteria.Equal("user", user), null);
		if (treeDb == null)
			job.activityTree = treeResource;
		else {
			if (treeDb.applyTemplate(treeResource))
				db.update(table.getName(), treeDb);
			job.activityTree = treeDb;
		}
	}

	/**
	 * The asset path is "project/<project code>/<resource>". Read errors are rethrown as
	 * IOException carrying the path, while parse errors become an unchecked RuntimeException.
	 */
	private TreeSelectionModel loadActivityTreeResource() throws IOException {
		String resPath = "project/" + project + "/" + activityTreeResource;
		try (InputStream in = getContext().getAssets().open(resPath)) {
			SimpleSAXParser<TreeSelectionModel> parser =
					new SimpleSAXParser<>(new TreeSelectionModelParser());
			return parser.parse(new InputSource(in));
		} catch (ParseException e) {
			throw new RuntimeException("Can't parse resource " + resPath + ": " +
					e.getMessage(), e);
		} catch (IOException e) {
			throw new IOException("Can't read resource " + resPath + ": " +
					e.getMessage(), e);
		}
	}

	/**
	 * The activity label is chosen in this order: a selection made on this page; then the clicked
	 * item's text, resolved from its string resource only if its node name still exists in the
	 * tree and it has a resource id, else its stored text; otherwise the "none" string.
	 */
	private void setModels(TreeSelectionModel activityTree) {
		this.activityTree = activityTree;
		MainActivity activity = (MainActivity)getActivity();
		strings = new StringResourceResolver(
				activity.getScreenManager().getProjectStrings());

		if (selectedActivityNode != null) {
			activityTextView.setText(getActivityText(selectedActivityNode,
					selectedActivityFreeText));
		} else {
			if (clickedItem != null) {
				TreeSelectionNode clickedNode = activityTree.findNodeByName(
						clickedItem.getActivityName());
				CharSequence activityText;
				if (clickedNode == null || clickedItem.getActivityTextResourceId() == null)
					activityText = clickedItem.getActivityText();
				else
					activityText = strings.resolve(clickedItem.getActivityTextResourceId());
				activityTextView.setText(activityText);
			} else
				activityTextView.setText(R.string.none);
		}
		activityTextView.invalidate();
		selectActivityView.setTree(activityTree, strings);
		mainView.setVisibility(View.VISIBLE);
	}

	/**
	 * Pops the main fragment's child back stack at once, leaving the whole logbook edit screen.
	 */
	private void onBackClick() {
		// Return to the previous screen
		MainActivity activity = (MainActivity)getActivity();
		activity.getMainFragment().getChildFragmentManager()
				.popBackStackImmediate();
	}

	private void onChangeActivityClick() {
		postClickHandler(this::performChangeActivityClick);
	}

	/**
	 * Does nothing until the tree is loaded. It then swaps the main view for the tree view and
	 * hands the view the current tree and strings.
	 */
	private void performChangeActivityClick() {
		if (activityTree == null)
			return;
		mainView.setVisibility(View.GONE);
		selectActivityView.setVisibility(View.VISIBLE);
		selectActivityView.setTree(activityTree, strings);
	}

	/**
	 * Cancelling only swaps the views back; the earlier selection stays as it was.
	 */
	private void onChangeActivityCancel() {
		mainView.setVisibility(View.VISIBLE);
		selectActivityView.setVisibility(View.GONE);
	}

	/**
	 * A valid choice clears any earlier "select activity" error before the main view is shown
	 * again.
	 */
	private void onSelectActivity(TreeSelectionNode node, String freeText) {
		selectedActivityNode = node;
		selectedActivityFreeText = freeText;

		activityErrorView.setVisibility(View.GONE);
		mainView.setVisibility(View.VISIBLE);
		selectActivityView.setVisibility(View.GONE);
		CharSequence activityText = getActivityText(node, freeText);
		activityTextView.setText(activityText);
		activityTextView.invalidate();
	}

	/**
	 * The background save gets its own model object, so later edits in the tree view do not change
	 * what the job writes.
	 */
	private void onActivityTreeChange(TreeSelectionModel activityTree) {
		// Save a copy of the tree
		TreeSelectionModel copy = new TreeSelectionModel();
		copy.copyFrom(activityTree);

		SaveActivityTreeJob job = new SaveActivityTreeJob(copy);
		postDatabaseJob(job, new SaveActivityTreeListener());
	}

	/**
	 * Keeps one tree row per user: the stored row's id is copied onto the new tree so that update
	 * overwrites it, and insert is used when no row exists yet.
	 */
	private void saveActivityTree(DatabaseConnection conn,
			TreeSelectionModel activityTree) throws DatabaseException {
		Database db = DatabaseLoader.initObjectDatabase(conn, project);
		TreeSelectionModelTable table =
				new TreeSelectionModelTable(activityTreeTable);
		TreeSelectionModel saved = db.selectOne(table,
				new DatabaseCriteria.Equal("user", user), null);

		activityTree.setUser(user);
		if (saved != null) {
			activityTree.setId(saved.getId());
			db.update(table.getName(), activityTree);
		} else
			db.insert(table.getName(), activityTree);
	}

	/**
	 * Both checks always run, so time and activity errors can show together. An unchanged edit
	 * skips the database and moves on with the item's own end time.
	 */
	private void onSaveClick() {
		if (activityTree == null)
			return;

		boolean isValid = true;
		LocalDateTime[] result = validateTimeInput();
		if (result == null)
			isValid = false;
		if (!validateActivityInput())
			isValid = false;
		if (!isValid)
			return;

		if (clickedItem == null || isClickedItemChanged(clickedItem, result[0],
				result[1], selectedActivityNode, selectedActivityFreeText)) {
			SaveActivityLogJob job = new SaveActivityLogJob(clickedItem, result[0],
					result[1], selectedActivityNode, selectedActivityFreeText);
			postDatabaseJob(job, new SaveActivityLogListener());
		} else
			goNext(clickedItem.toEndTime());
	}

	/**
	 * Validate the start and end time input.
	 *
	 * @return an array where element 0 is the start time and element 1 the
	 * end time (on the day of the edited item or block, where an end time of
	 * 00:00 means the end of that day), or null if the input is not valid
	 */
	private LocalDateTime[] validateTimeInput() {
		timeErrorView.setVisibility(View.GONE);

		LocalTime startTime = startTimeView.getSelectedTime();
		LocalTime endTime = endTimeView.getSelectedTime();
		// A missing time makes the input invalid without showing any message.
		if (startTime == null || endTime == null)
			return null;

		LogbookEditFragment fragment = (LogbookEditFragment)getParentFragment();
		ActivityLog clickedItem = fragment.getClickedItem();
		LocalDate day;
		// Every time is placed on the day of the edited item or clicked block, never on another
		// day.
		if (clickedItem != null)
			day = clickedItem.toStartTime().toLocalDate();
		else
			day = fragment.getClickedBlockStart().toLocalDate();
		LocalDateTime startDateTime = day.toLocalDateTime(startTime);
		LocalDateTime endDateTime = day.toLocalDateTime(endTime);

		// An end time of 00:00 means midnight at the end of the day
		LocalTime time00_00 = new LocalTime(0, 0, 0);
		// Example: 23:00 to 00:00 gives an end of 00:00 on the next day, so the end is after the
		// start and the range is one hour.
		if (endTime.isEqual(time00_00))
			endDateTime = endDateTime.plusDays(1);

		LocalDateTime minStartTime = day.toLocalDateTime(
				fragment.getMinStartTime());
		LocalDateTime maxEndTime = day.toLocalDateTime(
				fragment.getMaxEndTime());
		// The maximum end gets the same midnight rule, so a max of 00:00 allows ranges that end at
		// midnight.
		if (maxEndTime.toLocalTime().isEqual(time00_00))
			maxEndTime = maxEndTime.plusDays(1);

		Resources resources = getResources();
		// The checks run in order and only the first failing one shows its message.
		if (!endDateTime.isAfter(startDateTime)) {
			showInputError(timeErrorView,
					resources.getString(R.string.end_time_not_after_start_time));
			return null;
		}
		if (startDateTime.isBefore(minStartTime)) {
			String text = String.format(
					resources.getString(R.string.start_time_before_min),
					minStartTime.toString("HH:mm"));
			showInputError(timeErrorView, text);
			return null;
		}
		if (endDateTime.isAfter(maxEndTime)) {
			String text = String.format(
					resources.getString(R.string.end_time_after_max),
					maxEndTime.toString("HH:mm"));
			showInputError(timeErrorView, text);
			return null;
		}

		return new LocalDateTime[] { startDateTime, endDateTime };
	}

	/**
	 * Passes when a new node was picked or an existing item is being edited, since that item
	 * already has an activity.
	 */
	private boolean validateActivityInput() {
		activityErrorView.setVisibility(View.GONE);
		Resources resources = getResources();
		if (selectedActivityNode == null && clickedItem == null) {
			showInputError(activityErrorView,
					resources.getString(R.string.select_activity_error));
			return false;
		}
		return true;
	}

	/**
	 * Times are compared first. The activity is compared only when a new node was picked: first
	 * whether a resource id exists, then whether it is equal, then the resolved text, which also
	 * catches changed free text.
	 */
	private boolean isClickedItemChanged(ActivityLog clickedItem,
			LocalDateTime startTime, LocalDateTime endTime,
			TreeSelectionNode activityNode, String activityFreeText) {
		if (!clickedItem.toStartTime().isEqual(startTime))
			return true;
		if (!clickedItem.toEndTime().isEqual(endTime))
			return true;
		if (activityNode != null) {
			String clickedResource = clickedItem.getActivityTextResourceId();
			String resource = getActivityTextResourceId(activityNode);
			if ((clickedResource == null) != (resource == null))
				return true;
			if (clickedResource != null && !clickedResource.equals(resource))
				return true;
			if (!clickedItem.getActivityText().equals(
					getActivityText(activityNode, activityFreeText).toString()))
				return true;
		}
		return false;
	}

	/**
	 * Runs inside SaveActivityLogJob. It selects the user's logs whose localTime is from midnight
	 * of the start day up to, but not including, the new end, sorted by start. Any of them that
	 * ends after the new start overlaps. Example: new 10:00–11:00 against an existing 09:30–10:15
	 * fails, while a log starting at 11:00 is not selected at all.
	 */
	private void saveActivityLog(SaveActivityLogJob job, DatabaseConnection conn)
			throws DatabaseException {
		LocalDateTime dayStartTime = job.startTime.withTime(0, 0, 0, 0);
		DatabaseCriteria.And allDayCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						dayStartTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						job.endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Get sample db
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		// Get the activities from this day that start before the end time and
		// check whether one of them ends after the start time
		DatabaseSort[] sortByStartTime = {
				new DatabaseSort("localTime", true)
		};
		List<ActivityLog> activities = db.select(new ActivityLogTable(),
				allDayCriteria, 0, sortByStartTime);
		Resources resources = getResources();
		for (ActivityLog a : activities) {
			if (a.toEndTime().isAfter(job.startTime)) {
				// Ignore current item: allow updating the same item with a
				// different interval
				if (job.clickedItem == null ||
						!a.getId().equals(job.clickedItem.getId())) {
					LocalTime localStart = a.toStartTime().toLocalTime();
					// The end time in the message is the start plus the stored duration in
					// seconds.
					LocalTime localEnd = localStart.plusSeconds(a.getDuration());
					String text = String.format(
							resources.getString(R.string.found_overlapping_activity_log),
							localStart.toString("HH:mm"), localEnd.toString("HH:mm"));
					job.timeError = text;
					return;
				}
			}
		}

		// An edited item is copied into a new object, so job.clickedItem stays unchanged and can
		// serve as the old value in the edit record.
		LocalDate localDate = job.startTime.toLocalDate();
		ActivityLog item;
		if (job.clickedItem != null) {
			item = new ActivityLog();
			item.copyFrom(job.clickedItem);
			item.updateActivityTime(job.startTime.toLocalTime(),
					job.endTime.toLocalTime());
		} else
			item = new ActivityLog(user, localDate,
					job.startTime.toLocalTime(), job.endTime.toLocalTime());
		// Activity fields are set only for a new selection; otherwise the copied fields of the
		// edited item remain.
		if (job.selectedNode != null) {
			item.setActivityName(job.selectedNode.getName());
			item.setActivityTextResourceId(
					getActivityTextResourceId(job.selectedNode));
			item.setActivityText(
					getActivityText(job.selectedNode, job.selectedFreeText)
							.toString());
		}

		if (job.clickedItem != null)
			updateActivityLog(db, localDate, job.clickedItem, item);
		else
			createActivityLog(db, localDate, item);
		// Set only on success; onSaveActivityLog reads it once timeError is null.
		job.savedLog = item;
	}

	/**
	 * The log row is updated and then an UPDATE edit record is inserted holding the user, the
	 * current time, the date, and both the old and new objects.
	 */
	private void updateActivityLog(Database db, LocalDate localDate,
			ActivityLog oldItem, ActivityLog newItem)
			throws DatabaseException {
		DateTime now = new DateTime();
		ActivityLogEdit edit = new ActivityLogEdit(user, now);
		edit.setType(ActivityLogEdit.Type.UPDATE);
		edit.setDate(localDate);
		edit.setOldLogObject(oldItem);
		edit.setNewLogObject(newItem);

		db.update("activity_log", newItem);
		db.insert("activity_log_edits", edit);
	}

	/**
	 * Like updateActivityLog, but the edit record is of type CREATE and holds only the new object.
	 */
	private void createActivityLog(Database db, LocalDate localDate,
			ActivityLog item) throws DatabaseException {
		DateTime now = new DateTime();
		ActivityLogEdit edit = new ActivityLogEdit(user, now);
		edit.setType(ActivityLogEdit.Type.CREATE);
		edit.setDate(localDate);
		edit.setNewLogObject(item);

		db.insert("activity_log", item);
		db.insert("activity_log_edits", edit);
	}

	/**
	 * An overlap found in the job is shown as a time error and keeps the page open. On success,
	 * the parent's clicked item is replaced with the saved log before moving on.
	 */
	private void onSaveActivityLog(SaveActivityLogJob job) {
		if (job.timeError != null) {
			showInputError(timeErrorView, job.timeError);
			return;
		}

		LogbookEditFragment fragment = (LogbookEditFragment)getParentFragment();
		fragment.setClickedItem(job.savedLog);
		goNext(job.savedLog.toEndTime());
	}

	/**
	 * Goes back when there are no rating columns or when the clicked time is before the new end,
	 * e.g. a clicked time of 10:30 with an end of 11:00. Otherwise it opens the rating page.
	 */
	private void goNext(LocalDateTime newEndTime) {
		LogbookEditFragment fragment = (LogbookEditFragment)getParentFragment();
		LocalDateTime clickedTime = fragment.getClickedTime();
		if (ratingColumns.isEmpty() || clickedTime.isBefore(newEndTime))
			// Back to previous screen
			onBackClick();
		else
			// Continue rating
			openWizardPage(R.id.frame_logbook_edit_rating);
	}

	private void showInputError(TextView view, String message) {
		view.setVisibility(View.VISIBLE);
		view.setText(message);
		view.invalidate();
	}

	/**
	 * The text depends on the node type: a fixed item resolves its string resource, a custom item
	 * uses its own text, and a free-text item uses the freeText argument. A null node gives null.
	 */
	private CharSequence getActivityText(TreeSelectionNode node,
			String freeText) {
		CharSequence activityText;
		if (node == null)
			return null;
		if (node instanceof TreeSelectionFixedItem) {
			TreeSelectionFixedItem fixedActivity =
					(TreeSelectionFixedItem)node;
			activityText = strings.resolve(
					fixedActivity.getTextResourceId());
		} else if (node instanceof TreeSelectionCustomItem) {
			TreeSelectionCustomItem customActivity =
					(TreeSelectionCustomItem)node;
			activityText = customActivity.getText();
		} else if (node instanceof TreeSelectionFreeTextItem) {
			activityText = freeText;
		} else {
			// Should not happen
			activityText = null;
		}
		return activityText;
	}

	/**
	 * Only fixed items carry a resource id; every other node type yields null.
	 */
	private String getActivityTextResourceId(TreeSelectionNode activityNode) {
		if (activityNode instanceof TreeSelectionFixedItem) {
			TreeSelectionFixedItem fixedActivity =
					(TreeSelectionFixedItem)activityNode;
			return fixedActivity.getTextResourceId();
		}
		return null;
	}

	private void showUnexpectedError() {
		ToastManager.showToast((MainActivity)getActivity(),
				R.string.unexpected_error, ToastManager.LENGTH_SHORT);
	}

	/**
	 * The constructor captures the outer project and user values, so it must be created after
	 * onResume has set them. The two fields carry the result back to LoadModelsListener.
	 */
	private class LoadModelsJob extends DatabaseJob<Object> {
		private boolean loadResourceException = false;
		private TreeSelectionModel activityTree = null;

		public LoadModelsJob() {
			super(project, user);
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String user) throws DatabaseException {
			loadModels(this, conn);
			return null;
		}
	}

	/**
	 * On success, the job's flag decides whether to show an error or apply the loaded tree.
	 */
	private class LoadModelsListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			LoadModelsJob myJob = (LoadModelsJob)job;
			if (myJob.loadResourceException)
				showUnexpectedError();
			else
				setModels(myJob.activityTree);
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

	/**
	 * The constructor captures project and user just as LoadModelsJob does, and saveActivityTree
	 * writes the copied tree under that user.
	 */
	private class SaveActivityTreeJob extends DatabaseJob<Object> {
		private TreeSelectionModel tree;

		public SaveActivityTreeJob(TreeSelectionModel tree) {
			super(project, user);
			this.tree = tree;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String user) throws DatabaseException {
			saveActivityTree(conn, tree);
			return null;
		}
	}

	/**
	 * Has no success handler; only failures are reported to the user.
	 */
	private class SaveActivityTreeListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job, DatabaseException e) {
			showUnexpectedError();
		}
	}

	/**
	 * Carries the validated input into saveActivityLog and brings back either the saved log or an
	 * overlap message.
	 */
	private class SaveActivityLogJob extends DatabaseJob<Object> {
		private ActivityLog savedLog = null;
		private ActivityLog clickedItem;
		private LocalDateTime startTime;
		private LocalDateTime endTime;
		private TreeSelectionNode selectedNode;
		private String selectedFreeText;
		private String timeError = null;

		public SaveActivityLogJob(ActivityLog clickedItem,
				LocalDateTime startTime, LocalDateTime endTime,
				TreeSelectionNode selectedNode, String selectedFreeText) {
			super(project, user);
			this.clickedItem = clickedItem;
			this.startTime = startTime;
			this.endTime = endTime;
			this.selectedNode = selectedNode;
			this.selectedFreeText = selectedFreeText;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String user) throws DatabaseException {
			saveActivityLog(this, conn);
			return null;
		}
	}

	/**
	 * Every success goes to onSaveActivityLog, which decides between showing the overlap error and
	 * moving on.
	 */
	private class SaveActivityLogListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			SaveActivityLogJob myJob = (SaveActivityLogJob)job;
			onSaveActivityLog(myJob);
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
