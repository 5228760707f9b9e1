/*
 * Provides the home screen that BionicFragment shows in its container. It adds a physical activity
 * widget and a Bionic exercises widget to the general home screen when the project main fragment
 * is visible. It also hands notification dialogues back to BionicFragment, which switches to its
 * dialogue screen.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.GeneralHomeFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.PhysicalActivityHomeWidget;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

public class BionicHomeFragment extends GeneralHomeFragment {
	/**
	 * Android needs a public no-argument constructor to re-create the fragment.
	 */
	public BionicHomeFragment() {
	}

	public BionicHomeFragment(int mainFragmentContainerId) {
		super(mainFragmentContainerId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (ScreenManager.isProjectMainFragmentVisible(getContext())) {
			addWidget(new PhysicalActivityHomeWidget(false));
			addWidget(new BionicExercisesHomeWidget());
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void startNotificationDialogue(AppNotification notification, String dialogueId) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		BionicFragment bionicFragment = (BionicFragment)mainFragment.findFragmentForClass(
				BionicFragment.class);
		bionicFragment.showNotificationDialogue(notification, dialogueId);
	}
}
