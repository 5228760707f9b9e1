/*
 * Home screen for GotIt that registers a PhysicalActivityHomeWidget only while the project main
 * fragment is visible, doing so before the superclass's post-init step runs.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import android.os.Bundle;
import android.view.LayoutInflater;

import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.home.PhysicalActivityHomeWidget;
import nl.zalleren.activitycoach.androidlib.fragment.home.SimplifiedHomeFragment;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;

public class GotItHomeFragment extends SimplifiedHomeFragment {
	/**
	 * Constructs a default instance.
	 */
	public GotItHomeFragment() {
		super();
	}

	/**
	 * Constructs a fragment using the specified container ID for the widgets.
	 */
	public GotItHomeFragment(int containerId) {
		super(containerId);
	}

	@Override
	public void onCreateViewPostInit(LayoutInflater inflater, ScaledFrameLayout body,
			Bundle savedInstanceState) {
		if (ScreenManager.isProjectMainFragmentVisible(getContext())) {
			// The boolean argument is passed as given; the widget is added ahead of the super call
			// so it exists when that step runs.
			addWidget(new PhysicalActivityHomeWidget(true));
		}
		super.onCreateViewPostInit(inflater, body, savedInstanceState);
	}
}
