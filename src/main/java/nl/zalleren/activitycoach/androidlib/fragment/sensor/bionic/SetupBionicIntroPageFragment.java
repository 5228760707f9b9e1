/*
 * The first page of the Bionic setup wizard. onCreateView fills the localized texts and wires two
 * sets of buttons. onActivityCreated then shows the settings set (top back arrow and back/next
 * row) or the main set (margin and next row), according to the parent's setup context. Next opens
 * the redirect page, and back leaves the wizard.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

/**
 * A wizard page that starts the Bionic setup. Shows a short text about the
 * process, a back button and a next button.
 */
public class SetupBionicIntroPageFragment extends WizardFragment {
	/**
	 * Filled in onCreateView and switched in onActivityCreated; each view is shown in just one
	 * context.
	 */
	private List<View> mainContextViews = new ArrayList<>();
	private List<View> settingsContextViews = new ArrayList<>();

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_setup_bionic_intro;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor_bionic_setup_intro,
				container, false);
		Context context = getContext();

		((TextView)view.findViewById(R.id.title))
				.setText(I18n.t(context, "project_bionic_setup_bionic_link"));

		((TextView)view.findViewById(R.id.intro))
				.setText(I18n.t(context,
						"project_bionic_setup_bionic_link_intro"));

		View topBackView = view.findViewById(R.id.top_back);
		// The top arrow calls performBackClick directly, while the back button goes through
		// postClickHandler.
		topBackView.setOnClickListener(v -> performBackClick());

		Button backButton = view.findViewById(R.id.back);
		backButton.setText(I18n.t(context, "back__general"));
		backButton.setOnClickListener(v -> onBackClick());

		// Both next buttons run the same action; only the group for the current context is
		// visible.
		Button settingsNextButton =
				view.findViewById(R.id.settings_context_next);
		settingsNextButton.setText(I18n.t(context, "next"));
		settingsNextButton.setOnClickListener(v -> onNextClick());

		Button mainNextButton = view.findViewById(R.id.main_context_next);
		mainNextButton.setText(I18n.t(context, "next"));
		mainNextButton.setOnClickListener(v -> onNextClick());

		settingsContextViews.add(topBackView);
		settingsContextViews.add(view.findViewById(R.id.settings_context_buttons));
		mainContextViews.add(view.findViewById(R.id.main_context_margin));
		mainContextViews.add(view.findViewById(R.id.main_context_buttons));

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The parent must be a SetupBionicFragment; its setup context is read from its arguments
		// in its onCreateView.
		SetupBionicFragment parentFragment =
				(SetupBionicFragment)getParentFragment();
		boolean isSettingsContext = (parentFragment.getSetupContext() ==
				SetupBionicFragment.SetupContext.SETTINGS);

		for (View view : settingsContextViews) {
			view.setVisibility(isSettingsContext ? View.VISIBLE : View.GONE);
		}
		for (View view : mainContextViews) {
			view.setVisibility(isSettingsContext ? View.GONE : View.VISIBLE);
		}
	}

	private void onBackClick() {
		postClickHandler(this::performBackClick);
	}

	private void performBackClick() {
		// Leaves the wizard by popping the menu fragment's child back stack; assumes the host is a
		// MainActivity.
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.getMenuFragment().getChildFragmentManager()
				.popBackStack();
	}

	private void onNextClick() {
		postClickHandler(this::performNextClick);
	}

	private void performNextClick() {
		// Moves on to the redirect page, which starts the linking.
		openWizardPage(R.id.frame_setup_bionic_redirect);
	}
}
