/*
 * Inflates the baseline layout directly, skipping the base class's wait-for-initialization view
 * setup.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;

public class BaselineFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment framework.
		return inflater.inflate(R.layout.fragment_baseline, container, false);
	}
}
