package nl.zalleren.r2d2.client;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.dao.sync.SyncProgress;

/**
 * Result of R2D2Client.syncRead() or syncWrite(): the number of database
 * actions that were transferred for the object database and the sample
 * database, and the sync progress per table after the run.
 */
public class SyncResult {
	private int objectCount = 0;
	private int sampleCount = 0;
	private List<SyncProgress> objectProgress = new ArrayList<>();
	private List<SyncProgress> sampleProgress = new ArrayList<>();

	public int getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(int objectCount) {
		this.objectCount = objectCount;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public List<SyncProgress> getObjectProgress() {
		return objectProgress;
	}

	public void setObjectProgress(List<SyncProgress> objectProgress) {
		this.objectProgress = objectProgress;
	}

	public List<SyncProgress> getSampleProgress() {
		return sampleProgress;
	}

	public void setSampleProgress(List<SyncProgress> sampleProgress) {
		this.sampleProgress = sampleProgress;
	}
}
