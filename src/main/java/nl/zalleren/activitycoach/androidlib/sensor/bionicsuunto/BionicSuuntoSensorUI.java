package nl.zalleren.activitycoach.androidlib.sensor.bionicsuunto;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.ScheduledTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * Sensor UI for Bionic Suunto watches, identified by a specs map of Bluetooth name and MAC address
 * and measured by one continuous service task.
 */
public class BionicSuuntoSensorUI extends BaseSensorUI {
	public static final String SPEC_NAME = "name";
	public static final String SPEC_MAC_ADDRESS = "mac_address";

	public BionicSuuntoSensorUI() {
		super(SensorProduct.BIONIC_SUUNTO);
	}

	/**
	 * Returns the sensor specs that identify the specified Bionic Suunto
	 * sensor.
	 * 
	 * @param device the Bionic Suunto device in the standard Android Bluetooth
	 * API
	 * @return the sensor specs
	 */
	public static Map<String,String> getSensorSpecs(BluetoothDevice device) {
		// LinkedHashMap keeps name before mac_address when the map is iterated or serialised.
		Map<String,String> specs = new LinkedHashMap<>();
		// The Bluetooth name can be null and is stored as it is.
		specs.put(SPEC_NAME, device.getName());
		// Lowercased so specs built from a device compare the same whatever letter case the
		// Bluetooth stack reports.
		specs.put(SPEC_MAC_ADDRESS, device.getAddress().toLowerCase());
		return specs;
	}

	/**
	 * Parses and returns the sensor specs that identify the specified Bionic
	 * Suunto sensor. If the specs cannot be parsed, this method throws a
	 * runtime error.
	 * 
	 * @param sensor the Bionic Suunto sensor
	 * @return the sensor specs
	 */
	public static Map<String,String> getSensorSpecs(LinkedSensor sensor) {
		String specsStr = sensor.getSensorSpecs();
		try {
			// The stored specs must be a JSON object with string values; anything else throws a
			// RuntimeException that includes the raw string.
			return JsonMapper.parse(specsStr,
					new TypeReference<Map<String,String>>() {});
		} catch (ParseException e) {
			throw new RuntimeException("Can't parse sensor specs: " + specsStr +
					": " + e.getMessage(), e);
		}
	}

	@Override
	public List<ScheduledTask> createContinuousServiceTasks(Context context,
			LinkedSensor sensor) {
		List<ScheduledTask> tasks = new ArrayList<>();
		tasks.add(new BionicSuuntoMeasurementTask(context, sensor));
		return tasks;
	}

	@Override
	public String getOnDisconnectWarningMessage(Context context) {
		return I18n.ts(context, "smartwatch_sensor_state_disconnected");
	}

	@Override
	public boolean hasContinuousServiceTasks(Context context,
			LinkedSensor sensor) {
		// Always true, matching createContinuousServiceTasks, which always returns one task.
		return true;
	}
}
