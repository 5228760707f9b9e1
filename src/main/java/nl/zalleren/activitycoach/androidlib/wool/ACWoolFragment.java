/*
 * Runs WOOL dialogues inside a fragment. Starting a dialogue, progressing it and starting a
 * stateless dialogue are each wrapped in a database job and sent through postDatabaseJob. On
 * success the paired listener renders the resulting node through showNode. showNode joins the
 * statement's text segments into HTML, fills the reply container with button, input or
 * auto-forward replies, and then runs the statement's actions. A reply click runs the reply's
 * actions, posts a progress job, and the listener runs the same actions again before showing the
 * next node or closing the dialogue. Subclasses supply the views, action handling and closing.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.utils.expressions.Value;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.execution.ExecuteNodeResult;
import eu.woolplatform.wool.model.DialogueState;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.protocol.DialogueAction;
import eu.woolplatform.wool.model.protocol.DialogueMessage;
import eu.woolplatform.wool.model.protocol.DialogueMessageFactory;
import eu.woolplatform.wool.model.protocol.DialogueStatement;
import eu.woolplatform.wool.model.protocol.ReplyMessage;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.wool.agent.userservice.UserService;

import org.joda.time.DateTime;

/**
 * A fragment that provides functionality for running a WOOL dialogue.
 */
public abstract class ACWoolFragment extends ActivityCoachFragment {
	/**
	 * Filled in onStart from AppState. While null, startDialogue, progressDialogue and
	 * startStatelessDialogue return without posting anything. Each job constructor reads it,
	 * together with project, at the moment the job is created.
	 */
	private String user = null;
	private String project = null;

	/**
	 * Records user and project only while the project main fragment is visible. Otherwise both
	 * keep their previous values, which are null until a visible start has happened.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Context context = getContext();

		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;
		AppState appState = AppState.getInstance();
		this.user = appState.getUserid();
		this.project = appState.getProject().getCode();
	}

	/**
	 * Starts a dialogue.
	 *
	 * @param dialogueId the dialogue ID
	 * @param nodeId the node ID
	 * @param language the language to use for the dialogue (can be
	 * <code>null</code> to use the default language)
	 * @param logInfo the additional logging information for the dialogue
	 */
	public void startDialogue(String dialogueId, String nodeId,
			String language, LoggedDialogueExtra logInfo) {
		// Without a user recorded by onStart, the call is silently ignored and nothing appears on
		// screen.
		if (user == null) return;
		StartDialogueJob job = new StartDialogueJob(dialogueId, nodeId,
				language, logInfo);
		StartDialogueJobListener listener = new StartDialogueJobListener();
		// The job runs runStartDialogue through runWoolJob. The listener shows the first node with
		// clickable replies, but only if that run reached success = true.
		postDatabaseJob(job, listener);
	}

	/**
	 * The actions are not run here. They travel with the listener, which runs them with
	 * REPLY_AFTER_PROGRESS after the job succeeds, and only then shows the next node.
	 */
	private void progressDialogue(DialogueMessage dlgMsg, int replyId,
			Map<String, ?> inputVars, List<DialogueAction> actions) {
		if (user == null) return;
		ProgressDialogueJob job = new ProgressDialogueJob(dlgMsg, replyId,
				inputVars);
		ProgressDialogueJobListener listener = new ProgressDialogueJobListener(
				actions);
		postDatabaseJob(job, listener);
	}

	/**
	 * Start a stateless dialogue.
	 *
	 * @param dialogue the dialogue
	 * @param startNode the starting node
	 * @param language the language (can be <code>null</code> to use the
	 * default)
	 */
	public void startStatelessDialogue(WoolDialogue dialogue,
			WoolNode startNode, String language) {
		if (user == null) return;
		StartStatelessDialogueJob job = new StartStatelessDialogueJob(dialogue,
				startNode, language);
		StartStatelessDialogueListener listener =
				new StartStatelessDialogueListener();
		// The job only initialises the stateless active dialogue. Its listener then calls
		// executeWoolNodeStateless with the start node.
		postDatabaseJob(job, listener);
	}

	/**
	 * Executes a stateless dialogue node.
	 *
	 * @param dialogue the stateless dialogue
	 * @param node the node to execute
	 */
	public void executeWoolNodeStateless(WoolDialogue dialogue, WoolNode node) {
		// Runs directly on the calling thread rather than as a database job. It asks the user
		// service for the node that follows, wraps it in an ExecuteNodeResult to build a message,
		// and shows it with non-clickable replies. A WoolException leaves the screen as it was.
		WoolNode nextNode;
		try {
			nextNode = ACWoolState.getUserService().executeWoolNodeStateless(
					dialogue.getDialogueName(), null, node);
		} catch (WoolException e) {
			return;
		}
		DialogueMessage message = DialogueMessageFactory
				.generateDialogueMessage(new ExecuteNodeResult(dialogue,
						nextNode, null, 0));
		showNode(nextNode, message, false);
	}

	/**
	 * With clickable false every reply view gets an empty listener, so replies are displayed but
	 * cannot advance the dialogue.
	 */
	protected void showNode(WoolNode node, DialogueMessage dlgMsg,
			boolean clickable) {
		AppComponents.getLogger(getClass().getSimpleName()).info(
				"Show dialogue node: " + node.getTitle());

		// Show agent name
		showAgentName(dlgMsg.getSpeaker());

		// Show message text and collect statement actions
		StringBuilder textBuilder = new StringBuilder();
		// Action segments contribute no text. They are collected so they run only after the text
		// and replies are on screen, and they are passed to executeAction with a null moment.
		List<DialogueAction> actions = new ArrayList<>();
		for (DialogueStatement.Segment seg :
				dlgMsg.getStatement().getSegments()) {
			if (seg instanceof DialogueStatement.TextSegment) {
				textBuilder.append(
						((DialogueStatement.TextSegment)seg).getText());
			} else if (seg instanceof DialogueStatement.ActionSegment) {
				actions.add(((DialogueStatement.ActionSegment)seg).getAction());
			}
		}
		// Segments are concatenated before parsing, so markup that opens in one text segment and
		// closes in a later one is still parsed as a whole.
		Spanned span = Html.fromHtml(textBuilder.toString());
		showStatementText(span);

		// Show replies
		LinearLayout replyContainer = getReplyContainer();
		// Clears the previous node's replies so that only the current node's replies remain.
		replyContainer.removeAllViews();
		for (ReplyMessage reply : dlgMsg.getReplies()) {
			addReply(dlgMsg, reply, clickable);
		}
		// When there are no replies, a single auto-forward button with a null reply is added. It
		// reads "finish", and clicking it closes the dialogue.
		if (dlgMsg.getReplies().isEmpty()) {
			addAutoForwardReply(dlgMsg, null, clickable);
		}

		// Execute statement actions
		for (DialogueAction action : actions) {
			executeAction(action, null);
		}
	}

	private void addReply(DialogueMessage dlgMsg, ReplyMessage reply,
			boolean clickable) {
		if (reply.getStatement() == null) {
			addAutoForwardReply(dlgMsg, reply, clickable);
			return;
		}
		DialogueStatement.InputSegment inputSegment = null;
		StringBuilder textBeforeBuilder = new StringBuilder();
		StringBuilder textAfterBuilder = new StringBuilder();
		for (DialogueStatement.Segment seg : reply.getStatement().getSegments()) {
			if (seg instanceof DialogueStatement.TextSegment) {
				DialogueStatement.TextSegment textSeg =
						(DialogueStatement.TextSegment)seg;
				if (inputSegment == null) {
					textBeforeBuilder.append(textSeg.getText());
				} else {
					textAfterBuilder.append(textSeg.getText());
				}
			} else if (seg instanceof DialogueStatement.InputSegment) {
				inputSegment = (DialogueStatement.InputSegment)seg;
			}
		}
		// Without an input segment, the whole reply text becomes the button label.
		if (inputSegment == null) {
			addButtonReply(dlgMsg, reply, textBeforeBuilder.toString(),
					clickable);
		} else {
			addInputReply(dlgMsg, reply, textBeforeBuilder.toString(),
					textAfterBuilder.toString(), inputSegment, clickable);
		}
	}

	private void addAutoForwardReply(DialogueMessage dlgMsg,
			ReplyMessage reply, boolean clickable) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		Button button = createAutoForwardReplyButton(inflater);
		// Example: a reply that ends the dialogue, or the null reply added when there are none, is
		// labelled "finish". Any other statement-less reply is labelled "continue".
		if (reply == null || reply.isEndsDialogue()) {
			button.setText(I18n.t(context, "finish"));
		} else {
			button.setText(I18n.t(context, "continue"));
		}
		if (clickable) {
			button.setOnClickListener((View v) -> onAutoForwardReplyClick(dlgMsg,
					reply));
		} else {
			button.setOnClickListener((View v) -> {});
		}
		LinearLayout replyContainer = getReplyContainer();
		replyContainer.addView(button);
	}

	private void onAutoForwardReplyClick(DialogueMessage dlgMsg,
			ReplyMessage reply) {
		// The click itself does no dialogue work; it passes performAutoForwardReplyClick to
		// postClickHandler.
		postClickHandler(() -> performAutoForwardReplyClick(dlgMsg, reply));
	}

	private void performAutoForwardReplyClick(DialogueMessage dlgMsg,
			ReplyMessage reply) {
		// A null reply only comes from showNode's no-replies case.
		if (reply == null) {
			// There are no replies, so the dialogue ends
			closeDialogue();
		} else {
			// Auto-forwarding sends no input and an empty action list, so no REPLY_AFTER_PROGRESS
			// actions run for it.
			progressDialogue(dlgMsg, reply.getReplyId(), null,
					new ArrayList<>());
		}
	}

	private void addButtonReply(DialogueMessage dlgMsg, ReplyMessage reply,
			CharSequence msg, boolean clickable) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		Button button = createReplyButton(inflater);
		button.setText(msg);
		if (clickable) {
			button.setOnClickListener((View v) -> onButtonReplyClick(dlgMsg,
					reply));
		} else {
			button.setOnClickListener((View v) -> {});
		}
		LinearLayout replyContainer = getReplyContainer();
		replyContainer.addView(button);
	}

	private void onButtonReplyClick(DialogueMessage dlgMsg,
			ReplyMessage reply) {
		postClickHandler(() -> performButtonReplyClick(dlgMsg, reply));
	}

	private void performButtonReplyClick(DialogueMessage dlgMsg,
			ReplyMessage reply) {
		AppComponents.getLogger(getClass().getSimpleName()).info("Clicked reply "
				+ reply.getReplyId());
		// The same actions run twice: here with REPLY_BEFORE_PROGRESS, and again in
		// ProgressDialogueJobListener with REPLY_AFTER_PROGRESS once the job succeeds.
		// executeAction must tell the two apart by the moment it receives.
		for (DialogueAction action : reply.getActions()) {
			executeAction(action, ActionMoment.REPLY_BEFORE_PROGRESS);
		}
		progressDialogue(dlgMsg, reply.getReplyId(), null, reply.getActions());
	}

	private void addInputReply(DialogueMessage dlgMsg, ReplyMessage reply,
			String textBefore, String textAfter,
			DialogueStatement.InputSegment inputSegment, boolean clickable) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		InputReplyViews views = createInputReplyViews(inflater);
		// Blank text hides the view with GONE, so it takes no space instead of leaving an empty
		// line beside the field.
		if (textBefore != null && textBefore.trim().length() > 0) {
			views.beforeTextView.setText(textBefore.trim());
		} else {
			views.beforeTextView.setVisibility(View.GONE);
		}
		if (textAfter != null && textAfter.trim().length() > 0) {
			views.afterTextView.setText(textAfter.trim());
		} else {
			views.afterTextView.setVisibility(View.GONE);
		}
		if (clickable) {
			// Pressing the IME "Go" action submits straight away, without postClickHandler, unlike
			// the submit button. Returning true consumes only that action; other editor actions
			// keep their default handling.
			views.editText.setOnEditorActionListener((TextView v, int actionId,
					KeyEvent event) -> {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					performSubmitInputReply(dlgMsg, reply, inputSegment,
							views.editText);
					return true;
				}
				return false;
			});
		}
		// The input type selects how the field is configured. Any other type string throws a
		// RuntimeException here, so this reply and any later replies of the node are not added.
		switch (inputSegment.getInputType()) {
		case "text":
			initInputReplyTextEdit(views.editText, inputSegment);
			break;
		case "numeric":
			initInputReplyNumericEdit(views.editText);
			break;
		default:
			throw new RuntimeException("Unknown input type: " +
					inputSegment.getInputType());
		}
		if (clickable){
			views.submitButton.setOnClickListener((View v) ->
					onSubmitInputReplyClick(dlgMsg, reply, inputSegment,
							views.editText));
		} else {
			views.submitButton.setOnClickListener((View v) -> {});
		}

		LinearLayout replyContainer = getReplyContainer();
		replyContainer.addView(views.container);
	}

	private void initInputReplyTextEdit(EditText editText,
			DialogueStatement.InputSegment inputSegment) {
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		// The "max" parameter must be an Integer or absent, otherwise the cast throws
		// ClassCastException. Example: with max 20, the length filter blocks the 21st character.
		Integer maxLength = (Integer)inputSegment.getParameters().get("max");
		if (maxLength != null) {
			editText.setFilters(new InputFilter[] { new InputFilter
					.LengthFilter(maxLength) });
		}
	}

	private void initInputReplyNumericEdit(EditText editText) {
		// Allows decimals and a sign on the numeric keyboard. The value remains text and is only
		// checked later by validateInputReplyNumeric.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER |
				InputType.TYPE_NUMBER_FLAG_DECIMAL |
				InputType.TYPE_NUMBER_FLAG_SIGNED);
	}

	private void onSubmitInputReplyClick(DialogueMessage dlgMsg,
			ReplyMessage reply, DialogueStatement.InputSegment inputSegment,
			EditText editText) {
		postClickHandler(() -> performSubmitInputReply(dlgMsg, reply, inputSegment,
				editText));
	}

	private void performSubmitInputReply(DialogueMessage dlgMsg,
			ReplyMessage reply, DialogueStatement.InputSegment inputSegment,
			EditText editText) {
		// The input is trimmed before validation and before it is stored. The soft keyboard is
		// hidden whether or not validation passes.
		String input = editText.getText().toString().trim();
		InputMethodManager imm = (InputMethodManager)getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		switch (inputSegment.getInputType()) {
		case "text":
			// On failed validation a toast has already been shown and nothing is posted. The field
			// keeps its text, so the user can correct it and submit again.
			if (!validateInputReplyText(inputSegment, input)) return;
			break;
		case "numeric":
			if (!validateInputReplyNumeric(inputSegment, input)) return;
			break;
		default:
			throw new RuntimeException("Unknown input type: " +
					inputSegment.getInputType());
		}
		AppComponents.getLogger(getClass().getSimpleName()).info("Entered input reply "
				+ reply.getReplyId() + ": " + input);
		// The map holds a single entry: the segment's variableName mapped to the trimmed String.
		// Numeric input is stored as that string too, not as the parsed number.
		String variableName = (String)inputSegment.getParameters().get(
				"variableName");
		Map<String, Object> inputVars = new LinkedHashMap<>();
		inputVars.put(variableName, input);
		// Before-progress actions run only after validation has passed, so rejected input triggers
		// no actions.
		for (DialogueAction action : reply.getActions()) {
			executeAction(action, ActionMoment.REPLY_BEFORE_PROGRESS);
		}
		progressDialogue(dlgMsg, reply.getReplyId(), inputVars,
				reply.getActions());
	}

	/**
	 * Bounds are inclusive and are checked on the trimmed length. Example: with min 3, "ab"
	 * (length 2) is rejected and "abc" passes. Only the first failing check shows a toast.
	 */
	private boolean validateInputReplyText(DialogueStatement.InputSegment
			inputSegment, String input) {
		MainActivity activity = (MainActivity)getActivity();
		Integer min = (Integer)inputSegment.getParameters().get("min");
		if (min != null && input.length() < min) {
			String msg = String.format(I18n.ts(activity,
					"wool_text_input_too_short"), formatNumber(min));
			ToastManager.showToast(activity, msg, ToastManager.LENGTH_SHORT);
			return false;
		}
		Integer max = (Integer)inputSegment.getParameters().get("max");
		if (max != null && input.length() > max) {
			String msg = String.format(I18n.ts(activity,
					"wool_text_input_too_short"), formatNumber(max));
			ToastManager.showToast(activity, msg, ToastManager.LENGTH_LONG);
			return false;
		}
		return true;
	}

	private boolean validateInputReplyNumeric(DialogueStatement.InputSegment
			inputSegment, String input) {
		MainActivity activity = (MainActivity)getActivity();
		// Input that is not a numeric string, or that fails conversion in asNumber, is rejected
		// with the "not a number" toast before any bounds are checked.
		Value value = new Value(input);
		boolean isNumber;
		Number inputNumber;
		if (!value.isNumericString()) {
			isNumber = false;
			inputNumber = null;
		} else {
			isNumber = true;
			try {
				inputNumber = value.asNumber();
			} catch (EvaluationException e) {
				isNumber = false;
				inputNumber = null;
			}
		}
		if (!isNumber) {
			ToastManager.showToast(activity,
					I18n.ts(activity, "wool_numeric_input_not_a_number"), ToastManager.LENGTH_SHORT);
			return false;
		}

		Integer min = (Integer)inputSegment.getParameters().get("min");
		Integer max = (Integer)inputSegment.getParameters().get("max");
		boolean minOk, maxOk;
		// Integers are compared as long and other numbers as double. Example: with min 1 and max
		// 10, "10" passes, "10.5" fails the max check, and "-3" fails the min check. The min check
		// is reported first.
		if (Value.isIntNumber(inputNumber)) {
			long inputLong = inputNumber.longValue();
			minOk = (min == null || inputLong >= min);
			maxOk = (max == null || inputLong <= max);
		} else {
			double inputDbl = inputNumber.doubleValue();
			minOk = (min == null || inputDbl >= min);
			maxOk = (max == null || inputDbl <= max);
		}
		if (!minOk) {
			String msg = String.format(I18n.ts(activity,
					"wool_numeric_input_too_small"), formatNumber(min));
			ToastManager.showToast(activity, msg, ToastManager.LENGTH_SHORT);
			return false;
		}
		if (!maxOk) {
			String msg = String.format(I18n.ts(activity,
					"wool_numeric_input_too_large"), formatNumber(max));
			ToastManager.showToast(activity, msg, ToastManager.LENGTH_SHORT);
			return false;
		}
		return true;
	}

	/**
	 * Example: 9999 is returned as "9999". 10000 goes through DecimalFormat with the default
	 * locale's grouping, for instance "10,000" for English. Negative numbers always take the plain
	 * branch.
	 */
	private String formatNumber(int number) {
		if (number < 10000) return Integer.toString(number);
		return new DecimalFormat().format(number);
	}

	/**
	 * Runs inside the database job. A null language falls back to the device language, and the
	 * stored user model is written only when its language differs. success is set last, so any
	 * exception leaves it false and the listener shows nothing.
	 */
	private void runStartDialogue(StartDialogueJob job, UserService userService)
			throws DatabaseException, IOException, WoolException {
		String language = job.language;
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		UserModel userModel =
				userService.getKnowledgeBase().getUserModel();
		if (!language.equals(userModel.getDataObject().getLanguage())) {
			userModel.getDataObject().setLanguage(language);
			userService.getKnowledgeBase().getDataController()
					.storeUserModel(userModel);
		}

		ExecuteNodeResult result = userService.startDialogue(job.dialogueId,
				job.nodeId, null, job.logInfo, new DateTime());
		job.node = result.getWoolNode();
		job.message = DialogueMessageFactory.generateDialogueMessage(result);
		job.success = true;
	}

	private void runProgressDialogue(ProgressDialogueJob job,
			UserService userService) throws DatabaseException, IOException,
			WoolException {
		DateTime now = new DateTime();
		// The state is looked up by the logged dialogue ID and interaction index of the message
		// that was on screen, so the reply applies to that exact step. Input is stored before
		// progressing.
		DialogueState state = userService.getDialogueState(job.dlgMsg
				.getLoggedDialogueId(), job.dlgMsg.getLoggedInteractionIndex());
		if (job.inputVars != null && !job.inputVars.isEmpty()) {
			userService.storeReplyInput(state, job.inputVars, now);
		}
		ExecuteNodeResult result = userService.progressDialogue(state,
				job.replyId, new DateTime());
		// A null result leaves node null, which makes the listener close the dialogue instead of
		// showing a node.
		if (result != null) {
			job.node = result.getWoolNode();
			job.message = DialogueMessageFactory.generateDialogueMessage(
					result);
		}
		job.success = true;
	}

	/**
	 * Only registers the stateless active dialogue with its resolved language. Executing the start
	 * node is left to the listener.
	 */
	private void runStartStatelessDialogue(StartStatelessDialogueJob job,
			UserService userService) throws DatabaseException, IOException,
			WoolException {
		String language = job.language;
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}

		userService.initStatelessActiveDialogue(job.dialogue.getDialogueName(),
				language);
		job.success = true;
	}

	protected abstract void showAgentName(String name);

	protected abstract void showStatementText(CharSequence text);

	protected abstract LinearLayout getReplyContainer();

	/**
	 * This method must create a [Button] view for a reply.
	 *
	 * @param inflater the layout inflater for inflating Views
	 */
	protected abstract Button createReplyButton(LayoutInflater inflater);

	/**
	 * This method must create a [Button] view for an auto-forward reply.
	 *
	 * @param inflater the layout inflater for inflating Views
	 */
	protected abstract Button createAutoForwardReplyButton(LayoutInflater inflater);

	/**
	 * This method must create the requested view objects inside the returned
	 * [InputReplyViews] object.
	 *
	 * @param inflater the layout inflater for inflating Views
	 */
	protected abstract InputReplyViews createInputReplyViews(LayoutInflater
			inflater);

	/**
	 * In this class statement actions arrive with a null moment, reply actions arrive with
	 * REPLY_BEFORE_PROGRESS and then REPLY_AFTER_PROGRESS, and STATEMENT is never passed.
	 */
	protected abstract void executeAction(DialogueAction action,
			ActionMoment actionMoment);

	/**
	 * Called when the "finish" button of a node without replies is clicked, and when progressing
	 * returns no next node.
	 */
	protected abstract void closeDialogue();

	public enum ActionMoment {
		STATEMENT,
		REPLY_BEFORE_PROGRESS,
		REPLY_AFTER_PROGRESS
	}

	/**
	 * createInputReplyViews must fill all five fields. addInputReply uses each of them and adds
	 * container to the reply container.
	 */
	public static class InputReplyViews {
		public View container;
		public TextView beforeTextView;
		public TextView afterTextView;
		public EditText editText;
		public View submitButton;
	}

	/**
	 * Carries the start parameters into the job and the results back to StartDialogueJobListener.
	 * Project and user are copied from the fragment when the job is constructed.
	 */
	private class StartDialogueJob extends ACWoolDatabaseJob {
		private boolean success = false;
		private WoolNode node = null;
		private DialogueMessage message = null;
		private String dialogueId;
		private String nodeId;
		private String language;
		private LoggedDialogueExtra logInfo;

		public StartDialogueJob(String dialogueId, String nodeId,
				String language, LoggedDialogueExtra logInfo) {
			super(project, user);
			this.dialogueId = dialogueId;
			this.nodeId = nodeId;
			this.language = language;
			this.logInfo = logInfo;
		}

		@Override
		protected void runWoolJob(UserService userService)
				throws DatabaseException, IOException, WoolException {
			runStartDialogue(this, userService);
		}
	}

	private class StartDialogueJobListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job,
				Object result) {
			StartDialogueJob startDialogueJob = (StartDialogueJob)job;
			if (!startDialogueJob.success) return;
			showNode(startDialogueJob.node, startDialogueJob.message, true);
		}
	}

	/**
	 * dlgMsg identifies the step being answered. node and message are set only when progressing
	 * produced a next node.
	 */
	private class ProgressDialogueJob extends ACWoolDatabaseJob {
		private boolean success = false;
		private WoolNode node = null;
		private DialogueMessage message = null;
		private DialogueMessage dlgMsg = null;
		private int replyId;
		private Map<String, ?> inputVars;

		public ProgressDialogueJob(DialogueMessage dlgMsg, int replyId,
				Map<String, ?> inputVars) {
			super(project, user);
			this.dlgMsg = dlgMsg;
			this.replyId = replyId;
			this.inputVars = inputVars;
		}

		@Override
		protected void runWoolJob(UserService userService)
				throws DatabaseException, IOException, WoolException {
			runProgressDialogue(this, userService);
		}
	}

	private class ProgressDialogueJobListener extends DatabaseJobAdapter<Object> {
		private List<DialogueAction> actions;

		public ProgressDialogueJobListener(List<DialogueAction> actions) {
			this.actions = actions;
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job,
				Object result) {
			ProgressDialogueJob progressDialogueJob = (ProgressDialogueJob)job;
			if (!progressDialogueJob.success) return;
			// Reply actions run before the next node is shown or the dialogue is closed.
			for (DialogueAction action : actions) {
				executeAction(action, ActionMoment.REPLY_AFTER_PROGRESS);
			}
			if (progressDialogueJob.node != null) {
				showNode(progressDialogueJob.node, progressDialogueJob.message,
						true);
			} else {
				closeDialogue();
			}
		}
	}

	private class StartStatelessDialogueJob extends ACWoolDatabaseJob {
		private boolean success = false;
		private WoolDialogue dialogue;
		private WoolNode node;
		private String language;

		public StartStatelessDialogueJob(WoolDialogue dialogue,
				WoolNode node, String language) {
			super(project, user);
			this.dialogue = dialogue;
			this.node = node;
			this.language = language;
		}

		@Override
		protected void runWoolJob(UserService userService)
				throws DatabaseException, IOException, WoolException {
			runStartStatelessDialogue(this, userService);
		}
	}

	/**
	 * The listener of [StartStatelessDialogueJob].
	 */
	private class StartStatelessDialogueListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			StartStatelessDialogueJob startStatelessDialogueJob =
					(StartStatelessDialogueJob)job;
			if (!startStatelessDialogueJob.success) return;
			executeWoolNodeStateless(startStatelessDialogueJob.dialogue,
					startStatelessDialogueJob.node);
		}
	}
}
