package nl.zalleren.activitycoach.androidlib.fragment;

import androidx.fragment.app.DialogFragment;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;

/**
 * Base class for dialog fragments in the app. Like {@link ActivityCoachFragment}, it logs the
 * resume and pause of the dialog as user interaction.
 */
public abstract class ActivityCoachDialogFragment extends DialogFragment {

	@Override
	public void onResume() {
		super.onResume();
		UserInteractionLogger interactionLogger =
				AppComponents.get(UserInteractionLogger.class);
		interactionLogger.logResumeFragment(getClass());
	}

	@Override
	public void onPause() {
		UserInteractionLogger interactionLogger =
				AppComponents.get(UserInteractionLogger.class);
		interactionLogger.logPauseFragment(getClass());
		super.onPause();
	}
}
