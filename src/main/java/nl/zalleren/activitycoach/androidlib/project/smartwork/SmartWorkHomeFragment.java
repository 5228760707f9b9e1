/*
 * Home screen of SmartWork. It registers its widgets just before the general home fragment builds
 * the view. When a notification dialogue is started from here, it hands the notification to
 * `SmartWorkFragment`, which stores the notification and its dialogue ID and updates its screen to
 * show that dialogue.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.FoodDiaryHomeWidget;
import nl.zalleren.activitycoach.androidlib.fragment.home.GeneralHomeFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.HeartRateHomeWidget;
import nl.zalleren.activitycoach.androidlib.fragment.home.PhysicalActivityHomeWidget;
import nl.zalleren.activitycoach.androidlib.fragment.home.SleepHomeWidget;
import nl.zalleren.activitycoach.androidlib.fragment.home.WeightHomeWidget;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

public class SmartWorkHomeFragment extends GeneralHomeFragment {
	public SmartWorkHomeFragment() {
	}

	/**
	 * `SmartWorkFragment` passes `R.id.smartwork_fragment_container` here.
	 */
	public SmartWorkHomeFragment(int fragmentContainer) {
		super(fragmentContainer);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Widgets are added only while the project main fragment is visible. Otherwise the parent
		// builds the view with no widgets added here.
		if (ScreenManager.isProjectMainFragmentVisible(getContext())) {
			addWidget(new PhysicalActivityHomeWidget(false));
			addWidget(new SleepHomeWidget());
			addWidget(new HeartRateHomeWidget());
			// The food diary widget is given the SmartWork food diary fragment class, which opens
			// inside the calendar container.
			addWidget(new FoodDiaryHomeWidget(SmartWorkFoodDiaryFragment.class));
			addWidget(new WeightHomeWidget());
			addWidget(new SmartWorkExercisesHomeWidget());
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void startNotificationDialogue(AppNotification notification, String dialogueId) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		// `showNotificationDialogue` closes any notification dialogue already open before showing
		// the new one. The notification is cancelled later through `onCloseDialogue`.
		SmartWorkFragment smartWorkFragment = mainFragment.findFragmentForClass(
				SmartWorkFragment.class);
		smartWorkFragment.showNotificationDialogue(notification, dialogueId);
	}
}
