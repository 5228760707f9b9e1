/*
 * Shows a WOOL dialogue inside the project screen, starting either at a given dialogue and node
 * or, when opened for a notification, at the node named by the first active dialogue notification.
 * It supplies the agent, statement and reply views that the ACWoolFragment overrides ask for, and
 * it runs the generic dialogue actions. Arguments are copied into fields in onCreateView, and the
 * dialogue starts only on the first onResume. Closing cancels the notification that opened it and
 * asks the parent ZGTDiameterFragment to show its remembered child again. A
 * "schedule_notification" action posts a reminder at a fixed time of day, a number of days ahead.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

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
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.wool.model.protocol.DialogueAction;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledIconTextEdit;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDialogueScreenView;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.activitycoach.zgtdiameter.DialogueNotificationClass;
import nl.zalleren.activitycoach.zgtdiameter.DialogueReminderNotificationClass;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ZGTDiameterDialogueFragment extends ACWoolFragment {
	private static final String ARG_DIALOGUE_ID = "dialogueId";
	private static final String ARG_FOR_NOTIFICATION = "forNotification";
	private static final String ARG_NODE_ID = "nodeId";
	/**
	 * Time of day for scheduled reminders; init parses it with the "HH:mm" pattern into
	 * reminderTime.
	 */
	private static final String REMINDER_TIME = "10:00";

	private ACWoolDialogueScreenView dialogueScreen;
	private LinearLayout replyContainer;

	/**
	 * Makes onResume start the dialogue only once, so later resumes keep the dialogue that is
	 * already on screen.
	 */
	private boolean firstResume = true;
	private String user;
	private LocalTime reminderTime;
	private boolean forNotification;
	private String dialogueId;
	private String nodeId;
	/**
	 * Set only when the dialogue came from an active notification; closeDialogue cancels it when
	 * it is non-null.
	 */
	private AppNotification notification = null;

	public ZGTDiameterDialogueFragment() {
		init();
	}

	/**
	 * Options go into the arguments bundle rather than straight into fields, so they are kept when
	 * the fragment is recreated through the public no-argument constructor; onCreateView copies
	 * them back.
	 */
	private ZGTDiameterDialogueFragment(boolean forNotification,
			String dialogueId, String nodeId) {
		init();
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_FOR_NOTIFICATION, forNotification);
		bundle.putString(ARG_DIALOGUE_ID, dialogueId);
		bundle.putString(ARG_NODE_ID, nodeId);
		setArguments(bundle);
	}

	public static ZGTDiameterDialogueFragment forNotification() {
		// Dialogue and node stay null here; onResume fills them in from the active notification.
		return new ZGTDiameterDialogueFragment(true, null, null);
	}

	public static ZGTDiameterDialogueFragment forDialogueNode(
			String dialogueId, String nodeId) {
		return new ZGTDiameterDialogueFragment(false, dialogueId, nodeId);
	}

	private void init() {
		DateTimeFormatter format = DateTimeFormat.forPattern("HH:mm");
		reminderTime = format.parseLocalTime(REMINDER_TIME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zgtdiameter_dialogue,
				container, false);
		// When the project main fragment is not visible, the bare view is returned and
		// dialogueScreen, replyContainer and the argument fields stay unset; onResume checks the
		// same condition before it uses them.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return view;

		user = AppState.getInstance().getUserid();
		Resources res = getResources();

		dialogueScreen = view.findViewById(R.id.dialogue_screen);
		dialogueScreen.setAgentImage(ResourcesCompat.getDrawable(res,
				R.drawable.project_smartwork_agent_dialogue, null));
		replyContainer = dialogueScreen.getReplyContainer();

		Bundle bundle = getArguments();
		forNotification = bundle.getBoolean(ARG_FOR_NOTIFICATION);
		dialogueId = bundle.getString(ARG_DIALOGUE_ID);
		nodeId = bundle.getString(ARG_NODE_ID);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!firstResume)
			return;
		firstResume = false;

		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return;
		if (ACWoolState.isInitFailed())
			return;

		// When no dialogue notification is active, this leaves dialogueId null, and the check
		// below then closes the dialogue.
		if (forNotification) {
			readDialogueNodeForNotification();
		}
		// A null dialogue ID (no active notification, or forDialogueNode called with null) closes
		// the dialogue at once instead of starting one.
		if (dialogueId == null) {
			closeDialogue();
			return;
		}
		startDialogue(dialogueId, nodeId, null,
				new LoggedDialogueExtra(null, false));
	}

	/**
	 * Takes the first notification that is active now. dialogueId falls back to "Start" with a
	 * null node when the data is missing, has no dialogue ID or fails to parse. If no notification
	 * is active, the fields keep their values and notification stays null.
	 */
	private void readDialogueNodeForNotification() {
		DateTime now = new DateTime();
		ProjectNotificationManager notifMgr = AppComponents
				.get(ProjectNotificationManager.class);
		List<AppNotification> notifications = notifMgr
				.findActiveNotificationsWithClassId(
						new DialogueNotificationClass()
								.getNotificationClassId(), now);
		if (notifications.isEmpty())
			return;

		// Read dialogue node from first active notification
		notification = notifications.get(0);
		dialogueId = "Start";
		nodeId = null;
		if (notification.getData() != null) {
			// If available, read the node ID to display from the notification data
			try {
				DialogueNotificationClass.Data data =
						JsonMapper.parse(notification.getData(),
								DialogueNotificationClass.Data.class);
				if (data.getDialogueId() != null) {
					dialogueId = data.getDialogueId();
					nodeId = data.getNodeId();
				}
			} catch (ParseException e) {
				// nodeId is still null here, because the assignment inside the try runs only after
				// a successful parse.
				dialogueId = "Start";
			}
		}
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
		// Expects the host activity to be MainActivity and ZGTDiameterFragment to be found in its
		// main fragment; onCloseDialogueFragment then replaces this dialogue with the remembered
		// child.
		Context context = getContext();
		if (notification != null) {
			AppComponents.get(ProjectNotificationManager.class)
					.postCancelNotification(context, notification, null);
		}

		ZGTDiameterFragment fragment = ((MainActivity) getActivity())
				.getMainFragment().findFragmentForClass(
						ZGTDiameterFragment.class);
		fragment.onCloseDialogueFragment();
	}

	@Override
	protected LinearLayout getReplyContainer() {
		return replyContainer;
	}

	@Override
	protected Button createAutoForwardReplyButton(LayoutInflater inflater) {
		// Auto-forward and normal reply buttons share one layout. They are inflated without being
		// attached: replyContainer only supplies layout parameters.
		return (Button) inflater.inflate(R.layout.wool_view_reply_button,
				replyContainer, false);
	}

	@Override
	protected Button createReplyButton(LayoutInflater inflater) {
		return (Button) inflater.inflate(R.layout.wool_view_reply_button,
				replyContainer, false);
	}

	@Override
	protected InputReplyViews createInputReplyViews(LayoutInflater inflater) {
		// The input row comes from one layout. ScaledIconTextEdit wraps the EditText, so the
		// localized hint is set on the wrapper and the inner EditText is handed on as
		// views.editText.
		Context context = getContext();
		InputReplyViews views = new InputReplyViews();
		views.container = inflater.inflate(R.layout.wool_view_input_reply,
				replyContainer, false);
		views.beforeTextView = views.container.findViewById(R.id.before_text);
		views.afterTextView = views.container.findViewById(R.id.after_text);
		ScaledIconTextEdit scaledEditText = views.container
				.findViewById(R.id.edit_text);
		scaledEditText.setHint(I18n.t(context, "wool_type_here"));
		views.editText = scaledEditText.getEditText();
		views.submitButton = views.container.findViewById(R.id.submit_button);
		return views;
	}

	@Override
	protected void executeAction(DialogueAction action, ActionMoment moment) {
		// Only "generic" actions, matched case-insensitively, are handled; any other type is
		// ignored.
		if (action.getType().toLowerCase().equals("generic")) {
			executeGenericAction(action, moment);
		}
	}

	private void executeGenericAction(DialogueAction action,
			ActionMoment moment) {
		String value = action.getValue().toLowerCase();
		// open_link runs at every moment except REPLY_BEFORE_PROGRESS, and schedule_notification
		// at every moment except REPLY_AFTER_PROGRESS. For a reply handled at both moments, the
		// reminder is therefore scheduled before progress and the link opens after it.
		if (moment != ActionMoment.REPLY_BEFORE_PROGRESS && value.equals(
				"open_link")) {
			executeOpenLinkAction(action);
		} else if (moment != ActionMoment.REPLY_AFTER_PROGRESS && value
				.equals("schedule_notification")) {
			executeScheduleNotificationAction(action);
		}
	}

	private void executeOpenLinkAction(DialogueAction action) {
		Map<String, Object> params = action.getParameters();
		// The "url" parameter is cast to String and parsed, then opened with an ACTION_VIEW
		// intent.
		String url = (String) params.get("url");
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * The first run of digits in the "date" parameter is the day offset. For example, "in 3 days"
	 * gives 3, so the alarm is today+3 at 10:00. A date without digits throws a RuntimeException.
	 */
	private void executeScheduleNotificationAction(DialogueAction action) {
		Map<String, Object> params = action.getParameters();
		String text = (String) params.get("text");
		String date = (String) params.get("date");
		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(date);
		if (!matcher.find())
			throw new RuntimeException("Invalid date value: " + date);
		// A digit run too long for an int makes Integer.parseInt throw NumberFormatException.
		int offsetDays = Integer.parseInt(matcher.group());

		LocalDateTime notificationTime = new LocalDate().plusDays(offsetDays)
				.toLocalDateTime(reminderTime);

		DialogueReminderNotificationClass classObj =
				new DialogueReminderNotificationClass();
		AppNotification notification = new AppNotification(user,
				notificationTime, classObj.getNotificationClassId());
		notification.setAlarmTime(notificationTime);
		// The end time is midnight at the start of the next day, so the reminder lasts only its
		// own day: for offset 2 from a Monday, the alarm is Wednesday 10:00 and the end is
		// Thursday 00:00.
		notification.setEndTime(notificationTime.plusDays(1).withTime(0, 0, 0,
				0));
		notification.setPriority(200);
		Map<String, Object> data = new LinkedHashMap<>();
		// The reminder text is stored as JSON under the single key "notificationText".
		data.put("notificationText", text);
		notification.setData(JsonMapper.generate(data));

		Context context = getContext();
		AppComponents.get(ProjectNotificationManager.class)
				.postScheduleNotification(context, notification, null);
	}
}
