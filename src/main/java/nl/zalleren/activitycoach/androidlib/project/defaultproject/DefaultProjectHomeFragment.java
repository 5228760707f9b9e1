package nl.zalleren.activitycoach.androidlib.project.defaultproject;

import nl.zalleren.activitycoach.androidlib.fragment.home.GeneralHomeFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.HeartRateHomeWidget;
import nl.zalleren.activitycoach.androidlib.fragment.home.PhysicalActivityHomeWidget;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

/**
 * Home fragment for the default project. This home fragment shows the
 * physical activity widget and the heart rate widget.
 */
public class DefaultProjectHomeFragment extends GeneralHomeFragment {
	/**
	 * Both constructors call init(), so the widgets are present whether the platform recreates the
	 * fragment through the no-argument constructor or code passes a container id.
	 */
	public DefaultProjectHomeFragment() {
		init();
	}

	public DefaultProjectHomeFragment(int containerId) {
		super(containerId);
		init();
	}

	private void init() {
		addWidget(new PhysicalActivityHomeWidget(false));
		addWidget(new HeartRateHomeWidget());
	}

	@Override
	protected void startNotificationDialogue(AppNotification
			appNotification, String dialogueId) {
		// This method should not be called because HomeNotificationWidget is
		// not added for this fragment
	}
}
