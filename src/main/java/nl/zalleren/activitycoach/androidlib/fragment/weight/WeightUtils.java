package nl.zalleren.activitycoach.androidlib.fragment.weight;

import java.util.List;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.client.sensor.nokia.api.NokiaMeasureAttribution;
import nl.zalleren.r2d2.client.sensor.nokiascale.WithingsWeightSample;

public class WeightUtils {
	/**
	 * Returns the weight for a day: the last manual weight sample if there is
	 * one, otherwise the last manual scale sample, otherwise the first
	 * captured scale sample, or 0 if there is none.
	 */
	public static int getDayWeight(List<IntSample> manualSamples,
			List<WithingsWeightSample> withingsSamples) {
		// Manual entries take priority over the scale. The last one is the latest because callers
		// pass samples sorted ascending by utcTime.
		if (!manualSamples.isEmpty()) {
			return manualSamples.get(manualSamples.size()-1).getValue();
		}
		WithingsWeightSample lastCapturedSample = null;
		WithingsWeightSample lastManualSample = null;
		// Samples with any attribution other than the four tested below are ignored.
		for (WithingsWeightSample sample : withingsSamples) {
			// Only the first captured sample of the day is kept, while the manual scale sample
			// keeps being overwritten, so the last one wins.
			if (lastCapturedSample == null &&
					isCapturedScaleSample(sample)) {
				lastCapturedSample = sample;
			}
			if (isManualScaleSample(sample)) {
				lastManualSample = sample;
			}
		}
		if (lastManualSample != null) return lastManualSample.getWeight();
		if (lastCapturedSample != null) return lastCapturedSample.getWeight();
		return 0;
	}

	private static boolean isCapturedScaleSample(WithingsWeightSample sample) {
		NokiaMeasureAttribution attrib = sample.getWeightAttrib();
		return (attrib == NokiaMeasureAttribution.CAPTURE_USER ||
				attrib == NokiaMeasureAttribution.CAPTURE_USER_2 ||
				attrib == NokiaMeasureAttribution.CAPTURE_AMBIGUOUS);
	}

	private static boolean isManualScaleSample(WithingsWeightSample sample) {
		return (sample.getWeightAttrib() == NokiaMeasureAttribution.MANUAL);
	}
}
