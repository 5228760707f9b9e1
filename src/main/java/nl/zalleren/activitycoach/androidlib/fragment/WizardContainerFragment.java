/*
 * Hosts several wizard pages, each a WizardPageView child of the root view that holds one child
 * WizardFragment found by tag. The visible page is the active page. openWizardPage hides the old
 * page and shows the new one, calling the close and open hooks on both fragments. The active
 * page's view id is saved with the instance state and reopened on restore. Resume and pause of the
 * active sub-fragment are logged by hand from this container instead of by each fragment.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.androidlib.view.WizardPageView;

/**
 * Display multiple <code>WizardFragment</code> root views in the same
 * container fragment.
 */
public class WizardContainerFragment extends ActivityCoachFragment {
	/**
	 * Bundle key for the active page's view id, prefixed with the class name so it does not clash
	 * with keys of other classes.
	 */
	private static final String STATE_KEY_ACTIVE_FRAME =
			WizardContainerFragment.class.getName() + "_activeFrame";

	@Override
	protected boolean isLogResumePause() {
		// Wizard sub-page log resumes/pauses are handled manually
		return false;
	}

	@Override
	protected void onStartPostInit() {
		super.onStartPostInit();
		// Initialize all WizardFragment instances
		List<WizardPageView> wizardPages = getWizardPages();
		FragmentManager fm = getChildFragmentManager();
		for (WizardPageView page : wizardPages) {
			// After recreation the child fragment manager may already hold the fragment under this
			// tag, so a new one is created only when none is found, which avoids duplicates.
			Fragment fragment = fm.findFragmentByTag(page.getFragmentTag());
			if (fragment == null) {
				FragmentTransaction ft = fm.beginTransaction();
				fragment = ActivityCoachFragment.newInstance(
						page.getFragmentClass());
				ft.replace(page.getId(), fragment, page.getFragmentTag());
				// commitNow attaches the fragment at once, so tag lookups made right after this
				// loop can find it.
				ft.commitNow();
			}
			page.setContainerFragment(this);
		}
	}

	@Override
	public void onViewStateRestoredPostInit(Bundle savedInstanceState) {
		super.onViewStateRestoredPostInit(savedInstanceState);
		// Stays null when nothing was saved; the layout's own visibility then decides the active
		// page.
		Integer activeFrame = null;
		if (savedInstanceState != null &&
				savedInstanceState.containsKey(STATE_KEY_ACTIVE_FRAME)) {
			activeFrame = savedInstanceState.getInt(STATE_KEY_ACTIVE_FRAME);
		}
		if (activeFrame != null) {
			openWizardPage(activeFrame);
		}
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();
		logResumeActiveWizardPage();
	}

	@Override
	public void onPause() {
		// The pause is logged before super.onPause runs.
		logPauseActiveWizardPage();
		super.onPause();
	}

	private void logResumeActiveWizardPage() {
		WizardPageView wizardPageView = getActiveWizardPage();
		if (wizardPageView == null) return;
		WizardFragment activeFragment =
				findWizardFragment(wizardPageView.getFragmentTag());
		if (activeFragment == null) return;
		UserInteractionLogger.getInstance().logResumeFragment(
				activeFragment.getClass());
	}

	private void logPauseActiveWizardPage() {
		WizardPageView wizardPageView = getActiveWizardPage();
		if (wizardPageView == null) return;
		WizardFragment activeFragment =
				findWizardFragment(wizardPageView.getFragmentTag());
		if (activeFragment == null) return;
		UserInteractionLogger.getInstance().logPauseFragment(
				activeFragment.getClass());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ViewGroup activePage = getActiveWizardPage();
		if (activePage != null) {
			outState.putInt(STATE_KEY_ACTIVE_FRAME, activePage.getId());
		}
	}

	/**
	 * Returns the first visible page in child order, or null if none is visible.
	 */
	private WizardPageView getActiveWizardPage() {
		List<WizardPageView> wizardPages = getWizardPages();
		for (WizardPageView page : wizardPages) {
			if (page.getVisibility() == View.VISIBLE) {
				return page;
			}
		}
		return null;
	}

	protected ViewGroup getWizardContainer() {
		return (ViewGroup)getView();
	}

	/**
	 * Only direct children of the root view are scanned, so a WizardPageView nested deeper is
	 * never found.
	 */
	private List<WizardPageView> getWizardPages() {
		List<WizardPageView> pages = new ArrayList<>();
		ViewGroup container = getWizardContainer();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof WizardPageView) {
				pages.add((WizardPageView)child);
			}
		}
		return pages;
	}

	/**
	 * Returns the <code>WizardPageView</code> with the specified ID, or null
	 * if no such view exists.
	 *
	 * @param viewId the view ID
	 * @return the <code>WizardPageView</code> instance, or null if not found
	 */
	public WizardPageView findWizardPage(int viewId) {
		List<WizardPageView> pages = getWizardPages();
		for (WizardPageView page : pages) {
			if (page.getId() == viewId) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Returns the <code>WizardFragment</code> with the specified view ID, or
	 * null if no such fragment exists.
	 *
	 * @param viewId the view ID
	 * @return the <code>WizardFragment</code>, or null if not found
	 */
	public WizardFragment findWizardFragment(int viewId) {
		WizardPageView page = findWizardPage(viewId);
		if (page == null) return null;
		return findWizardFragment(page.getFragmentTag());
	}

	/**
	 * The cast requires every page tag to name a WizardFragment.
	 */
	private WizardFragment findWizardFragment(String tag) {
		FragmentManager fm = getChildFragmentManager();
		return (WizardFragment)fm.findFragmentByTag(tag);
	}

	/**
	 * Open the wizard page with the specified view ID. Closes all other
	 * wizard pages in this container.
	 *
	 * @param viewId the view ID
	 */
	public void openWizardPage(int viewId) {
		// An unknown view id, or the page that is already active, makes this a no-op.
		WizardPageView newViewFragment = findWizardPage(viewId);
		WizardPageView oldViewFragment = getActiveWizardPage();
		if (newViewFragment == null || newViewFragment == oldViewFragment) {
			return;
		}
		if (oldViewFragment != null) {
			WizardFragment oldFragment =
					findWizardFragment(oldViewFragment.getFragmentTag());
			// The close hook runs while the old page is still visible.
			oldFragment.onWizardPageClose();
			// Logging happens only while resumed, because onResumePostInit and onPause log the
			// active page otherwise, and logging here too would record it twice.
			if (isResumed()) {
				UserInteractionLogger.getInstance().logPauseFragment(
						oldFragment.getClass());
			}
			oldViewFragment.setVisibility(View.GONE);
		}
		newViewFragment.setVisibility(View.VISIBLE);
		WizardFragment fragment =
				findWizardFragment(newViewFragment.getFragmentTag());
		if (isResumed()) {
			UserInteractionLogger.getInstance().logResumeFragment(
					fragment.getClass());
		}
		fragment.onWizardPageOpen();
	}
}
