package nl.zalleren.r2d2.client.model.wool;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * A WOOL file uploaded for testing. The path is "folder/filename", where the
 * folder is the language of the file, for example "en/start.wool".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class WoolTestFile extends UTCSample {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private String path;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String contents;

	public WoolTestFile() {
	}

	public WoolTestFile(String user, DateTime time) {
		super(user, time);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}
}
