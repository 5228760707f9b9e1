/*
 * Checks the SmartWork intervention path end to end. The test stores a triggered intervention, due
 * ten minutes ahead, at the project service's current-intervention URL, then sends an
 * intervention_update push to the Firebase messaging service. It expects exactly one scheduled
 * home-agent notification whose data names the intervention. Advancing a test clock past the
 * intervention time must then post the plan reminder.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.http.HttpClient;

import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.TestClock;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationClass;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.service.R2D2FirebaseMessagingService;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.project.smartwork.TriggeredIntervention;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An "intervention_update" push makes the app fetch the current intervention, set over
 * HTTP, from the SmartWork project service and schedule a home-agent notification at its time.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartWorkInterventionHandlerTest {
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
	public void interventionUpdatePushSchedulesNotificationAtInterventionTime() throws Exception {
		String user = t.launchInProject("smartwork");
		TriggeredIntervention intervention = new TriggeredIntervention(user,
				new DateTime().plusMinutes(10));
		intervention.setId("intervention-1");
		intervention.setInterventionId("BIPNW_PA_TR7");
		intervention.setTarget(TriggeredIntervention.TARGET_MOBILE);
		// The intervention is converted to a map by the DAO object mapper and sent as the JSON
		// body.
		Map<String,Object> value = new DatabaseObjectMapper().objectToMap(intervention, true);
		// the coach sets it at the project service, on the path that the app reads
		HttpClient http = new HttpClient(SmartWorkInterventionHandler.getProjectServiceBaseUrl() +
				"/interventions/current");
		// The user's auth token authorises the PUT, and readString reads the reply before the
		// client is closed.
		http.setMethod("PUT").addHeader("X-Auth-Token", AppState.getInstance().getToken())
				.writeJson(value).readString();
		http.close();

		// Only the type extra is set, so the push carries no intervention data. The id seen in the
		// notification can only come from the record stored above.
		Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		push.putExtra("type", "intervention_update");
		// The messaging service is built and started directly with the push intent rather than
		// through Firebase delivery.
		Robolectric.buildService(R2D2FirebaseMessagingService.class, push).create()
				.startCommand(0, 1);
		String classId = new HomeAgentNotificationClass().getNotificationClassId();
		ProjectNotificationManager manager = AppComponents.get(ProjectNotificationManager.class);
		// The test polls until something is scheduled, then reads the list again for the
		// assertions.
		t.waitFor(() -> !manager.findScheduledNotificationsWithClassId(classId).isEmpty());
		List<AppNotification> scheduled = manager.findScheduledNotificationsWithClassId(classId);
		assertEquals(1, scheduled.size());
		// The notification data holds the intervention's id, which ties it to the stored record.
		assertTrue(scheduled.get(0).getData().contains("intervention-1"));

		// Eleven minutes is one past the ten-minute offset, so the alarm time has passed. The
		// reminder text must then appear among the posted notifications.
		TestClock clock = new TestClock(t);
		clock.advanceMinutes(11);
		t.waitFor(() -> clock.notifications().stream().anyMatch(n ->
				"Remember your plan for today.".equals(TestClock.text(n))));
	}
}
