package nl.zalleren.r2d2.client.project.bionic;

/**
 * Fitness level of a Bionic user. It is written in XML and JSON by its name.
 */
public enum BionicFitnessLevel {
	BELOW_AVERAGE,
	AVERAGE,
	ABOVE_AVERAGE
}
