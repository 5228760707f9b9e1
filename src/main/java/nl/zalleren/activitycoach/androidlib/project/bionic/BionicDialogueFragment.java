/*
 * Base screen for Bionic dialogues: it shows the agent's name, statements and reply controls
 * inside an ACWoolDialogueScreenView and starts the dialogue given by its id. The id travels in
 * the fragment arguments, is read in onCreateView and is used once in the first onResume. Both
 * steps are skipped while the project main fragment is not visible. Subclasses must implement
 * closeDialogue and may handle generic actions through executeGenericAction.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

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

import eu.woolplatform.wool.model.protocol.DialogueAction;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDialogueScreenView;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;

public abstract class BionicDialogueFragment extends ACWoolFragment {
	private static final String ARG_DIALOGUE_ID = "dialogueId";

	private String dialogueId;
	private ACWoolDialogueScreenView dialogueScreen;
	private LinearLayout replyContainer;
	/**
	 * Lets onResume start the dialogue only once for each fragment instance, not on every later
	 * resume.
	 */
	private boolean firstResume = true;

	public BionicDialogueFragment() {
	}

	public BionicDialogueFragment(String dialogueId) {
		// Storing the id in the arguments bundle keeps it when Android recreates the fragment
		// through the no-argument constructor.
		Bundle args = new Bundle();
		args.putString(ARG_DIALOGUE_ID, dialogueId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_bionic_dialogue,
				container, false);
		// When the main fragment is hidden, the bare layout is returned and dialogueId,
		// dialogueScreen and replyContainer stay null.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return result;

		dialogueId = getArguments().getString(ARG_DIALOGUE_ID);

		Resources resources = getResources();
		dialogueScreen = (ACWoolDialogueScreenView)result.findViewById(
				R.id.dialogue_screen);
		dialogueScreen.setAgentImage(ResourcesCompat.getDrawable(resources,
				R.drawable.project_bionic_agent_dialogue, null));
		replyContainer = dialogueScreen.getReplyContainer();

		return result;
	}

	protected String getDialogueId() {
		return dialogueId;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before the visibility check, so a first resume while hidden means
		// the dialogue is never started by this instance.
		if (!firstResume) return;
		firstResume = false;

		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return;

		// No dialogue is started when ACWoolState reports that initialisation failed.
		if (!ACWoolState.isInitFailed()) {
			startDialogue(dialogueId, null, null,
					new LoggedDialogueExtra(null, false));
		}
	}

	@Override
	protected void showAgentName(String name) {
		dialogueScreen.setAgentName(name);
	}

	@Override
	protected void showStatementText(CharSequence text) {
		dialogueScreen.setStatement(text);
	}

	@Override
	protected LinearLayout getReplyContainer() {
		return replyContainer;
	}

	@Override
	protected Button createAutoForwardReplyButton(LayoutInflater inflater) {
		// Inflating with replyContainer as parent but without attaching gives the button the
		// container's layout params and leaves adding it to the caller.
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

		InputReplyViews result = new InputReplyViews();
		// Inflated like the reply buttons: the container's layout params are used, but the view is
		// not attached.
		View container = inflater.inflate(R.layout.wool_view_input_reply,
				replyContainer, false);
		result.container = container;
		result.beforeTextView = (TextView)container.findViewById(
				R.id.before_text);
		result.afterTextView = (TextView)container.findViewById(
				R.id.after_text);
		ScaledIconTextEdit iconTextEdit =
				(ScaledIconTextEdit)container.findViewById(R.id.edit_text);
		// The hint text is looked up through I18n under the key "wool_type_here".
		iconTextEdit.setHint(I18n.t(context, "wool_type_here"));
		result.editText = iconTextEdit.getEditText();
		result.submitButton = container.findViewById(R.id.submit_button);
		return result;
	}

	@Override
	protected void executeAction(DialogueAction action, ActionMoment moment) {
		// Actions at the REPLY_BEFORE_PROGRESS moment are dropped, so they run only at the other
		// moments.
		if (moment == ActionMoment.REPLY_BEFORE_PROGRESS) return;

		// The type is lowercased first, so "Generic" or "GENERIC" also matches.
		if (action.getType().toLowerCase().equals("generic")) {
			executeGenericAction(action);
		}
	}

	/**
	 * Executes a generic dialogue action. The default implementation does
	 * nothing.
	 *
	 * @param action the dialogue action
	 */
	protected void executeGenericAction(DialogueAction action) {
	}
}
