package nl.zalleren.r2d2.client.sensor.fitbit.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The "value" object of a day of the Fitbit heart rate time series. The resting heart rate is 0
 * if Fitbit did not compute it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitHeartRateDayValue {
	private int restingHeartRate;
	private List<Zone> heartRateZones = new ArrayList<>();

	public FitbitHeartRateDayValue() {
	}

	public int getRestingHeartRate() {
		return restingHeartRate;
	}

	public void setRestingHeartRate(int restingHeartRate) {
		this.restingHeartRate = restingHeartRate;
	}

	public List<Zone> getHeartRateZones() {
		return heartRateZones;
	}

	public void setHeartRateZones(List<Zone> heartRateZones) {
		this.heartRateZones = heartRateZones;
	}

	/**
	 * Heart rate zone with the minutes spent in it.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Zone {
		private String name;
		private int min;
		private int max;
		private int minutes;
		private double caloriesOut;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getMin() {
			return min;
		}

		public void setMin(int min) {
			this.min = min;
		}

		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}

		public int getMinutes() {
			return minutes;
		}

		public void setMinutes(int minutes) {
			this.minutes = minutes;
		}

		public double getCaloriesOut() {
			return caloriesOut;
		}

		public void setCaloriesOut(double caloriesOut) {
			this.caloriesOut = caloriesOut;
		}
	}
}
