package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Fragment which will load a main fragment.
 */
public class MainFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	/**
	 * Load the main fragment with the specified fragment class. Any current
	 * main fragment is removed and the new one is created.
	 * 
	 * @param fragmentClass the fragment class
	 * @throws RuntimeException if the fragment can't be created
	 */
	public void loadFragment(Class<? extends Fragment> fragmentClass) {
		AppComponents.getLogger("ActivityCoach").info(
				"Load main fragment: " + fragmentClass.getName());
		// Clears the whole child back stack first, so no back entry can bring back an earlier main
		// fragment. The loop also stops if a pop reports that nothing was popped.
		FragmentManager fm = getChildFragmentManager();
		while (fm.getBackStackEntryCount() != 0) {
			if (!fm.popBackStackImmediate()) break;
		}
		Fragment mainFragment;
		try {
			// Requires a public no-argument constructor; otherwise the RuntimeException below is
			// thrown.
			mainFragment = fragmentClass.newInstance();
		} catch (java.lang.InstantiationException |
				IllegalAccessException e) {
			throw new RuntimeException("Can't create fragment " +
					fragmentClass.getName());
		}
		FragmentTransaction tx = fm.beginTransaction();
		// All existing children are removed and the new fragment is added in one transaction, so
		// they are swapped together. A null list and null entries are skipped.
		List<Fragment> children = fm.getFragments();
		if (children != null) {
			for (Fragment child : children) {
				if (child != null) tx.remove(child);
			}
		}
		tx.add(R.id.main_fragment_container, mainFragment);
		// Allowing state loss avoids an exception after onSaveInstanceState, but then the change
		// may not survive activity recreation.
		tx.commitAllowingStateLoss();
	}

	public <T extends ActivityCoachFragment> T findFragmentForClass(Class<T> c) {
		return findFragmentForClass(this, c);
	}

	/**
	 * Returns all nested child fragments of this fragment.
	 *
	 * @return the list of nested child fragments
	 */
	public List<Fragment> getChildFragments() {
		return getChildFragments(this);
	}

	/**
	 * Depth-first pre-order: each child comes before its own descendants. For example, child A
	 * containing B, which contains C, gives [A, B, C].
	 */
	private List<Fragment> getChildFragments(Fragment fragment) {
		List<Fragment> result = new ArrayList<>();
		List<Fragment> children =
				fragment.getChildFragmentManager().getFragments();
		for (Fragment child : children) {
			result.add(child);
			result.addAll(getChildFragments(child));
		}
		return result;
	}

	@Override
	protected boolean isLogResumePause() {
		return false;
	}

}
