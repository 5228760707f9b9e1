package nl.zalleren.r2d2.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A change of one record, recorded for synchronisation. JSON (for the
 * server): {"id", "table", "user", "recordId", "action":
 * "INSERT|UPDATE|DELETE", "data", "time", "source"}. For an insert "data" is
 * the JSON object with all column values of the record (database
 * representation, without "id"); for an update the changed column values;
 * for a delete null. "time" is the time of the change in milliseconds
 * (unique and increasing within the app). "source" is "local" for changes
 * made in the app and "remote" for actions received from the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseAction extends AbstractDatabaseObject {
	public enum Action {
		INSERT,
		UPDATE,
		DELETE
	}

	public static final String SOURCE_LOCAL = "local";
	public static final String SOURCE_REMOTE = "remote";

	@DatabaseField(DatabaseType.STRING)
	private String table;
	@DatabaseField(DatabaseType.STRING)
	private String user;
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String recordId;
	@DatabaseField(DatabaseType.STRING)
	private Action action;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String data;
	@DatabaseField(value = DatabaseType.LONG, index = true)
	private long time;
	@DatabaseField(DatabaseType.STRING)
	private String source = SOURCE_LOCAL;

	public DatabaseAction() {
	}

	public DatabaseAction(String table, String user, String recordId,
			Action action, String data) {
		this.table = table;
		this.user = user;
		this.recordId = recordId;
		this.action = action;
		this.data = data;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return action + " " + table + "/" + recordId + " (user " + user +
				", time " + time + ")";
	}
}
