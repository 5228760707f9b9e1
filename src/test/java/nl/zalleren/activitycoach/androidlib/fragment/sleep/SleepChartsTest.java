/*
 * Stores one night of Fitbit sleep locally for the SmartWork user, then opens the sleep charts
 * from the home screen to check the figures derived from that night. The night runs from 23:00
 * yesterday to 07:00 today, with 300 light, 120 deep and 60 wake minutes, and it is read back
 * first in the day chart and then in the week chart.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sleep;

import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitSleepData;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitSleepDataSummary;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** SmartWork home: the sleep widget opens the day chart of last night, then the week chart. */
@RunWith(RobolectricTestRunner.class)
public class SleepChartsTest {
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	/**
	 * Builds a stage summary that carries only a count of minutes.
	 */
	private static FitbitSleepDataSummary minutes(int minutes) {
		FitbitSleepDataSummary summary = new FitbitSleepDataSummary();
		summary.setMinutes(minutes);
		return summary;
	}

	@Test
	public void dayChartShowsLastNightsStagesAndWeekFollows() throws Exception {
		ModuleSteps s = new ModuleSteps(t);
		String user = s.launchSmartWorkHome();
		LocalDate today = new LocalDate();
		FitbitSleepData data = new FitbitSleepData();
		data.setDateOfSleep(today);
		data.setStartTime(today.minusDays(1).toLocalDateTime(new LocalTime(23, 0)));
		data.setEndTime(today.toLocalDateTime(new LocalTime(7, 0)));
		// Marked as the main sleep of the day, the night is the one the day chart shows.
		data.setIsMainSleep(true);
		data.getLevels().getSummary().put("light", minutes(300));
		data.getLevels().getSummary().put("deep", minutes(120));
		data.getLevels().getSummary().put("wake", minutes(60));
		// The sample goes into the local project store under the sleep table's own name, with the
		// end of the night as its time.
		s.insertLocal("smartwork", new FitbitSleepSampleTable().getName(),
				new FitbitSleepSample(user, today.toLocalDateTime(new LocalTime(7, 0)), data));
		s.press("Sleep");
		assertNotNull(t.findFragment(SleepDayChartFragment.class));
		// in bed from 23:00 to 07:00 (the sample time is the end of the night)
		assertEquals("8 h", t.text("summary_bed_time_value"));
		// Light is 300 of the 480 staged minutes, 62.5 percent, and the chart shows it rounded to
		// 63%.
		assertEquals("63%", ((TextView) t.find("stage_summary_light").findViewById(R.id.line1))
				.getText().toString());
		// A tap three quarters across the granularity bar opens the week chart. With only this
		// night stored, the week's average bed time is 8 h as well.
		s.tap(t.find("granularity_bar"), 0.75f, 0.5f);
		assertNotNull(t.findFragment(SleepWeekChartFragment.class));
		assertEquals("Average sleep", t.text("summary_label"));
		assertEquals("8 h", t.text("summary_bed_time_value"));
	}
}
