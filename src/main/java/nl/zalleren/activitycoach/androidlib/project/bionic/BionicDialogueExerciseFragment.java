/*
 * Runs a Bionic dialogue inside the exercises screen. Closing the dialogue hands control back to
 * the BionicExercisesFragment found in the main fragment. The generic actions "go_home" and
 * "start_exercise" either leave for the home screen or ask that fragment to start an exercise; any
 * other value is ignored.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import androidx.fragment.app.FragmentManager;

import eu.woolplatform.wool.model.protocol.DialogueAction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;

public class BionicDialogueExerciseFragment extends BionicDialogueFragment {
	public BionicDialogueExerciseFragment() {
	}

	public BionicDialogueExerciseFragment(String dialogueId) {
		super(dialogueId);
	}

	private BionicExercisesFragment getBionicExercisesFragment() {
		MainFragment mainFragment = ((MainActivity)getActivity()).getMainFragment();
		return mainFragment.findFragmentForClass(BionicExercisesFragment.class);
	}

	@Override
	protected void closeDialogue() {
		BionicExercisesFragment fragment = getBionicExercisesFragment();
		fragment.onCloseDialogue();
	}

	@Override
	protected void executeGenericAction(DialogueAction action) {
		// Action values are matched without regard to case.
		if (action.getValue().equalsIgnoreCase("go_home")) {
			executeGoHome();
		} else if (action.getValue().equalsIgnoreCase("start_exercise")) {
			executeStartExercise();
		}
	}

	private void executeGoHome() {
		MainFragment mainFragment = ((MainActivity)getActivity()).getMainFragment();
		// The home fragment closes its widget first. Popping with POP_BACK_STACK_INCLUSIVE then
		// removes the "home" entry and every entry above it.
		mainFragment.findFragmentForClass(BaseHomeFragment.class).onCloseWidget();
		mainFragment.getChildFragmentManager().popBackStack("home",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void executeStartExercise() {
		BionicExercisesFragment fragment = getBionicExercisesFragment();
		fragment.requestStartExercise();
	}
}
