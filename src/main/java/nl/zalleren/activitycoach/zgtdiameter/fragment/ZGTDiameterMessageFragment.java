/*
 * Shows a motivational message and records which of three buttons the user pressed to close it.
 * onCreateView matches the first active notification of the motivational message class against the
 * notificationTime argument, parses its data into a message definition and fills in the user's
 * first name. A click goes through postClickHandler to performButtonClick, which starts a
 * background SaveMessageJob that writes the button and close time to the message row. The listener
 * then clears the saving flag and, on success only, cancels the notification. The project, user
 * and notification fields set in onCreateView are read later by the job.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.activitycoach.zgtdiameter.MotivationalMessageNotificationClass;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessage;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageDefinition;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

public class ZGTDiameterMessageFragment extends ActivityCoachFragment {
	/**
	 * Argument key for the notification time in the pattern yyyy-MM-dd'T'HH:mm:ss; without
	 * arguments the view stays without text or button listeners.
	 */
	public static final String ARG_NOTIFICATION_TIME = "notificationTime";

	private String project, user;
	/**
	 * Set only when the argument time matches the first active notification; the button listeners
	 * are wired only after it is set, so the save path can rely on it.
	 */
	private AppNotification notification = null;
	/**
	 * True while a save job runs, so repeated clicks start only one save; every listener callback
	 * below resets it.
	 */
	private boolean saving = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zgtdiameter_message, container, false);
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return view;
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		DateTime now = new DateTime();
		// Find the notification from the original notification time
		LocalDateTime time;
		Bundle args = getArguments();
		if (args != null) {
			String timeStr = args.getString(ARG_NOTIFICATION_TIME);
			DateTimeFormatter timeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
			time = timeFormat.parseLocalDateTime(timeStr);
		} else {
			time = null;
		}
		// time is null here only when no arguments were passed.
		if (time == null)
			return view;
		MotivationalMessageNotificationClass notificationClass =
				new MotivationalMessageNotificationClass();
		ProjectNotificationManager notificationManager =
				AppComponents.get(ProjectNotificationManager.class);
		List<AppNotification> notifications = notificationManager
				.findActiveNotificationsWithClassId(notificationClass.getNotificationClassId(), now);
		// Only the first active notification is compared; if there is none or its time differs
		// from the argument, the view is returned with no text or buttons wired.
		if (notifications.isEmpty() || !notifications.get(0).toLocalDateTime().isEqual(time))
			return view;
		notification = notifications.get(0);
		// Get the message text to show
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		ZGTDiameterMessageDefinition message;
		try {
			message = JsonMapper.parse(notification.getData(),
					ZGTDiameterMessageDefinition.class);
		} catch (ParseException e) {
			logger.error("Failed to parse notification data: " + e.getMessage(), e);
			// Unparsable notification data cancels the notification and leaves the view without
			// text or button listeners.
			notificationManager.postCancelNotification(getContext(), notification, null);
			return view;
		}
		TextView textView = view.findViewById(R.id.text);
		// LinkMovementMethod makes links in the HTML message text clickable.
		textView.setMovementMethod(new LinkMovementMethod());
		textView.setText(Html.fromHtml(resolveTextName(message.getText())));
		// Set button click listeners
		view.<ImageView>findViewById(R.id.like)
				.setOnClickListener((v) -> onButtonClick("like"));
		view.<ImageView>findViewById(R.id.dislike)
				.setOnClickListener((v) -> onButtonClick("dislike"));
		view.<ImageView>findViewById(R.id.close)
				.setOnClickListener((v) -> onButtonClick("close"));
		return view;
	}

	private String resolveTextName(String text) {
		// Try reading the name from the WOOL variable store
		String name = (String)ACWoolState.getUserService().variableStore
				.getValue("userFirstName");
		// An empty stored name counts as missing, so the user profile lookup below still runs.
		if (name != null && name.isEmpty()) name = null;
		if (name == null) {
			// If the name wasn't found in the WOOL state, try reading it from the user profile
			User user = AppState.getInstance().getUserProfile(this.user);
			if (user != null) name = user.getFirstName();
		}
		// With a name N, every [name] is replaced, so "Hi [name]!" becomes "Hi N!"; without one, "
		// [name]" with its leading space is removed, giving "Hi!", while a [name] with no space
		// before it stays.
		if (name != null) return text.replace("[name]", name);
		else return text.replaceAll(" \\[name]", "");
	}

	public AppNotification getNotification() {
		return notification;
	}

	private void onButtonClick(String button) {
		// The click is handed to postClickHandler, which is given performButtonClick with the
		// button's label.
		postClickHandler(() -> performButtonClick(button));
	}

	private void performButtonClick(String button) {
		if (saving) return;
		saving = true;
		postDatabaseJob(new SaveMessageJob(button), new SaveMessageListener());
	}

	private void runSaveMessage(DatabaseConnection conn, String button)
			throws DatabaseException {
		// Opens the project database on the connection the job provides.
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		// Get the existing message database record
		LocalDateTime time = notification.toLocalDateTime();
		DatabaseCriteria.And and = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("scheduledTime", time.toString("yyyy-MM-dd HH:mm:ss")));
		ZGTDiameterMessage message = db.selectOne(new ZGTDiameterMessageTable(), and, null);
		// Save the clicked button and the close time to the database
		message.setCloseButton(button);
		message.setClosedTime(new DateTime());
		db.update("zgtdiameter_messages", message);
	}

	private void onSaveMessage() {
		// Cancel the notification after the button click has been saved
		ProjectNotificationManager notificationManager =
				AppComponents.get(ProjectNotificationManager.class);
		// Runs only after a successful save, so a failed save leaves the notification active.
		notificationManager.postCancelNotification(getContext(), notification, null);
	}

	/**
	 * The task run when the user clicks on a message button.
	 */
	private class SaveMessageJob extends DatabaseJob<Object> {
		private String button;

		public SaveMessageJob(String button) {
			// The job takes the project and user read in onCreateView.
			super(project, user);
			this.button = button;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project, String user)
				throws DatabaseException {
			runSaveMessage(conn, button);
			// No result is needed; the listener only reacts to success or failure.
			return null;
		}
	}

	/**
	 * The task listener that implements what to do when SaveMessageJob finishes running in the
	 * background.
	 */
	private class SaveMessageListener extends DatabaseJobAdapter<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The flag is cleared before the notification is cancelled.
			saving = false;
			onSaveMessage();
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
			// Cancellation and both failure callbacks only clear the flag, so the notification
			// stays and a button can be pressed again.
			saving = false;
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException ex) {
			saving = false;
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job, DatabaseException ex) {
			saving = false;
		}
	}
}
