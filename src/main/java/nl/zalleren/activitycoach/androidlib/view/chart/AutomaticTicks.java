package nl.zalleren.activitycoach.androidlib.view.chart;

/* Automatically determines the interval between ticks, based on the range
 * of the axis and the number of desired ticks.
 */
public class AutomaticTicks {
	
	public static float getTickInterval(float axisMin, float axisMax,
			int numTicks) {
		float range = axisMax-axisMin;
		// Largest power of ten not above range/numTicks. For range 100 and 5 ticks: 20 gives 10.
		float rotWidth = (float) Math.pow(10,
				Math.floor(Math.log10(range/numTicks)));
		float[] multipliers = new float[] { 1f, 2f, 5f, 10f };
		Float bestInterval = null;
		Float bestDiff = null;
		for (float multiplier : multipliers) {
			float testInterval = multiplier*rotWidth;
			float diff = Math.abs(numTicks-range/testInterval);
			// Candidates 10, 20, 50, 100 give 10, 5, 2, 1 ticks, so 20 wins. On a tie the smaller
			// interval wins, because the test uses strict <.
			if (bestInterval == null || diff < bestDiff) {
				bestInterval = testInterval;
				bestDiff = diff;
			}
		}
		return bestInterval;
	}
	
}
