/*
 * Checks that the Robolectric application's package name equals the build's application id and
 * maps to MobileApp.ZGTDIAMETER, and that the package manager reports the build's version name.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import nl.zalleren.r2d2.client.model.MobileApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installed package resolves to the ZGT Diameter app, as AppInit and the server calls expect. */
@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {
	@Test
	public void packageResolvesToZgtDiameter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
		assertEquals(MobileApp.ZGTDIAMETER, MobileApp.forAppPackage(app.getPackageName()));
		// getPackageInfo throws NameNotFoundException for an unknown package, which fails the test
		// with an error rather than a failed assertion.
		assertEquals(BuildConfig.VERSION_NAME, app.getPackageManager()
				.getPackageInfo(app.getPackageName(), 0).versionName);
	}
}
