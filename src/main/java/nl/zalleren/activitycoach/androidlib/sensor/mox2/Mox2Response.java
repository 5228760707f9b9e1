/*
 * Splits a device reply into a response code (byte 0), a command code (byte 1) and the remaining
 * argument bytes. Unrecognized codes become null instead of failing. A reply to SET_TIME becomes a
 * `SetTime`, which decodes a big-endian Unix time in seconds from the first four argument bytes.
 * `toString` lists both codes followed by whatever fields a subclass adds through `getLogFields`.
 */
package nl.zalleren.activitycoach.androidlib.sensor.mox2;

import eu.woolplatform.utils.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class Mox2Response extends JsonObject {
	private byte[] bytes;
	private ResponseCode responseCode;
	private Mox2Command.CommandCode commandCode;
	private byte[] argBytes;

	private Mox2Response(byte[] bytes, ResponseCode responseCode,
			Mox2Command.CommandCode commandCode, byte[] argBytes) {
		this.bytes = bytes;
		this.responseCode = responseCode;
		this.commandCode = commandCode;
		this.argBytes = argBytes;
	}

	/**
	 * Never throws for unknown codes. Argument bytes are set only when both codes are recognized,
	 * and are then everything after byte 1 (empty for a 2-byte reply). Example: 245, a known
	 * command code and 4 more bytes give VALID with a 4-byte argument array.
	 */
	public static Mox2Response parse(byte[] bytes) {
		ResponseCode responseCode = null;
		if (bytes.length > 0) {
			try {
				responseCode = ResponseCode.fromCode(bytes[0] & 0xFF);
			} catch (IllegalArgumentException e) {
				// unknown response code: leave null
			}
		}
		Mox2Command.CommandCode commandCode = null;
		if (bytes.length > 1) {
			try {
				commandCode = Mox2Command.CommandCode.fromCode(
						bytes[1] & 0xFF);
			} catch (IllegalArgumentException e) {
				// unknown command code: leave null
			}
		}
		byte[] argBytes = null;
		if (responseCode != null && commandCode != null) {
			argBytes = new byte[bytes.length - 2];
			System.arraycopy(bytes, 2, argBytes, 0, argBytes.length);
		}
		// SET_TIME is chosen even when the response code is unknown; argBytes is then null and the
		// decoded time stays null.
		if (commandCode == Mox2Command.CommandCode.SET_TIME) {
			return new SetTime(bytes, responseCode, commandCode, argBytes);
		}
		return new Mox2Response(bytes, responseCode, commandCode, argBytes);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public ResponseCode getResponseCode() {
		return responseCode;
	}

	public Mox2Command.CommandCode getCommandCode() {
		return commandCode;
	}

	public byte[] getArgBytes() {
		return argBytes;
	}

	/**
	 * Hook for subclasses: the base returns a new empty map, and subclass entries are appended
	 * after the two codes in `toString`.
	 */
	protected Map<String,String> getLogFields() {
		return new LinkedHashMap<>();
	}

	@Override
	public String toString() {
		Map<String,String> fields = new LinkedHashMap<>();
		fields.put("responseCode",
				responseCode == null ? null : responseCode.toString());
		fields.put("commandCode",
				commandCode == null ? null : commandCode.toString());
		fields.putAll(getLogFields());
		return "Mox2Response " + fields;
	}

	public static class SetTime extends Mox2Response {
		private DateTime time;

		private SetTime(byte[] bytes, ResponseCode responseCode,
				Mox2Command.CommandCode commandCode, byte[] argBytes) {
			super(bytes, responseCode, commandCode, argBytes);
			long secUnix = 0;
			// Missing or short arguments leave `time` null, which `getLogFields` shows as null.
			if (argBytes == null || argBytes.length < 4) {
				return;
			}
			for (int i=0; i<4; i++) {
				secUnix |= (argBytes[i]&0xFF) << (8*(3-i));
			}
			time = new DateTime(secUnix*1000L);
		}

		public DateTime getTime() {
			return time;
		}

		@Override
		protected Map<String, String> getLogFields() {
			Map<String,String> fields = super.getLogFields();
			fields.put("time", time == null ? null :
					time.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"));
			return fields;
		}
	}

	public enum ResponseCode {
		VALID(245),
		INVALID_COMMANDS(252),
		INVALID_ARGUMENTS(253),
		NOT_ALLOWED_COMMANDS(254);

		private int code;

		private ResponseCode(int code) {
			this.code = code;
		}

		public int code() {
			return code;
		}

		/**
		 * Linear search over the four constants; an unknown code throws, and `parse` catches that
		 * and leaves the field null.
		 */
		public static ResponseCode fromCode(int code) {
			for (ResponseCode v : values()) {
				if (v.code == code) return v;
			}
			throw new IllegalArgumentException("Unknown response code: " +
					code);
		}
	}
}
