/*
 * Shows a home screen with a date header, a day tab browser and a scrollable widget area, and
 * above them an agent panel that plays the active home-agent notification as a dialogue. While the
 * fragment is resumed, a local broadcast receiver triggers updateNotification, which takes the
 * first active notification of the home-agent class and starts its dialogue in a database job. The
 * job listeners render the node text and reply buttons, and each reply button posts a progress
 * job. The shared field currentNotification ties it together: results for a notification that is
 * no longer current, or that arrive after a pause, are dropped, and closeNotification cancels the
 * notification and hides the panel.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.execution.ExecuteNodeResult;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.WoolNodeBody;
import eu.woolplatform.wool.model.WoolReply;
import eu.woolplatform.wool.model.protocol.DialogueMessage;
import eu.woolplatform.wool.model.protocol.DialogueMessageFactory;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.DayTabBrowserView;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDatabaseJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.wool.agent.userservice.UserService;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Subclasses must supply startNotificationDialogue, which handles a reply that leads into a
 * different dialogue, and may override getAgentName for the panel header.
 */
public abstract class GeneralHomeFragment extends BaseHomeFragment {
	private TextView agentNameView;
	private ImageView agentImageView;
	private TextView notificationTextView;
	private LinearLayout notificationButtonPanel;
	private DayTabBrowserView dayBrowser;
	private ScaledTextView currDateView;
	private ScaledLinearLayout widgetArea;
	/**
	 * The agent fillers and no-agent fillers are always shown in opposite states by
	 * setAgentVisible. agentBgFiller (120 high) or noAgentBgFiller (20 high) sits above the tinted
	 * background, so the background starts lower when the agent is shown. noAgentFiller (36 high)
	 * holds space in the content column in place of the hidden notification views.
	 */
	private View noAgentBgFiller, noAgentFiller, agentBgFiller;
	/**
	 * These are set only when the project main fragment is visible, and the job constructors read
	 * them when a job is created.
	 */
	private String project, user;

	// Initialized in onResumePostInit() and cleared in onPause()
	private BroadcastReceiver broadcastReceiver = null;

	/**
	 * Holds the notification whose dialogue is being started or shown, or null when none is open.
	 * Job results are compared with it by reference so that stale results are ignored.
	 */
	private AppNotification currentNotification = null;

	public GeneralHomeFragment() {
		super();
	}

	public GeneralHomeFragment(int layoutResource) {
		super(layoutResource);
	}

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout view, Bundle savedInstanceState) {
		super.onCreateViewPostInit(inflater, view, savedInstanceState);
		// Returning early here leaves project and user null.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
	}

	@Override
	protected void createHomeFragmentView(ScaledFrameLayout frame) {
		Context context = getContext();
		FrameLayoutBuilder frameBuilder = new FrameLayoutBuilder(frame);
		// Image of the home agent
		agentImageView = ImageViewBuilder.create(context)
				.setScaledSize(96.0f, 134.0f)
				.setScaledMargin(10.0f, 36.0f, 0.0f, 0.0f)
				.setImageResource("agent_home")
				.getView();
		// The agent image stays hidden until setAgentVisible(true) is called for a notification.
		agentImageView.setVisibility(View.GONE);
		frameBuilder.addView(agentImageView);
		// The frame holds two full-size layers: this background column, and the content column
		// that is added after it and therefore drawn on top.
		LinearLayoutBuilder fillerBuilder =
				(LinearLayoutBuilder)LinearLayoutBuilder.createVertical(context)
						.setSizeMatchMatch();
		frameBuilder.addView(fillerBuilder.getView());
		agentBgFiller = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 120.0f)
				.getView();
		agentBgFiller.setVisibility(View.GONE);
		fillerBuilder.addView(agentBgFiller);
		noAgentBgFiller = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 20.0f)
				.getView();
		fillerBuilder.addView(noAgentBgFiller);
		// Below the fillers comes the tinted background image, and then a tinted view with weight
		// 1 that fills the rest of the height.
		fillerBuilder.addView(BackgroundImageBuilder.createTinted(context)
				.getView());
		fillerBuilder.addView(ViewBuilder.create(context)
				.setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(1.0f)
				.setBackgroundTinted()
				.getView());
		LinearLayoutBuilder layoutBuilder =
				(LinearLayoutBuilder)LinearLayoutBuilder.createVertical(context)
						.setSizeMatchMatch();
		frameBuilder.addView(layoutBuilder.getView());
		currDateView = (ScaledTextView)TextViewBuilder.create(context)
				.setSizeWrapWrap()
				.setScaledMargin(9.0f, 4.0f, 0.0f, 0.0f)
				.setFontResource(R.font.oswald_regular)
				.setTextColorResource("default_blue")
				.getView();
		currDateView.setAllCaps(true);
		currDateView.setScaledTextSize(15.0f);
		layoutBuilder.addView(currDateView);
		// Notification title
		agentNameView = (TextView)TextViewBuilder.create(context)
				.setSizeMatchWrap()
				.setScaledMargin(118.0f, 18.0f, 12.0f, 0.0f)
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource("default_blue")
				.getView();
		// The header is the agent name followed by a colon, for example "Amelia:" with the default
		// name.
		String agentHeaderString = getAgentName() + ":";
		agentNameView.setText(agentHeaderString);
		agentNameView.setVisibility(View.GONE);
		layoutBuilder.addView(agentNameView);
		// Notification text
		notificationTextView = (TextView)TextViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 64.0f)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setScaledMargin(118.0f, 0.0f, 12.0f, 0.0f)
				.setTextColorResource(R.color.text_grey)
				.getView();
		notificationTextView.setVisibility(View.GONE);
		layoutBuilder.addView(notificationTextView);
		// Notification buttons
		notificationButtonPanel = LinearLayoutBuilder
				.createHorizontal(context, false)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 30.0f)
				.setScaledMargin(116.0f, 4.0f, 12.0f, 0.0f)
				.getView();
		notificationButtonPanel.setVisibility(View.GONE);
		layoutBuilder.addView(notificationButtonPanel);
		noAgentFiller = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 36.0f)
				.getView();
		layoutBuilder.addView(noAgentFiller);
		// The day browser gets its text color and tab color from named color resources through the
		// frame builder.
		dayBrowser = new DayTabBrowserView(context);
		new ViewBuilder(dayBrowser)
				.setSizeMatchWrap()
				.setScaledMargin(0.0f, 30.0f, 0.0f, 0.0f);
		dayBrowser.setTextColor(frameBuilder.getColor("day_tab_browser_text"));
		dayBrowser.setTabColor(frameBuilder.getColor("default_blue"));
		layoutBuilder.addView(dayBrowser);
		// With height 0 and weight 1, the scroll view takes all vertical space left below the day
		// browser, so only the widget area scrolls.
		ScrollView scrollView = new ScrollView(context);
		new ViewBuilder(scrollView)
				.setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(1.0f);
		layoutBuilder.addView(scrollView);
		widgetArea = LinearLayoutBuilder.createVertical(context)
				.setSizeMatchWrap()
				.getView();
		scrollView.addView(widgetArea);
	}

	@Override
	protected ScaledTextView getCurrentDateView() {
		return currDateView;
	}

	@Override
	protected DayTabBrowserView getDayBrowser() {
		return dayBrowser;
	}

	@Override
	protected ScaledLinearLayout getWidgetArea() {
		return widgetArea;
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();
		// When this returns early, broadcastReceiver stays null, so onPause has nothing to
		// unregister.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver only forwards the intent to the fragment, so the handling stays in
				// onReceiveBroadcast.
				GeneralHomeFragment.this.onReceiveBroadcast(intent);
			}
		};
		// Connect broadcast receiver
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(getContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction("nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		// Registration happens on every resume and is undone in onPause, so updates are received
		// only while the fragment is resumed.
		broadcastManager.registerReceiver(broadcastReceiver, filter);
		// Show notification
		updateNotification();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The null check covers resumes that returned early. Resetting the field to null keeps a
		// second pause from unregistering again.
		if (broadcastReceiver != null) {
			// Unregister broadcast receiver
			LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(getContext());
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	private void onReceiveBroadcast(Intent intent) {
		String action = intent.getAction();
		// Only this action is registered, but the check keeps any other action from triggering a
		// refresh.
		if (action.equals("nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED")) {
			updateNotification();
		}
	}

	/**
	 * Nothing happens until the WOOL state is initialized. Active notifications of the home-agent
	 * class are looked up at the current time. An empty result closes any notification being
	 * shown. A notification that fails to parse is cancelled, and the current display is left as
	 * it is.
	 */
	private void updateNotification() {
		if (!ACWoolState.isInitialized()) return;
		Context context = getContext();
		DateTime now = new DateTime();
		ProjectNotificationManager notifManager =
				AppComponents.get(ProjectNotificationManager.class);
		String notifClassId = new HomeAgentNotificationClass().
				getNotificationClassId();
		List<AppNotification> notifs = notifManager
				.findActiveNotificationsWithClassId(notifClassId, now);
		if (notifs.isEmpty()) {
			// Currently no active notification
			closeNotification();
			return;
		}
		// Only the first active notification is shown. Any others can be picked up by a later
		// refresh after this one is closed.
		AppNotification notif = notifs.get(0);
		HomeAgentNotificationData notifData;
		try {
			notifData = HomeAgentNotificationData.parse(notif);
		} catch (ParseException e) {
			// Cancel invalid notification
			notifManager.postCancelNotification(context, notif, null);
			return;
		}
		showNotification(notif, notifData);
	}

	/**
	 * Closing is more than visual: the current notification is posted for cancellation before the
	 * panel is hidden and emptied. The method is a no-op when nothing is open, so calling it
	 * repeatedly is harmless.
	 */
	private void closeNotification() {
		if (currentNotification == null) return;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Close notification: " + currentNotification);
		Context context = getContext();
		ProjectNotificationManager notifManager =
				AppComponents.get(ProjectNotificationManager.class);
		notifManager.postCancelNotification(context, currentNotification, null);
		currentNotification = null;
		setAgentVisible(false);
		notificationTextView.setText("");
		notificationTextView.invalidate();
		notificationButtonPanel.removeAllViews();
	}

	private void showNotification(AppNotification notif,
						 HomeAgentNotificationData data) {
		// When a refresh yields the same notification object, the dialogue already running for it
		// is left undisturbed.
		if (currentNotification == notif) return;
		// Any previous notification is cancelled before the new one starts.
		closeNotification();
		if (!ACWoolState.isInitialized()) return;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Start notification: " + notif);
		// currentNotification is set before the job is posted, so the check in onStartDialogue
		// matches when the result arrives.
		currentNotification = notif;
		postDatabaseJob(new StartDialogueJob(notif, data),
				new StartDialogueJobListener());
	}

	private void onStartDialogue(AppNotification notif,
			HomeAgentNotificationData data, WoolNode node,
			DialogueMessage dialogueMsg) {
		// Results are dropped if the fragment has paused, or if another notification has replaced
		// or closed this one meanwhile.
		if (!isResumed() || currentNotification != notif) return;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Show notification: " + notif);
		showNotificationNode(notif, data, node, dialogueMsg);
	}

	private void showNotificationNode(AppNotification notif,
			HomeAgentNotificationData data, WoolNode node,
			DialogueMessage dialogueMsg) {
		// The node body gives both the agent text and the replies. Earlier buttons are removed so
		// that only this node's replies appear.
		WoolNodeBody feedbackBody = node.getBody();
		CharSequence text = getWoolBodyText(feedbackBody);
		setAgentVisible(true);
		notificationTextView.setText(text);
		notificationTextView.invalidate();
		notificationButtonPanel.removeAllViews();
		List<WoolReply> replies = feedbackBody.getReplies();
		for (WoolReply reply : replies) addNotificationReply(notif, data,
				dialogueMsg, reply);
	}

	/**
	 * Visibility of all notification views and fillers changes together, so the layout switches
	 * between the taller agent layout and the compact one.
	 */
	private void setAgentVisible(boolean visible) {
		agentImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
		agentNameView.setVisibility(visible ? View.VISIBLE : View.GONE);
		notificationTextView.setVisibility(visible ? View.VISIBLE :View.GONE);
		notificationButtonPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
		agentBgFiller.setVisibility(visible ? View.VISIBLE : View.GONE);
		noAgentBgFiller.setVisibility(visible ? View.GONE : View.VISIBLE);
		noAgentFiller.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	private void addNotificationReply(final AppNotification notif,
			final HomeAgentNotificationData data,
			final DialogueMessage dialogueMsg, final WoolReply reply) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		CharSequence replyText;
		// A reply with no statement gets the translated "continue" label as its button text.
		if (reply.getStatement() == null) {
			replyText = I18n.t(context, "continue");
		} else {
			replyText = getWoolBodyText(reply.getStatement());
		}
		Button replyBtn = (Button)inflater.inflate(
				R.layout.wool_view_notification_reply_button,
				notificationButtonPanel, false);
		replyBtn.setText(replyText);
		// The lambda captures the dialogue message of the node being shown, so progressing uses
		// that node's logged dialogue id and interaction index.
		replyBtn.setOnClickListener(view ->
				onNotificationReplyClick(notif, data, dialogueMsg, reply));
		notificationButtonPanel.addView(replyBtn);
	}

	private void onNotificationReplyClick(AppNotification notif,
			HomeAgentNotificationData data, DialogueMessage dialogueMsg,
			WoolReply reply) {
		postDatabaseJob(new ProgressDialogueJob(notif, data, dialogueMsg,
				reply.getReplyId()), new ProgressDialogueJobListener());
	}

	private void onProgressDialogue(AppNotification notif,
			HomeAgentNotificationData data, WoolNode node,
			DialogueMessage dialogueMsg) {
		if (!isResumed() || currentNotification != notif) return;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		// A null node means the dialogue has ended. Closing also cancels the notification, so it
		// is not shown again.
		if (node == null) {
			// The notification dialogue is finished
			logger.info("Final notification node");
			closeNotification();
		} else if (dialogueMsg.getDialogue().
				equals(data.getDialogueName())) {
			// We're still in the notification dialogue
			logger.info("Show next notification node");
			showNotificationNode(notif, data, node, dialogueMsg);
		} else {
			// Start another dialogue
			logger.info("Start notification dialogue: " +
					dialogueMsg.getDialogue());
			startNotificationDialogue(notif, dialogueMsg.getDialogue());
		}
	}

	/**
	 * Only text segments are kept. Each one is evaluated with a null argument and the pieces are
	 * joined, then the result is parsed as HTML. For example, segments "Hi " and "<b>there</b>"
	 * give "Hi there" with "there" in bold.
	 */
	private CharSequence getWoolBodyText(WoolNodeBody body) {
		StringBuilder text = new StringBuilder();
		for (WoolNodeBody.Segment segment : body.getSegments()) {
			if (!(segment instanceof WoolNodeBody.TextSegment)) continue;
			text.append(((WoolNodeBody.TextSegment)segment).getText().
					evaluate(null));
		}
		return Html.fromHtml(text.toString());
	}

	/**
	 * This runs inside a database job. The user model's language is synced to the device default
	 * and stored only when it differs. The dialogue named in the notification data is then
	 * started, and its node and generated message are written into the job. success becomes true
	 * only if every step completes without throwing.
	 */
	private void runStartDialogue(StartDialogueJob job, UserService service)
			throws DatabaseException, IOException, WoolException {
		String language = Locale.getDefault().getLanguage();
		UserModel userModel = service.getKnowledgeBase().getUserModel();
		if (!language.equals(userModel.getDataObject().getLanguage())) {
			userModel.getDataObject().setLanguage(language);
			service.getKnowledgeBase().getDataController().
					storeUserModel(userModel);
		}
		LoggedDialogueExtra extra = new LoggedDialogueExtra(null, false);
		ExecuteNodeResult result = service.startDialogue(
				job.notifData.getDialogueName(), null, null,
				extra, new DateTime());

		job.node = result.getWoolNode();
		job.message = DialogueMessageFactory.generateDialogueMessage(result);
		job.success = true;
	}

	private void runProgressDialogue(ProgressDialogueJob job,
			UserService service) throws DatabaseException, IOException,
			WoolException {
		// The stored dialogue state is found from the logged dialogue id and interaction index of
		// the message the reply came from, and the chosen reply id is applied to it.
		ExecuteNodeResult result = service.progressDialogue(
				service.getDialogueState(
						job.dlgMsg.getLoggedDialogueId(),
						job.dlgMsg.getLoggedInteractionIndex()),
				job.replyId, new DateTime());

		// A null result leaves node and message null, and onProgressDialogue reads a null node as
		// the end of the dialogue. success is still set to true.
		if (result != null) {
			job.node = result.getWoolNode();
			job.message =
					DialogueMessageFactory.generateDialogueMessage(result);
		}
		job.success = true;
	}

	/**
	 * This default name appears in the agent header, and subclasses may override it.
	 */
	protected String getAgentName() {
		return "Amelia";
	}

	/**
	 * Called when a reply leads from the notification's dialogue into a different dialogue, named
	 * here. The notification remains current while this runs.
	 */
	protected abstract void startNotificationDialogue(AppNotification notif,
			String dialogue);

	/**
	 * Carries the inputs for runStartDialogue and its outputs back to StartDialogueJobListener.
	 * node and message are set by the job run and read in the listener.
	 */
	private class StartDialogueJob extends ACWoolDatabaseJob {
		private boolean success = false;
		private WoolNode node = null;
		private DialogueMessage message = null;
		private AppNotification notif;
		private HomeAgentNotificationData notifData;

		public StartDialogueJob(AppNotification notif,
				HomeAgentNotificationData notifData) {
			// project and user are taken from the fragment fields at the time the job is created.
			super(project, user);
			this.notif = notif;
			this.notifData = notifData;
		}

		@Override
		protected void runWoolJob(UserService service)
				throws DatabaseException, IOException, WoolException {
			runStartDialogue(this, service);
		}
	}

	/**
	 * When the job completed but did not set success, or failed with an IO or database error, the
	 * notification is closed, which cancels it.
	 */
	private class StartDialogueJobListener
			extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			StartDialogueJob dlgJob = (StartDialogueJob)job;
			if (!dlgJob.success) closeNotification();
			else onStartDialogue(dlgJob.notif, dlgJob.notifData, dlgJob.node,
					dlgJob.message);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			closeNotification();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			closeNotification();
		}
	}

	/**
	 * Carries the reply id and the dialogue message of the shown node into runProgressDialogue,
	 * and returns the next node and message to ProgressDialogueJobListener.
	 */
	private class ProgressDialogueJob extends ACWoolDatabaseJob {
		private boolean success = false;
		private WoolNode node = null;
		private DialogueMessage message = null;
		private AppNotification notif;
		private HomeAgentNotificationData notifData;
		private DialogueMessage dlgMsg;
		private int replyId;

		public ProgressDialogueJob(AppNotification notif,
				HomeAgentNotificationData notifData, DialogueMessage dlgMsg,
				int replyId) {
			super(project, user);
			this.notif = notif;
			this.notifData = notifData;
			this.dlgMsg = dlgMsg;
			this.replyId = replyId;
		}

		@Override
		protected void runWoolJob(UserService service)
				throws DatabaseException, IOException, WoolException {
			runProgressDialogue(this, service);
		}
	}

	/**
	 * Works like StartDialogueJobListener, but a successful result goes to onProgressDialogue,
	 * which ends the dialogue, shows the next node or hands off to another dialogue.
	 */
	private class ProgressDialogueJobListener
			extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			ProgressDialogueJob dlgJob = (ProgressDialogueJob)job;
			if (!dlgJob.success) closeNotification();
			else onProgressDialogue(dlgJob.notif, dlgJob.notifData,
					dlgJob.node, dlgJob.message);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			closeNotification();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			closeNotification();
		}
	}
}
