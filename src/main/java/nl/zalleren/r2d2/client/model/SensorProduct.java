/*
 * Lists sensor products as plain constants, NONE included, with no fields or methods.
 */
package nl.zalleren.r2d2.client.model;

/**
 * A sensor product.
 */
public enum SensorProduct {
	
	ANDROID_ACCELEROMETER,

	ANGEL,

	BIONIC,

	BIONIC_SUUNTO,

	FITBIT,

	GOAL_PROJECT,

	MOX2,

	NOKIA_SCALE,

	NONE,

	PROMOVE_3D,

	PROMOVE_MINI,

	WITHINGS_SCALE
}
