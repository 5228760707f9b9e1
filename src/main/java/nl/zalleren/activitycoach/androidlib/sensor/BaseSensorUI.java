package nl.zalleren.activitycoach.androidlib.sensor;

import android.content.Context;

import eu.woolplatform.utils.schedule.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * Base class to generate a user interface for a sensor product.
 */
public abstract class BaseSensorUI {
	private final SensorProduct product;

	public BaseSensorUI(SensorProduct product) {
		this.product = product;
	}

	public SensorProduct getProduct() {
		return product;
	}

	/**
	 * Returns whether this device supports this sensor. By default this method
	 * returns true.
	 *
	 * @param context the context
	 * @return whether this device supports this sensor
	 */
	public boolean supportsDevice(Context context) {
		return true;
	}

	/**
	 * Returns a new empty list on each call, so callers may modify the result.
	 */
	public List<ScheduledTask> createContinuousServiceTasks(Context context,
			LinkedSensor sensor) {
		// default implementation does nothing
		return new ArrayList<>();
	}

	/**
	 * The default agrees with createContinuousServiceTasks returning no tasks.
	 */
	public boolean hasContinuousServiceTasks(Context context,
			LinkedSensor sensor) {
		// default implementation does nothing
		return false;
	}

	/**
	 * Returns a new empty list by default, meaning no scheduled tasks.
	 */
	public List<ScheduledTask> createScheduledServiceTasks(Context context,
			LinkedSensor sensor) {
		// default implementation does nothing
		return new ArrayList<>();
	}

	/**
	 * Null means this sensor has no init job, so callers must check for null.
	 */
	public DatabaseJob<?> getInitSensorJob(Context context,
			LinkedSensor sensor) {
		// default implementation does nothing
		return null;
	}

	/**
	 * Callback function that is called on a new sensor link.
	 *
	 * @param context the context
	 */
	public void onNewSensorLink(Context context) {
		// default implementation does nothing
	}

	/**
	 * Null means no unlink job is needed.
	 */
	public UnlinkJob getUnlinkJob(Context context, LinkedSensor sensor) {
		// default implementation does nothing
		return null;
	}

	/**
	 * Unloads the sensor from the device.
	 *
	 * @param context the context
	 */
	public void unloadSensor(Context context) {
		// default implementation does nothing
	}

	/**
	 * Indicates that the entire project has been removed. This method can be
	 * overridden to perform additional cleanup actions.
	 *
	 * @param context the context
	 */
	public void onUnloadProject(Context context) {
		// default implementation does nothing
	}

	/**
	 * Null by default, meaning no conversion result.
	 */
	public String convertSensorSpecsV2(Map<String, String> specs) {
		// default implementation does nothing
		return null;
	}

	/**
	 * Returns whether a disconnected sensor should generate a warning
	 * @return whether a disconnected sensor should generate a warning
	 */
	public boolean warnOnDisconnect() {
		// Disconnects warn unless a subclass returns false.
		return true;
	}

	/**
	 * Returns the message warned to the user on disconnection of the sensor.
	 *
	 * @param context the context
	 * @return the message warned to the user on disconnection of the
	 * sensor
	 */
	public String getOnDisconnectWarningMessage(Context context) {
		// The text comes from the localised string resource with this key.
		return I18n.ts(context, "sensor_state_disconnected");
	}

	/**
	 * Registers listener(s) for a linked sensor. The returned object is
	 * passed to {@link #unregisterListeners(Context, Object)} to remove the
	 * listener(s) again. The default implementation returns {@code null}.
	 *
	 * @param context the context
	 * @param sensor  the linked sensor to register listener(s) for
	 * @return object that will be used to unregister the listener(s)
	 */
	public Object registerListeners(Context context, LinkedSensor sensor) {
		// With the default, unregisterListeners receives null, so an override of either method
		// must accept a null registration.
		return null;
	}

	/**
	 * Removes the listener(s) that were registered with
	 * {@link #registerListeners(Context, LinkedSensor)}.
	 *
	 * @param context the context
	 * @param registration the object returned by
	 * {@link #registerListeners(Context, LinkedSensor)}
	 */
	public void unregisterListeners(Context context, Object registration) {
		// default implementation does nothing
	}
}
