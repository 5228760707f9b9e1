/*
 * Day chart of physical activity that, for the week or month view, puts the new chart in its own
 * place in the activity container.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityDayChartFragment;
import nl.zalleren.activitycoach.zgtdiameter.R;

import org.joda.time.LocalDate;

/**
 * Overrides the {@link PhysicalActivityDayChartFragment} behavior to open the
 * ZGT Diameter week and month charts in the activity fragment container.
 */
public class ZGTDiameterActivityDayChartFragment
		extends PhysicalActivityDayChartFragment {
	/**
	 * Lets the framework recreate the fragment; no date then reaches the superclass.
	 */
	public ZGTDiameterActivityDayChartFragment() {
	}

	public ZGTDiameterActivityDayChartFragment(LocalDate currentDate) {
		super(0, currentDate);
	}

	@Override
	protected void openWeekChartFragment(LocalDate date) {
		openGranularityFragment(
				new ZGTDiameterActivityWeekChartFragment(date));
	}

	@Override
	protected void openMonthChartFragment(LocalDate date) {
		openGranularityFragment(
				new ZGTDiameterActivityMonthChartFragment(date));
	}

	private void openGranularityFragment(ActivityCoachFragment fragment) {
		MainActivity activity = (MainActivity)getActivity();
		FragmentManager manager = activity.getMainFragment()
				.getChildFragmentManager();
		// Popping first removes the day chart's back stack entry, so the week or month chart
		// replaces it rather than stacking on top, and back returns to what was below the day
		// chart.
		manager.popBackStack();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.zgtdiameter_activity_fragment_container, fragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	public boolean handleBackKey() {
		return false;
	}
}
