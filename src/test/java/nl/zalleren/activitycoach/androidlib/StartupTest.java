/*
 * Drives MainActivity through its start-up paths under Robolectric, each test beginning from a
 * fresh app and server replacement that TestApp builds in setUp and tears down in tearDown. A
 * plain launch reaches the sign-in and create-account screen with its notification channels
 * registered, while an unparsable state file leads to the load-error screen. A linked MOX2 sensor,
 * or joining a project that needs the fine location permission, brings up the permission screen,
 * and start-up continues once the test grants the permission and hands the result to the activity.
 * The last test reloads the project main screen, then relaunches as a new process would.
 */
package nl.zalleren.activitycoach.androidlib;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;

import nl.zalleren.activitycoach.androidlib.fragment.AppStateLoadErrorFragment;
import nl.zalleren.activitycoach.androidlib.fragment.LoginSignupFragment;
import nl.zalleren.activitycoach.androidlib.fragment.RequestPermissionFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WaitInitialProjectSyncFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.project.bionic.BionicFragment;
import nl.zalleren.activitycoach.zgtdiameter.fragment.ZGTDiameterFragment;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, load error, permissions and the project main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * Replaced in every setUp, so no test sees another test's app, server or singletons.
	 */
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
	public void freshStartShowsWelcomeWithChannels() {
		t.launch();
		assertTrue(AppInit.isInitialized());
		assertEquals(LoginSignupFragment.class, t.mainFragmentClass());
		assertTrue(t.isShown("frame_start_sign_in"));
		assertTrue(t.isShown("frame_start_create_account"));
		NotificationManager nm = (NotificationManager) t.app.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Each of the three channel ids must exist after launch; the id is passed as the assertion
		// message so a missing one is named.
		for (String channel : new String[] { "measure", "message", "warn" })
			assertNotNull(channel, nm.getNotificationChannel(channel));
	}

	@Test
	public void unreadableStateShowsLoadError() throws Exception {
		// Unparsable JSON is written before launch, so the load error shows instead of the welcome
		// screen.
		Files.writeString(new File(t.app.getFilesDir(), "appstate.json").toPath(), "{not json");
		t.launch();
		assertEquals(AppStateLoadErrorFragment.class, t.mainFragmentClass());
		// Only the start is compared, since the shown text may continue after the localized
		// message.
		assertTrue(t.text("text").startsWith(I18n.t(t.app, "load_app_state_failed")));
	}

	@Test
	public void missingLocationPermissionIsAskedWithRationale() {
		// Linking a MOX2 sensor before launch makes start-up require fine location, which is not
		// granted here.
		LinkedSensor sensor = new LinkedSensor("nobody", new DateTime());
		sensor.setSensor(SensorProduct.MOX2);
		AppState.getInstance().setLinkedSensor(t.app, sensor);
		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		// With the rationale flag set, the permission screen shows the rationale text checked
		// below.
		shadowOf(t.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		t.launch();
		assertEquals(RequestPermissionFragment.class, t.mainFragmentClass());
		assertEquals(t.app.getString(R.string.permission_rationale_access_fine_location),
				t.text("rationale"));

		t.click("button");
		// Pressing the screen's button must have requested exactly this one permission.
		ShadowActivity.PermissionsRequest request = shadowOf(t.activity()).getLastRequestedPermission();
		assertArrayEquals(new String[] { permission }, request.requestedPermissions);
		// Robolectric does not answer the request itself, so the test grants the permission and
		// then feeds the result to the activity by hand.
		shadowOf(t.app).grantPermissions(permission);
		t.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		t.idle();
		assertEquals(LoginSignupFragment.class, t.mainFragmentClass());
	}

	@Test
	public void joiningProjectWithBluetoothSensorAsksLocationBeforeSync() {
		t.launch();
		t.signUpThroughScreens("bea@example.com", TestApp.PASSWORD);
		t.click("frame_select_yes");
		t.type("frame_input_edit", "bionic");
		t.click("frame_input_continue");
		t.waitFor(() -> t.mainFragmentClass() == RequestPermissionFragment.class);
		// The permission is asked before the initial project sync, so that flag is still false
		// here.
		assertFalse(AppState.getInstance().isInitialProjectSync());
		ShadowActivity.PermissionsRequest request = shadowOf(t.activity()).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				request.requestedPermissions);
		shadowOf(t.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		t.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		t.waitForMainFragment(BionicFragment.class);
	}

	@Test
	public void projectMainScreenAndRestart() throws Exception {
		t.launchInProject("zgtdiameter");
		// launchInProject waits through the initial sync, so the flag is already set.
		assertTrue(AppState.getInstance().isInitialProjectSync());
		assertEquals(ZGTDiameterFragment.class, t.mainFragmentClass());
		assertTrue(t.isShown("topmenu_settings"));
		// bottom menu: home and the project's activity, glucose and food
		ViewGroup icons = (ViewGroup) t.find("icon_layout");
		assertEquals(4, icons.getChildCount());
		// Kept so that leaving through icon 1 and returning through icon 0 can be shown to load a
		// new fragment instance.
		Fragment main = t.activity().getMainFragment().getChildFragmentManager().getFragments().get(0);
		icons.getChildAt(1).performClick();
		t.idle();
		icons.getChildAt(0).performClick();
		t.idle();
		Fragment reloaded = t.activity().getMainFragment().getChildFragmentManager().getFragments().get(0);
		assertTrue(reloaded instanceof ZGTDiameterFragment && reloaded != main);

		// a new process opens at the main screen, without the initial sync
		t.controller.pause().stop().destroy();
		// resetStatics also clears the configuration, so pointConfig has to direct the app at the
		// server again.
		TestApp.resetStatics();
		t.pointConfig();
		t.launch();
		t.waitForMainFragment(ZGTDiameterFragment.class);
		// Files from the first run stay in place across resetStatics; only the sync screen's
		// absence after the wait is checked.
		assertNull(t.findFragment(WaitInitialProjectSyncFragment.class));
	}
}
