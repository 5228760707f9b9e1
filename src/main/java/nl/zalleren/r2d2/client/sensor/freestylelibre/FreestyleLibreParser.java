/*
 * Turns the raw bytes of a FreeStyle sensor reading into FreestyleLibreData: the sensor age, 15
 * one-minute trend samples and 32 fifteen-minute history samples. Each buffer is read starting at
 * the slot its offset points to and wraps around. Each sample gets a time window counted back from
 * the reading time, so list order runs from the earliest window to the latest. Every value is a
 * little-endian 16-bit word read by readWord.
 */
package nl.zalleren.r2d2.client.sensor.freestylelibre;

import org.joda.time.DateTime;

/**
 * Parser for FreeStyle sensor data.
 */
public class FreestyleLibreParser {
	private static final int INDEX_TREND_START = 28;
	private static final int INDEX_HISTORY_START = 124;

	private static final int INDEX_TREND_OFFSET = 26;
	private static final int INDEX_HISTORY_OFFSET = 27;

	private static final int VALUE_SIZE = 6;
	private static final int TREND_COUNT = 15;
	private static final int HISTORY_COUNT = 32;

	private static final int INDEX_SENSOR_AGE = 316;

	public FreestyleLibreData parse(FreestyleLibreRawSample rawSample) {
		FreestyleLibreData result = new FreestyleLibreData();
		DateTime sampleTime = rawSample.toDateTime();
		result.setTime(sampleTime);
		byte[] data = rawSample.getData();

		result.setSensorAgeMinutes(readWord(data, INDEX_SENSOR_AGE));

		// The trend offset is a single byte, while the history offset below is read as a word.
		int trendOffset = data[INDEX_TREND_OFFSET] & 0xFF;
		for (int i = 0; i < TREND_COUNT; i++) {
			// Example: with trendOffset 13, i=0 reads slot 13, i=1 reads slot 14 and i=2 wraps to
			// slot 0. The first sample's window runs from 15 to 14 minutes before sampleTime.
			int index = (trendOffset + i) % TREND_COUNT;
			FreestyleLibreData.Sample sample = new FreestyleLibreData.Sample();
			sample.setTimeWindowStart(sampleTime.minusMinutes(TREND_COUNT - i));
			sample.setTimeWindowEnd(sampleTime.minusMinutes(TREND_COUNT - i - 1));
			int[] values = new int[3];
			for (int j = 0; j < 3; j++) {
				// Each slot is 6 bytes and holds three words. For example, trend slot 2 starts at
				// byte 28 + 12 = 40.
				values[j] = readWord(data, INDEX_TREND_START + index * VALUE_SIZE +
						j * 2);
			}
			sample.setValues(values);
			result.addTrend(sample);
		}

		// Both bytes 27 and 28 count here. The modulo below keeps the index within 0 to 31.
		int historyOffset = readWord(data, INDEX_HISTORY_OFFSET);
		for (int i = 0; i < HISTORY_COUNT; i++) {
			int index = (historyOffset + i) % HISTORY_COUNT;
			FreestyleLibreData.Sample sample = new FreestyleLibreData.Sample();
			sample.setTimeWindowStart(
					sampleTime.minusMinutes(15 * (HISTORY_COUNT - i)));
			sample.setTimeWindowEnd(
					sampleTime.minusMinutes(15 * (HISTORY_COUNT - i - 1)));
			int[] values = new int[3];
			for (int j = 0; j < 3; j++) {
				values[j] = readWord(data, INDEX_HISTORY_START + index * VALUE_SIZE +
						j * 2);
			}
			sample.setValues(values);
			result.addHistory(sample);
		}

		return result;
	}

	/**
	 * Reads a little-endian 16-bit word.
	 */
	private int readWord(byte[] data, int index) {
		// data needs at least index + 2 bytes, or an ArrayIndexOutOfBoundsException is thrown. For
		// the sensor age read at 316, that means 318 bytes.
		return ((data[index + 1] & 0xFF) << 8) + (data[index] & 0xFF);
	}
}
