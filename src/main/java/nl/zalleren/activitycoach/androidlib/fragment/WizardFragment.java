package nl.zalleren.activitycoach.androidlib.fragment;

import android.view.View;

import nl.zalleren.activitycoach.androidlib.view.WizardPageView;

/**
 * A fragment without its own layout that is a source of view resources from
 * its parent fragment.
 */
public abstract class WizardFragment extends ActivityCoachFragment {
	/**
	 * Returns the view source, which is the view in the parent view with the
	 * <code>viewId</code> given by
	 * {@link #getWizardPageViewId()}.
	 *
	 * @return the view source, or null
	 */
	public WizardPageView getWizardPageView() {
		// The page view is found by ID in the parent fragment's view, so the parent fragment and
		// its view must exist.
		return (WizardPageView)getParentFragment().getView().findViewById(
				getWizardPageViewId());
	}

	/**
	 * Returns whether this <code>WizardFragment</code> is visible.
	 *
	 * @return whether this <code>WizardFragment</code> is visible
	 * @see #getWizardPageView()
	 */
	public boolean isWizardPageVisible() {
		// Visibility is taken from the page view, because this fragment has no layout of its own.
		return getWizardPageView().getVisibility() == View.VISIBLE;
	}

	/**
	 * Hook method that is called when this wizard page is opened. Does
	 * nothing by default.
	 */
	protected void onWizardPageOpen() {}

	/**
	 * Hook method that is called before this wizard page is closed. Does
	 * nothing by default.
	 */
	protected void onWizardPageClose() {}

	/**
	 * Returns the viewId of the root view of this <code>WizardFragment</code>.
	 * @return the viewId of the root view of this <code>WizardFragment</code>
	 */
	protected abstract int getWizardPageViewId();

	/**
	 * Open the wizard page with the specified view ID. Closes all other
	 * wizard pages in this container.
	 *
	 * @param viewId the view ID
	 */
	public void openWizardPage(int viewId) {
		// Delegates to the page view, which reaches the container fragment set in onStartPostInit.
		getWizardPageView().openWizardPage(viewId);
	}

	/**
	 * Returns the <code>WizardFragment</code> with the specified view ID. If
	 * no such fragment exists, returns null.
	 *
	 * @param viewId the view ID
	 * @return the <code>WizardFragment</code>, or null if not found
	 */
	public WizardFragment findWizardFragment(int viewId) {
		return getWizardPageView().findWizardFragment(viewId);
	}

	@Override
	protected boolean isLogResumePause() {
		// Wizard sub-page log resumes/pauses are handled manually by the
		// container fragment
		return false;
	}
}
