package nl.zalleren.activitycoach.androidlib.questionnaire;

import eu.woolplatform.utils.schedule.DateDuration;
import eu.woolplatform.utils.schedule.TimeDuration;

import nl.zalleren.activitycoach.androidlib.notification.AppNotificationTime;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireSchedule;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.ReadablePeriod;

/**
 * Computes questionnaire times from a QuestionnaireSchedule. End date and end time are exclusive,
 * and an end that is not after its start means nothing is scheduled. Start date and start time
 * must be set, because they are dereferenced without null checks.
 */
public class DefaultQuestionnaireScheduler
		implements QuestionnaireScheduler {
	private QuestionnaireSchedule schedule;
	
	/**
	 * Constructs a new DefaultQuestionnaireScheduler.
	 * 
	 * @param schedule the questionnaire schedule
	 */
	public DefaultQuestionnaireScheduler(QuestionnaireSchedule schedule) {
		this.schedule = schedule;
	}
	
	@Override
	public String getQuestionnaireId() {
		return schedule.getQuestionnaireId();
	}

	@Override
	public boolean canScheduleFirstImmediately() {
		return schedule.isCanScheduleFirstImmediately();
	}

	@Override
	public AppNotificationTime getCurrentQuestionnaire(
			LocalDateTime minStartTime, LocalDateTime lastScheduledTime) {
		// Uses minStartTime if it is a scheduled slot itself, or else the latest slot strictly
		// before it.
		LocalDateTime startTime = null;
		if (isScheduledAtDateTime(minStartTime)) {
			startTime = minStartTime;
		} else {
			startTime = findScheduledDateTimeBefore(minStartTime);
		}
		if (startTime == null) return null;
		if (lastScheduledTime != null) {
			// A slot at or before the last scheduled time has already been handled, so there is
			// nothing new.
			if (!startTime.isAfter(lastScheduledTime)) {
				// Last scheduled date/time must be in the past
				return null;
			}
		}
		LocalDateTime notifyTime;
		LocalDateTime endTime = null;
		// Durations and delays are added as int milliseconds, so they must fit in an int, which is
		// about 24.8 days.
		if (schedule.getDuration() != null) {
			endTime = startTime.plusMillis(
					(int)schedule.getDuration().getDuration());
		}
		// With no duration there is no end time, so the instance never expires here.
		if (endTime != null) {
			if (!endTime.isAfter(minStartTime)) {
				// Already expired
				return null;
			}
		}
		if (schedule.getNotifyDelay() != null) {
			notifyTime = startTime.plusMillis(
					(int)schedule.getNotifyDelay().getDuration());
		} else {
			notifyTime = null;
		}
		return new AppNotificationTime(startTime, endTime, notifyTime);
	}
	
	@Override
	public AppNotificationTime getNextQuestionnaire(
			LocalDateTime lastScheduledTime) {
		// Finds the first slot strictly after lastScheduledTime, which must not be null. Unlike
		// getCurrentQuestionnaire, this does not check for expiry.
		LocalDateTime startTime = findScheduledDateTimeAfter(lastScheduledTime);
		if (startTime == null) return null;
		LocalDateTime endTime = null;
		LocalDateTime notifyTime;
		if (schedule.getDuration() != null) {
			endTime = startTime.plusMillis(
					(int)schedule.getDuration().getDuration());
		}
		if (schedule.getNotifyDelay() != null) {
			notifyTime = startTime.plusMillis(
					(int)schedule.getNotifyDelay().getDuration());
		} else {
			notifyTime = null;
		}
		return new AppNotificationTime(startTime, endTime, notifyTime);
	}
	
	/**
	 * Finds a scheduled date/time before the specified minimum date/time.
	 * If a date/time exists before this date/time, it is returned. Otherwise,
	 * null is returned.
	 * 
	 * @param minDateTime the minimum date/time
	 * @return the scheduled date/time before the minimum date/time or null
	 */
	private LocalDateTime findScheduledDateTimeBefore(
			LocalDateTime minDateTime) {
		LocalDate minDate = minDateTime.toLocalDate();
		LocalTime minTime = minDateTime.toLocalTime();
		// Tries an earlier slot on the same day first, and otherwise falls back to the last time
		// of the previous scheduled date.
		if (isScheduledAtDate(minDate)) {
			LocalTime result = findScheduledTimeBefore(minTime);
			if (result != null) {
				return minDate.toLocalDateTime(result);
			}
		}
		LocalDate prevDate = findScheduledDateBefore(minDate);
		if (prevDate == null) return null;
		LocalTime resultTime = getLastTime();
		if (resultTime == null) return null;
		return prevDate.toLocalDateTime(resultTime);
	}
	
	/**
	 * Tests if the given date and time are scheduled.
	 * 
	 * @param dateTime the date and time
	 * @return true if the date/time is scheduled or false otherwise
	 */
	private boolean isScheduledAtDateTime(LocalDateTime dateTime) {
		LocalDate date = dateTime.toLocalDate();
		LocalTime time = dateTime.toLocalTime();
		return isScheduledAtDate(date) && isScheduledAtTime(time);
	}

	/**
	 * Finds a scheduled date/time after the specified minimum date/time.
	 * If a date/time exists after this date/time, it is returned. Otherwise,
	 * null is returned.
	 * 
	 * @param minDateTime the minimum date/time
	 * @return the scheduled date/time after the minimum date/time or null
	 */
	private LocalDateTime findScheduledDateTimeAfter(
			LocalDateTime minDateTime) {
		LocalDate minDate = minDateTime.toLocalDate();
		LocalTime minTime = minDateTime.toLocalTime();
		if (isScheduledAtDate(minDate)) {
			LocalTime result = findScheduledTimeAfter(minTime);
			if (result != null) {
				return minDate.toLocalDateTime(result);
			}
		}
		LocalDate nextDate = findScheduledDateAfter(minDate);
		if (nextDate == null) return null;
		LocalTime resultTime = getFirstTime();
		if (resultTime == null) return null;
		return nextDate.toLocalDateTime(resultTime);
	}
	
	/**
	 * Finds a scheduled date before the specified minimum date. If a date
	 * exists before this time, it is returned. Otherwise, null is returned.
	 * 
	 * @param minDate the minimum date
	 * @return the scheduled date before the minimum date or null
	 */
	private LocalDate findScheduledDateBefore(LocalDate minDate) {
		LocalDate startDate = schedule.getStartDate();
		LocalDate endDate = schedule.getEndDate();
		// The end date is exclusive, so clamping to it still yields only dates before the end
		// date.
		if (endDate != null && endDate.isBefore(minDate)) {
			minDate = endDate;
		}
		if (!startDate.isBefore(minDate)) return null;
		DateDuration recur = schedule.getRecurDate();
		if (recur == null) return startDate;
		// Counting only up to the day before minDate keeps a recurrence that falls on minDate
		// itself out of the result.
		int count = recur.getCountBetween(startDate,
				minDate.minusDays(1));
		return startDate.withPeriodAdded(recur.toReadablePeriod(), count);
	}
	
	/**
	 * Tests if the specified date is scheduled.
	 * 
	 * @param date the date to test
	 * @return true if the date is scheduled
	 */
	private boolean isScheduledAtDate(LocalDate date) {
		LocalDate startDate = schedule.getStartDate();
		LocalDate endDate = schedule.getEndDate();
		// A date is scheduled if it is on or after the start date, before an end date that is
		// later than the start, and a whole number of recurrence periods from the start.
		if (startDate.isAfter(date)) return false;
		if (endDate != null && (!startDate.isBefore(endDate) ||
				!date.isBefore(endDate))) {
			return false;
		}
		DateDuration recurrence = schedule.getRecurDate();
		if (recurrence == null) {
			return startDate.isEqual(date);
		}
		LocalDate result = startDate.withPeriodAdded(
				recurrence.toReadablePeriod(),
				recurrence.getCountBetween(startDate, date));
		return result.isEqual(date);
	}
	
	/**
	 * Finds a scheduled date after the specified minimum date. If a date
	 * exists after this time, it is returned. Otherwise, null is returned.
	 * 
	 * @param minDate the minimum date
	 * @return the scheduled date after the minimum date or null
	 */
	private LocalDate findScheduledDateAfter(LocalDate minDate) {
		LocalDate startDate = schedule.getStartDate();
		LocalDate endDate = schedule.getEndDate();
		// An end date that is not after the start date disables the schedule entirely.
		if (endDate != null && !startDate.isBefore(endDate)) return null;
		if (startDate.isAfter(minDate)) return startDate;
		DateDuration recur = schedule.getRecurDate();
		if (recur == null) return null;
		ReadablePeriod period = recur.toReadablePeriod();
		// Adding one period to minDate before counting moves the result to the first recurrence
		// strictly after minDate.
		int count = recur.getCountBetween(startDate,
				minDate.plus(period));
		LocalDate nextDate = startDate.withPeriodAdded(period, count);
		// The computed next date may reach the exclusive end date, in which case nothing is left.
		if (endDate != null && !nextDate.isBefore(endDate)) return null;
		return nextDate;
	}

	/**
	 * Finds a scheduled time before the specified minimum time. If a time
	 * exists before this time, it is returned. Otherwise, null is returned.
	 * 
	 * @param minTime the minimum time
	 * @return the scheduled time before the minimum time or null
	 */
	private LocalTime findScheduledTimeBefore(LocalTime minTime) {
		LocalTime startTime = schedule.getStartTime();
		LocalTime endTime = schedule.getEndTime();
		// The end time is exclusive, so clamping to it still yields only times before the end
		// time.
		if (endTime != null && endTime.isBefore(minTime)) {
			minTime = endTime;
		}
		if (!startTime.isBefore(minTime)) return null;
		TimeDuration recur = schedule.getRecurTime();
		if (recur == null) return startTime;
		// The recurrence interval must be positive, because a zero interval would divide by zero.
		int interval = (int)recur.getDuration();
		int beginning = startTime.getMillisOfDay();
		// Subtracting 1 ms makes the result strictly earlier. For example, with a start of 09:00,
		// a 2 h interval and a minTime of 13:00: (4 h − 1 ms) / 2 h = 1, which gives 11:00.
		int millisBetween = minTime.getMillisOfDay() - 1 - beginning;
		int result = millisBetween / interval * interval;
		return startTime.plusMillis(result);
	}
	
	/**
	 * Tests if the specified time is scheduled.
	 * 
	 * @param time the time to test
	 * @return true if the time is scheduled
	 */
	private boolean isScheduledAtTime(LocalTime time) {
		LocalTime startTime = schedule.getStartTime();
		LocalTime endTime = schedule.getEndTime();
		if (startTime.isAfter(time)) return false;
		if (endTime != null && (!startTime.isBefore(endTime) ||
				!time.isBefore(endTime))) {
			return false;
		}
		TimeDuration recurrence = schedule.getRecurTime();
		if (recurrence == null) {
			return startTime.isEqual(time);
		}
		int interval = (int)recurrence.getDuration();
		int beginning = startTime.getMillisOfDay();
		// Earlier times were already rejected above, so the difference here is never negative.
		return (time.getMillisOfDay() - beginning) % interval == 0;
	}

	/**
	 * Finds a scheduled time after the specified minimum time. If a time
	 * exists after this time, it is returned. Otherwise, null is returned.
	 * 
	 * @param minTime the minimum time
	 * @return the scheduled time after the minimum time or null
	 */
	private LocalTime findScheduledTimeAfter(LocalTime minTime) {
		LocalTime startTime = schedule.getStartTime();
		LocalTime endTime = schedule.getEndTime();
		if (endTime != null && !startTime.isBefore(endTime)) return null;
		if (startTime.isAfter(minTime)) return startTime;
		TimeDuration recur = schedule.getRecurTime();
		if (recur == null) return null;
		int interval = (int)recur.getDuration();
		int beginning = startTime.getMillisOfDay();
		// Adding one interval before flooring gives the next slot strictly after minTime. For
		// example, with a start of 09:00 and a 2 h interval, a minTime of 11:00 or 12:30 both give
		// 13:00.
		int millisBetween = minTime.getMillisOfDay() - beginning + interval;
		int result = millisBetween / interval * interval;
		// A slot past midnight belongs to no day, and LocalTime.plusMillis would wrap it around to
		// the early morning.
		if (beginning + result >= 24*60*60*1000) return null;
		LocalTime resultTime = startTime.plusMillis(result);
		if (endTime != null && !resultTime.isBefore(endTime)) return null;
		return resultTime;
	}

	/**
	 * Returns the first valid time of this schedule. If none exists, null is
	 * returned.
	 * 
	 * @return the first valid time or null
	 */
	private LocalTime getFirstTime() {
		LocalTime startTime = schedule.getStartTime();
		LocalTime endTime = schedule.getEndTime();
		if (endTime != null && !startTime.isBefore(endTime)) return null;
		return startTime;
	}

	/**
	 * Returns the last valid time of this schedule. If none exists, null is
	 * returned.
	 * 
	 * @return the last valid time or null
	 */
	private LocalTime getLastTime() {
		LocalTime startTime = schedule.getStartTime();
		LocalTime endTime = schedule.getEndTime();
		if (endTime != null && !startTime.isBefore(endTime)) return null;
		TimeDuration recur = schedule.getRecurTime();
		if (recur == null) return startTime;
		int interval = (int)recur.getDuration();
		int beginning = startTime.getMillisOfDay();
		int end;
		// Without an end time, the day ends at midnight. Subtracting 1 ms keeps the exclusive end
		// out of the result. For example, with 09:00, a 2 h interval and an end of 18:00: (9 h − 1
		// ms) / 2 h = 4, which gives 17:00.
		if (endTime != null) end = endTime.getMillisOfDay();
		else end = 24*60*60*1000;
		end--;
		int result = (end - beginning) / interval * interval;
		return startTime.plusMillis(result);
	}
}
