/*
 * Tests the resting heart rate charts in the default project. openRestingHeartRate launches into
 * the project, stores one day sample with a resting rate of 61 both locally and at the server, and
 * opens the day chart from the home widget. The second test sends a touch that is cancelled and
 * then a tap, and checks that the tap still selects a day in the detail layer.
 */
package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.os.SystemClock;
import android.view.MotionEvent;

import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySampleTable;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The heart rate widget opens the day chart; week and month show the resting rate. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateChartsTest {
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
	 * Builds today's day sample at midnight. Its value is the JSON the sample stores, with an
	 * empty zone list, so only the resting rate is set.
	 */
	private static FitbitHeartRateDaySample sample(String user, int resting) {
		FitbitHeartRateDaySample s = new FitbitHeartRateDaySample(user,
				new LocalDate().toLocalDateTime(LocalTime.MIDNIGHT));
		s.setValue("{\"restingHeartRate\":" + resting + ",\"heartRateZones\":[]}");
		return s;
	}

	/** Opens the resting heart rate chart with a day sample of 61, local and remote. */
	private ModuleSteps openRestingHeartRate() throws Exception {
		String user = t.launchInProject("default");
		ModuleSteps s = new ModuleSteps(t);
		s.insertLocal("default", FitbitHeartRateDaySampleTable.NAME, sample(user, 61));
		s.writeRemote("default", FitbitHeartRateDaySampleTable.NAME, sample(user, 61));
		s.press("Resting HR");
		return s;
	}

	@Test
	public void dayWeekAndMonthShowTheRestingHeartRate() throws Exception {
		ModuleSteps s = openRestingHeartRate();
		assertNotNull(t.findFragment(HeartRateDayChartFragment.class));
		assertEquals("61", t.text("resting_heart_rate_value"));
		s.granularity(1);
		assertNotNull(t.findFragment(HeartRateWeekChartFragment.class));
		// There is a single sample, so the week and month charts show the same 61 as the day
		// chart.
		assertEquals("61", t.text("resting_heart_rate_value"));
		s.granularity(2);
		assertNotNull(t.findFragment(HeartRateMonthChartFragment.class));
		assertEquals("61", t.text("resting_heart_rate_value"));
	}

	/** A touch on the week details panel that the scroll view cancels must not clear the next tap. */
	@Test
	public void weekChartTapAfterCancelledPanelTouchKeepsTheSelection() throws Exception {
		ModuleSteps s = openRestingHeartRate();
		s.granularity(1);
		ChartView chart = (ChartView) t.find("chart");
		float x = chart.getWidth() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down event near the top edge (y = 1), followed 50 ms later by a cancel, as a scroll
		// view sends when it takes over the gesture.
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, x, 1, 0));
		// A tap at half the width and 90% of the height of the chart.
		s.tap(chart, 0.5f, 0.9f);
		HeartRateDetailLayer detail = null;
		// The detail layer is found among the chart's layers; it must exist and hold today's date.
		for (ChartLayerPainter layer : chart.getLayers()) {
			if (layer instanceof HeartRateDetailLayer)
				detail = (HeartRateDetailLayer) layer;
		}
		assertNotNull(detail);
		assertEquals(new LocalDate(), detail.getDate());
	}
}
