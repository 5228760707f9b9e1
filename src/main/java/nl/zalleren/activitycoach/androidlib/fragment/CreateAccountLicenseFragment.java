/*
 * Shows the sign-up terms and conditions as an HTML asset in a WebView, choosing the file variant
 * that matches the device locale through I18nResourceFinder. The back arrow, the back text button
 * and the hardware back key (while this page is visible) all return to the password page.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import eu.woolplatform.utils.i18n.I18nResourceFinder;

import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AssetResourceLocator;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class CreateAccountLicenseFragment extends WizardFragment {
	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_create_account_license;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_account_license,
				container, false);
		Context context = getContext();

		// Terms and conditions
		TextView headerTitle = view.findViewById(
				R.id.frame_create_account_license_header);
		headerTitle.setText(I18n.t(context, "terms_and_conditions"));

		// License text
		WebView licenseWebView = view.findViewById(R.id.license);

		// Transparent background
		licenseWebView.setBackgroundColor(0);

		I18nResourceFinder licenseFinder =
				new I18nResourceFinder("license/license");
		licenseFinder.setExtension("html");
		licenseFinder.setUserLocale(Locale.getDefault());
		licenseFinder.setResourceLocator(
				new AssetResourceLocator(getContext()));
		licenseFinder.find();
		licenseWebView.loadUrl("file:///android_asset/" + licenseFinder.getName());

		// Back link
		view.findViewById(R.id.frame_create_account_license_back)
				.setOnClickListener((v) -> onBackClick());

		// Back text
		Button backText = view.findViewById(
				R.id.frame_create_account_license_back_text);
		backText.setText(I18n.t(context, "back__general"));
		backText.setOnClickListener((v) -> onBackTextClick());

		return view;
	}

	@Override
	public boolean handleBackKey() {
		// Returns false while hidden so another page can take the key; otherwise it goes back and
		// consumes the key.
		if (!isWizardPageVisible()) return false;
		onBackClick();
		return true;
	}

	private void onBackTextClick() {
		// The text button goes through postClickHandler while the arrow calls onBackClick
		// directly; both end on the password page.
		postClickHandler(this::onBackClick);
	}

	private void onBackClick() {
		openWizardPage(R.id.frame_create_account_password);
	}
}
