package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * ZGT Diameter activity tab: tap a block of the logbook, pick an activity from the tree
 * (a category, then an item) and save it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogbookTest {
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	private static View findText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void pickActivityFromTreeSaveAndRate() throws Exception {
		t.launchInProject("zgtdiameter");
		ModuleSteps s = new ModuleSteps(t);
		s.icon(1);
		s.press("activity_cycling");
		assertNotNull(t.findFragment(LogbookFragment.class));
		s.press(((ViewGroup) t.find("list")).getChildAt(40));
		assertNotNull(t.findFragment(LogbookEditActivityFragment.class));
		s.press("change_activity");
		View tree = t.find("select_activity");
		s.press(findText(tree, "Sports"));
		assertEquals("Sports", t.text("tree_selection_node_path"));
		// the row's radio button
		s.press(((ViewGroup) findText(tree, "Cycling").getParent()).getChildAt(0));
		s.press("tree_selection_ok");
		assertEquals("Cycling", t.text("activity_text"));
		s.press("save");
		// back in the logbook: the block holds the activity, and the tab counts its 15 minutes
		View cycling = t.find("activity_cycling");
		assertEquals("15 minutes", ((TextView) cycling.findViewById(
				nl.zalleren.activitycoach.zgtdiameter.R.id.minutes)).getText().toString());
		assertNotNull(findText(t.find("list"), "Cycling"));
	}
}
