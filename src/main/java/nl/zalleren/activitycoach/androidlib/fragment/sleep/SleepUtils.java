package nl.zalleren.activitycoach.androidlib.fragment.sleep;

import android.content.Context;

import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSample;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitSleepDataSummary;

/**
 * Helpers shared by the sleep fragments. The colour constants are ARGB ints with full alpha, so
 * they are opaque.
 */
public class SleepUtils {
	public static final int AWAKE_COLOR = 0xfff25767;
	public static final int LIGHT_COLOR = 0xffc4eeff;
	public static final int DEEP_COLOR = 0xff3ba0c8;

	/**
	 * Returns the period (hours + minutes) a sleep period takes.
	 * 
	 * @param context the Android context
	 * @param minutes the sleep period length
	 * @return a formatted string
	 */
	public static String getSleepPeriodString(Context context, int minutes) {
		// Zero takes the hour branch, so it shows as 0 hours. For example, 135 gives 2 hours 15
		// minutes, 120 gives the hour-only text, and 45 uses the minute text.
		if (minutes == 0 || minutes >= 60) {
			int hours = minutes / 60;
			minutes = minutes % 60;
			
			if (minutes == 0) {
				return I18n.ts(context, "period_hour").replaceAll(
						"\\{hour\\}", Integer.toString(hours));
			} else {
				return I18n.ts(context, "period_hour_minute").
					replaceAll("\\{hour\\}", Integer.toString(hours)).
					replaceAll("\\{minute\\}", Integer.toString(minutes));
			}
		} else {
			return I18n.ts(context, "period_minute").
					replaceAll("\\{minute\\}", Integer.toString(minutes));
		}
	}
	
	/**
	 * Find the main sleep in the Fitbit sleep samples.
	 * 
	 * @param samples the Fitbit sleep samples
	 * @return the main sleep, or null if the samples have no main sleep
	 */
	public static FitbitSleepSample findMainSleep(List<FitbitSleepSample> samples) {
		// Returns the first main sleep in list order. An empty list gives null.
		for (FitbitSleepSample sample : samples) {
			if (sample.toData().getIsMainSleep())
				return sample;
		}
		return null;
	}
	
	/**
	 * Returns the number of minutes spend at the provided sleep stage.
	 * 
	 * @param sample a sleep sample, or null
	 * @param sleepStage the sleep stage
	 * @return the number of minutes, or 0 if sample is null
	 */
	public static int getMinutesAtStage(FitbitSleepSample sample, SleepStage sleepStage) {
		if (sample == null) return 0;
		int result = 0;
		Map<String,FitbitSleepDataSummary> summary =
				sample.toData().getLevels().getSummary();
		// A stage can cover several Fitbit levels, so their minutes are added together.
		for (String level : summary.keySet()) {
			if (sleepStage.getFitbitStages().contains(level))
				result += summary.get(level).getMinutes();
		}
		return result;
	}
}
