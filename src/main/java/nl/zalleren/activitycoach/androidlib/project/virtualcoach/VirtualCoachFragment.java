/*
 * Shows the virtual coach dialogue: an HTML agent page in a WebView, the agent name, the spoken
 * statement text and reply buttons. The ACWoolFragment superclass drives the dialogue and calls
 * the show and create hooks here to render each step. onCreateView binds the views and the
 * text-to-speech engine, and onResume starts the fixed dialogue once. onDestroy releases the
 * speech engine, and closeDialogue finishes the host activity. If the project main fragment is not
 * visible, both lifecycle methods return early and no dialogue starts.
 */
package nl.zalleren.activitycoach.androidlib.project.virtualcoach;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.wool.model.protocol.DialogueAction;

import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.tts.ActivityCoachTTS;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;

/**
 * Fragment for Virtual Coach dialogue.
 */
public class VirtualCoachFragment extends ACWoolFragment {
	/**
	 * Names the agent folder under agents_html from which the agent page is loaded.
	 */
	private static final String AGENT_ID = "sylvia";

	/**
	 * Created in onCreateView and shut down and cleared in onDestroy.
	 */
	private ActivityCoachTTS tts = null;
	/**
	 * Set to false only once a dialogue has actually been started, so a later resume can still
	 * start it if the dialogue state was not ready the first time.
	 */
	private boolean firstResume = true;
	private TextView agentNameView;
	private TextView statementView;
	private LinearLayout replyContainer;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_virtualcoach, container, false);
		// Returns the bare layout without binding any fields, so the view fields and tts stay null
		// in this case.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return view;

		String projectCode = AppState.getInstance().getProject().getCode();
		agentNameView = view.findViewById(R.id.wool_agent_name);
		statementView = view.findViewById(R.id.statement);
		replyContainer = view.findViewById(R.id.replies);
		WebView agentWebView = view.findViewById(R.id.agent_webview);

		WebSettings settings = agentWebView.getSettings();
		if (Build.VERSION.SDK_INT >= 26) {
			settings.setSafeBrowsingEnabled(false);
		}
		settings.setJavaScriptEnabled(true);
		String url = "file:///android_asset/project/" + projectCode + "/agents_html/" + AGENT_ID +
				"/agent.html";
		agentWebView.loadUrl(url);

		Locale locale = new Locale("nl", "NL");
		// Dutch locale, with a specific local voice name passed to the speech engine.
		tts = new ActivityCoachTTS(getContext(), locale, "nl-nl-x-lfc-local");

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		// Leaves firstResume true, so the dialogue is tried again on the next resume.
		if (!ACWoolState.isInitialized()) return;

		if (firstResume) {
			firstResume = false;
			// Starts the dialogue whose id VirtualCoachUserService defines, with no language and
			// an extra that is not marked as anything special.
			startDialogue(VirtualCoachUserService.DIALOGUE_ID, null, null,
					new LoggedDialogueExtra(null, false));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (tts != null) {
			tts.shutdown();
			tts = null;
		}
	}

	@Override
	protected void executeAction(DialogueAction action, ActionMoment moment) {
	}

	@Override
	protected void showAgentName(String name) {
		agentNameView.setText(name);
		agentNameView.setVisibility(View.VISIBLE);
		agentNameView.invalidate();
	}

	@Override
	protected void showStatementText(CharSequence statement) {
		statementView.setText(statement);
		statementView.setVisibility(View.VISIBLE);
		statementView.invalidate();

		// Each statement shown is also read aloud.
		tts.speak(statement.toString(), true);
	}

	@Override
	protected LinearLayout getReplyContainer() {
		return replyContainer;
	}

	@Override
	protected Button createAutoForwardReplyButton(LayoutInflater inflater) {
		// Auto-forward and ordinary replies use the same button layout, inflated without attaching
		// so the superclass can add it to the container.
		return (Button)inflater.inflate(R.layout.wool_view_reply_button_old,
				replyContainer, false);
	}

	@Override
	protected Button createReplyButton(LayoutInflater inflater) {
		return (Button)inflater.inflate(R.layout.wool_view_reply_button_old,
				replyContainer, false);
	}

	@Override
	protected InputReplyViews createInputReplyViews(LayoutInflater inflater) {
		InputReplyViews views = new InputReplyViews();
		View view = inflater.inflate(R.layout.wool_view_input_reply_old,
				replyContainer, false);
		views.container = view;
		views.beforeTextView = view.findViewById(R.id.before_text);
		views.afterTextView = view.findViewById(R.id.after_text);
		views.editText = view.findViewById(R.id.edit_text);
		views.submitButton = view.findViewById(R.id.submit_button);
		return views;
	}

	@Override
	protected void closeDialogue() {
		AppComponents.getLogger(getClass().getSimpleName()).info("End dialogue");
		// Ending the dialogue closes the whole host activity, not just this fragment.
		getActivity().finish();
	}
}
