/*
 * Wizard container for the login and sign-up pages. After the base class builds its scaled root,
 * it inflates a frame layout into that root and returns the frame as the container for the pages.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;

public class LoginSignupFragment extends WizardContainerFragment {
	private FrameLayout container;

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout root, Bundle savedInstanceState) {
		// Inflated with attachToRoot false and then added explicitly, so the inflated FrameLayout
		// itself is kept and returned by getWizardContainer.
		container = (FrameLayout)inflater.inflate(
				R.layout.fragment_login_signup_root, root, false);
		root.addView(container);
	}

	@Override
	protected ViewGroup getWizardContainer() {
		return container;
	}
}
