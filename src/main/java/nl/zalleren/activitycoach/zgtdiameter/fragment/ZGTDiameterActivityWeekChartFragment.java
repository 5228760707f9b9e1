/*
 * Week step chart for this project, built on the shared week chart with 0 and the given date.
 * Opening the day or month view pops the current back-stack entry before replacing the container
 * and adding the new chart to the back stack. Only one chart entry stays on the stack at a time.
 * handleBackKey returns false and leaves the back key to other handlers.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityWeekChartFragment;
import nl.zalleren.activitycoach.zgtdiameter.R;

import org.joda.time.LocalDate;

public class ZGTDiameterActivityWeekChartFragment extends
		PhysicalActivityWeekChartFragment {
	public ZGTDiameterActivityWeekChartFragment() {}

	public ZGTDiameterActivityWeekChartFragment(LocalDate currentDate) {
		super(0, currentDate);
	}

	@Override
	protected void openDayChartFragment(LocalDate date) {
		ActivityCoachFragment childFragment =
				new ZGTDiameterActivityDayChartFragment(date);
		openGranularityFragment(childFragment);
	}

	@Override
	protected void openMonthChartFragment(LocalDate date) {
		ActivityCoachFragment childFragment =
				new ZGTDiameterActivityMonthChartFragment(date);
		openGranularityFragment(childFragment);
	}

	private void openGranularityFragment(ActivityCoachFragment childFragment) {
		MainActivity activity = (MainActivity)getActivity();
		FragmentManager childMgr = activity.getMainFragment()
				.getChildFragmentManager();
		// The pop removes this chart's entry first, so one back press from the new chart leaves
		// the charts instead of returning to this week.
		childMgr.popBackStack();
		FragmentTransaction transaction = childMgr.beginTransaction();
		transaction.replace(R.id.zgtdiameter_activity_fragment_container,
				childFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean handleBackKey() {
		return false;
	}
}
