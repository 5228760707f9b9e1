/*
 * Describes the connection of one linked sensor: its state, a message, a battery level and a list
 * of icon and text pairs. Sensor, state and message are fixed at construction, while the battery
 * level and the extra pairs can change later.
 */
package nl.zalleren.activitycoach.androidlib.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensor;

public class SensorConnectionState {
	private LinkedSensor sensor;
	private State state;
	private String message;
	private int battery = -1;
	private List<ExtraInfo> extraInfo = new ArrayList<>();
	
	public SensorConnectionState(LinkedSensor sensor, State state,
			String message) {
		this.sensor = sensor;
		this.state = state;
		this.message = message;
	}

	public LinkedSensor getSensor() {
		return sensor;
	}
	
	public State getState() {
		return state;
	}
	
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the current battery level.
	 * 
	 * @param battery the battery level
	 */
	public void setBattery(int battery) {
		this.battery = battery;
	}

	/**
	 * Returns the current battery level or -1 if unknown.
	 * 
	 * @return the battery level or -1
	 */
	public int getBattery() {
		return battery;
	}

	public List<ExtraInfo> getExtraInfo() {
		return extraInfo;
	}

	/**
	 * The given list is kept as is, so clearExtraInfo and addExtraInfo then change the caller's
	 * list, and passing null makes them throw NullPointerException.
	 */
	public void setExtraInfo(List<ExtraInfo> extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	public void clearExtraInfo() {
		extraInfo.clear();
	}
	
	public void addExtraInfo(Drawable icon, String text) {
		extraInfo.add(new ExtraInfo(icon, text));
	}

	/**
	 * CONNECTING, CONNECTED and DISCONNECTED are the only values a state can take.
	 */
	public static enum State {
		CONNECTING,
		CONNECTED,
		DISCONNECTED
	}

	/**
	 * One icon and text pair, neither of which can change after construction.
	 */
	public static class ExtraInfo {
		private Drawable icon;
		private String text;

		public ExtraInfo(Drawable icon, String text) {
			this.icon = icon;
			this.text = text;
		}

		public Drawable getIcon() {
			return icon;
		}

		public String getText() {
			return text;
		}
	}
}
