package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.AppComponents;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Shows a container in which a user input fragment can be loaded. Loading a
 * new fragment removes all previously inserted child fragments.
 */
public class UserInputFragment extends ActivityCoachFragment {
	/**
	 * Prefixed with the class name so it doesn't clash with other keys in the same bundle.
	 */
	private static final String STATE_KEY_HAS_USER_INPUT =
			UserInputFragment.class.getName() + "_hasUserInput";
	
	private View container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		View view = inflater.inflate(R.layout.fragment_user_input, container,
				false);
		this.container = view.findViewById(R.id.user_input_container);
		// Only the visibility is restored. Without the key, the layout default is kept.
		if (state != null) {
			if (state.containsKey(STATE_KEY_HAS_USER_INPUT)) {
				boolean hasUserInput = state.getBoolean(STATE_KEY_HAS_USER_INPUT);
				this.container.setVisibility(hasUserInput ? View.VISIBLE :
						View.GONE);
			}
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(STATE_KEY_HAS_USER_INPUT,
				container.getVisibility() == View.VISIBLE);
	}

	@Override
	protected boolean isLogResumePause() {
		return false;
	}

	/**
	 * Instantiates the specified fragment and shows it in this container. Any
	 * user input views that are no longer needed are removed. If null is passed
	 * the container is hidden.
	 * 
	 * @param clazz the fragment to instantiate; null hides the fragment
	 */
	public void loadFragment(Class<? extends Fragment> clazz) {
		AppComponents.getLogger("ActivityCoach").info("Load user input fragment: " +
				(clazz == null ? "null" : clazz.getName()));
		
		container.setVisibility(clazz == null ? View.GONE : View.VISIBLE);
		FragmentManager fm = getChildFragmentManager();
		// clean up the back stack
		while (fm.getBackStackEntryCount() != 0) {
			if (!fm.popBackStackImmediate()) {
				break;
			}
		}
		Fragment fragment = null;
		if (clazz != null) {
			try {
				// Needs a public no-argument constructor. Failures are rethrown unchecked without
				// the cause.
				fragment = clazz.newInstance();
			} catch (java.lang.InstantiationException e) {
				throw new RuntimeException("Can't create fragment " +
						clazz.getName());
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Can't create fragment " +
						clazz.getName());
			}
		}
		FragmentTransaction trn = fm.beginTransaction();
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null) {
			for (Fragment oldFragment : fragments) {
				// Every child fragment is removed, not only the last one loaded, so only the new
				// fragment remains.
				if (oldFragment != null) trn.remove(oldFragment);
			}
		}
		if (fragment != null) {
			trn.add(R.id.user_input_container, fragment);
		}
		// Allows loading after the state was saved, but the change may then be lost when the
		// activity is restored.
		trn.commitAllowingStateLoss();
	}
}
