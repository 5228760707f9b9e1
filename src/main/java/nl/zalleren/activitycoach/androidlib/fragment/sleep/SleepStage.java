/*
 * Maps Fitbit sleep level names onto three chart stages, several names per stage (for example
 * "rem" and "restless" both become LIGHT). forFitbitStage throws for any name not listed.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sleep;

import java.util.Arrays;
import java.util.List;

public enum SleepStage {
	LIGHT("light", "rem", "restless"),
	DEEP("deep", "asleep"),
	AWAKE("wake", "awake");

	private List<String> fitbitStages;

	SleepStage(String... stages) {
		fitbitStages = Arrays.asList(stages);
	}

	public List<String> getFitbitStages() {
		return fitbitStages;
	}

	public static SleepStage forFitbitStage(String stage) {
		for (SleepStage item : SleepStage.values()) {
			if (item.getFitbitStages().contains(stage)) return item;
		}
		throw new IllegalArgumentException("Unknown Fitbit stage: " + stage);
	}
}
