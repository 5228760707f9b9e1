/*
 * A logbook wired to the project's dialog and calendar view IDs and to the activity tree selection
 * file. Its time range, interval and rating columns come from ZGTDiameterLogbookParams.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import nl.zalleren.activitycoach.androidlib.fragment.logbook.LogbookFragment;
import nl.zalleren.activitycoach.zgtdiameter.R;

public class ZGTDiameterLogbookFragment extends LogbookFragment {
	public ZGTDiameterLogbookFragment() {
		super(R.id.zgtdiameter_dialog,
				R.id.zgtdiameter_dialog_fragment_container,
				R.id.zgtdiameter_calendar_container,
				"tree_selection_activities.xml",
				"activity_tree_selection");
		setStartTime(ZGTDiameterLogbookParams.START_TIME);
		setEndTime(ZGTDiameterLogbookParams.END_TIME);
		setInterval(ZGTDiameterLogbookParams.INTERVAL);
		setRatingColumns(ZGTDiameterLogbookParams.getRatingColumns());
		setShowAddButton(true, false);
	}
}
