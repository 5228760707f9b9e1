package nl.zalleren.activitycoach.androidlib.service;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.schedule.TaskScheduler;

import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Which services run follows the login, the initial sync and the linked sensors (a BLE
 * sensor with continuous tasks: ContinuousProjectServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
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
	public void loggedInProjectRunsUserAndProjectServicesWithOneSyncTask() throws Exception {
		t.launchInProject("zgtdiameter");
		ServiceManager sm = AppComponents.get(ServiceManager.class);
		assertTrue(sm.isScheduleServiceStarted(UserService.class));
		assertTrue(sm.isScheduleServiceStarted(GenericProjectService.class));
		assertTrue(sm.isScheduleServiceStarted(ScheduledProjectService.class));
		// Fitbit is the project's only sensor and has no continuous tasks
		assertEquals(ServiceManager.ServiceState.STOPPED,
				sm.getForegroundServiceState(ContinuousProjectService.class));
		// a second update (e.g. from a new activity) starts nothing twice
		sm.updateActiveServices(t.app);
		assertEquals(1, AppComponents.get(TaskScheduler.class)
				.findTasksWithClass(R2D2SyncTask.class).size());
	}
}
