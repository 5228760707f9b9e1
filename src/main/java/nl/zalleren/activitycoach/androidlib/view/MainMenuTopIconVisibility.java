/*
 * Holds three independent flags, for the sensor, notification and settings icons, each false until
 * its setter is called; the home menu item sets all three to true.
 */
package nl.zalleren.activitycoach.androidlib.view;

public class MainMenuTopIconVisibility {
	private boolean sensorVisible = false;
	private boolean notificationVisible = false;
	private boolean settingsVisible = false;

	public boolean isSensorVisible() {
		return sensorVisible;
	}

	public void setSensorVisible(boolean sensorVisible) {
		this.sensorVisible = sensorVisible;
	}

	public boolean isNotificationVisible() {
		return notificationVisible;
	}

	public void setNotificationVisible(boolean notificationVisible) {
		this.notificationVisible = notificationVisible;
	}

	public boolean isSettingsVisible() {
		return settingsVisible;
	}

	public void setSettingsVisible(boolean settingsVisible) {
		this.settingsVisible = settingsVisible;
	}
}
