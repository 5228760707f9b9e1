/*
 * Screen for testing one dialogue in a chosen language, in one of two modes. PLAY_DIALOGUE runs
 * the dialogue normally through the ACWoolFragment superclass. The other mode expands the dialogue
 * definition with WoolTestDialogueNodeExpander into a flat list of node variants. The user then
 * steps through those variants with previous and next buttons, and each variant is shown without
 * dialogue state. Arguments arrive in a Bundle, are parsed in onCreateView, and the first onResume
 * starts the dialogue. Back or close swaps this screen for the mode selection screen.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolDialogueDescription;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.protocol.DialogueAction;
import eu.woolplatform.wool.model.protocol.DialogueMessage;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDialogueScreenView;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.wool.agent.userservice.UserService;

public class WoolTestDialogueFragment extends ACWoolFragment {
	private static final String ARG_LANGUAGE = "language";
	private static final String ARG_DIALOGUE = "dialogue";
	private static final String ARG_TEST_MODE = "testMode";

	/**
	 * Parsed from the arguments in onCreateView; testMode stays null when onCreateView returns
	 * early, which stops onResume from starting anything.
	 */
	private String language;
	private String dialogue;
	private WoolTestMode testMode;
	private boolean isFirstResume = true;
	/**
	 * The expanded variants being browsed, and the position of the one on screen.
	 */
	private List<WoolNode> browseDialogueNodes = new ArrayList<>();
	private int browseDialogueNodeIndex = 0;
	private ACWoolDialogueScreenView dialogueScreen;
	private LinearLayout replyContainer;
	private TextView nodeTitleView;
	private View prevButton;
	private View nextButton;

	/**
	 * Used by the framework when it recreates the fragment; the values then come from the saved
	 * arguments.
	 */
	public WoolTestDialogueFragment() {
	}

	/**
	 * Stores the values as arguments rather than in fields, so they survive recreation through the
	 * no-argument constructor. The mode is stored as its string form and parsed back with valueOf.
	 */
	public WoolTestDialogueFragment(String language, String dialogue, WoolTestMode testMode) {
		Bundle args = new Bundle();
		args.putString(ARG_LANGUAGE, language);
		args.putString(ARG_DIALOGUE, dialogue);
		args.putString(ARG_TEST_MODE, testMode.toString());
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wooltest_dialogue, container, false);
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return view;

		Resources resources = getResources();

		// Get arguments
		Bundle args = getArguments();
		// All three arguments are required; a missing one fails immediately rather than later
		// during the dialogue.
		if (args == null || !args.containsKey(ARG_LANGUAGE) ||
				!args.containsKey(ARG_DIALOGUE) || !args.containsKey(ARG_TEST_MODE)) {
			throw new RuntimeException(String.format("Arguments \"%s\", \"%s\" and " +
							"\"%s\" must be defined", ARG_LANGUAGE, ARG_DIALOGUE,
					ARG_TEST_MODE));
		}
		language = args.getString(ARG_LANGUAGE);
		dialogue = args.getString(ARG_DIALOGUE);
		testMode = WoolTestMode.valueOf(args.getString(ARG_TEST_MODE));

		View scroller = view.findViewById(R.id.scroller);
		WoolTestDialogueScreenContainer screenContainer = view
				.findViewById(R.id.screen_container);
		screenContainer.setParent(scroller);

		dialogueScreen = view.findViewById(R.id.dialogue_screen);
		dialogueScreen.setAgentImage(ResourcesCompat.getDrawable(resources,
				R.drawable.project_smartwork_agent_dialogue, null));
		dialogueScreen.getStatementView().setScaledDownTextColor(
				resources.getColor(R.color.text_error));
		replyContainer = dialogueScreen.getReplyContainer();

		nodeTitleView = view.findViewById(R.id.node_title);

		prevButton = view.findViewById(R.id.button_prev);
		prevButton.setOnClickListener(v -> onPrevNodeClick());
		nextButton = view.findViewById(R.id.button_next);
		nextButton.setOnClickListener(v -> onNextNodeClick());
		// Closing behaves exactly like the back key.
		view.findViewById(R.id.button_close).setOnClickListener(v -> handleBackKey());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Starts the dialogue at most once per fragment instance, and only after onCreateView has
		// parsed a mode.
		if (isFirstResume && testMode != null) {
			startDialogue();
			isFirstResume = false;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainFragment mainFragment = ((MainActivity)getActivity()).getMainFragment();
		// The predicate is true for every child except a WoolTestFragment.
		removeChildFragments(mainFragment, true, child ->
				child.getClass() != WoolTestFragment.class);

		FragmentTransaction trans = mainFragment.getChildFragmentManager().beginTransaction();
		// Returns to mode selection for the same language and dialogue, so a different mode can be
		// picked.
		Fragment newFragment = new WoolTestSelectModeFragment(language, dialogue);
		trans.replace(R.id.wooltest_fragment_container, newFragment);
		trans.commit();

		// Reports the back key as handled, so it does not propagate further.
		return true;
	}

	@Override
	protected void executeAction(DialogueAction action, ActionMoment moment) {
	}

	@Override
	protected void showAgentName(String name) {
		dialogueScreen.setAgentName(name);
	}

	@Override
	protected void showStatementText(CharSequence statement) {
		dialogueScreen.setStatement(statement);
	}

	@Override
	protected void showNode(WoolNode dialogueNode, DialogueMessage message,
			boolean clickable) {
		// Adds the current node's title to whatever the superclass displays, so each browsed
		// variant is labeled with its combined title.
		super.showNode(dialogueNode, message, clickable);

		nodeTitleView.setText(dialogueNode.getTitle());
		nodeTitleView.invalidate();
	}

	@Override
	protected LinearLayout getReplyContainer() {
		return replyContainer;
	}

	@Override
	protected Button createAutoForwardReplyButton(LayoutInflater inflater) {
		return (Button)inflater.inflate(R.layout.wool_view_reply_button,
				replyContainer, false);
	}

	@Override
	protected Button createReplyButton(LayoutInflater inflater) {
		return (Button)inflater.inflate(R.layout.wool_view_reply_button,
				replyContainer, false);
	}

	@Override
	protected InputReplyViews createInputReplyViews(LayoutInflater inflater) {
		Context context = getContext();
		InputReplyViews views = new InputReplyViews();
		View view = inflater.inflate(R.layout.wool_view_input_reply, replyContainer,
				false);
		views.container = view;
		views.beforeTextView = view.findViewById(R.id.before_text);
		views.afterTextView = view.findViewById(R.id.after_text);
		// The layout holds a ScaledIconTextEdit wrapper, so the superclass gets its inner EditText
		// as the input field.
		ScaledIconTextEdit editText = view.findViewById(R.id.edit_text);
		editText.setHint(I18n.t(context, "wool_type_here"));
		views.editText = editText.getEditText();
		views.submitButton = view.findViewById(R.id.submit_button);
		return views;
	}

	@Override
	protected void closeDialogue() {
		// Ending the dialogue returns to mode selection, as the back key does.
		handleBackKey();
	}

	private void startDialogue() {
		// Any mode other than PLAY_DIALOGUE is treated as browsing.
		if (testMode == WoolTestMode.PLAY_DIALOGUE) {
			startDialogue(dialogue, null, language,
					new LoggedDialogueExtra(null, false));
		} else {
			WoolDialogue definition = getDialogueDefinition();
			browseDialogueNodes = WoolTestDialogueNodeExpander.expandNodes(definition);
			WoolNode node = browseDialogueNodes.get(0);
			browseDialogueNodeIndex = 0;
			// Browsing starts at variant 0, so previous is hidden, and next is shown only if a
			// second variant exists.
			prevButton.setVisibility(View.INVISIBLE);
			if (browseDialogueNodes.size() > 1) {
				nextButton.setVisibility(View.VISIBLE);
			} else {
				nextButton.setVisibility(View.INVISIBLE);
			}
			// Shows the first variant without running the dialogue's stored state, so each variant
			// appears independently.
			startStatelessDialogue(definition, node, language);
		}
	}

	private WoolDialogue getDialogueDefinition() {
		WoolDialogueDescription description =
				new WoolDialogueDescription(language, dialogue);
		UserService userService = ACWoolState.getUserService();
		try {
			return userService.getDialogueDefinition(description);
		} catch (WoolException ex) {
			// A definition that cannot be loaded is rethrown unchecked and stops the screen.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Keeps the invariant that previous is hidden exactly at index 0 and next is hidden exactly at
	 * the last index; moving back always makes next visible again.
	 */
	private void onPrevNodeClick() {
		if (browseDialogueNodeIndex == 0) return;
		browseDialogueNodeIndex--;
		if (browseDialogueNodeIndex == 0) {
			prevButton.setVisibility(View.INVISIBLE);
		}
		nextButton.setVisibility(View.VISIBLE);
		// The definition is fetched again from the user service on every step.
		WoolDialogue dialogue = getDialogueDefinition();
		WoolNode node = browseDialogueNodes.get(browseDialogueNodeIndex);
		executeWoolNodeStateless(dialogue, node);
	}

	private void onNextNodeClick() {
		// Mirror of onPrevNodeClick. For example, with 3 variants, going from index 1 to 2 hides
		// next and shows previous.
		if (browseDialogueNodeIndex >= browseDialogueNodes.size()-1) return;
		browseDialogueNodeIndex++;
		if (browseDialogueNodeIndex == browseDialogueNodes.size()-1) {
			nextButton.setVisibility(View.INVISIBLE);
		}
		prevButton.setVisibility(View.VISIBLE);
		WoolDialogue dialogue = getDialogueDefinition();
		WoolNode node = browseDialogueNodes.get(browseDialogueNodeIndex);
		executeWoolNodeStateless(dialogue, node);
	}
}
