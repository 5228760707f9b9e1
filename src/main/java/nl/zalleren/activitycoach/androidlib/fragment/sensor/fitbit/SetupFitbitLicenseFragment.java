/*
 * License page of the Fitbit setup wizard. It shows an intro text and loads a locale-specific HTML
 * license from the app assets into a WebView. Agree opens the redirect page, which is the only
 * forward path. The bottom back button and the hardware back key return to the second intro page,
 * and the top arrow leaves the wizard by popping the menu fragment's child back stack.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.fitbit;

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
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class SetupFitbitLicenseFragment extends WizardFragment {
    @Override
    protected int getWizardPageViewId() {
        return R.id.frame_setup_fitbit_license;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_sensor_fitbit_setup_license, container,
                false);
        Context context = getContext();

        TextView titleText = view.findViewById(R.id.title);
        titleText.setText(I18n.t(context, "setup_fitbit"));

        TextView introText = view.findViewById(R.id.license_intro);
        introText.setText(I18n.t(context, "setup_fitbit_license"));

        WebView licenseView = view.findViewById(R.id.license);
        // A fully transparent colour lets the layout's own background show behind the HTML page.
        licenseView.setBackgroundColor(0x00000000); // transparent
        // The finder looks for the base name "license/license" with the extension html, matched
        // against the device's default locale and searched through the app assets by
        // AssetResourceLocator. find must run before getName, which returns the resolved asset
        // path.
        I18nResourceFinder finder = new I18nResourceFinder("license/license");
        finder.setExtension("html");
        finder.setUserLocale(Locale.getDefault());
        finder.setResourceLocator(new AssetResourceLocator(getContext()));
        finder.find();
        licenseView.loadUrl("file:///android_asset/" + finder.getName());

        // The top arrow exits the wizard, whereas the bottom back button only goes back to the
        // previous page.
        view.findViewById(R.id.top_back).
                setOnClickListener(view1 -> performTopBackClick());

        Button backButton = view.findViewById(R.id.back);
        backButton.setText(I18n.t(context, "back__general"));
        backButton.setOnClickListener(view1 -> onBackClick());

        Button agreeButton = view.findViewById(R.id.agree);
        agreeButton.setText(I18n.t(context, "agree"));
        agreeButton.setOnClickListener(view1 -> onAgreeClick());

        return view;
    }

    @Override
    public boolean handleBackKey() {
        // The key is claimed only while this page is visible, so other wizard pages can take it
        // when they are shown.
        if (!isWizardPageVisible()) return false;
        performBackClick();
        return true;
    }

    private void performTopBackClick() {
        MainActivity activity = (MainActivity)getActivity();
        activity.getMenuFragment().getChildFragmentManager().popBackStack();
    }

    private void onBackClick() {
        postClickHandler(this::performBackClick);
    }

    private void performBackClick() {
        openWizardPage(R.id.frame_setup_fitbit_intro2);
    }

    private void onAgreeClick() {
        postClickHandler(this::performAgreeClick);
    }

    private void performAgreeClick() {
        // Agreeing moves on to the countdown page, which then opens the authorization URL.
        openWizardPage(R.id.frame_setup_fitbit_redirect);
    }
}
