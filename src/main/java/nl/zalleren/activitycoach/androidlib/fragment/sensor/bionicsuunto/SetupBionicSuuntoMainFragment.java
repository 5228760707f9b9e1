/*
 * Adapts the generic BLE sensor search page to Suunto devices linked through Bionic. It supplies
 * texts, the product BIONIC_SUUNTO, a name-based device filter and the sensor specs built by
 * BionicSuuntoSensorUI.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionicsuunto;

import android.bluetooth.BluetoothDevice;

import java.util.Map;

import nl.zalleren.activitycoach.androidlib.fragment.sensor.BLESensorMainFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.sensor.bionicsuunto.BionicSuuntoSensorUI;
import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * UI to select a Suunto sensor for Bionic to connect.
 */
public class SetupBionicSuuntoMainFragment extends BLESensorMainFragment {
	@Override
	protected String getTitleText() {
		return I18n.ts(getContext(), "project_bionic_setup_suunto");
	}

	@Override
	protected String getSearchIntroText() {
		return I18n.ts(getContext(), "project_bionic_suunto_search_intro");
	}

	@Override
	protected SensorProduct getSensorProduct() {
		return SensorProduct.BIONIC_SUUNTO;
	}

	@Override
	protected boolean deviceMatchesProduct(BluetoothDevice device) {
		// Devices that advertise no name can't be matched, so they are excluded.
		if (device.getName() == null) {
			return false;
		}
		// Case-insensitive prefix match: "Suunto 9" and "SUUNTO" pass, while "My Suunto" does not.
		return device.getName().toLowerCase().startsWith("suunto");
	}

	@Override
	protected Map<String, String> getSensorSpecs(BluetoothDevice device) {
		return BionicSuuntoSensorUI.getSensorSpecs(device);
	}
}
