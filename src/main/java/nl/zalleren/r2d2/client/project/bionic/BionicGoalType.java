package nl.zalleren.r2d2.client.project.bionic;

/**
 * Body area that a Bionic exercise program aims at. Each goal type has its own exercise program.
 */
public enum BionicGoalType {
	LOW_BACK,
	SHOULDERS_NECK,
	LEGS
}
