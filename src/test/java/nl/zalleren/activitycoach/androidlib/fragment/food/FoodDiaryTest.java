/*
 * Runs the zgtdiameter food diary once from start to end: the food icon, the country choice,
 * adding a product found by search, and deleting the entry. Presses use either visible labels or
 * view ids, and waitFor covers the steps that finish after their press.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * ZGT Diameter food tab: pick the food database country, add a breakfast product found
 * by search, and delete the entry again.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodDiaryTest {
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
	public void addFoundProductAndDeleteIt() throws Exception {
		t.launchInProject("zgtdiameter");
		ModuleSteps s = new ModuleSteps(t);
		// Icon 3 opens the food tab, which first asks for the food database country.
		s.icon(3);
		assertNotNull(t.findFragment(FoodDiaryCountryFragment.class));
		s.press("Netherlands");
		t.waitFor(() -> t.isShown("meals_panel"));
		s.press("meal_add");
		s.press("ok");
		t.type("search_edit", "app");
		// After typing app, a product without that text must be hidden while Appel is still
		// listed.
		assertFalse(t.isShown("Chicken breast"));
		s.press("Appel");
		s.press("ok");
		t.waitFor(() -> t.isShown("Appel"));
		assertNotNull(t.findFragment(FoodDiaryHomeFragment.class));
		s.press("entry_edit");
		s.press("Delete");
		assertNotNull(t.findFragment(FoodDiaryDeleteEntryFragment.class));
		s.press("delete");
		t.waitFor(() -> !t.isShown("Appel"));
		assertTrue(t.isShown("meals_panel"));
	}
}
