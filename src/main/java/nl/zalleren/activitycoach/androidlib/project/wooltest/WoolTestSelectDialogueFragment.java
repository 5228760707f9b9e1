/*
 * Lets the user pick one dialogue for a chosen language and then moves on to mode selection. The
 * language arrives in the fragment arguments, and the dialogue names come from the WOOL service
 * config in ACWoolState. Each name becomes a row whose click or radio check marks only that row,
 * stores the name and enables OK. OK opens WoolTestSelectModeFragment with the language and
 * dialogue, and back returns to the language screen. Both transitions first call
 * removeChildFragments with a filter that is false only for WoolTestFragment, then replace the
 * WOOL test container.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;

/**
 * The fragment that allows the user to select which dialogue they want to test.
 * After selecting the user clicks on the OK button to continue to the next
 * screen.
 *
 */
public class WoolTestSelectDialogueFragment extends ActivityCoachFragment {
	private static final String ARG_LANGUAGE = "language";

	private String language;
	/**
	 * Null until a row is picked; onDialogueClick sets it, and it is read when OK is handled.
	 */
	private String dialogue;
	private LinearLayout dlgContainer;
	private Button okButton;
	/**
	 * Every row added in onCreateView, scanned on each click so that exactly one radio button
	 * stays checked.
	 */
	private List<View> dialogueViews = new ArrayList<>();

	/**
	 * Empty constructor for when the Android OS needs to recreate the
	 * fragment.
	 */
	public WoolTestSelectDialogueFragment() {
	}

	/**
	 * Constructs a new <code>WoolTestSelectDialogueFragment</code> object with
	 * the specified language.
	 *
	 * @param language the language
	 */
	public WoolTestSelectDialogueFragment(String language) {
		// Storing the language in the arguments lets a recreated instance, built through the empty
		// constructor, still find it in onCreateView.
		Bundle args = new Bundle();
		args.putString(ARG_LANGUAGE, language);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Context context = getContext();
		View view = inflater.inflate(R.layout.fragment_wooltest_selectdialogue,
				container, false);

		Bundle args = getArguments();
		// A missing argument throws, since the language is needed for the mode screen.
		if (args == null || !args.containsKey(ARG_LANGUAGE)) {
			throw new RuntimeException(String.format("Argument \"%s\" " +
					"must be defined", ARG_LANGUAGE));
		}
		this.language = args.getString(ARG_LANGUAGE);

		view.findViewById(R.id.back).setOnClickListener(event ->
				handleBackKey());

		// Set the header
		((TextView)view.findViewById(R.id.header)).setText(I18n.t(context,
				"project_wooltest_select_dialogue"));

		// Create clickable radio items for all dialogues
		dlgContainer = view.findViewById(R.id.dialogue_container);
		WoolTestServiceManagerConfig serviceConfig =
				(WoolTestServiceManagerConfig)ACWoolState.getServiceConfig();
		for (String name : serviceConfig.getDialogues()) {
			View item = createDialogueView(name);
			dlgContainer.addView(item);
			dialogueViews.add(item);
		}

		// Set the OK button
		okButton = view.findViewById(R.id.button);
		okButton.setText(I18n.t(context, "ok"));
		okButton.setOnClickListener(event -> onOkClick());

		return view;
	}

	private View createDialogueView(String name) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View item = inflater.inflate(R.layout.view_wooltest_dialogue_radio,
				dlgContainer, false);
		// Called when the user clicks on the whole view
		item.setOnClickListener(event -> onDialogueClick(item, name));

		// Called when the user clicks on the radio button
		RadioButton radio = item.findViewById(R.id.radio);
		// Checking a radio calls onDialogueClick, whose setChecked(true) on the same radio causes
		// no further change event, so the nested call ends there; radios unchecked by the loop
		// report false and are ignored.
		radio.setOnCheckedChangeListener((button, isChecked) -> {
			if (isChecked) onDialogueClick(item, name);
		});

		// Set the dialogue name
		TextView nameView = item.findViewById(R.id.label);
		nameView.setText(name);

		return item;
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		FragmentManager fm = mainFragment.getChildFragmentManager();
		removeChildFragments(mainFragment, true,
				fragment -> fragment.getClass() != WoolTestFragment.class);
		FragmentTransaction transaction = fm.beginTransaction();
		WoolTestSelectLanguageFragment fragment =
				new WoolTestSelectLanguageFragment();
		transaction.replace(R.id.wooltest_fragment_container, fragment);
		transaction.commit();
		return true;
	}

	private void onDialogueClick(View clickedView, String dialogue) {
		for (View item : dialogueViews) {
			RadioButton button = item.findViewById(R.id.radio);
			// The clicked row is checked and every other row unchecked, which gives radio-group
			// behaviour across rows that were inflated separately.
			button.setChecked(item == clickedView);
			button.invalidate();
		}
		this.dialogue = dialogue;
		// OK becomes enabled here, once a dialogue has been chosen.
		okButton.setEnabled(true);
	}

	private void onOkClick() {
		postClickHandler(this::performOkClick);
	}

	private void performOkClick() {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		FragmentManager fm = mainFragment.getChildFragmentManager();
		removeChildFragments(mainFragment, true,
				(fragment) -> fragment.getClass() !=
						WoolTestFragment.class);
		FragmentTransaction transaction = fm.beginTransaction();
		WoolTestSelectModeFragment fragment =
				new WoolTestSelectModeFragment(language, dialogue);
		transaction.replace(R.id.wooltest_fragment_container, fragment);
		transaction.commit();
	}
}
