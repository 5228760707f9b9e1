package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionicsuunto;

import nl.zalleren.activitycoach.androidlib.fragment.sensor.BLESensorConnectedFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

/**
 * UI that is shown when a Suunto sensor was connected via Bionic.
 */
public class SetupBionicSuuntoConnectedFragment
		extends BLESensorConnectedFragment {
	/**
	 * Uses the same title key as the other Suunto setup pages, so the wizard keeps one heading
	 * throughout.
	 */
	@Override
	protected String getTitleText() {
		return I18n.ts(getContext(), "project_bionic_setup_suunto");
	}

	@Override
	protected String getConnectedText() {
		return I18n.ts(getContext(), "project_bionic_suunto_paired");
	}
}
