/*
 * Shows one dialogue in the SmartWork screen. The dialogue id is kept in the fragment arguments.
 * onCreateView binds the dialogue views only while the project main fragment is visible. onResume
 * starts the dialogue through ACWoolFragment once, on the first resume. The base class then calls
 * the show, create and executeAction overrides. Generic actions either open the Fitbit
 * authorization page in a browser or ask SmartWorkFragment to switch to the exercises module.
 * Closing reports this dialogue id back to SmartWorkFragment.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.wool.model.protocol.DialogueAction;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDialogueScreenView;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitApi;

public class SmartWorkDialogueFragment extends ACWoolFragment {
	/**
	 * Argument key for the dialogue id. Keeping the id in the arguments lets it survive when
	 * Android recreates the fragment through the no-argument constructor.
	 */
	private static final String ARG_DIALOGUE_ID = "dialogueId";

	private ACWoolDialogueScreenView dialogueScreen;
	private LinearLayout replyContainer;
	private String dialogueId;
	/**
	 * Set to false on the first onResume, so later resumes never start the dialogue again, for
	 * example when the user returns from the browser.
	 */
	private boolean firstResume = true;
	private String fitbitRedirectUri;

	public SmartWorkDialogueFragment() {
		super();
		init();
	}

	public SmartWorkDialogueFragment(String dialogueId) {
		super();
		Bundle args = new Bundle();
		args.putString(ARG_DIALOGUE_ID, dialogueId);
		setArguments(args);
		init();
	}

	private void init() {
		fitbitRedirectUri = String.format("%s://%s%s",
				"exampleapp", "app.example",
				"/fitbit_callback");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_smartwork_dialogue,
				container, false);

		// Don't setup the view if the main fragment is not visible
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) {
			return root;
		}

		// When the main fragment is hidden, the early return above leaves dialogueId,
		// dialogueScreen and replyContainer null. onResume then also returns before it starts the
		// dialogue.
		dialogueId = getArguments().getString(ARG_DIALOGUE_ID);

		Resources resources = getResources();
		dialogueScreen = root.findViewById(R.id.dialogue_screen);
		dialogueScreen.setAgentImage(ResourcesCompat.getDrawable(resources,
				R.drawable.project_smartwork_agent_dialogue, null));
		replyContainer = dialogueScreen.getReplyContainer();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared before the visibility and init checks. A first resume that stops at
		// either check therefore never starts the dialogue later.
		if (!firstResume) return;
		firstResume = false;

		// Don't start the dialogue if the main fragment is not visible
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		// Don't start the dialogue if initialization failed
		if (ACWoolState.isInitFailed()) return;

		startDialogue(dialogueId, null, null,
				new LoggedDialogueExtra(null, false));
	}

	@Override
	protected void showAgentName(String agentName) {
		dialogueScreen.setAgentName(agentName);
	}

	@Override
	protected void showStatementText(CharSequence statementText) {
		dialogueScreen.setStatement(statementText);
	}

	@Override
	protected void closeDialogue() {
		// Looks up SmartWorkFragment through MainActivity's main fragment and passes it this
		// dialogue's id to handle the close.
		MainActivity activity = (MainActivity)getActivity();
		SmartWorkFragment smartWorkFragment = (SmartWorkFragment)activity
				.getMainFragment().findFragmentForClass(SmartWorkFragment.class);
		smartWorkFragment.onCloseDialogue(dialogueId);
	}

	@Override
	protected LinearLayout getReplyContainer() {
		return replyContainer;
	}

	/**
	 * Auto-forward replies and normal replies use the same button layout, inflated without
	 * attaching it to replyContainer.
	 */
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
		// The text field is inside a ScaledIconTextEdit. The hint is set on that wrapper, while
		// its inner EditText is what the base class receives.
		Context context = getContext();

		InputReplyViews views = new InputReplyViews();
		views.container = inflater.inflate(R.layout.wool_view_input_reply,
				replyContainer, false);
		views.beforeTextView =
				views.container.findViewById(R.id.before_text);
		views.afterTextView =
				views.container.findViewById(R.id.after_text);
		ScaledIconTextEdit editText =
				views.container.findViewById(R.id.edit_text);
		editText.setHint(I18n.t(context, "wool_type_here"));
		views.editText = editText.getEditText();
		views.submitButton = views.container.findViewById(R.id.submit_button);

		return views;
	}

	@Override
	protected void executeAction(DialogueAction action,
								 ActionMoment actionMoment) {
		// Actions are skipped at REPLY_BEFORE_PROGRESS and run at any other moment. Only actions
		// of type "generic", in any letter case, are handled.
		if (actionMoment == ActionMoment.REPLY_BEFORE_PROGRESS) return;

		if (action.getType().equalsIgnoreCase("generic")) {
			executeGenericAction(action);
		}
	}

	private void executeGenericAction(DialogueAction action) {
		// The value is lower-cased, so the action names match without regard to case. Values that
		// match neither name are ignored.
		String value = ((String)action.getValue()).toLowerCase();

		if (value.equals("request_fitbit_link")) {
			openFitbitAuthorizeUrl();
		} else if (value.equals("go_to_ofe")) {
			openOfficeFriendlyExercises();
		}
	}

	/**
	 * Creates a random 128-bit code, which is 32 hex characters. The code is stored as project
	 * property "fitbitRequestCode" before the browser opens, and the same code goes into the
	 * authorize URL. The request asks for six scopes and sends the fixed redirect URI.
	 */
	private void openFitbitAuthorizeUrl() {
		Context context = getContext();
		AppState state = AppState.getInstance();
		String requestCode = generateHexKey(128);
		state.setPersistentProjectProperty(context, "fitbitRequestCode",
				requestCode);
		String clientId = "YOUR_FITBIT_CLIENT_ID";
		List<String> scopes = Arrays.asList("profile", "settings", "activity",
		"heartrate", "sleep", "weight");
		String authorizeUrl = FitbitApi.getAuthorizeUrl(clientId, scopes,
				fitbitRedirectUri, requestCode);
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(authorizeUrl));
		startActivity(intent);
	}

	/**
	 * Asks SmartWorkFragment to show the "exercises" module.
	 */
	private void openOfficeFriendlyExercises() {
		MainActivity activity = (MainActivity)getActivity();
		SmartWorkFragment smartWorkFragment = (SmartWorkFragment)activity
				.getMainFragment().findFragmentForClass(SmartWorkFragment.class);
		smartWorkFragment.setRequestedModule("exercises");
	}

	/**
	 * numBits / 8 truncates, so 128 bits gives 16 bytes and 32 hex characters. The & 0xFF turns
	 * each signed byte into 0–255, so byte -1 prints as "ff" rather than "ffffffff".
	 */
	private String generateHexKey(int numBits) {
		StringBuilder res = new StringBuilder();
		int numBytes = numBits / 8;
		byte[] bytes = new byte[numBytes];
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		for (int i = 0; i < numBytes; i++) {
			String b = String.format("%02x", bytes[i] & 0xFF);
			res.append(b);
		}
		return res.toString();
	}
}
