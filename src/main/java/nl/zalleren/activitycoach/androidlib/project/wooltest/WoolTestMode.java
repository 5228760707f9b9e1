package nl.zalleren.activitycoach.androidlib.project.wooltest;

/**
 * A mode that determines how the user goes through a dialogue.
 */
public enum WoolTestMode {
	/**
	 * Mode that plays a chosen dialogue.
	 */
	PLAY_DIALOGUE,

	/**
	 * Mode that allows the user to browse the dialogue nodes.
	 */
	BROWSE_NODES
}
