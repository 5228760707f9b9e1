/*
 * Shows one scripted dialogue as a scrollable page, with a fixed-size statement box and a column
 * of replies below it. The dialogue id travels in the fragment arguments. onCreateViewPostInit
 * reads the id and builds the views, and the first onResumePostInit starts the dialogue. From then
 * on the base class drives the display through showStatementText, the reply-view factories and
 * executeAction. A generic request_fitbit_link action stores a fresh random request code as a
 * persistent project property, then opens the Fitbit authorize URL built with that code. Closing
 * the dialogue hands the id back to the enclosing GotItFragment.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledToFitTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitApi;

public class GotItDialogueFragment extends ACWoolFragment {
	/**
	 * Only the one-argument constructor writes this key, and onCreateViewPostInit reads it back.
	 */
	private static final String ARG_DIALOGUE_ID = "dialogueId";

	private String dialogueId;
	/**
	 * Built once per instance by init and passed as the redirect target of the authorize URL.
	 */
	private String fitbitRedirectUri;
	/**
	 * Makes sure the dialogue starts only once per instance, even though the fragment may resume
	 * many times.
	 */
	private boolean firstResume = true;
	private ScaledLinearLayout replyContainter;
	private ScaledToFitTextView statementView;

	/**
	 * The platform restores the arguments bundle when it recreates a fragment through this
	 * constructor. For that reason the dialogue id lives in the bundle, not in a field set here.
	 */
	public GotItDialogueFragment() {
		init();
	}

	/**
	 * @param dialogueId de dialoognaam
	 */
	public GotItDialogueFragment(String dialogueId) {
		Bundle args = new Bundle();
		args.putString(ARG_DIALOGUE_ID, dialogueId);
		setArguments(args);
		init();
	}

	private void init() {
		fitbitRedirectUri = String.format("%s://%s%s", "exampleapp",
				"app.example",
				"/fitbit_callback");
	}

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater, ScaledFrameLayout viewRoot,
			Bundle savedInstanceState) {
		Context context = getContext();
		// When the project main fragment is not visible, no views are built and dialogueId stays
		// null. onResumePostInit checks the same condition before starting the dialogue.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;
		dialogueId = getArguments().getString(ARG_DIALOGUE_ID);
		ScaledViewUtils su = new ScaledViewUtils(context);

		ScrollView sv = new ScrollView(context);
		// fillViewport stretches the content to at least the screen height, so the white
		// background still fills the page when the content is short.
		sv.setFillViewport(true);
		new ViewBuilder(sv).setSizeMatchMatch();
		viewRoot.addView(sv);

		LinearLayoutBuilder svBuilder = LinearLayoutBuilder.createVertical(context).setSizeMatchWrap()
				.setBackgroundWhite();
		sv.addView(svBuilder.getView());

		// The box has a fixed scaled height of 200. The statement text must fit inside it, because
		// the box will not grow.
		LinearLayoutBuilder statementBoxBuilder = LinearLayoutBuilder.createVertical(context)
				.setScaledSize(312, 200).setScaledMargin(0, 100, 0, 0)
				.setScaledPadding(24, 14, 24, 14).setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		ScaledLinearLayout statementBox = statementBoxBuilder.getView();
		statementBox.setBackground(su.getScaledDrawable(R.raw.bg_wool_simplified_statement));
		svBuilder.addView(statementBox);

		ScaledTextView title = (ScaledTextView)TextViewBuilder.create(context).setSizeMatchWrap()
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setFontResource(R.font.oswald_regular)
				.setTextColorResource(R.color.text_default).getView();
		title.setScaledTextSize(20);
		title.setText(I18n.t(context, "setup_fitbit"));
		statementBoxBuilder.addView(title);

		statementView = new ScaledToFitTextView(context);
		// A height of 0 with weight 1 gives statementView whatever height is left under the title
		// inside the 200-unit box.
		new ViewBuilder(statementView).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setScaledMargin(0, 8, 0, 0).setWeight(1);
		statementView.setTypeface(ResourcesCompat.getFont(context, R.font.opensans_regular));
		statementView.setScaledTextSize(16);
		statementView.setTextColor(ContextCompat.getColor(context, R.color.text_grey));
		statementBoxBuilder.addView(statementView);

		LinearLayoutBuilder replyContainterBuilder = LinearLayoutBuilder.createVertical(context)
				.setScaledSize(312, ViewBuilder.WRAP_CONTENT)
				.setScaledMargin(0, 64, 0, 16)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		// Both getReplyContainer and the inflaters below use this as the reply parent.
		replyContainter = replyContainterBuilder.getView();
		svBuilder.addView(replyContainter);
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();
		if (!firstResume) return;
		firstResume = false;
		// When initialization has failed, the dialogue is skipped for good. firstResume is already
		// cleared, so a later resume does not try again.
		if (ScreenManager.isProjectMainFragmentVisible(getContext())
		&& !ACWoolState.isInitFailed()) {
			startDialogue(dialogueId, null, null, new LoggedDialogueExtra(null, false));
		}
	}

	@Override
	protected void showStatementText(CharSequence text) {
		statementView.setText(text);
		// invalidate asks for a redraw so the new text shows at once.
		statementView.invalidate();
	}

	@Override
	protected void showAgentName(String agentName) {
	}

	@Override
	protected void closeDialogue() {
		// Finds the enclosing GotItFragment through the activity's main fragment. This relies on
		// the host activity being a MainActivity.
		GotItFragment parent = (GotItFragment)((MainActivity)getActivity())
				.getMainFragment().findFragmentForClass(GotItFragment.class);
		parent.onCloseDialogue(dialogueId);
	}

	@Override
	protected LinearLayout getReplyContainer() {
		return replyContainter;
	}

	@Override
	protected Button createAutoForwardReplyButton(LayoutInflater factory) {
		// Passing the container with attachToRoot false gives the button the container's layout
		// parameters while leaving it unattached. That lets the base class add the button itself.
		return (Button)factory.inflate(R.layout.wool_view_reply_button,
				replyContainter, false);
	}

	@Override
	protected Button createReplyButton(LayoutInflater factory) {
		return (Button)factory.inflate(R.layout.wool_view_reply_button,
				replyContainter, false);
	}

	@Override
	protected InputReplyViews createInputReplyViews(LayoutInflater factory) {
		Context context = getContext();
		InputReplyViews views = new InputReplyViews();
		// Inflated the same way as the buttons. The hint, edit field and submit view are taken
		// from this layout's ids for the base class to wire up.
		View container = factory.inflate(R.layout.wool_view_input_reply,
				replyContainter, false);
		views.container = container;
		views.beforeTextView = (TextView)container.findViewById(R.id.before_text);
		views.afterTextView = (TextView)container.findViewById(R.id.after_text);
		ScaledIconTextEdit editText = (ScaledIconTextEdit)container.findViewById(
				R.id.edit_text);
		editText.setHint(I18n.t(context, "wool_type_here"));
		views.editText = editText.getEditText();
		views.submitButton = container.findViewById(R.id.submit_button);
		return views;
	}

	@Override
	protected void executeAction(DialogueAction action, ActionMoment moment) {
		// Actions are ignored at REPLY_BEFORE_PROGRESS and run only at the other moments the base
		// class reports.
		if (moment == ActionMoment.REPLY_BEFORE_PROGRESS) return;
		// The type is matched ignoring case. The value is lowercased with the default locale
		// before it is compared.
		if (action.getType().equalsIgnoreCase("generic")) {
			executeGenericAction(action);
		}
	}

	private void executeGenericAction(DialogueAction action) {
		if (action.getValue().toLowerCase().equals("request_fitbit_link")) {
			openFitbitAuthorizeUrl();
		}
	}

	private void openFitbitAuthorizeUrl() {
		Context context = getContext();
		AppState appState = AppState.getInstance();
		// 128 bits make 16 random bytes, which become a 32-character hex string.
		String requestCode = generateHexKey(128);
		// The code is stored before the browser opens. GotItFitbitConnectingFragment clears it
		// again in its cleanup.
		appState.setPersistentProjectProperty(context, "fitbitRequestCode",
				requestCode);
		List<String> scope = Arrays.asList(
				"profile",
				"settings",
				"activity",
				"heartrate",
				"sleep",
				"weight"
		);
		String url = FitbitApi.getAuthorizeUrl("YOUR_FITBIT_CLIENT_ID", scope,
				fitbitRedirectUri, requestCode);
		// ACTION_VIEW hands the URL to whichever installed app handles it, usually a browser, and
		// this fragment stays in place.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	private String generateHexKey(int bits) {
		StringBuilder result = new StringBuilder();
		// Integer division drops leftover bits, so 130 bits would also give 16 bytes.
		byte[] bytes = new byte[bits / 8];
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		for (int i=0; i<bytes.length; i++) {
			// Masking turns the signed byte into an int from 0 to 255. Each byte then prints as
			// exactly two lowercase hex digits: byte -1 becomes 255 and prints ff, and 5 prints
			// 05.
			result.append(String.format("%02x", bytes[i] & 0xff));
		}
		return result.toString();
	}
}
