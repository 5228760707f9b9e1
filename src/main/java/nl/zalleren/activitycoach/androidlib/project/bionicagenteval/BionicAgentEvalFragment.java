/*
 * Displays an animated agent that starts a fixed dialogue when tapped. Each statement is shown as
 * text and spoken aloud with a Dutch voice, and replies are built as buttons or input fields in a
 * reply container. Dialogue actions of type "generic" with value "animation" queue a series of
 * agent animations. These are checked against the animation files found recursively under an asset
 * folder when the view is created. The animator follows the fragment lifecycle: it starts in
 * onCreateView, pauses and resumes with the fragment, and stops on destroy, when the text to
 * speech is also shut down.
 */
package nl.zalleren.activitycoach.androidlib.project.bionicagenteval;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.wool.model.protocol.DialogueAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.tts.ActivityCoachTTS;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolAgentAnimator;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;

import org.slf4j.Logger;

public class BionicAgentEvalFragment extends ACWoolFragment {
	private static final String DIALOGUE_ID = "agent-introduction";
	private static final String ANIMATION_PATH = "project/bionicagenteval/" +
			"agents";
	private static final String DEFAULT_ANIMATION = "middle_female_neutral";

	private ACWoolAgentAnimator animator;
	private List<String> validAnims;
	private TextView statementView;
	private LinearLayout replyContainer;
	private ActivityCoachTTS tts = null;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bionicagenteval_agent,
				container, false);
		// Returning early leaves animator and tts null, which is why the lifecycle methods check
		// them for null.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return view;
		// Names are relative to ANIMATION_PATH without ".json", e.g. the asset
		// agents/happy/wave.json under project/bionicagenteval is listed as "happy/wave".
		validAnims = getAvailableAnimations();
		LottieAnimationView agent = view.findViewById(R.id.agent);
		animator = new ACWoolAgentAnimator(agent);
		animator.setAnimationPath(ANIMATION_PATH);
		animator.setDefaultAnimation(DEFAULT_ANIMATION);
		animator.start();
		agent.setOnClickListener(v -> onAgentClick());
		statementView = view.findViewById(R.id.statement);
		replyContainer = view.findViewById(R.id.replies);
		tts = new ActivityCoachTTS(getContext(), new Locale("nl", "NL"),
				"nl-nl-x-lfc-local");
		return view;
	}

	/**
	 * The IOException is wrapped as unchecked, so a failing asset listing aborts view creation.
	 */
	private List<String> getAvailableAnimations() {
		try {
			return listAnimations(ANIMATION_PATH, "");
		} catch (IOException e) {
			throw new RuntimeException("Failed to list animations in assets " +
					"path: " + ANIMATION_PATH + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Any entry ending in ".json" counts as an animation, and any other entry is listed again as a
	 * subfolder, with its name added to the prefix.
	 */
	private List<String> listAnimations(String path, String prefix)
			throws IOException {
		List<String> result = new ArrayList<>();
		Context context = getContext();
		for (String file : context.getAssets().list(path)) {
			if (file.endsWith(".json")) {
				// Drops the five characters of ".json".
				String name = file.substring(0, file.length()-5);
				result.add(prefix + name);
			} else {
				String newPath = file;
				// With an empty path the entry name is used alone, so no leading slash is added.
				if (path.length() > 0) newPath = path + "/" + newPath;
				result.addAll(listAnimations(newPath, prefix + file + "/"));
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (animator != null) animator.resume();
	}

	@Override
	public void onPause() {
		// The animator is paused before the fragment's own pause handling runs.
		if (animator != null) animator.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (animator != null) animator.stop();
		// Cleared after shutdown, so a second onDestroy skips it.
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
	}

	private void onAgentClick() {
		// Taps are ignored until the WOOL state has been initialised.
		if (!ACWoolState.isInitialized()) return;
		startDialogue(DIALOGUE_ID, null, null, new LoggedDialogueExtra(null,
				false));
	}

	@Override
	protected void showAgentName(String agentName) {
	}

	@Override
	protected void showStatementText(CharSequence statement) {
		statementView.setText(statement);
		statementView.invalidate();
		// Pending animation requests are cancelled whenever a new statement is shown.
		animator.cancelRequests(false);
		tts.speak(statement.toString(), true);
	}

	@Override
	protected void closeDialogue() {
		// Stops speech, pending animations, the statement text and all reply views, so nothing of
		// the dialogue stays on screen.
		tts.stop();
		animator.cancelRequests(false);
		statementView.setText("");
		statementView.invalidate();
		replyContainer.removeAllViews();
	}

	@Override
	protected LinearLayout getReplyContainer() {
		return replyContainer;
	}

	@Override
	protected Button createAutoForwardReplyButton(LayoutInflater inflater) {
		// Both reply button kinds use the same layout and are not attached to the container here.
		return (Button)inflater.inflate(R.layout.wool_view_reply_button,
				replyContainer, false);
	}

	@Override
	protected Button createReplyButton(LayoutInflater inflater) {
		return (Button)inflater.inflate(R.layout.wool_view_reply_button,
				replyContainer, false);
	}

	/**
	 * The hint is set on the ScaledIconTextEdit, while editText is the inner EditText it wraps.
	 */
	@Override
	protected InputReplyViews createInputReplyViews(LayoutInflater inflater) {
		Context context = getContext();
		InputReplyViews result = new InputReplyViews();
		result.container = inflater.inflate(R.layout.wool_view_input_reply,
				replyContainer, false);
		result.beforeTextView = result.container.findViewById(R.id.before_text);
		result.afterTextView = result.container.findViewById(R.id.after_text);
		ScaledIconTextEdit scaledEditText = result.container
				.findViewById(R.id.edit_text);
		scaledEditText.setHint(I18n.t(context, "wool_type_here"));
		result.editText = scaledEditText.getEditText();
		result.submitButton = result.container.findViewById(R.id.submit_button);
		return result;
	}

	@Override
	protected void executeAction(DialogueAction action, ActionMoment moment) {
		// Only need to perform an action once.
		if (moment == ActionMoment.REPLY_AFTER_PROGRESS) return;
		// Execute the animation.
		String type = action.getType().toLowerCase();
		// Type and value are lowercased, so matching them is case-insensitive.
		String value = action.getValue().toLowerCase();
		if (type.equals("generic") && value.equals("animation")) {
			executeAnimationAction(action);
		}
	}

	private void executeAnimationAction(DialogueAction action) {
		String data = (String)action.getParameters().get("series");
		if (data == null) return;
		// Splits on whitespace runs or on a single colon, semicolon or comma, e.g. "wave,
		// idle;smile" gives "wave", "", "idle", "smile", and the empty part is dropped below.
		String[] parts = data.split("(\\s+)|([:;,])");
		List<String> anims = new ArrayList<>();
		for (String part : parts) {
			part = part.trim();
			if (!part.isEmpty()) anims.add(part);
		}
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		for (int i = 0; i < anims.size(); i++) {
			String anim = anims.get(i);
			// An unknown name throws, although the names before it have already been posted.
			if (!validAnims.contains(anim)) {
				throw new RuntimeException("Unknown animation: " + anim);
			}
			int repeat = 1;
			// Only the last of two or more animations gets repeat -1, and all others play once,
			// e.g. three names give 1, 1, -1, while a single name gives 1.
			if (i == 0 || i < anims.size()-1) repeat = 1;
			else repeat = -1;
			logger.info("Play animation: " + anim + "; repeat = " + repeat);
			animator.postRequest(anim, repeat, false);
		}
	}
}
