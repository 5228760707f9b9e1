/*
 * Food diary screen for SmartWork, built on `FoodDiaryFragment` and placed in the
 * `smartwork_calendar_container` view.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.food.FoodDiaryFragment;

public class SmartWorkFoodDiaryFragment extends FoodDiaryFragment {
	public SmartWorkFoodDiaryFragment() {
		super(R.id.smartwork_calendar_container);
	}
}
