/*
 * Lets the user pick the time of a food diary meal, reading the meal type, date, time and edit
 * mode from the enclosing FoodDiaryEntryFragment. For a new meal, OK stores the time on the parent
 * and swaps this screen for the next selection step. For an existing meal whose time changed, its
 * entries are copied to the new time and the originals deleted, either in the local sample
 * database or on the R2D2 server, depending on how far back the date lies. The saving flag is set
 * before a job is posted and cleared by every listener callback, so repeated OK clicks are ignored
 * while a job runs. After a change, a local broadcast tells the diary to refresh and the back
 * stack is popped to the food diary home.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobListener;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTimeSelectorView;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntryTable;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Fragment for selecting the time for a food diary entry.
 */
public class FoodDiaryEntryTimeFragment extends ActivityCoachFragment {
	/**
	 * Minute step of the time selector, also used to round the default time for today.
	 */
	private static final int MINUTE_INTERVAL = 5;

	/**
	 * Enclosing entry fragment, set in onActivityCreated; it holds the meal type, date, time and
	 * edit mode that this fragment reads and that setNewMealTime writes.
	 */
	private FoodDiaryEntryFragment parent;
	/**
	 * Connection values copied from the app configuration and AppState in onCreateView and used
	 * when the jobs are built.
	 */
	private String r2d2BaseUrl;
	private String project;
	private String user;
	private String token;

	/**
	 * True from posting a job until its listener reports success, cancellation or an error.
	 */
	private boolean saving = false;

	private TextView titleView;
	private TextView dateView;
	private TextView mealTypeView;
	private TextView questionView;
	private ScaledTimeSelectorView timeSelector;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fooddiary_entry_time,
				container, false);
		Context context = getContext();

		// When the project main fragment isn't visible, the bare view is returned with no fields
		// set; onActivityCreated makes the same check before touching them.
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return view;

		AppState appState = AppState.getInstance();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();

		titleView = view.findViewById(R.id.title);
		dateView = view.findViewById(R.id.date);
		mealTypeView = view.findViewById(R.id.meal_type);
		questionView = view.findViewById(R.id.question);
		timeSelector = view.findViewById(R.id.time);
		timeSelector.setMinuteInterval(MINUTE_INTERVAL);
		view.findViewById(R.id.back).setOnClickListener((v) -> onBackClick());
		Button okButton = view.findViewById(R.id.ok);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener((v) -> onOkClick());
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity activity = (MainActivity) getActivity();

		if (!ScreenManager.isProjectMainFragmentVisible(activity))
			return;

		parent = activity.getMainFragment()
				.findFragmentForClass(FoodDiaryEntryFragment.class);
		MealType mealType = parent.getMealType();

		// The key comes from the lowercased meal type, so MAIN_MEAL gives "food_main_meal" here
		// and "food_main_meal_time_question" below.
		CharSequence t = I18n.t(activity,
				"food_" + mealType.toString().toLowerCase());
		titleView.setText(t);
		titleView.invalidate();

		mealTypeView.setText(t);
		mealTypeView.invalidate();

		t = I18n.t(activity,
				"food_" + mealType.toString().toLowerCase() + "_time_question");
		questionView.setText(t);
		questionView.invalidate();

		// The listener keeps the date label in step with later date changes, and the direct call
		// fills it now.
		addOnDateChangedListener(date -> updateDate());
		updateDate();

		DateTime currentTime = new DateTime();
		LocalDate today = currentTime.toLocalDate();
		LocalDate date = parent.getDate();
		LocalTime time = parent.getTime();

		// Only on a fresh create is a time preselected: the parent's existing time wins, otherwise
		// for today the current time is used; after a restore neither branch runs.
		if (savedInstanceState == null && time != null) {
			timeSelector.setSelectedTime(time);
		} else if (savedInstanceState == null && date.isEqual(today)) {
			LocalTime midnight = new LocalTime(0, 0, 0);
			int currentMinuteOfDay = currentTime.getHourOfDay()*60 +
					currentTime.getMinuteOfHour();
			// round to the nearest interval, but stay within the day
			int intervalMinuteOfDay = (int) Math.round(currentMinuteOfDay /
					(double) MINUTE_INTERVAL) * MINUTE_INTERVAL;
			// For example 14:12 is minute 852, 852/5 = 170.4 rounds to 170, giving 14:10; 23:58 is
			// minute 1438, which rounds to 1440, past the day, so it is clamped to 1435, which is
			// 23:55.
			if (intervalMinuteOfDay >= 24*60)
				intervalMinuteOfDay = 24*60 - MINUTE_INTERVAL;
			timeSelector.setSelectedTime(midnight.plusMinutes(intervalMinuteOfDay));
		}
	}

	/**
	 * Formats the parent's date as weekday, day, short month and year, reading parent, so it needs
	 * onActivityCreated to have run.
	 */
	private void updateDate() {
		Context context = getContext();
		I18nDateFormatter dateFormatter = new I18nDateFormatter(context,
				"EEE, d MMM yyyy");
		String dateStr = dateFormatter.format(parent.getDate());
		dateView.setText(dateStr);
		dateView.invalidate();
	}

	/**
	 * Pops the main fragment's child back stack inclusively to the entry named
	 * FoodDiaryHomeFragment.FRAGMENT_BACK_NAME, removing that entry and all above it.
	 */
	private void onBackClick() {
		((MainActivity) getActivity()).getMainFragment()
				.getChildFragmentManager()
				.popBackStack(FoodDiaryHomeFragment.FRAGMENT_BACK_NAME,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		// A job is still running, so the click is dropped.
		if (saving)
			return;
		LocalTime newTime = timeSelector.getSelectedTime();
		if (newTime == null)
			return;
		if (parent.getEditMode() == FoodDiaryEntryFragment.EditMode.NEW_MEAL) {
			setNewMealTime(newTime);
		} else {
			// An unchanged time writes nothing and just goes back.
			if (newTime.isEqual(parent.getTime())) {
				onBackClick();
				return;
			}
			LocalDate date = parent.getDate();
			LocalDate today = new LocalDate();
			// A date 29 days back up to today is changed locally; 30 or more days back, or any
			// future date, goes to the server.
			if (date.isBefore(today.minusDays(29)) ||
					date.isAfter(today)) {
				postChangeTimeRemote(newTime);
			} else {
				postChangeTimeLocal(newTime);
			}
		}
	}

	/**
	 * Stores the time on the parent, then in one transaction replaces this fragment with a
	 * category picker for MAIN_MEAL or a product picker for all product types otherwise.
	 */
	private void setNewMealTime(LocalTime time) {
		parent.setTime(time);
		FragmentTransaction transaction = parent.getChildFragmentManager()
				.beginTransaction();
		transaction.remove(this);
		if (parent.getMealType() == MealType.MAIN_MEAL) {
			transaction.add(R.id.food_diary_entry_root,
					new FoodDiaryEntryCategoryFragment());
		} else {
			transaction.add(R.id.food_diary_entry_root,
					new FoodDiaryEntryProductFragment(FoodProductType.ALL,
							null));
		}
		transaction.commit();
	}

	private void postChangeTimeLocal(LocalTime newTime) {
		// The edited meal is looked up in the in-memory state at the parent's current date-time;
		// if it is gone, nothing is saved.
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(
				getContext());
		FoodDiaryMeal editMeal = state.getMeal(parent.getMealType(),
				parent.getDateTime());
		if (editMeal == null) {
			onBackClick();
			return;
		}
		LocalDateTime newDate = parent.getDate().toLocalDateTime(newTime);
		// Any meal already at the target time is passed on so the moved entries are numbered after
		// its own.
		FoodDiaryMeal newMeal = state.getMeal(parent.getMealType(), newDate);
		saving = true;
		postDatabaseJob(new ChangeTimeLocalJob(newDate, newMeal, editMeal),
				new ChangeTimeLocalListener());
	}

	/**
	 * Runs inside the database job: copies each entry of the edited meal with no id, the new
	 * date-time and consecutive order values, inserts the copies, then deletes the originals.
	 * Insert comes first, so a DatabaseException there leaves the originals in place.
	 */
	private void runChangeTimeLocal(ChangeTimeLocalJob job,
			DatabaseConnection connection, LocalDateTime newDate,
			FoodDiaryMeal newMeal, FoodDiaryMeal editMeal)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		int nextItemOrder = 1;

		// If the target meal's last entry has order 3, two moved entries get 4 and 5; with no
		// target meal they start at 1.
		if (newMeal != null)
			nextItemOrder = newMeal.getEntries().last().getOrder()+1;
		job.newEntries = new ArrayList<>();

		for (FoodDiaryEntry oldItem : editMeal.getEntries()) {
			FoodDiaryEntry newItem = new FoodDiaryEntry();
			newItem.copyFrom(oldItem);
			// The copy starts without an id; the originals keep theirs until the delete below.
			newItem.setId(null);
			newItem.updateLocalDateTime(newDate);
			newItem.setOrder(nextItemOrder);
			job.newEntries.add(newItem);
			nextItemOrder++;
		}

		db.insert("food_diary", job.newEntries);

		// Matches the original rows by user, the edited meal's old time in
		// yyyy-MM-dd'T'HH:mm:ss.SSS form and meal type; the copies carry a different time because
		// performOkClick already returned on an unchanged one.
		DatabaseCriteria dc = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("localTime", editMeal.getTime()
						.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.Equal("mealType",
						editMeal.getMealType().toString()));
		db.delete("food_diary", dc);
	}

	/**
	 * Mirrors the database change in the in-memory state, using newEntries that runChangeTimeLocal
	 * filled on the job, then broadcasts and goes back.
	 */
	private void onChangeTimeLocalCompleted(ChangeTimeLocalJob job) {
		saving = false;
		Context context = getContext();

		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(context);
		state.removeMeal(job.editMeal);
		for (FoodDiaryEntry newEntry : job.newEntries)
			state.addEntry(newEntry);

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED));
		onBackClick();
	}

	private void postChangeTimeRemote(LocalTime time) {
		// Only the meal type and both date-times go to the job; the entries themselves are fetched
		// from the server.
		LocalDateTime oldDate = parent.getDateTime();
		LocalDateTime newDate = parent.getDate().toLocalDateTime(time);
		saving = true;
		postR2D2ClientJob(new ChangeTimeRemoteJob(parent.getMealType(), oldDate,
				newDate), new ChangeTimeRemoteListener());
	}

	/**
	 * Fetches the entries already at the new time to find the next order value, fetches the old
	 * ones, writes copies at the new time and then deletes the old rows.
	 */
	private void runChangeTimeRemote(ChangeTimeRemoteJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		DatabaseCriteria dc = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("localTime",
					job.newTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.Equal("mealType",
					job.mealType.toString()));
		// Ascending by order, so the last fetched entry has the highest order: orders 1 and 2 at
		// the new time make the copies start at 3.
		DatabaseSort[] sort = new DatabaseSort[] { new DatabaseSort(
				"order", true) };
		FoodDiaryEntryTable table = new FoodDiaryEntryTable();
		List<FoodDiaryEntry> newItems = client.getRecords(project,
				table.getName(), user, dc, sort, 0, table.getDataClass(),
				false);

		dc = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("localTime",
						job.oldTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.Equal("mealType",
					job.mealType.toString()));
		List<FoodDiaryEntry> oldItems = client.getRecords(project,
				table.getName(), user, dc, sort, 0, table.getDataClass(),
				false);
		// With nothing at the old time the job returns normally, so the listener still reports
		// success and goes back.
		if (oldItems.isEmpty())
			return;
		int nextItemOrder = 1;

		if (!newItems.isEmpty())
			nextItemOrder = newItems.get(newItems.size()-1).getOrder()+1;
		newItems = new ArrayList<>();
		for (FoodDiaryEntry oldItem : oldItems) {
			FoodDiaryEntry newItem = new FoodDiaryEntry();
			newItem.copyFrom(oldItem);
			newItem.setId(null);
			newItem.updateLocalDateTime(job.newTime);
			newItem.setOrder(nextItemOrder);
			newItems.add(newItem);
			nextItemOrder++;
		}
		client.writeRecords(project, table.getName(), user, newItems, false);
		// dc now holds the old-time criteria set above, so only the original rows are deleted; the
		// write comes first, so a failed write leaves them intact.
		client.deleteRecords(project, table.getName(), user, dc, false);
	}

	/**
	 * Clears saving, tells the diary to reload and returns to the diary home.
	 */
	private void onChangeTimeRemoteCompleted() {
		saving = false;
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED));
		onBackClick();
	}

	/**
	 * Shown for client, HTTP, parse and database failures.
	 */
	private void showUnexpectedError() {
		MainActivity activity = (MainActivity) getActivity();
		ToastManager.showToast(activity,
				I18n.t(activity, "unexpected_error"), ToastManager.LENGTH_SHORT);
	}

	/**
	 * Shown only when the remote job reports an IOException.
	 */
	private void showNetworkError() {
		MainActivity activity = (MainActivity) getActivity();
		ToastManager.showToast(activity,
				I18n.t(activity, "network_error"), ToastManager.LENGTH_SHORT);
	}

	/**
	 * Carries the meal type and both times into the background run, which delegates to
	 * runChangeTimeRemote and returns no result.
	 */
	private class ChangeTimeRemoteJob extends R2D2ClientJob<Object> {
		private MealType mealType;
		private LocalDateTime oldTime;
		private LocalDateTime newTime;

		public ChangeTimeRemoteJob(MealType mealType, LocalDateTime oldTime,
				LocalDateTime newTime) {
			super(r2d2BaseUrl, user, token);
			this.mealType = mealType;
			this.oldTime = oldTime;
			this.newTime = newTime;
		}

		@Nullable
		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String project)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
			runChangeTimeRemote(this, client);
			return null;
		}
	}

	/**
	 * Every callback clears saving; only success also broadcasts and navigates back, while the
	 * error callbacks show a toast and leave the screen open.
	 */
	private class ChangeTimeRemoteListener implements R2D2ClientJobListener<Object> {
		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onChangeTimeRemoteCompleted();
		}

		@Override
		public void onCancelled(R2D2ClientJob<Object> job) {
			saving = false;
		}

		@Override
		public void onR2D2ClientException(R2D2ClientJob<Object> job,
				R2D2ClientException e) {
			saving = false;
			showUnexpectedError();
		}

		@Override
		public void onHttpClientException(R2D2ClientJob<Object> job,
				HttpClientException e) {
			saving = false;
			showUnexpectedError();
		}

		@Override
		public void onParseException(R2D2ClientJob<Object> job,
				ParseException e) {
			saving = false;
			showUnexpectedError();
		}

		@Override
		public void onIOException(R2D2ClientJob<Object> job, IOException e) {
			saving = false;
			showNetworkError();
		}
	}

	/**
	 * time, currentMeal and editMeal are fixed at construction; newEntries is filled during the
	 * run and read by onChangeTimeLocalCompleted on success.
	 */
	private class ChangeTimeLocalJob extends DatabaseJob<Object> {
		private LocalDateTime time;
		private FoodDiaryMeal currentMeal;
		private FoodDiaryMeal editMeal;
		private List<FoodDiaryEntry> newEntries;

		public ChangeTimeLocalJob(LocalDateTime time,
				FoodDiaryMeal currentMeal, FoodDiaryMeal editMeal) {
			super(project, user);
			this.time = time;
			this.currentMeal = currentMeal;
			this.editMeal = editMeal;
		}

		@Nullable
		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			runChangeTimeLocal(this, connection, time, currentMeal, editMeal);
			return null;
		}
	}

	/**
	 * Success casts the job back to ChangeTimeLocalJob to reach its newEntries; the failure
	 * callbacks clear saving and show the generic error.
	 */
	private class ChangeTimeLocalListener implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onChangeTimeLocalCompleted((ChangeTimeLocalJob) job);
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
			saving = false;
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			saving = false;
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			saving = false;
			showUnexpectedError();
		}
	}
}
