package nl.zalleren.activitycoach.androidlib.fragment.activity;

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

/** Job 21: the steps widget opens the day chart, and the bar switches to the week and month charts. */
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
		assertEquals("4 321", t.text("goal_steps_current"));
		assertEquals("10 000", t.text("goal_steps_total"));
		s.granularity(1);
		assertNotNull(t.findFragment(PhysicalActivityWeekChartFragment.class));
		assertEquals("TOTAL: 4 321 steps", t.text("chart_total"));
		s.granularity(2);
		assertNotNull(t.findFragment(PhysicalActivityMonthChartFragment.class));
		assertEquals("TOTAL: 4 321 steps", t.text("chart_total"));
	}
}
