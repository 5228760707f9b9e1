/*
 * Confirms and performs the deletion of one food diary entry. The entry travels in the fragment
 * arguments as JSON of its field map and is rebuilt in onCreateView, together with the session
 * values the jobs need. onDeleteClick compares the entry date with a history window and starts
 * either a local database job or an R2D2 server job, keeping it in deleteJob. Each listener acts
 * only for the job held in deleteJob, and success, cancellation and every error clear that field,
 * so another delete can be started afterwards. Success broadcasts the food diary change and pops
 * the back stack to the food diary home entry.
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

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobListener;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

import org.joda.time.LocalDate;

/**
 * Asks the user to confirm the deletion of a food diary entry. On confirmation the entry is
 * deleted from the local sample database, or from the R2D2 server if its date is outside the
 * local food diary history. Then the food diary state is updated, the food diary is notified
 * and this screen is closed.
 */
public class FoodDiaryDeleteEntryFragment extends ActivityCoachFragment {
	/**
	 * Argument key whose value is the JSON text of the entry's field map, written by the entry
	 * constructor and parsed again in onCreateView.
	 */
	public static final String ARG_ENTRY = "entry";

	/**
	 * The same table name is used for the local sample database and for the server records, so
	 * both delete paths address the same data.
	 */
	private static final String TABLE = "food_diary";

	/**
	 * Filled in onCreateView together with the session fields below, and only when the project
	 * main fragment is visible there.
	 */
	private FoodDiaryEntry entry;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;

	/**
	 * The job that is deleting the entry, or null.
	 */
	private Object deleteJob = null;

	/**
	 * Public no-argument constructor so that the framework can recreate the fragment; the entry
	 * then comes back from the saved arguments.
	 */
	public FoodDiaryDeleteEntryFragment() {
	}

	/**
	 * The entry is kept in the arguments bundle rather than a field, so a fragment recreated
	 * through the no-argument constructor still finds it.
	 */
	public FoodDiaryDeleteEntryFragment(FoodDiaryEntry entry) {
		Map<String,Object> fieldMap = new DatabaseObjectMapper().objectToMap(
				entry, false);
		Bundle b = new Bundle();
		b.putString(ARG_ENTRY, JsonMapper.generate(fieldMap));
		setArguments(b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fooddiary_delete_entry,
				container, false);
		Context context = getContext();
		// When the project main fragment is not visible, the bare layout is returned without
		// reading the entry, the session values or binding any buttons.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		AppState state = AppState.getInstance();
		project = state.getProject().getCode();
		user = state.getUserid();
		token = state.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
		Map<String,Object> fields;
		// A malformed argument becomes an unchecked exception, so the screen is never shown
		// without an entry.
		try {
			fields = JsonMapper.parse(getArguments().getString(ARG_ENTRY),
					Map.class);
		} catch (ParseException e) {
			throw new RuntimeException("Can't parse food diary entry: " +
					e.getMessage(), e);
		}
		entry = new DatabaseObjectMapper().mapToObject(fields,
				FoodDiaryEntry.class, false);

		TextView titleView = view.findViewById(R.id.title);
		titleView.setText(I18n.t(context, "delete"));
		TextView productView = view.findViewById(R.id.product_name);
		productView.setText(entry.getProductName());
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		Button cancelBtn = view.findViewById(R.id.cancel);
		cancelBtn.setText(I18n.t(context, "cancel"));
		cancelBtn.setOnClickListener(v -> onBackClick());
		Button deleteBtn = view.findViewById(R.id.delete);
		deleteBtn.setText(I18n.t(context, "delete"));
		deleteBtn.setOnClickListener(v -> onDeleteClick());
		return view;
	}

	/**
	 * Pops the main fragment's child back stack up to and including the entry named
	 * FoodDiaryHomeFragment.FRAGMENT_BACK_NAME, so this screen and anything pushed after that name
	 * are removed together; cancel, back and a completed delete all end here.
	 */
	private void onBackClick() {
		MainActivity activity = (MainActivity)getActivity();
		activity.getMainFragment().getChildFragmentManager().popBackStack(
				FoodDiaryHomeFragment.FRAGMENT_BACK_NAME,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void onDeleteClick() {
		// Repeated clicks while a job is running are ignored, so the same entry is not deleted
		// twice.
		if (deleteJob != null) return;
		// Same history window as the save jobs of the food diary entry screens: an entry that is
		// not in the local history is deleted at the R2D2 server.
		LocalDate currentDate = new LocalDate();
		// If CACHE_DAY_COUNT were 7 and today the 10th, historyDate would be the 4th: entries
		// dated the 4th through the 10th (seven days) are deleted locally, while the 3rd or the
		// 11th go to the server.
		LocalDate historyDate = currentDate.minusDays(
				FoodDiaryUtils.CACHE_DAY_COUNT - 1);
		LocalDate entryDate = entry.toLocalDateTime().toLocalDate();
		if (entryDate.isBefore(historyDate) || entryDate.isAfter(currentDate)) {
			DeleteRemoteJob job = new DeleteRemoteJob();
			// deleteJob is set before the job is posted, so the listener's identity check already
			// matches when the job reports back.
			deleteJob = job;
			postR2D2ClientJob(job, new DeleteRemoteListener());
		} else {
			DeleteLocalJob job = new DeleteLocalJob();
			deleteJob = job;
			postDatabaseJob(job, new DeleteLocalListener());
		}
	}

	/**
	 * Selects the row by user and entry id; both jobs use it, so the local and remote deletes
	 * select the same record.
	 */
	private DatabaseCriteria getEntryCriteria() {
		return new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("id", entry.getId()));
	}

	/**
	 * Only the local path also removes the entry from the shared FoodDiaryState before the common
	 * completion steps.
	 */
	private void onDeleteLocalCompleted() {
		FoodDiaryState state = FoodDiaryFragment.getFoodDiaryState(getContext());
		state.deleteEntry(entry);
		onDeleteCompleted();
	}

	/**
	 * Frees the job slot, notifies receivers of ACTION_FOOD_DIARY_CHANGED, then closes the screen.
	 */
	private void onDeleteCompleted() {
		deleteJob = null;
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(FoodDiaryFragment.ACTION_FOOD_DIARY_CHANGED));
		onBackClick();
	}

	/**
	 * Clearing deleteJob lets the user press delete again after the toast with the translated
	 * message for the key.
	 */
	private void showError(String key) {
		deleteJob = null;
		MainActivity activity = (MainActivity)getActivity();
		ToastManager.showToast(activity, I18n.t(activity, key), ToastManager.LENGTH_SHORT);
	}

	/**
	 * Deletes from the project's sample database over the connection supplied by the job; the
	 * result is always null.
	 */
	private class DeleteLocalJob extends DatabaseJob<Object> {
		public DeleteLocalJob() {
			super(project, user);
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String project, String user) throws DatabaseException {
			Database db = DatabaseLoader.initSampleDatabase(conn, project);
			db.delete(TABLE, getEntryCriteria());
			return null;
		}
	}

	private class DeleteLocalListener implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// Callbacks from a job other than the current deleteJob are dropped without any
			// effect.
			if (job != deleteJob) return;
			onDeleteLocalCompleted();
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
			// Cancellation only frees the job slot: no toast is shown and the screen stays open.
			if (job == deleteJob) deleteJob = null;
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException ex) {
			if (job == deleteJob) showError("unexpected_error");
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException ex) {
			if (job == deleteJob) showError("unexpected_error");
		}
	}

	/**
	 * Authenticates with the session token and deletes the matching server records of the project;
	 * the result is always null.
	 */
	private class DeleteRemoteJob extends R2D2ClientJob<Object> {
		public DeleteRemoteJob() {
			super(r2d2BaseUrl, user, token);
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String user)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
			client.deleteRecords(project, TABLE, user, getEntryCriteria(), false);
			return null;
		}
	}

	private class DeleteRemoteListener implements R2D2ClientJobListener<Object> {
		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			if (job != deleteJob) return;
			onDeleteCompleted();
		}

		@Override
		public void onCancelled(R2D2ClientJob<Object> job) {
			if (job == deleteJob) deleteJob = null;
		}

		@Override
		public void onIOException(R2D2ClientJob<Object> job, IOException ex) {
			// Only I/O failures show network_error; HTTP, R2D2 and parse failures all share
			// unexpected_error.
			if (job == deleteJob) showError("network_error");
		}

		@Override
		public void onHttpClientException(R2D2ClientJob<Object> job,
				HttpClientException ex) {
			if (job == deleteJob) showError("unexpected_error");
		}

		@Override
		public void onR2D2ClientException(R2D2ClientJob<Object> job,
				R2D2ClientException ex) {
			if (job == deleteJob) showError("unexpected_error");
		}

		@Override
		public void onParseException(R2D2ClientJob<Object> job,
				ParseException ex) {
			if (job == deleteJob) showError("unexpected_error");
		}
	}
}
