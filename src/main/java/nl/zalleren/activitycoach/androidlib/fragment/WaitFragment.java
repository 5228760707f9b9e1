/*
 * Inflates only the wait layout, without attaching it to the container, and adds no behaviour of
 * its own.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Shows the wait layout.
 */
public class WaitFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wait, container, false);
	}
}
