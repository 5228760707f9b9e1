package nl.zalleren.r2d2.client;

import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

/**
 * Specifies the object and sample tables to sync, and the restriction per table
 * and time range.
 */
public class SyncRestriction extends JsonObject {
	/**
	 * A new instance has both sample and object sync enabled, default table restrictions and no
	 * time ranges. mergeOr relies on these defaults for its result.
	 */
	private boolean sampleSyncEnabled = true;
	private boolean objectSyncEnabled = true;
	private SyncTableRestriction sampleTableRestriction =
			new SyncTableRestriction();
	private SyncTableRestriction objectTableRestriction =
			new SyncTableRestriction();
	private List<SyncTimeRangeRestriction> sampleTimeRangeRestrictions =
			new ArrayList<>();
	private List<SyncTimeRangeRestriction> objectTimeRangeRestrictions =
			new ArrayList<>();

	public boolean isSampleSyncEnabled() {
		return sampleSyncEnabled;
	}

	public void setSampleSyncEnabled(boolean sampleSyncEnabled) {
		this.sampleSyncEnabled = sampleSyncEnabled;
	}

	public boolean isObjectSyncEnabled() {
		return objectSyncEnabled;
	}

	public void setObjectSyncEnabled(boolean objectSyncEnabled) {
		this.objectSyncEnabled = objectSyncEnabled;
	}

	public SyncTableRestriction getSampleTableRestriction() {
		return sampleTableRestriction;
	}

	public void setSampleTableRestriction(SyncTableRestriction restriction) {
		sampleTableRestriction = restriction;
	}

	public SyncTableRestriction getObjectTableRestriction() {
		return objectTableRestriction;
	}

	public void setObjectTableRestriction(
			SyncTableRestriction restriction) {
		objectTableRestriction = restriction;
	}

	public List<SyncTimeRangeRestriction> getSampleTimeRangeRestrictions() {
		// The live list is returned, so changes made by the caller alter this restriction.
		return sampleTimeRangeRestrictions;
	}

	public void setSampleTimeRangeRestrictions(
			List<SyncTimeRangeRestriction> sampleTimeRangeRestrictions) {
		// The list is stored by reference, so the add methods then modify the caller's list, and a
		// null list makes them throw NullPointerException.
		this.sampleTimeRangeRestrictions = sampleTimeRangeRestrictions;
	}
	
	public void addSampleTimeRangeRestriction(
			SyncTimeRangeRestriction restriction) {
		sampleTimeRangeRestrictions.add(restriction);
	}
	
	public void addSampleTimeRangeRestriction(
			String dateField, long minTime, long maxTime) {
		sampleTimeRangeRestrictions.add(new SyncTimeRangeRestriction(dateField,
				minTime, maxTime));
	}

	public List<SyncTimeRangeRestriction> getObjectTimeRangeRestrictions() {
		return objectTimeRangeRestrictions;
	}

	public void setObjectTimeRangeRestrictions(
			List<SyncTimeRangeRestriction> objectTimeRangeRestrictions) {
		this.objectTimeRangeRestrictions = objectTimeRangeRestrictions;
	}

	public void addObjectTimeRangeRestriction(
			SyncTimeRangeRestriction restriction) {
		objectTimeRangeRestrictions.add(restriction);
	}
	
	public void addObjectTimeRangeRestriction(
			String dateField, long minTime, long maxTime) {
		objectTimeRangeRestrictions.add(new SyncTimeRangeRestriction(dateField,
				minTime, maxTime));
	}

	/**
	 * Returns a new SyncRestriction that combines this instance with the
	 * given SyncRestriction. If both have sync enabled for objects or
	 * samples, the table restrictions are merged with OR. If only one has it
	 * enabled, that table restriction is used. If neither has it enabled,
	 * sync is disabled in the result. The time range restrictions of both
	 * instances are added to the result.
	 * @param other the other SyncRestriction
	 * @param objectTables all object tables in the project
	 * @param sampleTables all sample tables in the project
	 * @return the merged SyncRestriction
	 */
	public SyncRestriction mergeOr(SyncRestriction other, List<String> objectTables,
			List<String> sampleTables) {
		// The result starts from the defaults, so each branch below only overrides what differs.
		SyncRestriction result = new SyncRestriction();

		// Merge object table restriction
		if (isObjectSyncEnabled() && other.isObjectSyncEnabled()) {
			SyncTableRestriction objectTableRestriction = this.objectTableRestriction
					.mergeOr(other.getObjectTableRestriction(), objectTables);
			// A null merge is stored as disabled object sync, never as a null table restriction.
			if (objectTableRestriction != null) {
                result.setObjectTableRestriction(objectTableRestriction);
            } else {
				result.setObjectSyncEnabled(false);
			}
		} else if (isObjectSyncEnabled()) {
			// The restriction object is shared with the source, not copied, so later changes to it
			// show in both.
			result.setObjectTableRestriction(objectTableRestriction);
		} else if (other.isObjectSyncEnabled()) {
			result.setObjectTableRestriction(other.objectTableRestriction);
		} else {
			// both are not enabled
			result.setObjectSyncEnabled(false);
		}

		// Object time range restrictions
		result.objectTimeRangeRestrictions.addAll(objectTimeRangeRestrictions);
        // Time ranges from both sides are concatenated without removing duplicates, even when
        // object sync ended up disabled.
        result.objectTimeRangeRestrictions.addAll(other.objectTimeRangeRestrictions);

		// Merge sample table restriction
		if (isSampleSyncEnabled() && other.isSampleSyncEnabled()) {
			SyncTableRestriction sampleTableRestriction = this.sampleTableRestriction
					.mergeOr(other.getSampleTableRestriction(), sampleTables);
			// As for objects, a null merge disables sample sync.
			if (sampleTableRestriction != null) {
                result.setSampleTableRestriction(sampleTableRestriction);
            } else {
				result.setSampleSyncEnabled(false);
			}
		} else if (isSampleSyncEnabled()) {
			result.setSampleTableRestriction(sampleTableRestriction);
		} else if (other.isSampleSyncEnabled()) {
			result.setSampleTableRestriction(other.sampleTableRestriction);
		} else {
			// both are not enabled
			result.setSampleSyncEnabled(false);
		}

		// Sample time range restrictions
		result.sampleTimeRangeRestrictions.addAll(sampleTimeRangeRestrictions);
        result.sampleTimeRangeRestrictions.addAll(other.sampleTimeRangeRestrictions);

		return result;
	}

}
