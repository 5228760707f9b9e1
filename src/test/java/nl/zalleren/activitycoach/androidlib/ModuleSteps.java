package nl.zalleren.activitycoach.androidlib;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.json.JsonMapper;

import java.time.Duration;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationClass;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationData;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.project.smartwork.SmartWorkFragment;
import nl.zalleren.activitycoach.androidlib.project.smartwork.SmartWorkHomeFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseObject;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Steps on top of TestApp for the module tests: presses as a finger does (performClick, also on
 * check buttons), the bottom icons, drawn bars and sliders, and samples written to the local
 * tables or to the server replacement.
 */
public class ModuleSteps {
	private final TestApp t;

	public ModuleSteps(TestApp t) {
		this.t = t;
	}

	/**
	 * Starts in the SmartWork project and brings it past its onboarding (start page, intro
	 * dialogue, intake with a linked Fitbit, preferences and plan, start date) to its home screen.
	 */
	public String launchSmartWorkHome() throws Exception {
		String user = t.launchInProject("smartwork");
		R2D2Client client = t.client(AppState.getInstance().getToken());
		try {
			client.sensorFitbitCreateLink("smartwork", null, "code");
		} finally {
			client.close();
		}
		new LinkedSensorSaver(t.activity()).linkSensor(SensorProduct.FITBIT, null, null);
		t.waitFor(() -> AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT) != null);
		AppState.getInstance().setPersistentProjectProperty(t.app, "startShown", true);
		UserService service = ACWoolState.getUserService();
		service.variableStore.setValue("userCompletedIntroductionAmelia", true, true, null);
		service.variableStore.setValue("userPlanWalkHomeDay", "monday", true, null);
		service.variableStore.setValue("userStartDate",
				new LocalDate().toString("yyyy-MM-dd"), true, null);
		service.knowledgeBase.userModel.getDataObject().addCompletedDialogue(
				"amelia-coaching-end-preferences");
		// as SmartWorkFragment does when an onboarding dialogue closes
		t.findFragment(SmartWorkFragment.class).updateFragment();
		t.waitForMainFragment(SmartWorkFragment.class);
		t.waitFor(() -> t.findFragment(SmartWorkHomeFragment.class) != null);
		return user;
	}

	/** Clicks the view with this id or text (or its clickable parent) and lets the click run. */
	public void press(String idOrText) {
		View v = t.find(idOrText);
		if (v == null)
			throw new AssertionError("no visible view " + idOrText + " on " + t.mainFragmentClass());
		press(v);
	}

	public void press(View v) {
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		settle();
	}

	/** Clicks bottom menu icon i (0 is home). */
	public void icon(int i) {
		press(((ViewGroup) t.find("icon_layout")).getChildAt(i));
	}

	/** Taps a drawn view at a fraction of its width and height. */
	public void tap(View v, float fx, float fy) {
		float x = v.getWidth() * fx, y = v.getHeight() * fy;
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Picks item i of the 3 items (day, week, month) of the granularity bar. */
	public void granularity(int i) {
		tap(t.find("granularity_bar"), (i + 0.5f) / 3, 0.5f);
	}

	public void settle() {
		((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).idleFor(Duration.ofMillis(1500));
		t.idle();
	}

	/** Inserts samples into the project's local sample table, as a sync would. */
	public void insertLocal(String project, String table, DatabaseObject... samples) throws Exception {
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			Database db = DatabaseLoader.initSampleDatabase(conn, project);
			for (DatabaseObject sample : samples)
				db.insert(table, sample);
		} finally {
			conn.close();
		}
	}

	/** Writes samples for the logged-in user to the server replacement. */
	public void writeRemote(String project, String table, DatabaseObject... samples) throws Exception {
		R2D2Client client = t.client(AppState.getInstance().getToken());
		try {
			for (DatabaseObject sample : samples)
				client.writeRecord(project, table, null, sample, false);
		} finally {
			client.close();
		}
	}

	/**
	 * Posts a home-agent notification for a dialogue, due now, as SmartWorkInterventionHandler
	 * does for a triggered intervention.
	 */
	public void postHomeAgentNotification(String user, String dialogueName,
			String notificationTextId) throws Exception {
		LocalDateTime now = new LocalDateTime();
		AppNotification notification = new AppNotification(user, now,
				new HomeAgentNotificationClass().getNotificationClassId());
		notification.setAlarmTime(now);
		HomeAgentNotificationData data = new HomeAgentNotificationData();
		data.setDialogueName(dialogueName);
		data.setNotificationTextId(notificationTextId);
		notification.setData(JsonMapper.generate(data));
		AppComponents.get(ProjectNotificationManager.class).postScheduleNotification(t.app,
				notification, null);
	}
}
