package nl.zalleren.activitycoach.androidlib.project.bionic;

/**
 * Property keys for the state of the Bionic project.
 */
public class BionicState {
	/**
	 * Keys of persistent project properties. BionicStartFragment sets KEY_START_SHOWN to true.
	 */
	public static final String KEY_PAIR_CONTEXT = "pairContext";
	public static final String KEY_PAIR_CODE_VERIFIER = "pairCodeVerifier";
	public static final String KEY_PAIR_STATE_CODE = "pairStateCode";
	public static final String KEY_START_SHOWN = "startShown";
}
