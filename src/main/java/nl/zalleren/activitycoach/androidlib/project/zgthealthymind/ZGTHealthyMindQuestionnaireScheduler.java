/*
 * Keeps a questionnaire notification scheduled for the current user, chosen from fixed weekly
 * slots that depend on user type and the parity of the week. Each update posts a job that reads
 * the user's first answered record and latest questionnaire record. When the job completes, those
 * results are merged with the notifications already scheduled; the chosen slot is scheduled if it
 * is missing, and surplus started notifications are cancelled. Updates run at construction and
 * whenever the local questionnaire-updated broadcast arrives. close stops both and causes later
 * job results to be ignored.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionData;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class ZGTHealthyMindQuestionnaireScheduler {
	/**
	 * A slot expires this many minutes after it starts. The value sets each scheduled
	 * notification's expire time and stops getCurrentQuestionnaire from returning a slot whose
	 * window has passed.
	 */
	private static final int QUESTIONNAIRE_END_DELAY_MINUTES = 20;
	private static class QuestionnaireTime {
		public String questionnaireId;
		public LocalDateTime startTime;
		public QuestionnaireTime(String questionnaireId,
				LocalDateTime startTime) {
			this.questionnaireId = questionnaireId;
			this.startTime = startTime;
		}
	}
	/**
	 * Insertion order decides ties: comparisons are strict, so when two questionnaires share a
	 * slot time, the one registered first is kept.
	 */
	private Map<String, ZGTHealthyMindQuestionnaireSpec> questionnaires =
			new LinkedHashMap<>();
	private String project;
	private String user;
	private SerialJobRunner jobRunner;
	private BroadcastReceiver broadcastReceiver;
	private boolean closed = false;
	private int userType;
	
	public ZGTHealthyMindQuestionnaireScheduler(Context context) {
		// Determine parameters
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		
		// Determine user type from the trailing number of the user name
		String userName = user.substring(0, user.indexOf('@'));
		// The user id must contain '@', or substring throws. The trailing digits of the part
		// before '@', taken modulo 4, give a type from 0 to 3: digits 17 give 1 and 8 gives 0. A
		// name without trailing digits gets 1, and digits beyond int range make parseInt throw.
		Matcher matcher = Pattern.compile("([0-9]+)$").matcher(userName);
		if (matcher.find()) {
			int userTypeIndex =
					Integer.parseInt(matcher.group(1)) % 4;
			userType = userTypeIndex;
		}
		else {
			userType = 1;
		}

		// Register questionnaires
		ZGTHealthyMindQuestionnaireSpec[] questionnaireList = {
			new ZGTHealthyMindEatCountQuestionnaire(),
			new ZGTHealthyMindFeelingQuestionnaire(),
			new ZGTHealthyMindSufficientProteinsQuestionnaire(),
			new ZGTHealthyMindSupportAdviceQuestionnaire()
		};
		for (int i=0; i<questionnaireList.length; i++) {
			ZGTHealthyMindQuestionnaireSpec spec = questionnaireList[i];
			questionnaires.put(spec.getQuestionnaireId(), spec);
		}

		// Set up job runner and listeners
		jobRunner = new AndroidSerialJobRunner();
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(context);
		// Every broadcast reruns the full load-and-schedule cycle on the job runner.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateQuestionnaires(context);
			}
		};
		IntentFilter intentFilter = new IntentFilter(
			"nl.zalleren.activitycoach.CURRENT_QUESTIONNAIRE_UPDATED");
		broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
		
		// Schedule questionnaire if needed
		updateQuestionnaires(context);
	}
	
	public void close(Context context) {
		// Repeated calls do nothing. The flag also lets onLoadQuestionnaireData drop results of
		// jobs that finish after closing.
		if (closed) {
			return;
		}
		closed = true;
		if (broadcastReceiver != null) {
			LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(context);
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (jobRunner != null) {
			jobRunner.cancelJobs();
			jobRunner = null;
		}
	}

	private void updateQuestionnaires(Context context) {
		// Load questionnaire data
		Job job = new LoadQuestionnaireDataJob(context);
		// The query results travel in the job's own fields to LoadQuestionnaireDataListener, which
		// acts only when the job succeeded.
		jobRunner.postJob(job, new LoadQuestionnaireDataListener());
	}

	private void loadQuestionnaireData(DatabaseConnection connection,
			LoadQuestionnaireDataJob job) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		QuestionnaireDataTable table = new QuestionnaireDataTable();
		// Load first data object, to determine when the user started using the
		// questionnaire
		job.firstData = db.selectOne(table,
				new DatabaseCriteria.And(
						new DatabaseCriteria.Equal("user", user),
						new DatabaseCriteria.NotEqual("answers", "[]")),
				new DatabaseSort[] { new DatabaseSort("utcTime", true) });
		// Load the latest questionnaire data object for the registered
		// questionnaires
		job.lastStartTime = null;
		// Unlike the first query, this one also matches records whose answers are "[]", so the
		// newest record counts whether or not it was answered. If the user has no record,
		// lastStartTime stays null.
		QuestionnaireData data = db.selectOne(table,
				new DatabaseCriteria.Equal("user", user),
				new DatabaseSort[] { new DatabaseSort("utcTime", false) });
		if (data != null) {
			job.lastStartTime = data.getScheduledTime();
		}
	}

	private void onLoadQuestionnaireData(Context context,
			QuestionnaireData firstQuestionnaire,
			LocalDateTime lastScheduledTime) {
		// Results of a job that completes after close are dropped here.
		if (closed) {
			return;
		}
		LocalDateTime currTime = new DateTime().toLocalDateTime();
		QuestionnaireManager questionnaireManager =
				AppComponents.get(QuestionnaireManager.class);
		List<AppNotification> scheduledQuestionnaires =
				questionnaireManager.getScheduledQuestionnaires();
		// If a questionnaire is currently scheduled, use its start time to
		// determine when the last questionnaire was scheduled
		if (!scheduledQuestionnaires.isEmpty()) {
			// Only the last element of the manager's list is compared, so this relies on that list
			// ending with the latest notification.
			LocalDateTime scheduledQuestionnaireTime =
					scheduledQuestionnaires.get(scheduledQuestionnaires.size() - 1)
							.toDateTime().toLocalDateTime();
			if (lastScheduledTime == null ||
					scheduledQuestionnaireTime.isAfter(lastScheduledTime)) {
				// Ensure last scheduled time is the last currently scheduled
				lastScheduledTime = scheduledQuestionnaireTime;
			}
		}

		// Determine which questionnaire to send
		QuestionnaireTime nextQuestionnaire = getNextQuestionnaireTime(
				currTime, firstQuestionnaire, lastScheduledTime);

		// Ensure the questionnaire is scheduled
		boolean sendQuestionnaire = true;
		for (AppNotification notification : scheduledQuestionnaires) {
			LocalDateTime t = notification.toDateTime().toLocalDateTime();
			// A match needs the exact start time, so rerunning the update for the same slot does
			// not schedule it twice.
			if (nextQuestionnaire.startTime.isEqual(t)) {
				// The questionnaire is already scheduled.
				sendQuestionnaire = false;
				break;
			}
		}
		if (sendQuestionnaire) {
			// Schedule questionnaire
			LocalDateTime expireTime = nextQuestionnaire.startTime.plusMinutes(
					QUESTIONNAIRE_END_DELAY_MINUTES);
			// For a 21:00 slot, the notification expires at 21:20.
			questionnaireManager.scheduleQuestionnaire(context, user,
					nextQuestionnaire.questionnaireId,
					nextQuestionnaire.startTime, expireTime,
					nextQuestionnaire.startTime);
		}

		// Cancel questionnaires so that only one questionnaire that has
		// already started is still scheduled
		scheduledQuestionnaires =
				questionnaireManager.getScheduledQuestionnaires();
		List<AppNotification> liveNotifications = new ArrayList<>();
		for (AppNotification notification : scheduledQuestionnaires) {
			// A notification counts as started when its time is not after now, so one due exactly
			// now is included.
			if (!notification.toDateTime().toLocalDateTime().isAfter(currTime)) {
				liveNotifications.add(notification);
			}
		}
		// The loop stops one short of the end. With three started notifications the first two are
		// cancelled; with zero or one, nothing is.
		for (int i=0; i<liveNotifications.size() - 1; i++) {
			// Cancel all started questionnaires except the last one
			questionnaireManager.cancelQuestionnaire(context,
					liveNotifications.get(i));
		}
	}

	/**
	 * Picks the slot to schedule in two passes. The first pass takes the most recent still-live
	 * slot of any questionnaire after lastScheduledTime. If there is none, the second takes the
	 * earliest future slot over all questionnaires.
	 */
	private QuestionnaireTime getNextQuestionnaireTime(LocalDateTime currTime,
			QuestionnaireData firstQuestionnaire,
			LocalDateTime lastScheduledTime) {
		LocalDate currDay = currTime.toLocalDate();
		LocalDate firstDay;
		if (firstQuestionnaire != null) {
			// The first record must hold at least one answer, or get(0) throws. With no answered
			// record, the current day is used instead.
			firstDay = ((QuestionData)firstQuestionnaire.getAnswerList().get(0))
					.getTime().toLocalDate();
		}
		else {
			firstDay = currDay;
		}

		// Determine week since first completed questionnaire
		LocalDate firstWeek =
				firstDay.minusDays(firstDay.getDayOfWeek() - 1);
		LocalDate currWeek =
				currDay.minusDays(currDay.getDayOfWeek() - 1);
		// Subtracting dayOfWeek - 1 moves a date back to its Monday, since Joda numbers Monday as
		// 1. The parity is the number of whole weeks between the two Mondays, modulo 2. For
		// example, a first answer on a Wednesday and a current day two weeks later give 14 days,
		// which is 2 weeks, so week 0.
		int week = (Days.daysBetween(firstWeek, currWeek).getDays() / 7) % 2;
		// A first day later than today gives a negative count: -7 days is -1 week, and -1 % 2 is
		// -1, which is corrected to 1.
		if (week < 0) {
			// Ensure week value is always positive
			week += 2;
		}

		// Determine the currently live questionnaire that has not been sent
		QuestionnaireTime result = null;
		// When lastScheduledTime is null, the live-slot pass is skipped and only a future slot can
		// be chosen.
		if (lastScheduledTime != null) {
			for (String questionnaireId : questionnaires.keySet()) {
				ZGTHealthyMindQuestionnaireSpec questionnaire =
						questionnaires.get(questionnaireId);
				LocalDateTime t = getCurrentQuestionnaire(questionnaire,
						userType, lastScheduledTime, currTime, week);
				if (t != null) {
					if (result == null || t.isAfter(result.startTime)) {
						result = new QuestionnaireTime(questionnaireId, t);
					}
				}
			}
			if (result != null) {
				return result;
			}
		}

		// Determine the next questionnaire to send
		for (String questionnaireId : questionnaires.keySet()) {
			ZGTHealthyMindQuestionnaireSpec questionnaire =
					questionnaires.get(questionnaireId);
			LocalDateTime t = getNextQuestionnaire(questionnaire, userType,
					currTime, week);
			if (result == null || t.isBefore(result.startTime)) {
				result = new QuestionnaireTime(questionnaireId, t);
			}
		}
		return result;
	}

	/**
	 * Returns the latest slot after lastScheduledTime that has started by currTime and whose
	 * 20-minute window is still open, or null if there is none. The search starts one week back
	 * with the opposite parity, so slots from late last week are covered. It then steps forward a
	 * week at a time, flipping parity, until a week holds a slot after currTime.
	 */
	private LocalDateTime getCurrentQuestionnaire(
			ZGTHealthyMindQuestionnaireSpec questionnaire, int userType,
			LocalDateTime lastScheduledTime, LocalDateTime currTime,
			int week) {
		LocalDate currDay = currTime.toLocalDate();
		LocalDate currWeek = currDay.minusDays(currDay.getDayOfWeek() - 1);
		// Search from last week to find last questionnaire that was scheduled
		currWeek = currWeek.minusDays(7);
		week = (week + 1) % 2;

		boolean done = false;
		LocalDateTime result = null;
		while (!done) {
			List<LocalDateTime> times =
					questionnaire.getQuestionnaireTimes(userType, currWeek, week);
			for (LocalDateTime time : times) {
				// Each spec must eventually return a time after currTime, or done never becomes
				// true and the loop does not end. The same holds for the loop in
				// getNextQuestionnaire.
				if (time.isAfter(currTime)) {
					done = true;
				}
				else if (time.isAfter(lastScheduledTime)) {
					// Later list entries overwrite earlier ones, so with ascending times this
					// keeps the newest qualifying slot.
					result = time;
				}
			}
			currWeek = currWeek.plusDays(7);
			week = (week + 1) % 2;
		}

		if (result == null) return null;
		// A 12:00 slot checked at 12:10 is returned. From 12:20 on its window has closed, and null
		// is returned.
		if (!result.plusMinutes(QUESTIONNAIRE_END_DELAY_MINUTES).isAfter(currTime)) {
			// Questionnaire already expired
			return null;
		}
		return result;
	}

	/**
	 * Starts at this week's Monday with this week's parity and returns the first listed slot after
	 * currTime. When a week has none left, it moves on a week and flips the parity.
	 */
	private LocalDateTime getNextQuestionnaire(
			ZGTHealthyMindQuestionnaireSpec questionnaire, int userType,
			LocalDateTime currTime, int week) {
		LocalDate currDay = currTime.toLocalDate();
		LocalDate currWeek = currDay.minusDays(currDay.getDayOfWeek() - 1);

		// Find first questionnaire of the week after currTime
		while (true) {
			List<LocalDateTime> times =
					questionnaire.getQuestionnaireTimes(userType, currWeek, week);
			for (LocalDateTime time : times) {
				if (time.isAfter(currTime)) {
					return time;
				}
			}
			currWeek = currWeek.plusDays(7);
			week = (week + 1) % 2;
		}
	}
	
	/**
	 * Carries the query results from loadQuestionnaireData to the listener in its fields. As an
	 * inner class, it passes the scheduler's project and user to its parent.
	 */
	private class LoadQuestionnaireDataJob
			extends DatabaseJob<Object> {
		private LocalDateTime lastStartTime;
		private QuestionnaireData firstData;
		private Context context;
		
		public LoadQuestionnaireDataJob(Context context) {
			super(project, user);
			this.context = context;
		}
		
		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			loadQuestionnaireData(connection, this);
			return null;
		}
	}
	
	private class LoadQuestionnaireDataListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			LoadQuestionnaireDataJob loadQuestionnaireJob =
					(LoadQuestionnaireDataJob)job;
			// Failed jobs are ignored, and jobCancelled is empty, so a cancelled load schedules
			// nothing until the next update.
			if (loadQuestionnaireJob.isSuccess()) {
				onLoadQuestionnaireData(loadQuestionnaireJob.context,
						loadQuestionnaireJob.firstData,
						loadQuestionnaireJob.lastStartTime);
			}
		}
		@Override
		public void jobCancelled(Job job) {
		}
	}
}
