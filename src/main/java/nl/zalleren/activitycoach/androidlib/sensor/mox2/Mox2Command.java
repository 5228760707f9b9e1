/*
 * Models commands sent to the MOX2 sensor. Each nested subclass computes its wire bytes, and
 * getLogFields adds its own fields to toString. CommandCode maps each command to its numeric wire
 * code and back.
 */
package nl.zalleren.activitycoach.androidlib.sensor.mox2;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Command that is sent to the MOX2 sensor.
 */
public abstract class Mox2Command {
	private CommandCode commandCode;

	/**
	 * The constructor is private, so only nested classes such as SetTime can extend Mox2Command.
	 */
	private Mox2Command(CommandCode commandCode) {
		this.commandCode = commandCode;
	}

	public CommandCode getCommandCode() {
		return commandCode;
	}

	/**
	 * Returns the bytes for sending this command to the sensor.
	 *
	 * @return the command bytes
	 */
	public abstract byte[] getBytes();

	/**
	 * Subclasses override this to add key/value pairs; LinkedHashMap keeps the insertion order in
	 * the log text.
	 */
	protected Map<String, String> getLogFields() {
		return new LinkedHashMap<>();
	}

	@Override
	public String toString() {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("commandCode", commandCode.toString());
		fields.putAll(getLogFields());
		return "Mox2Command " + fields;
	}

	public static class SetTime extends Mox2Command {
		/**
		 * The time to set.
		 */
		private DateTime time;

		private byte[] bytes;

		public SetTime(DateTime time) {
			super(CommandCode.SET_TIME);
			this.time = time;

			// The layout is the command code followed by 4 big-endian bytes of seconds since the
			// epoch. For example, millis 1000000000000 gives 1000000000 = 0x3B9ACA00, encoded as
			// 3B 9A CA 00; only the low 32 bits are kept.
			bytes = new byte[5];
			bytes[0] = (byte)CommandCode.SET_TIME.code();
			// Integer division drops the milliseconds.
			long value = time.getMillis() / 1000;
			for (int i=0; i<4; i++) {
				bytes[i + 1] = (byte) ((value >> (8 * (3 - i))) & 0xff);
			}
		}

		@Override
		public byte[] getBytes() {
			// Returns the same array each time, so a change made by a caller alters this command's
			// bytes.
			return bytes;
		}

		@Override
		protected Map<String, String> getLogFields() {
			Map<String, String> result = super.getLogFields();
			result.put("time", time.toString(
					"yyyy-MM-dd'T'HH:mm:ss.SSSZZ"));
			return result;
		}
	}

	public enum CommandCode {
		SET_TIME(0x2A);

		private int code;

		CommandCode(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * A linear search over values(); an unmatched code such as 0x2B throws
		 * IllegalArgumentException.
		 */
		public static CommandCode fromCode(int code)
				throws IllegalArgumentException {
			for (CommandCode codeEntry : values()) {
				if (codeEntry.code == code) {
					return codeEntry;
				}
			}
			throw new IllegalArgumentException("Unknown command code: " +
					code);
		}
	}
}
