/*
 * Main fragment for the default project. It inflates a layout that holds a fragment container. On
 * first creation only, it removes the other child fragments of the activity's main fragment and
 * adds the home fragment into that container. The removal and the add both go through the main
 * fragment's child fragment manager.
 */
package nl.zalleren.activitycoach.androidlib.project.defaultproject;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;

/**
 * The main fragment for the default project. This fragment adds the home
 * fragment for the default project.
 */
public class DefaultProjectFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_defaultproject, parent,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On re-creation the fragment manager restores child fragments from saved state, so adding
		// the home fragment again here would stack a second copy.
		if (savedInstanceState != null) return;

		MainActivity activity = (MainActivity) getActivity();

		MainFragment fragment = activity.getMainFragment();

		// Remove all child fragments except this fragment
		removeChildFragments(fragment, true, childFragment ->
				childFragment.getClass() != DefaultProjectFragment.class);

		FragmentTransaction transaction =
				fragment.getChildFragmentManager().beginTransaction();

		// The home fragment is given the same container id that the transaction adds it to.
		DefaultProjectHomeFragment homeFragment = new DefaultProjectHomeFragment(
				R.id.defaultproject_fragment_container);
		transaction.add(R.id.defaultproject_fragment_container, homeFragment);
		transaction.commit();
	}
}
