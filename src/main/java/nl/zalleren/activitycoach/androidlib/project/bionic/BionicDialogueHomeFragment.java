/*
 * Dialogue screen for the Bionic home flow; on close it passes its dialogue id to the
 * BionicFragment found in the main fragment.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;

public class BionicDialogueHomeFragment extends BionicDialogueFragment {
	public BionicDialogueHomeFragment() {
	}

	public BionicDialogueHomeFragment(String dialogueId) {
		super(dialogueId);
	}

	@Override
	protected void closeDialogue() {
		MainFragment mainFragment = ((MainActivity)getActivity()).getMainFragment();
		BionicFragment fragment = mainFragment.findFragmentForClass(BionicFragment.class);
		fragment.onCloseDialogue(getDialogueId());
	}
}
