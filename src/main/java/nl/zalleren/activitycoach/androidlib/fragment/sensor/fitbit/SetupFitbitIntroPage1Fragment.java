/*
 * First page of the Fitbit setup wizard. It fills the title, intro and first-step texts through
 * I18n and wires three controls. The top back arrow and the bottom back button both leave the
 * wizard by popping the menu fragment's child back stack, and next moves to the second intro page.
 * Unlike the later pages it has no handleBackKey override, so the hardware back key keeps
 * WizardFragment's default handling.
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

public class SetupFitbitIntroPage1Fragment extends WizardFragment {
    @Override
    protected int getWizardPageViewId() {
        // This frame id is what SetupFitbitIntroPage2Fragment passes to openWizardPage to come
        // back here.
        return R.id.frame_setup_fitbit_intro1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_sensor_fitbit_setup_intro_page1, container,
                false);
        Context context = getContext();

        TextView titleText = view.findViewById(R.id.title);
        // Every text is looked up by key in the fragment's context, so translations come from I18n
        // rather than from the layout.
        titleText.setText(I18n.t(context, "setup_fitbit"));

        TextView introText = view.findViewById(R.id.intro);
        introText.setText(I18n.t(context, "setup_fitbit_intro"));

        TextView step1Text = view.findViewById(R.id.step1);
        step1Text.setText(I18n.t(context, "setup_fitbit_intro_step1"));

        // The top arrow calls performBackClick directly, while the bottom buttons go through
        // postClickHandler.
        view.findViewById(R.id.top_back).
                setOnClickListener(view1 -> performBackClick());

        Button backButton = view.findViewById(R.id.back);
        backButton.setText(I18n.t(context, "back__general"));
        backButton.setOnClickListener(view1 -> onBackClick());

        Button nextButton = view.findViewById(R.id.next);
        nextButton.setText(I18n.t(context, "next"));
        nextButton.setOnClickListener(view1 -> onNextClick());

        return view;
    }

    private void onBackClick() {
        postClickHandler(this::performBackClick);
    }

    private void performBackClick() {
        // The cast requires the host activity to be MainActivity. As this is the first page there
        // is no earlier page to open, so the pop removes the whole setup wizard.
        MainActivity activity = (MainActivity)getActivity();
        activity.getMenuFragment().getChildFragmentManager().popBackStack();
    }

    private void onNextClick() {
        postClickHandler(this::performNextClick);
    }

    private void performNextClick() {
        // Advances to SetupFitbitIntroPage2Fragment's frame.
        openWizardPage(R.id.frame_setup_fitbit_intro2);
    }
}
