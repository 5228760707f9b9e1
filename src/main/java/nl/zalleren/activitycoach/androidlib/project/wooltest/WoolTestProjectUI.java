/*
 * Registers the "wooltest" project with WoolTestFragment as its main screen. Sample and object
 * sync are turned off in every direction but one: watch reads still sync samples, limited to the
 * two WOOL test tables. Each getter builds a new restriction per call. Unloading the project
 * clears ACWoolState after the base unload, so the next load starts WOOL initialization again.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.SyncRestriction;

public class WoolTestProjectUI extends BaseProjectUI {
	public WoolTestProjectUI() {
		super("wooltest");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return WoolTestFragment.class;
	}

	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.setSampleSyncEnabled(false);
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.setSampleSyncEnabled(false);
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		// Allow only the WOOL test items to be synced
		restriction.getSampleTableRestriction().setIncludeTables(
				"wooltest_files", "wooltest_variables");
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.setSampleSyncEnabled(false);
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	@Override
	public void unloadProject(Context context) {
		super.unloadProject(context);
		// Without this, WoolTestFragment.onResume would find the state still initialized and would
		// skip reading the files again.
		ACWoolState.clear();
	}
}
