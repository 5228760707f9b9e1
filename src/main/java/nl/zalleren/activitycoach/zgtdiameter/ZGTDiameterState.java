/*
 * Holds the loaded project settings in a static singleton, which is null until
 * ZGTDiameterStateLoader publishes an instance and becomes null again when unloadProject passes
 * null to setInstance.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterDbSettings;

public class ZGTDiameterState {
	private static ZGTDiameterState instance;

	private ZGTDiameterDbSettings settings = null;
	
	public static ZGTDiameterState getInstance() {
		return instance;
	}

	public static void setInstance(ZGTDiameterState newInstance) {
		instance = newInstance;
	}

	public ZGTDiameterDbSettings getSettings() {
		return settings;
	}

	public void setSettings(ZGTDiameterDbSettings settings) {
		this.settings = settings;
	}
}
