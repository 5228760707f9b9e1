/*
 * Keeps a raw sensor reading as bytes in memory and as Base64 text in a TEXT database column. The
 * column is read and written through getBase64Data and setBase64Data, which encode from and decode
 * into the same data array that getData and setData use.
 */
package nl.zalleren.r2d2.client.sensor.freestylelibre;

import eu.woolplatform.utils.io.Base64;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class FreestyleLibreRawSample extends UTCSample {
	@DatabaseField(DatabaseType.TEXT)
	private String base64Data;
	private byte[] data;

	public FreestyleLibreRawSample() {
	}

	public FreestyleLibreRawSample(String userId, DateTime localTime) {
		super(userId, localTime);
	}

	public String getBase64Data() {
		return Base64.encode(data);
	}

	public void setBase64Data(String base64Data) {
		this.data = Base64.decode(base64Data);
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
