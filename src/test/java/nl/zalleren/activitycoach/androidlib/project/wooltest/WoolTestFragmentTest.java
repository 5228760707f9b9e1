/*
 * Exercises the wooltest project's screens. Each test writes a WOOL file into the local
 * wooltest_files table, presses update and follows the result. A well-formed English file appears
 * in the language and dialogue lists and plays its first node with its reply. A malformed file
 * leads to the parse-error fragment.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.wool.WoolTestFile;
import nl.zalleren.r2d2.client.model.wool.WoolTestFileTable;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

/**
 * WOOL files from the wooltest_files table are reloaded, and a dialogue is chosen by
 * language, name and mode and then played; a file that does not parse gets the error screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WoolTestFragmentTest {
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
		t.launchInProject("wooltest");
		// Setup waits for the language selection screen, so every test starts on it.
		t.waitFor(() -> t.findFragment(WoolTestSelectLanguageFragment.class) != null);
	}

	@After
	public void tearDown() {
		t.stop();
	}

	@Test
	public void reloadedDialogueIsSelectedAndPlayed() throws Exception {
		// A minimal node with a title, speaker, body and a reply link to End. The folder EN
		// appears as the language and the file name hello as the dialogue.
		addFile("en/hello.wool", "title: Start\nspeaker: Tester\n---\nHello tester.\n" +
				"[[Bye|End]]\n===\n");
		t.click("update");
		t.waitFor(() -> t.isShown("EN"));
		t.click("EN");
		t.waitFor(() -> t.isShown("hello"));
		t.click("hello");
		t.click("button");
		t.waitFor(() -> t.findFragment(WoolTestSelectModeFragment.class) != null);
		t.click("mode_play_dialogue");
		t.waitFor(() -> t.isShown("Hello tester."));
		assertNotNull(t.find("Bye"));
	}

	@Test
	public void fileThatDoesNotParseShowsErrorScreen() throws Exception {
		// The file has no speaker line and no === terminator, so parsing must fail.
		addFile("en/broken.wool", "title: Start\n---\nNo speaker and no end\n");
		t.click("update");
		t.waitFor(() -> t.findFragment(WoolTestParseErrorFragment.class) != null);
	}

	/**
	 * Inserts a WoolTestFile owned by the current user and stamped with the current time. The
	 * connection is closed even if the insert throws.
	 */
	private void addFile(String path, String contents) throws Exception {
		WoolTestFile file = new WoolTestFile(AppState.getInstance().getUserid(), new DateTime());
		file.setPath(path);
		file.setContents(contents);
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			DatabaseLoader.initSampleDatabase(conn, "wooltest").insert(WoolTestFileTable.NAME, file);
		} finally {
			conn.close();
		}
	}
}
