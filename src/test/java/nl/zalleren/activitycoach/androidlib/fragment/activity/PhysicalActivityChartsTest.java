/*
 * Tests the steps charts in the default project: the day chart opened from the home widget, the
 * week and month charts reached through the granularity bar, and a quick return to daily while the
 * bar is still moving. setUp only starts the app; each test launches into the project itself, and
 * launchInProject returns the user id used for samples.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The steps widget opens the day chart, and the bar switches to the week and month charts. */
@RunWith(RobolectricTestRunner.class)
public class PhysicalActivityChartsTest {
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	@Test
	public void dayWeekAndMonthShowTheStepsAgainstTheGoal() throws Exception {
		String user = t.launchInProject("default");
		ModuleSteps s = new ModuleSteps(t);
		String table = new FitbitActivitySampleTable("steps_day").getName();
		DateTime today = new DateTime().withTimeAtStartOfDay();
		// the last 8 days are read from the local tables, the month from the server
		s.insertLocal("default", table, new FloatSample(user, today, 4321));
		s.writeRemote("default", table, new FloatSample(user, today, 4321));
		s.press("Steps");
		assertNotNull(t.findFragment(PhysicalActivityDayChartFragment.class));
		// Numbers are grouped with a space, so 4321 is shown as 4 321.
		assertEquals("4 321", t.text("goal_steps_current"));
		assertEquals("10 000", t.text("goal_steps_total"));
		// Granularity index 0 is the day chart, 1 the week chart and 2 the month chart.
		s.granularity(1);
		assertNotNull(t.findFragment(PhysicalActivityWeekChartFragment.class));
		assertEquals("TOTAL: 4 321 steps", t.text("chart_total"));
		s.granularity(2);
		assertNotNull(t.findFragment(PhysicalActivityMonthChartFragment.class));
		assertEquals("TOTAL: 4 321 steps", t.text("chart_total"));
	}

	@Test
	public void pickingDailyAgainDuringTheBarAnimationStaysOnTheDayChart() throws Exception {
		t.launchInProject("default");
		ModuleSteps s = new ModuleSteps(t);
		s.press("Steps");
		assertNotNull(t.findFragment(PhysicalActivityDayChartFragment.class));
		// weekly, then daily again before the move of the bar to weekly has ended
		View bar = t.find("granularity_bar");
		// i runs from 1 down to 0, so the bar is tapped at weekly first and then at daily. Each x
		// is the centre of one third of the bar, (i + 0.5) / 3 of its width; for a 300 px bar that
		// gives 150 and then 50.
		for (int i = 1; i >= 0; i--) {
			float x = bar.getWidth() * (i + 0.5f) / 3, y = bar.getHeight() * 0.5f;
			long now = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Nothing settles between the two taps, so the daily tap lands while the move to weekly is
		// still running; settle runs only after both.
		s.settle();
		assertNull(t.findFragment(PhysicalActivityWeekChartFragment.class));
		assertNotNull(t.findFragment(PhysicalActivityDayChartFragment.class));
	}
}
