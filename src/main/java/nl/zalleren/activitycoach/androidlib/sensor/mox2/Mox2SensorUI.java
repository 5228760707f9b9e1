/*
 * Describes the MOX2 sensor product to the shared sensor UI base. It accepts only devices with
 * Bluetooth LE and builds spec maps that hold a name and a lowercase MAC address. Specs are stored
 * as JSON strings: convertSensorSpecsV2 writes them with Jackson, and getSensorSpecs(LinkedSensor)
 * reads them back into a string map. Each linked sensor gets one continuous Mox2MeasurementTask,
 * and unloadSensor clears Mox2ImaCache.
 */
package nl.zalleren.activitycoach.androidlib.sensor.mox2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.schedule.ScheduledTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

public class Mox2SensorUI extends BaseSensorUI {
	/**
	 * Keys shared by the spec maps built here and the JSON read back from a LinkedSensor.
	 */
	public static final String SPEC_NAME = "name";
	public static final String SPEC_MAC_ADDRESS = "mac_address";

	public Mox2SensorUI() {
		super(SensorProduct.MOX2);
	}

	@Override
	public boolean supportsDevice(Context context) {
		PackageManager pm = context.getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return false;
		return true;
	}

	@Override
	public String convertSensorSpecsV2(Map<String,String> v1Specs) {
		// The v1 map must contain mac_address, because a missing key gives null and toLowerCase
		// then throws. Lowercasing matches getSensorSpecs(BluetoothDevice), so "AA:BB:CC:DD:EE:FF"
		// becomes "aa:bb:cc:dd:ee:ff".
		String macAddress = v1Specs.get(Mox2SensorUI.SPEC_MAC_ADDRESS);
		macAddress = macAddress.toLowerCase();
		
		// LinkedHashMap keeps insertion order, so the JSON reads {"name":...,"mac_address":...}.
		// The name is filled with the MAC address because only the address is taken from the v1
		// specs.
		Map<String,String> v2Specs = new LinkedHashMap<>();
		v2Specs.put(SPEC_NAME, macAddress);
		v2Specs.put(SPEC_MAC_ADDRESS, macAddress);
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(v2Specs);
		} catch (JsonProcessingException e) {
			// Wraps Jackson's checked exception so the overridden method needs no throws clause.
			throw new RuntimeException("Can't convert string map to JSON: " +
					e.getMessage(), e);
		}
	}

	public static Map<String,String> getSensorSpecs(BluetoothDevice device) {
		Map<String,String> sensorSpecs = new LinkedHashMap<>();
		// BluetoothDevice.getName can return null, and that null is stored unchanged as the name.
		sensorSpecs.put(SPEC_NAME, device.getName());
		sensorSpecs.put(SPEC_MAC_ADDRESS, device.getAddress().toLowerCase());
		return sensorSpecs;
	}

	public static Map<String,String> getSensorSpecs(LinkedSensor sensor) {
		ObjectMapper objectMapper = new ObjectMapper();
		String json = sensor.getSensorSpecs();
		// The catch order must run from specific to general, because JsonParseException and
		// JsonMappingException are both subclasses of IOException.
		try {
			return objectMapper.readValue(json,
					new TypeReference<Map<String,String>>() {});
		} catch (JsonParseException e) {
			throw new RuntimeException("Can't parse sensor specs: " + json +
					": " + e.getMessage(), e);
		} catch (JsonMappingException e) {
			throw new RuntimeException("Can't convert sensor specs to string " +
					"map: " + json + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new RuntimeException("Can't read sensor specs: " +
					e.getMessage(), e);
		}
	}

	@Override
	public boolean warnOnDisconnect() {
		return false;
	}

	@Override
	public boolean hasContinuousServiceTasks(Context context,
			LinkedSensor sensor) {
		// Always true, so the service asks createContinuousServiceTasks for this sensor's tasks.
		return true;
	}

	@Override
	public List<ScheduledTask> createContinuousServiceTasks(Context context,
			LinkedSensor sensor) {
		List<ScheduledTask> tasks = new ArrayList<>();
		// Each call creates a new task bound to the given sensor.
		tasks.add(new Mox2MeasurementTask(context, sensor));
		return tasks;
	}

	@Override
	public void unloadSensor(Context context) {
		Mox2ImaCache.clear();
	}
}
