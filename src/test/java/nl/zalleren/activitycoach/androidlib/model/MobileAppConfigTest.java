/*
 * Reads the app configuration from its asset through MobileAppConfig and checks the two base URLs,
 * and that no project list is set.
 */
package nl.zalleren.activitycoach.androidlib.model;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The app configuration is read from assets/appconfig.xml with the SAX handler of
 * MobileAppConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileAppConfigTest {
	@Test
	public void readsAppConfigAsset() throws Exception {
		// The static instance field is cleared through reflection first, so the config checked
		// comes from this createInstance call and not from one made earlier in the same process.
		Field instance = MobileAppConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		MobileAppConfig config = MobileAppConfig.createInstance(
				RuntimeEnvironment.getApplication());
		assertEquals("http://localhost:8080/r2d2", config.getR2D2BaseUrl());
		assertEquals("http://localhost:8080/r2d2project", config.getR2D2ProjectBaseUrl());
		assertNull(config.getProjects());
	}
}
