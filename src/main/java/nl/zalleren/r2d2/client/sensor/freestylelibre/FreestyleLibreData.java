package nl.zalleren.r2d2.client.sensor.freestylelibre;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Glucose values from a FreeStyle sensor.
 */
public class FreestyleLibreData {
	/**
	 * Read from a 16-bit word of the sensor data, so the range is 0 to 65535.
	 */
	private int sensorAgeMinutes;
	private DateTime time;
	/**
	 * Both lists start empty. setHistory and setTrend may replace them with null, which makes the
	 * add methods throw.
	 */
	private List<Sample> history = new ArrayList<>();
	private List<Sample> trend = new ArrayList<>();

	/**
	 * Returns the time when the values were taken.
	 *
	 * @return the time when the values were taken.
	 */
	public DateTime getTime() {
		return time;
	}

	/**
	 * Sets the time when the values were taken.
	 *
	 * @param time the time when the values were taken.
	 */
	public void setTime(DateTime time) {
		this.time = time;
	}

	/**
	 * Returns the 8-hour history data.
	 *
	 * @return the 8-hour history data.
	 */
	public List<Sample> getHistory() {
		return history;
	}

	/**
	 * Sets the 8-hour history data.
	 *
	 * @param history the 8-hour history data.
	 */
	public void setHistory(List<Sample> history) {
		this.history = history;
	}

	/**
	 * Adds a sample with 8-hour history data.
	 *
	 * @param sample a sample with 8-hour history data.
	 */
	public void addHistory(Sample sample) {
		history.add(sample);
	}

	/**
	 * Returns the 1-minute history data.
	 *
	 * @return the 1-minute history data.
	 */
	public List<Sample> getTrend() {
		return trend;
	}

	/**
	 * Sets the 1-minute history data.
	 *
	 * @param trend the 1-minute history data.
	 */
	public void setTrend(List<Sample> trend) {
		this.trend = trend;
	}

	/**
	 * Adds a sample with 1-minute history data.
	 *
	 * @param sample a sample with 1-minute history data.
	 */
	public void addTrend(Sample sample) {
		trend.add(sample);
	}

	/**
	 * Returns the difference in minutes between the sensor creation time and the
	 * time at which these values were taken.
	 *
	 * @return the difference in minutes between the sensor creation time and the
	 *	time at which these values were taken.
	 */
	public int getSensorAgeMinutes() {
		return sensorAgeMinutes;
	}

	/**
	 * Sets the difference in minutes between the sensor creation time and the
	 * time at which these values were taken.
	 *
	 * @param sensorAgeMinutes the difference in minutes between the sensor
	 *	creation time and the time at which these values were taken.
	 */
	public void setSensorAgeMinutes(int sensorAgeMinutes) {
		this.sensorAgeMinutes = sensorAgeMinutes;
	}

	/**
	 * One time window from the sensor with its raw 16-bit words.
	 */
	public static class Sample {
		private DateTime timeWindowStart, timeWindowEnd;
		private int[] values;

		public DateTime getTimeWindowStart() {
			return timeWindowStart;
		}

		public void setTimeWindowStart(DateTime timeWindowStart) {
			this.timeWindowStart = timeWindowStart;
		}

		public DateTime getTimeWindowEnd() {
			return timeWindowEnd;
		}

		public void setTimeWindowEnd(DateTime timeWindowEnd) {
			this.timeWindowEnd = timeWindowEnd;
		}

		/**
		 * Keeps the low 14 bits of the first word and drops the upper 2 bits. Throws if values is
		 * null or empty.
		 */
		public int getGlucose() {
			return values[0] & 0x3FFF;
		}

		/**
		 * Divides the masked value by 180; for example, 3600 gives 20.0.
		 */
		public float getGlucoseMmolPerL() {
			return getGlucose() / 180.0f;
		}

		public int[] getValues() {
			return values;
		}

		/**
		 * The parser always supplies three words per sample.
		 */
		public void setValues(int[] values) {
			this.values = values;
		}
	}
}
