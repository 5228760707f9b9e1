package nl.zalleren.r2d2.dao.sync;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Synchronisation progress of one table and user: all database actions with
 * a time up to and including "time" have been exchanged. "remaining" is the
 * number of actions that are known to remain. JSON: {"table": ..., "user":
 * ..., "time": ..., "remaining": ...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncProgress {
	private String table;
	private String user;
	private long time = 0;
	private int remaining = 0;

	public SyncProgress() {
	}

	public SyncProgress(String table, String user, long time) {
		this.table = table;
		this.user = user;
		this.time = time;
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getRemaining() {
		return remaining;
	}

	public void setRemaining(int remaining) {
		this.remaining = remaining;
	}

	@Override
	public String toString() {
		return table + "/" + user + ": " + time + " (remaining " +
				remaining + ")";
	}
}
