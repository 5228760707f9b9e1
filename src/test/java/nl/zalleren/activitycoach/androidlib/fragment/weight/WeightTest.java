package nl.zalleren.activitycoach.androidlib.fragment.weight;

import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** SmartWork home: the weight widget opens the week chart; a weight entered on the keypad shows. */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {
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
	public void enteredWeightShowsInWeekAndMonth() throws Exception {
		ModuleSteps s = new ModuleSteps(t);
		s.launchSmartWorkHome();
		s.press("Body weight");
		assertNotNull(t.findFragment(WeightWeekChartFragment.class));
		s.press("edit_button");
		assertNotNull(t.findFragment(WeightManualInputFragment.class));
		// Save on an empty entry does nothing: a finger's touch on it stores no weight of 0
		s.tap(t.find("save_button"), 0.5f, 0.5f);
		assertNotNull(t.findFragment(WeightManualInputFragment.class));
		s.press("num_7");
		s.press("num_2");
		s.press("save_button");
		assertNotNull(t.findFragment(WeightWeekChartFragment.class));
		assertEquals("72.0", t.text("current_weight_value"));
		s.tap(t.find("granularity_bar"), 0.75f, 0.5f);
		assertNotNull(t.findFragment(WeightMonthChartFragment.class));
		assertEquals("72.0", t.text("current_weight_value"));
	}
}
