/*
 * Inflates the Bluetooth sensor wizard layout and gives each of its three page frames a fragment
 * class. The Suunto-specific classes fill the main search page, the enable-Bluetooth prompt and
 * the connected page, so the shared layout becomes a Suunto-via-Bionic setup flow.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionicsuunto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardContainerFragment;
import nl.zalleren.activitycoach.androidlib.view.WizardPageView;

/**
 * UI to set up a Suunto sensor via Bionic.
 */
public class SetupBionicSuuntoFragment extends WizardContainerFragment {
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_sensor_bluetooth,
				container, false);

		// Each frame id must exist in fragment_sensor_bluetooth, or findViewById returns null and
		// the setter call fails.
		WizardPageView main = view.findViewById(
				R.id.frame_sensor_bluetooth_main);
		main.setFragmentClass(SetupBionicSuuntoMainFragment.class);

		WizardPageView enableBt =
				view.findViewById(R.id.frame_sensor_bluetooth_enablebt);
		enableBt.setFragmentClass(SetupBionicSuuntoEnableBtFragment.class);

		WizardPageView connected =
				view.findViewById(R.id.frame_sensor_bluetooth_connected);
		connected.setFragmentClass(SetupBionicSuuntoConnectedFragment.class);

		return view;
	}
}
