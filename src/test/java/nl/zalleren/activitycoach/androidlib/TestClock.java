package nl.zalleren.activitycoach.androidlib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Moves the phone's time forward for background tests, as the start program does: the looper
 * clock and the Joda-Time clock the app reads move together, and alarms that fall due are fired.
 * It jumps from alarm to alarm instead of ticking every second.
 */
public class TestClock {
	private final TestApp t;
	private long offset = DateTimeUtils.currentTimeMillis() - System.currentTimeMillis();

	public TestClock(TestApp t) {
		this.t = t;
	}

	public void advanceMinutes(double minutes) {
		long end = DateTimeUtils.currentTimeMillis() + (long) (minutes * 60000);
		while (true) {
			long now = DateTimeUtils.currentTimeMillis();
			long next = end;
			for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
				next = Math.min(next, Math.max(a.getTriggerAtMs(), now));
			}
			long step = next - now;
			if (step > 0) {
				ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
				offset += step;
				DateTimeUtils.setCurrentMillisOffset(offset);
			}
			boolean fired = fireDueAlarms();
			t.idle();
			if (!fired && next >= end)
				return;
		}
	}

	private boolean fireDueAlarms() {
		AlarmManager am = (AlarmManager) t.app.getSystemService(Context.ALARM_SERVICE);
		boolean fired = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(
				alarms().getScheduledAlarms())) {
			if (alarm.getTriggerAtMs() > DateTimeUtils.currentTimeMillis())
				continue;
			am.cancel(alarm.operation);
			try {
				alarm.operation.send();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			fired = true;
		}
		return fired;
	}

	public ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) t.app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The notifications the app shows now. */
	public List<Notification> notifications() {
		return shadowOf((NotificationManager) t.app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	public static String text(Notification n) {
		CharSequence s = n.extras.getCharSequence(Notification.EXTRA_TEXT);
		return s == null ? null : s.toString();
	}
}
