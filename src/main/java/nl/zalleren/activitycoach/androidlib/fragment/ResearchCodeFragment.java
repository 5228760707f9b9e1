/*
 * Hosts the research-code wizard pages. On every resume, if the app config lists exactly one
 * project, it opens the auto-select page instead of leaving the user on code input.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;

/**
 * Wizard container which allows you to input a research code to join a
 * research project.
 */
public class ResearchCodeFragment extends WizardContainerFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_research_code, container,
				false);
	}

	@Override
	public void onResume() {
		super.onResume();

		MobileAppConfig appConfig = MobileAppConfig.getInstance();
		if (appConfig.getProjects() != null &&
				appConfig.getProjects().size() == 1) {
			// This runs on each resume, so returning to this fragment opens the auto-select page
			// again.
			openWizardPage(R.id.frame_autoselect);
		}
	}

}
