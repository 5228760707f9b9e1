package nl.zalleren.r2d2.client.sensor.fitbit.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Device as listed by the Fitbit Web API (GET devices). The battery is "High", "Medium", "Low" or
 * "Empty"; the last sync time is kept as the local time text received. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitDevice {
	private String id;
	private String deviceVersion;
	private String type;
	private String battery;
	private int batteryLevel;
	private String lastSyncTime;

	public FitbitDevice() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBattery() {
		return battery;
	}

	public void setBattery(String battery) {
		this.battery = battery;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public String getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
}
