/*
 * Hosts one page of a wizard: it records which WizardFragment subclass and tag belong to the page,
 * either read from XML attributes when the view is inflated or set in code, and forwards page
 * navigation and fragment lookup to a WizardContainerFragment. The container fragment has to be
 * set with setContainerFragment before openWizardPage or findWizardFragment is called, because
 * both dereference it directly.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardContainerFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;

/**
 * A page in a wizard, linked to a wizard fragment class and tag.
 */
public class WizardPageView extends FrameLayout {
	private Class<? extends WizardFragment> fragmentClass = null;
	private String fragmentTag = null;
	private WizardContainerFragment containerFragment = null;

	public WizardPageView(Context context) {
		super(context);
		init(context, null);
	}

	public WizardPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public WizardPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Views created in code pass null attrs, so both fields then stay null until their setters are
	 * called.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.WizardPageView, 0, 0);
			String fragmentClassStr = a.getString(
					R.styleable.WizardPageView_fragmentClass);
			if (fragmentClassStr != null) {
				try {
					// The attribute must hold a fully qualified class name; asSubclass throws
					// ClassCastException if the class is not a WizardFragment.
					Class<?> clazz = Class.forName(fragmentClassStr);
					fragmentClass = clazz.asSubclass(WizardFragment.class);
				} catch (ClassNotFoundException e) {
					// A missing class is rethrown unchecked, so inflating the layout fails instead
					// of leaving a page with no fragment class.
					throw new RuntimeException("Fragment class not found: " +
							fragmentClassStr + ": " + e.getMessage(), e);
				}
			}
			fragmentTag = a.getString(R.styleable.WizardPageView_fragmentTag);
			// The TypedArray is recycled only after both attributes are read.
			a.recycle();
		}
	}

	public WizardContainerFragment getContainerFragment() {
		return containerFragment;
	}

	public void setContainerFragment(WizardContainerFragment containerFragment) {
		this.containerFragment = containerFragment;
	}

	public Class<? extends WizardFragment> getFragmentClass() {
		return fragmentClass;
	}
	
	public void setFragmentClass(Class<? extends WizardFragment> fragmentClass) {
		this.fragmentClass = fragmentClass;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	public void setFragmentTag(String fragmentTag) {
		this.fragmentTag = fragmentTag;
	}

	public void openWizardPage(int pageIndex) {
		containerFragment.openWizardPage(pageIndex);
	}

	public WizardFragment findWizardFragment(int pageIndex) {
		return containerFragment.findWizardFragment(pageIndex);
	}
}
