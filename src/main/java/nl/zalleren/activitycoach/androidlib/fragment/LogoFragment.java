/*
 * Shows the logo by inflating the logo layout without attaching it to the container, and adds no
 * other behaviour.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Fragment which shows the logo image.
 */
public class LogoFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_logo, container, false);
	}
}
