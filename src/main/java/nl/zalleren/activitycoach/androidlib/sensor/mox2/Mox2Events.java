package nl.zalleren.activitycoach.androidlib.sensor.mox2;

/**
 * Names of events raised for MOX2 sensor data.
 */
public class Mox2Events {
	/**
	 * Event sent when the MOX2 sensor reports IMA data.
	 */
	public static final String ACTION_MOX2_IMA_DATA =
			"nl.zalleren.activitycoach.sensor.mox2.MOX2_IMA_DATA";
}
