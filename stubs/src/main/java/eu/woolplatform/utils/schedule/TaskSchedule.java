/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * schedule of a ScheduledTask. */
package eu.woolplatform.utils.schedule;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import eu.woolplatform.utils.datetime.DateTimeUtils;

/**
 * Schedule of a {@link ScheduledTask}. The subclasses define when the task runs: once at a local
 * or UTC time, repeatedly with a fixed delay, or at times of the day on repeating dates.
 */
public abstract class TaskSchedule {

	/**
	 * Returns the first run of a task that is scheduled at the specified time, or null if the
	 * task should not run at all.
	 */
	abstract ScheduleParams getFirstRun(DateTime now);

	/**
	 * Returns the next run after the specified run, or null if the task should not run again.
	 *
	 * @param previous the run that has just been done
	 * @param now the current time, after the run
	 */
	abstract ScheduleParams getNextRun(ScheduleParams previous, DateTime now);

	/**
	 * Runs a task repeatedly, with a fixed delay between the end of one run and the start of the
	 * next run. The first run is immediately.
	 */
	public static class FixedDelay extends TaskSchedule {
		private long delay;

		/**
		 * @param delay the delay in milliseconds
		 */
		public FixedDelay(long delay) {
			this.delay = delay;
		}

		public long getDelay() {
			return delay;
		}

		@Override
		ScheduleParams getFirstRun(DateTime now) {
			return new ScheduleParams(now.getMillis(), false);
		}

		@Override
		ScheduleParams getNextRun(ScheduleParams previous, DateTime now) {
			return new ScheduleParams(now.getMillis() + delay, false);
		}
	}

	/**
	 * Runs a task once at a local time, in the time zone of the device when the task is
	 * scheduled.
	 */
	public static class LocalTime extends TaskSchedule {
		private LocalDateTime time;
		private boolean exact;

		public LocalTime(LocalDateTime time, boolean exact) {
			this.time = time;
			this.exact = exact;
		}

		public LocalDateTime getTime() {
			return time;
		}

		public boolean isExact() {
			return exact;
		}

		@Override
		ScheduleParams getFirstRun(DateTime now) {
			return new ScheduleParams(time, exact);
		}

		@Override
		ScheduleParams getNextRun(ScheduleParams previous, DateTime now) {
			return null;
		}
	}

	/**
	 * Runs a task once at an absolute time.
	 */
	public static class UtcTime extends TaskSchedule {
		private DateTime time;
		private boolean exact;

		public UtcTime(DateTime time, boolean exact) {
			this.time = time;
			this.exact = exact;
		}

		public DateTime getTime() {
			return time;
		}

		public boolean isExact() {
			return exact;
		}

		@Override
		ScheduleParams getFirstRun(DateTime now) {
			return new ScheduleParams(time.getMillis(), exact);
		}

		@Override
		ScheduleParams getNextRun(ScheduleParams previous, DateTime now) {
			return null;
		}
	}

	/**
	 * Runs a task at local times of the day, starting at a start date and start time. If a
	 * repeat date is set, the task runs again on every date that is a multiple of that duration
	 * after the start date. If a repeat time is set, the task runs on each of these dates from the
	 * start time every repeat time until the end time (exclusive) or the end of the day. Runs that
	 * were missed (because they are in the past) are skipped.
	 */
	public static class TimeSchedule extends TaskSchedule {
		private LocalDate startDate;
		private org.joda.time.LocalTime startTime;
		private DateDuration repeatDate = null;
		private TimeDuration repeatTime = null;
		private org.joda.time.LocalTime endTime = null;

		public TimeSchedule(LocalDate startDate,
				org.joda.time.LocalTime startTime) {
			this.startDate = startDate;
			this.startTime = startTime;
		}

		public void setRepeatDate(DateDuration repeatDate) {
			this.repeatDate = repeatDate;
		}

		public void setRepeatTime(TimeDuration repeatTime) {
			this.repeatTime = repeatTime;
		}

		public void setEndTime(org.joda.time.LocalTime endTime) {
			this.endTime = endTime;
		}

		@Override
		ScheduleParams getFirstRun(DateTime now) {
			LocalDateTime time = findRunAtOrAfter(now);
			return time == null ? null : new ScheduleParams(time, true);
		}

		@Override
		ScheduleParams getNextRun(ScheduleParams previous, DateTime now) {
			DateTime min = now;
			if (previous.getLocalTime() != null) {
				DateTime prevTime = toDateTime(previous.getLocalTime());
				if (!prevTime.isBefore(min))
					min = prevTime.plusMillis(1);
			}
			LocalDateTime time = findRunAtOrAfter(min);
			return time == null ? null : new ScheduleParams(time, true);
		}

		/**
		 * Returns the first run at or after the specified time, or null if there is none.
		 */
		private LocalDateTime findRunAtOrAfter(DateTime min) {
			LocalDate minDate = min.withZone(DateTimeZone.getDefault())
					.toLocalDate();
			int index = 0;
			if (repeatDate != null) {
				// start one date before the date of min, because of time zone gaps
				index = Math.max(0, repeatDate.getCountBetween(startDate,
						minDate) - 1);
			}
			// the date of min is at most two dates after the date at index
			for (int i = 0; i < 4; i++) {
				LocalDate date = startDate;
				if (repeatDate != null) {
					date = startDate.withPeriodAdded(
							repeatDate.toReadablePeriod(), index + i);
				} else if (i > 0) {
					return null;
				}
				LocalDateTime time = findRunOnDate(date, min);
				if (time != null)
					return time;
			}
			return null;
		}

		private LocalDateTime findRunOnDate(LocalDate date, DateTime min) {
			long step = repeatTime == null ? 0 : repeatTime.getDuration();
			int millisOfDay = startTime.getMillisOfDay();
			int endMillis = endTime == null ? 24 * 3600000 :
					endTime.getMillisOfDay();
			while (millisOfDay < endMillis) {
				LocalDateTime time = date.toLocalDateTime(
						org.joda.time.LocalTime.fromMillisOfDay(millisOfDay));
				if (!toDateTime(time).isBefore(min))
					return time;
				if (step <= 0)
					return null;
				millisOfDay += step;
			}
			return null;
		}

		private static DateTime toDateTime(LocalDateTime time) {
			return DateTimeUtils.localToUtcWithGapCorrection(time,
					DateTimeZone.getDefault());
		}
	}
}
