package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A fragment that shows a waiting screen. This fragment can be used during
 * application initialization, for example, so that we can always have a
 * fragment loaded in the main fragment container.
 */
public class AppInitFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Overriding onCreateView skips the base class's AppInit-deferred setup, so this wait
		// layout shows at once, even before init completes.
		return inflater.inflate(R.layout.fragment_wait, container, false);
	}
}
