package nl.zalleren.activitycoach.androidlib.fragment;

import android.app.Activity;
import android.os.Bundle;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.DateDuration;
import eu.woolplatform.utils.schedule.DateUnit;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseCriteriaMatcher;
import nl.zalleren.r2d2.dao.DatabaseObjectComparator;
import nl.zalleren.r2d2.dao.DatabaseObjectMapComparator;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.slf4j.Logger;

/**
 * Base class for fragments showing a list of samples from a database table.
 * The complete list is loaded when the fragment is resumed and at the start
 * of each new day. Inserts, updates and deletes in the sample table are
 * applied to the list while the fragment is resumed.
 */
public abstract class SampleListFragment<T extends Sample>
		extends ActivityCoachFragment {
	/**
	 * Guards resumed and dbConns, which loader threads and the main thread both use. The other
	 * fields below are only used on the main thread.
	 */
	private final Object lock = new Object();
	private Project project;
	private List<DatabaseConnection> dbConns = new ArrayList<>();
	private boolean resumed = false;
	private SampleTableListener dbListener = null;
	private String updateTodayTaskId = null;

	// only used by the main thread
	private List<T> currentData = new ArrayList<>();
	private LocalDate currentToday = null;
	private DateTimeZone currentTimeZone = null;
	private boolean isInitialDataSet = false;
	/**
	 * Number of pending complete loads. onResume sets it to 1, each daily task run adds one, and a
	 * finished or failed load subtracts one. Table events are queued while it is above zero.
	 */
	private int loadCompleteDataThreads = 0;
	private List<DatabaseEvent> databaseEventQueue = new ArrayList<>();

	private Logger logger = AppComponents.getLogger(
			getClass().getSimpleName());

	/**
	 * Returns the database table definition of the data that needs to be
	 * loaded.
	 * 
	 * @return the database table definition
	 */
	protected abstract DatabaseTableDef<T> getTable();

	/**
	 * Return additional database criteria used to select the data.
	 * 
	 * @param today the current local date
	 * @param timeZone the current time zone
	 * 
	 * @return the database criteria used to select the data
	 */
	protected abstract DatabaseCriteria getDatabaseCriteria(LocalDate today,
			DateTimeZone timeZone);

	/**
	 * Return database sort field definitions for sorting the data. This may
	 * return null.
	 * 
	 * @return the database sort definitions (or null)
	 */
	protected abstract DatabaseSort[] getDatabaseSort();

	/**
	 * Returns simulated data to load instead of data from the database. By
	 * default returns null, which means that the data is loaded from the
	 * database.
	 * 
	 * @param today the current local date
	 * @param timeZone the current time zone
	 * 
	 * @return simulated data to load (or null)
	 */
	protected List<T> getSimulatedData(LocalDate today,
			DateTimeZone timeZone) {
		return null;
	}

	/**
	 * This method is called with true when complete data starts loading and
	 * with false when no more complete data is loading.
	 * 
	 * @param loading true if complete data is loading, false if not
	 */
	protected abstract void setLoadingCompleteData(boolean loading);

	/**
	 * This method is called before newly loaded data is applied to the data
	 * that is already shown.
	 * 
	 * @param today the new today
	 * @param timeZone the time zone
	 */
	protected abstract void setToday(LocalDate today, DateTimeZone timeZone);

	/**
	 * This method is called when initial data has been loaded.
	 * 
	 * @param data the data to show
	 * @param today the current date
	 * @param timeZone the time zone
	 */
	protected abstract void showInitialData(List<T> data, LocalDate today,
			DateTimeZone timeZone);

	/**
	 * This method is called when data needs to be loaded from the database but
	 * an error occurs.
	 *
	 * @param message the error message
	 * @param cause the cause of the error
	 */
	protected abstract void showLoadDataError(String message, Exception cause);

	/**
	 * Insert a new sample into the current sample data of this fragment.
	 * 
	 * @param index the index to insert the new sample
	 * @param sample the new sample
	 */
	protected abstract void insertSample(int index, T sample);

	/**
	 * Update a sample in the current sample data of this fragment.
	 * 
	 * @param index the index of the sample to update
	 * @param oldSample the old value of the sample
	 * @param newSample the new value of the sample
	 */
	protected abstract void updateSample(int index, T oldSample, T newSample);

	/**
	 * Delete a sample in the current sample data of this fragment.
	 *
	 * @param index the index of the sample to delete
	 * @param old the sample to delete
	 */
	protected abstract void deleteSample(int index, T old);

	/**
	 * currentData is changed before the subclass hook runs, so any index the subclass gets matches
	 * currentData.
	 */
	private void doInsertSample(int index, T sample) {
		currentData.add(index, sample);
		insertSample(index, sample);
	}

	private void doUpdateSample(int index, T newSample) {
		T oldSample = currentData.get(index);
		currentData.set(index, newSample);
		updateSample(index, oldSample, newSample);
	}

	private void doDeleteSample(int index) {
		deleteSample(index, currentData.remove(index));
	}

	private class SampleTableListener implements DatabaseListener {
		@Override
		public void onDatabaseEvent(DatabaseEvent event) {
			// Checked here on the database thread to drop events early, and checked again on the
			// UI thread because onPause may run in between.
			Activity activity = getActivity();
			if (activity == null || !resumed) return;
			activity.runOnUiThread(() -> {
				if (!resumed) return;
				// The listener gets events for every "r2d2samples" table; only this fragment's
				// table is handled.
				if (event.getTable().equals(getTable().getName())) {
					onSampleTableEvent(event);
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset so the first load after the activity is recreated shows initial data instead of
		// diffing against stale samples.
		isInitialDataSet = false;
		currentToday = null;
		currentData.clear();
		currentTimeZone = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		synchronized (lock) {
			resumed = true;
		}
		AppState state = AppState.getInstance();
		// Without a project no listener or task is registered; onPause handles the null fields.
		if (state == null || state.getProject() == null) return;
		setLoadingCompleteData(true);
		loadCompleteDataThreads = 1;

		this.project = state.getProject();
		DateTimeZone timeZone = DateTimeZone.getDefault();
		LocalDate today = new LocalDate(timeZone);
		TaskScheduler scheduler = AppComponents.get(TaskScheduler.class);
		// A new task ID is made on each resume and cancelled in onPause, so at most one daily task
		// runs per resumed period.
		updateTodayTaskId = scheduler.generateTaskId();
		scheduler.scheduleTask(getContext(), new UpdateTodayTask(today),
				updateTodayTaskId);
		dbListener = new SampleTableListener();
		DatabaseListenerRepository.getInstance().addDatabaseListener(
				"r2d2samples", dbListener);
		updateCompleteSampleList(today, timeZone);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		synchronized (lock) {
			resumed = false;
			// A select still running on a loader thread may fail once its connection is closed
			// here. Its error is not shown because resumed is already false.
			while (!dbConns.isEmpty()) {
				dbConns.remove(0).close();
			}
		}
		if (dbListener != null) {
			DatabaseListenerRepository.getInstance().removeDatabaseListener(
					"r2d2samples", dbListener);
			dbListener = null;
		}
		if (updateTodayTaskId != null) {
			AppComponents.get(TaskScheduler.class).cancelTask(getContext(),
					updateTodayTaskId);
			updateTodayTaskId = null;
		}
		// Gives the subclass a final false after any true, because pending loads are dropped.
		if (loadCompleteDataThreads > 0) {
			setLoadingCompleteData(false);
		}
		loadCompleteDataThreads = 0;
		databaseEventQueue.clear();
	}

	/**
	 * Updates the complete list of samples shown by this fragment. This
	 * method must only be called if the fragment is resumed.
	 *
	 * @param today the current local date
	 * @param timeZone the current time zone
	 */
	private void updateCompleteSampleList(LocalDate today, DateTimeZone timeZone) {
		// Simulated data is applied right away on the calling thread, with no database and no
		// thread.
		List<T> simulatedData = getSimulatedData(today, timeZone);
		if (simulatedData != null) {
			finishLoadCompleteData(simulatedData, today, timeZone);
		} else {
			new Thread() {
				@Override
				public void run() {
					tryLoadCompleteData(today, timeZone);
				}
			}.start();
		}
	}

	private void tryLoadCompleteData(LocalDate today, DateTimeZone timeZone) {
		Exception error = null;
		String message = null;
		try {
			loadCompleteData(today, timeZone);
		} catch (IOException e) {
			error = e;
			message = "Can't open database: " + e.getMessage();
		} catch (DatabaseException e) {
			error = e;
			message = "Can't load initial data from database: " +
					e.getMessage();
		}
		Activity activity = getActivity();
		// Errors that arrive while paused are dropped and not logged. The counter is only
		// decremented on the UI thread.
		if (error != null && activity != null && resumed) {
			final String finalMessage = message;
			final Exception finalError = error;
			activity.runOnUiThread(() -> {
				if (!resumed) return;
				if (--loadCompleteDataThreads == 0) {
					setLoadingCompleteData(false);
				}
				processQueuedSampleTableEvents();
				logger.error(finalMessage, finalError);
				showLoadDataError(finalMessage, finalError);
			});
		}
	}

	private void loadCompleteData(LocalDate today, DateTimeZone timeZone)
			throws IOException, DatabaseException {
		DatabaseConnection dbConn = DatabaseLoader.openConnection();
		final List<T> data;
		try {
			// The connection is registered under the lock so onPause can close it. If already
			// paused, no query runs and no result is delivered.
			synchronized (lock) {
				if (!resumed) {
					dbConn.close();
					return;
				}
				dbConns.add(dbConn);
			}

			data = DatabaseLoader.initSampleDatabase(dbConn,
					project.getCode()).select(getTable(),
					getUserDatabaseCriteria(today, timeZone), 0,
					getDatabaseSort());
		} finally {
			// Only removed if still resumed; otherwise onPause has already emptied dbConns.
			dbConn.close();
			synchronized (lock) {
				if (resumed) {
					dbConns.remove(dbConn);
				}
			}
		}

		Activity activity = getActivity();
		if (activity != null && resumed) {
			activity.runOnUiThread(() -> {
				if (!resumed) return;
				finishLoadCompleteData(data, today, timeZone);
			});
		}
	}

	/**
	 * Must run on the main thread while resumed. A stale load for an earlier day still decrements
	 * the counter, but its data is dropped.
	 */
	private void finishLoadCompleteData(List<T> data, LocalDate today,
			DateTimeZone timeZone) {
		// this method should only be called when the fragment is resumed
		if (--loadCompleteDataThreads == 0) {
			setLoadingCompleteData(false);
		}
		if (currentToday != null && today.isBefore(currentToday)) {
			// received an update for an older 'today', ignore it and wait for
			//   a newer update
			processQueuedSampleTableEvents();
			return;
		}
		currentToday = today;
		currentTimeZone = timeZone;
		// When nothing is shown yet, data itself becomes currentData, so the list passed to
		// showInitialData is the same object that later inserts and deletes change.
		if (isInitialDataSet && !currentData.isEmpty()) {
			showNewData(data, today, timeZone);
		} else {
			currentData = data;
			showInitialData(data, today, timeZone);
			isInitialDataSet = true;
		}

		// process the database updates received while the complete data was
		// loading
		processQueuedSampleTableEvents();
	}

	/**
	 * Turns the change from currentData to newData into insert, update and delete calls in one
	 * merge pass. Both lists must be sorted by getDatabaseSort(). Without a sort every comparison
	 * is 0, so samples are matched by position and ID only. Example: old [A,B], new [B] deletes A
	 * at index 0, then keeps B.
	 */
	private void showNewData(List<T> newData, LocalDate today,
			DateTimeZone timeZone) {
		setToday(today, timeZone);

		List<T> oldData = new ArrayList<>(currentData);
		Iterator<T> oldIter = oldData.iterator();
		int index = 0;
		DatabaseObjectMapper mapper = new DatabaseObjectMapper();
		Iterator<T> iter = newData.iterator();
		T newSample = null;
		Map<String,Object> newValues = null;
		if (iter.hasNext()) {
			newSample = iter.next();
			newValues = mapper.objectToMap(newSample, false);
		}
		DatabaseSort[] sort = getDatabaseSort();
		DatabaseObjectMapComparator comparator = null;
		if (sort != null) {
			comparator = new DatabaseObjectMapComparator(sort);
		}
		while (oldIter.hasNext()) {
			T oldSample = oldIter.next();
			Map<String, Object> oldValues = mapper.objectToMap(oldSample,
					false);
			// The same old sample is compared again after a new sample was inserted before it or
			// an old one was deleted.
			while (true) {
				boolean increaseOldIter = true;
				boolean increaseNewIter = true;
				if (newSample == null) {
					// no more new samples, only old samples remaining, delete
					//   the old samples
					doDeleteSample(index);
				} else {
					int compValue = 0;
					if (comparator != null) {
						compValue = comparator.compare(newValues, oldValues);
					}
					// Negative means the new sample sorts before the old one.
					if (compValue < 0) {
						// new sample is smaller, insert it
						doInsertSample(index, newSample);
						increaseOldIter = false;
						index++;
					} else if (compValue > 0) {
						// new sample is larger, old sample has been deleted
						doDeleteSample(index);
						increaseNewIter = false;
					} else if (isEqualId(oldSample, newSample)) {
						// same sample, update it if needed
						if (!oldValues.equals(newValues)) {
							doUpdateSample(index, newSample);
						}
						index++;
					} else {
						// same sort position but another sample, delete the
						//   old sample
						doDeleteSample(index);
						increaseNewIter = false;
					}
					if (increaseNewIter) {
						if (iter.hasNext()) {
							newSample = iter.next();
							newValues = mapper.objectToMap(newSample, false);
						} else {
							newSample = null;
							newValues = null;
						}
					}
				}
				if (increaseOldIter) break;
			}
		}
		// newValues is not needed here because there are no old samples left to compare.
		while (newSample != null) {
			// new samples remaining that don't exist in the old samples,
			//   insert them
			doInsertSample(index, newSample);
			index++;
			if (iter.hasNext()) {
				newSample = iter.next();
			} else {
				newSample = null;
			}
		}
	}

	/**
	 * Processes the queued database events if no complete load is pending.
	 */
	private void processQueuedSampleTableEvents() {
		if (loadCompleteDataThreads == 0) {
			while (!databaseEventQueue.isEmpty()) {
				processSampleTableEvent(databaseEventQueue.remove(0));
			}
		}
	}

	/**
	 * Two samples with null IDs count as the same sample.
	 */
	private boolean isEqualId(T sample1, T sample2) {
		if ((sample1.getId() == null) != (sample2.getId() == null)) {
			return false;
		}
		if (sample1.getId() != null) {
			if (!sample1.getId().equals(sample2.getId())) return false;
		}
		return true;
	}

	private void onSampleTableEvent(DatabaseEvent event) {
		// this method should only be called when the fragment is resumed
		if (loadCompleteDataThreads > 0) {
			// a database update is received while the complete data is loading,
			//   queue the update and process it after the complete data has
			//   loaded
			databaseEventQueue.add(event);
			return;
		}
		processSampleTableEvent(event);
	}

	private void processSampleTableEvent(DatabaseEvent event) {
		// this method should only be called when the fragment is resumed
		switch (event.getType()) {
			case INSERT:
				processInsertEvent((DatabaseEvent.Insert) event);
				break;
			case UPDATE:
				processUpdateEvent((DatabaseEvent.Update) event);
				break;
			case DELETE:
				processDeleteEvent((DatabaseEvent.Delete) event);
				break;
		}
	}

	/**
	 * Inserted rows are sorted and merged in one pass, which assumes currentData uses the same
	 * sort. listIndex walks the snapshot and dataIndex walks currentData, which grows with each
	 * insert. Example: old [10,30] with inserts [20,40]: 20 goes to index 1, and 40 is appended at
	 * index 3.
	 */
	private void processInsertEvent(DatabaseEvent.Insert event) {
		List<T> oldData = new ArrayList<>(currentData);
		List<Map<String,Object>> samples =
				new ArrayList<>(event.getValues());
		DatabaseObjectMapComparator mapComparator =
				new DatabaseObjectMapComparator(getDatabaseSort());
		DatabaseObjectComparator<T> objectComparator =
				new DatabaseObjectComparator<>(getDatabaseSort());
		DatabaseCriteria criteria = getUserDatabaseCriteria(currentToday,
				currentTimeZone);
		DatabaseObjectMapper mapper = new DatabaseObjectMapper();
		Collections.sort(samples, mapComparator);
		Iterator<Map<String,Object>> insertIter = samples.iterator();
		// index in the old data and index in the current data
		int listIndex = 0;
		int dataIndex = 0;
		Class<T> sampleClass = getTable().getDataClass();
		while (insertIter.hasNext()) {
			Map<String,Object> insertValue = insertIter.next();
			// The same criteria as the full load, including the user filter, so only rows the full
			// load would show are added.
			if (criteria != null && !DatabaseCriteriaMatcher.matches(
					insertValue, criteria)) {
				// ignore inserted sample that doesn't match the criteria
				continue;
			}
			T insertSample = mapper.mapToObject(insertValue, sampleClass,
					false);
			boolean inserted = false;
			while (!inserted && listIndex < oldData.size()) {
				T oldSample = oldData.get(listIndex);
				// A sample already shown is skipped, not updated.
				if (isEqualId(insertSample, oldSample)) {
					// sample already exists, ignore it
					listIndex++;
					dataIndex++;
					inserted = true;
				} else {
					int compVal = objectComparator.compare(insertSample,
							oldSample);
					if (compVal < 0) {
						// new sample is smaller, insert it before the old
						//   sample
						doInsertSample(dataIndex, insertSample);
						dataIndex++;
						inserted = true;
					} else {
						// new sample is larger, go to the next old sample
						listIndex++;
						dataIndex++;
					}
				}
			}
			if (!inserted) {
				doInsertSample(dataIndex, insertSample);
				dataIndex++;
			}
		}
	}

	/**
	 * The event's values are laid over each matching sample and the result replaces it at the same
	 * index.
	 */
	private void processUpdateEvent(DatabaseEvent.Update event) {
		DatabaseObjectMapper mapper = new DatabaseObjectMapper();
		for (int i=0; i<currentData.size(); i++) {
			T sample = currentData.get(i);
			if (DatabaseCriteriaMatcher.matches(sample, event.getCriteria())) {
				Map<String,Object> values = mapper.objectToMap(sample, false);
				for (String name : event.getValues().keySet()) {
					values.put(name, event.getValues().get(name));
				}
				doUpdateSample(i, mapper.mapToObject(values,
						getTable().getDataClass(), false));
			}
		}
	}

	private void processDeleteEvent(DatabaseEvent.Delete event) {
		// Iterates a snapshot. listIndex is the position in currentData and only moves past kept
		// samples, because each delete shifts the rest down. Example: [a,b,c] deleting a and b
		// removes index 0 twice.
		List<T> dbData = new ArrayList<>(currentData);
		int listIndex = 0;
		for (int i=0; i<dbData.size(); i++) {
			T sample = dbData.get(i);
			if (DatabaseCriteriaMatcher.matches(sample, event.getCriteria())) {
				doDeleteSample(listIndex);
			} else {
				listIndex++;
			}
		}
	}

	/**
	 * Tables split by user are also limited to the project's sync user.
	 */
	private DatabaseCriteria getUserDatabaseCriteria(LocalDate today,
			DateTimeZone timeZone) {
		DatabaseCriteria criteria = getDatabaseCriteria(today, timeZone);
		if (getTable().isSplitByUser()) {
			criteria = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", project.getSyncUser()),
					criteria);
		}
		return criteria;
	}

	private class UpdateTodayTask extends AbstractScheduledTask {
		public UpdateTodayTask(LocalDate today) {
			// First runs at the next midnight, then every day, to reload with the new date.
			LocalTime time = new LocalTime(0, 0, 0);
			TaskSchedule.TimeSchedule schedule = new TaskSchedule.TimeSchedule(
					today.plusDays(1), time);
			schedule.setRepeatDate(new DateDuration(1, DateUnit.DAY));
			setSchedule(schedule);
		}

		@Override
		public String getName() {
			return "SampleListFragment." + getClass().getSimpleName();
		}

		@Override
		public void run(Object context, String taskId, DateTime scheduleTime,
				ScheduleParams params) {
			// Counts as one more pending load; true is reported only when going up from zero.
			if (loadCompleteDataThreads == 0) {
				setLoadingCompleteData(true);
			}
			loadCompleteDataThreads++;
			DateTimeZone timeZone = DateTimeZone.getDefault();
			LocalDate today = new LocalDate(timeZone);
			updateCompleteSampleList(today, timeZone);
		}
	}
}
