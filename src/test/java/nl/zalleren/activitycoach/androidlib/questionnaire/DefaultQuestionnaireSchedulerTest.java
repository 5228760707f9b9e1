/*
 * Reads the default project's questionnaire schedulers for a launched user and checks the single
 * scheduler's window arithmetic. On a given day the current questionnaire runs from 09:00 to
 * 21:00, with its alarm at the start. The next one starts at the following 09:00, unless the
 * reference time is still before that day's start.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationTime;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The default project's questionnaire schedule (questionnaire_schedules.xml): the demo
 * questionnaire daily from 09:00 for 12 hours.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultQuestionnaireSchedulerTest {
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
	 * Parses ISO local date-times, so no time zone is involved.
	 */
	private static LocalDateTime at(String time) {
		return LocalDateTime.parse(time);
	}

	@Test
	public void currentAndNextDailyQuestionnaire() throws Exception {
		String user = t.launchInProject("default");
		List<QuestionnaireScheduler> schedulers = ProjectUIRepository.findProjectByCode("default")
				.getQuestionnaireSchedulers(t.app, user);
		assertEquals(1, schedulers.size());
		QuestionnaireScheduler demo = schedulers.get(0);
		assertEquals("demo_questionnaire", demo.getQuestionnaireId());

		// At 10:30 the window that opened at 09:00 is current; 09:00 plus 12 hours gives the 21:00
		// end.
		AppNotificationTime current = demo.getCurrentQuestionnaire(at("2026-12-17T10:30"), null);
		assertEquals(at("2026-12-17T09:00"), current.getStartTime());
		assertEquals(at("2026-12-17T21:00"), current.getEndTime());
		assertEquals(at("2026-12-17T09:00"), current.getAlarmTime());
		// already scheduled, expired, or before the schedule starts: nothing current
		assertNull(demo.getCurrentQuestionnaire(at("2026-12-17T10:30"), at("2026-12-17T09:00")));
		// 21:00 already counts as expired, so the end of the window is exclusive.
		assertNull(demo.getCurrentQuestionnaire(at("2026-12-17T21:00"), null));
		assertNull(demo.getCurrentQuestionnaire(at("2023-12-31T10:30"), null));

		// From exactly 09:00 the next start is the following day's, while from 08:00 it is the
		// same day's.
		assertEquals(at("2026-12-18T09:00"),
				demo.getNextQuestionnaire(at("2026-12-17T09:00")).getStartTime());
		assertEquals(at("2026-12-17T09:00"),
				demo.getNextQuestionnaire(at("2026-12-17T08:00")).getStartTime());
	}
}
