/*
 * Second intro page of the Fitbit setup wizard. It shows the same title and intro texts as the
 * first page, plus the second-step text. The bottom back button returns to the first intro page
 * and next opens the license page, while the top arrow leaves the wizard by popping the menu
 * fragment's child back stack. handleBackKey makes the hardware back key act like the bottom back
 * button, but only while this page is the one shown.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.fitbit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class SetupFitbitIntroPage2Fragment extends WizardFragment {
    @Override
    protected int getWizardPageViewId() {
        // Matches the id that the first intro page and the license page open to reach this page.
        return R.id.frame_setup_fitbit_intro2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_sensor_fitbit_setup_intro_page2, container,
                false);
        Context context = getContext();

        TextView titleText = view.findViewById(R.id.title);
        titleText.setText(I18n.t(context, "setup_fitbit"));

        TextView introText = view.findViewById(R.id.intro);
        introText.setText(I18n.t(context, "setup_fitbit_intro"));

        TextView step2Text = view.findViewById(R.id.step2);
        step2Text.setText(I18n.t(context, "setup_fitbit_intro_step2"));

        // Unlike the bottom back button, the top arrow exits the whole wizard instead of stepping
        // back one page.
        view.findViewById(R.id.top_back).
                setOnClickListener(view1 -> performTopBackClick());

        Button backButton = view.findViewById(R.id.back);
        backButton.setText(I18n.t(context, "back__general"));
        backButton.setOnClickListener(view1 -> onBackClick());

        Button nextButton = view.findViewById(R.id.next);
        nextButton.setText(I18n.t(context, "next"));
        nextButton.setOnClickListener(view1 -> onNextClick());

        return view;
    }

    @Override
    public boolean handleBackKey() {
        // This fragment is only one of the wizard's frames, so it reports the key as unhandled
        // while another page is visible.
        if (!isWizardPageVisible()) return false;
        // Called directly, not posted through postClickHandler as the button path is.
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
        // Steps back one page rather than leaving the wizard.
        openWizardPage(R.id.frame_setup_fitbit_intro1);
    }

    private void onNextClick() {
        postClickHandler(this::performNextClick);
    }

    private void performNextClick() {
        // The license page must be agreed to before the redirect page can be reached.
        openWizardPage(R.id.frame_setup_fitbit_license);
    }
}
