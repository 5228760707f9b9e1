package nl.zalleren.activitycoach.androidlib;

import android.app.AlarmManager;
import android.content.Context;

import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.ScheduledTaskSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scheduled tasks with a local-time schedule: AppInit registers an AndroidTaskScheduler as
 * TaskScheduler; the alarm carries the task spec as JSON (Joda LocalDateTime) to
 * ScheduledTaskReceiver, which looks the scheduler up as AndroidTaskScheduler and runs the task.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTaskSchedulerTest {
	private static final String DATE_TASK = "ActivityCoachFragment.DateChangedTask";

	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	private ShadowAlarmManager.ScheduledAlarm findAlarm(String taskName) throws Exception {
		AlarmManager am = (AlarmManager)t.app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (taskName.equals(spec(alarm).getName()))
				return alarm;
		}
		return null;
	}

	private static ScheduledTaskSpec spec(ShadowAlarmManager.ScheduledAlarm alarm)
			throws Exception {
		return JsonMapper.parse(shadowOf(alarm.operation).getSavedIntent()
				.getStringExtra("taskSpec"), ScheduledTaskSpec.class);
	}

	@Test
	public void localTimeAlarmRunsTaskAndSchedulesTheNextDay() throws Exception {
		t.launchInProject("zgtdiameter");
		// the day task of the main screen: local time schedule, repeated daily
		ShadowAlarmManager.ScheduledAlarm alarm = findAlarm(DATE_TASK);
		assertNotNull(alarm);
		ScheduledTaskSpec spec = spec(alarm);

		alarm.operation.send();
		t.idle();

		ScheduledTaskSpec next = spec(findAlarm(DATE_TASK));
		assertEquals(spec.getId(), next.getId());
		assertEquals(spec.getScheduleParams().getLocalTime().plusDays(1),
				next.getScheduleParams().getLocalTime());
		assertEquals(1, AppState.getInstance().getScheduledTasks().stream().filter(
				s -> s.getId().equals(spec.getId()) && s.getScheduleParams().getLocalTime()
				.equals(next.getScheduleParams().getLocalTime())).count());
	}
}
