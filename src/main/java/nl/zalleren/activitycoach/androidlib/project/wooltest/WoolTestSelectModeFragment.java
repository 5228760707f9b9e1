/*
 * Shows a screen where the user picks how to run one dialogue in one language, then puts the
 * matching next screen into the WOOL test container. The language and dialogue arrive as fragment
 * arguments. onCreateView reads them into fields, and they are passed on to whichever fragment
 * replaces this one. The back button and the back key both go to handleBackKey, which returns to
 * dialogue selection for the same language. Each mode button posts performModeClick, which opens
 * the dialogue fragment in the chosen mode. Both paths first run removeChildFragments on the main
 * fragment, excluding WoolTestFragment instances, and then replace the container.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;

public class WoolTestSelectModeFragment extends ActivityCoachFragment {
	private static final String ARG_LANGUAGE = "language";
	private static final String ARG_DIALOGUE = "dialogue";
	
	private String language;
	private String dialogue;

	/**
	 * The framework recreates the fragment through this empty constructor, so after recreation its
	 * state comes only from the restored arguments bundle.
	 */
	public WoolTestSelectModeFragment() {
	}

	/**
	 * The values are kept as arguments rather than fields, so they survive recreation through the
	 * empty constructor and are read back in onCreateView.
	 */
	public WoolTestSelectModeFragment(String language, String dialogue) {
		Bundle args = new Bundle();
		args.putString(ARG_LANGUAGE, language);
		args.putString(ARG_DIALOGUE, dialogue);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(
				R.layout.fragment_wooltest_selectmode, container, false);
		final Context context = getContext();
		// When the project main fragment is not visible, the bare layout is returned with no text
		// or listeners. In that case language and dialogue stay null.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return result;
		}

		Bundle args = getArguments();
		// Both keys must be present, or creation fails with an exception. A key stored with a null
		// value still passes this check.
		if (args == null || !args.containsKey(ARG_LANGUAGE) ||
				!args.containsKey(ARG_DIALOGUE)) {
			throw new RuntimeException(String.format(
					"Arguments \"%s\" and \"%s\" must be defined",
					ARG_LANGUAGE, ARG_DIALOGUE));
		}
		language = args.getString(ARG_LANGUAGE);
		dialogue = args.getString(ARG_DIALOGUE);
		
		result.findViewById(R.id.back).setOnClickListener(v -> handleBackKey());

		TextView headerText = (TextView)result.findViewById(R.id.header);
		headerText.setText(I18n.t(context, "project_wooltest_select_mode"));

		Button playDialogueButton = (Button)result.findViewById(
				R.id.mode_play_dialogue);
		playDialogueButton.setText(I18n.t(context,
				"project_wooltest_mode_play_dialogue"));
		playDialogueButton.setOnClickListener(v ->
				onModeClick(WoolTestMode.PLAY_DIALOGUE));

		Button browseNodesButton = (Button)result.findViewById(
				R.id.mode_browse_nodes);
		browseNodesButton.setText(I18n.t(context,
				"project_wooltest_mode_browse_nodes"));
		browseNodesButton.setOnClickListener(v ->
				onModeClick(WoolTestMode.BROWSE_NODES));
		
		return result;
	}

	@Override
	public boolean handleBackKey() {
		MainFragment fragment = ((MainActivity)getActivity()).getMainFragment();
		// The filter is true for every child fragment except WoolTestFragment instances, whose
		// container receives the replacement below.
		removeChildFragments(fragment, true, f -> {
			return (f.getClass() != WoolTestFragment.class);
		});
		FragmentManager fm = fragment.getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.wooltest_fragment_container,
				new WoolTestSelectDialogueFragment(language));
		transaction.commit();
		// Returning true reports the back key as handled here.
		return true;
	}

	/**
	 * The fragment switch is deferred through postClickHandler instead of running inside the click
	 * callback.
	 */
	private void onModeClick(WoolTestMode mode) {
		postClickHandler(() -> performModeClick(mode));
	}

	private void performModeClick(WoolTestMode mode) {
		MainFragment fragment = ((MainActivity)getActivity()).getMainFragment();
		removeChildFragments(fragment, true, f -> {
			return (f.getClass() != WoolTestFragment.class);
		});
		FragmentManager fm = fragment.getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Passes on the language and dialogue read in onCreateView, together with the chosen mode.
		WoolTestDialogueFragment f = new WoolTestDialogueFragment(language,
				dialogue, mode);
		transaction.replace(R.id.wooltest_fragment_container, f);
		transaction.commit();
	}
}
