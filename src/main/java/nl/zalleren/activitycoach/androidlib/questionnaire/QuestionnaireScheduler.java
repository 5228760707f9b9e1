package nl.zalleren.activitycoach.androidlib.questionnaire;

import nl.zalleren.activitycoach.androidlib.notification.AppNotificationTime;

import org.joda.time.LocalDateTime;

/**
 * Supplies times for one questionnaire id. Schedulers sharing an id are combined: the latest
 * current time wins, else the earliest next time.
 */
public interface QuestionnaireScheduler {
	/**
	 * Grouping key: schedulers returning the same id are weighed against each other for a single
	 * notification.
	 */
	String getQuestionnaireId();

	/**
	 * Returns the current scheduled time for this questionnaire, or null
	 * if there is no current questionnaire.
	 *
	 * @param currentTime the current time
	 * @param lastStartTime the time that a last questionnaire was scheduled
	 * at, or null if none were scheduled
	 * @return the questionnaire time or null
	 */
	AppNotificationTime getCurrentQuestionnaire(LocalDateTime currentTime,
			LocalDateTime lastStartTime);

	/**
	 * Returns the next scheduled time for this questionnaire. Used when no
	 * scheduler returns a current questionnaire. If this returns null, the
	 * questionnaire can't be scheduled.
	 *
	 * @param currentTime the current time
	 * @return the questionnaire time or null
	 */
	AppNotificationTime getNextQuestionnaire(LocalDateTime currentTime);

	/**
	 * Returns true if this questionnaire scheduler can immediately schedule the
	 * first questionnaire if there was no last scheduled questionnaire.
	 *
	 * @return true if this questionnaire scheduler can immediately schedule the
	 * first questionnaire
	 */
	boolean canScheduleFirstImmediately();
}
