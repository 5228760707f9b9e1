package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionicsuunto;

import nl.zalleren.activitycoach.androidlib.fragment.sensor.BLESensorEnableBtFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

/**
 * UI that is shown to tell the user they have to turn on Bluetooth before
 * searching for Suunto sensors via Bionic.
 */
public class SetupBionicSuuntoEnableBtFragment
		extends BLESensorEnableBtFragment {
	/**
	 * Shares its title key with the main and connected Suunto pages, so the heading stays the same
	 * while Bluetooth is off.
	 */
	@Override
	protected String getTitleText() {
		return I18n.ts(getContext(), "project_bionic_setup_suunto");
	}

	@Override
	protected String getEnableBluetoothText() {
		return I18n.ts(getContext(), "project_bionic_suunto_enable_bluetooth");
	}
}
