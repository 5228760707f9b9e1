/*
 * Shows the project's main screen by inflating a fixed layout, with no arguments, text or
 * listeners of its own. The public empty constructor lets the framework recreate it.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;

public class ZGTHealthyMindFragment extends ActivityCoachFragment {
	public ZGTHealthyMindFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_zgthealthymind, container, false);
	}
}
