package nl.zalleren.activitycoach.run;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.R2D2StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part of a phone, under Robolectric. It starts the server replacement from
 * stubs/ on a free port, points the app's configuration at it, launches MainActivity and then reads
 * one command a line from standard input (see README). It is not a test: surefire does not pick it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
	private static final String HELP = "commands: screen | tap TEXT-OR-ID | tap X Y | type ID TEXT | " +
			"back | open URI | wait SECONDS | notifications | open-notification N | allow | deny | " +
			"wifi on|off | log [TEXT] | quit";

	private ActivityController<MainActivity> controller;
	private R2D2StubServer server;
	private Intent permissionRequest = null;
	private boolean inOtherApp = false;
	private int logShown = 0;
	private int shot = 0;

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		java.io.PrintStream err = System.err;
		Result r = new JUnitCore().run(Request.method(RunApp.class, "run"));
		r.getFailures().forEach(f -> err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		server = new R2D2StubServer(0);
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		pointConfigAt(app, "http://localhost:" + server.getPort());
		System.out.println("server replacement on port " + server.getPort());
		// the app's clock (Joda-Time) is the wall clock plus the uptime that the start lets pass
		long uptime0 = SystemClock.uptimeMillis();
		DateTimeUtils.setCurrentMillisProvider(() ->
				System.currentTimeMillis() + SystemClock.uptimeMillis() - uptime0);
		// the phone is online: receivers registered for connectivity changes get the sticky state
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// the phone shows another app's activity at once: the app pauses until a person is back
		ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent) {
				if (isOtherApp(intent) && !inOtherApp && controller.get().getLifecycle()
						.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					inOtherApp = true;
					controller.pause();
				}
				return null;
			}
		});
		settle();
		showStartedActivities();
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty())
					continue;
				if (line.equals("quit"))
					break;
				try {
					command(line);
				} catch (Exception ex) {
					System.out.println("error: " + ex);
				}
				settle();
				showStartedActivities();
				System.out.println("ok");
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Reads the app's own appconfig.xml through MobileAppConfig (its first read is kept for the
	 * process) and sets its server URLs to the server replacement.
	 */
	public static void pointConfigAt(Context context, String base) throws Exception {
		MobileAppConfig config = MobileAppConfig.createInstance(context);
		setField(config, "r2d2BaseUrl", base + "/r2d2");
		setField(config, "r2d2ProjectBaseUrl", base + "/r2d2project");
	}

	private static void setField(Object obj, String name, Object value) throws Exception {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	private void command(String line) throws Exception {
		String[] parts = line.split("\\s+", 3);
		MainActivity activity = controller.get();
		if (inOtherApp && (parts[0].equals("tap") || parts[0].equals("type")))
			throw new IllegalStateException("the phone shows another app: open its callback or back");
		switch (parts[0]) {
		case "screen":
			List<View> roots = rootViews();
			for (View root : roots) {
				dump(root, "  ");
			}
			View top = roots.get(roots.size() - 1);
			File out = new File(System.getProperty("app.out", "target/run-app"),
					String.format("screen-%02d.png", ++shot));
			System.out.println("png: " + shoot(top, out));
			break;
		case "tap":
			if (line.matches("tap \\d+ \\d+")) {
				List<View> windows = rootViews();
				touch(windows.get(windows.size() - 1), Float.parseFloat(parts[1]),
						Float.parseFloat(parts[2]));
				break;
			}
			View v = find(line.substring(4).trim());
			if (v == null)
				throw new IllegalArgumentException("no visible view " + line.substring(4).trim());
			// a finger scrolls the view onto the screen first
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			ShadowLooper.idleMainLooper();
			int[] at = new int[2];
			v.getLocationInWindow(at);
			touch(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
			break;
		case "type":
			View field = editText(find(parts[1]));
			if (!(field instanceof EditText))
				throw new IllegalArgumentException("no text field " + parts[1]);
			field.requestFocus();
			((EditText) field).setText(parts.length > 2 ? parts[2] : "");
			break;
		case "back":
			if (inOtherApp)
				backToApp();
			else
				activity.onBackPressed();
			break;
		case "open":
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parts[1]));
			intent.setClass(activity, MainActivity.class);
			controller.newIntent(intent);
			if (inOtherApp)
				backToApp();
			break;
		case "wait":
			waitSeconds(Double.parseDouble(parts[1]));
			break;
		case "notifications":
			List<StatusBarNotification> list = notifications();
			for (int i = 0; i < list.size(); i++) {
				Notification n = list.get(i).getNotification();
				System.out.println("  " + (i + 1) + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) +
						" | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			break;
		case "open-notification":
			// as a person's tap: the notification's intent goes out, an auto-cancel one goes away
			StatusBarNotification sbn = notifications().get(Integer.parseInt(parts[1]) - 1);
			sbn.getNotification().contentIntent.send();
			if ((sbn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0)
				notificationManager().cancel(sbn.getTag(), sbn.getId());
			showStartedActivities();
			break;
		case "log":
			// as logcat shows it: the app's log lines since the last "log" (with TEXT in them)
			List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
			for (ShadowLog.LogItem item : logs.subList(logShown, logs.size())) {
				String text = item.tag + ": " + item.msg;
				if (parts.length == 1 || text.contains(line.substring(4)))
					System.out.println("  " + text);
			}
			logShown = logs.size();
			break;
		case "allow":
		case "deny":
			answerPermission(parts[0].equals("allow"));
			break;
		case "wifi":
			ConnectivityManager cm = (ConnectivityManager) activity.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, parts[1].equals("on") ?
					ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
					NetworkInfo.State.CONNECTED));
			activity.getApplication().sendStickyBroadcast(
					new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			break;
		default:
			System.out.println(HELP);
		}
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<StatusBarNotification> notifications() {
		return Arrays.asList(notificationManager().getActiveNotifications());
	}

	/** A finger's touch: down and up at a point of the window (pixels, as in the PNG). */
	private static void touch(View window, float x, float y) {
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			window.dispatchTouchEvent(event);
			event.recycle();
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Prints the activities of other apps that the app started (e.g. the browser, as the phone
	 * would show it) and the permissions that it asked for (the system's dialog, which pauses the
	 * activity until it is answered).
	 */
	private void showStartedActivities() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> started = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			started.add(0, next); // the most recent comes first
		for (Intent intent : started) {
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
				if (permissionRequest == null)
					controller.pause();
				permissionRequest = intent;
				System.out.println("permission asked: " + String.join(", ", intent.getStringArrayExtra(
						PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
			} else if (intent.getComponent() != null &&
					intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
				// MainActivity is singleTask: the running one gets the intent (a notification's)
				controller.newIntent(intent);
			} else if (isOtherApp(intent)) {
				System.out.println("activity started: " + intent.getAction() +
						(intent.getData() != null ? " " + intent.getData() : ""));
			}
		}
	}

	private static boolean isOtherApp(Intent intent) {
		return !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) &&
				(intent.getComponent() == null || !intent.getComponent().getPackageName().equals(
				RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** The person leaves the other app that the phone shows: the app comes back to the front. */
	private void backToApp() {
		inOtherApp = false;
		controller.resume();
	}

	/**
	 * Answers the last permission request as the system's dialog does: grants the permissions or
	 * not (then the app is to show its rationale), hands the result to the activity and resumes it.
	 */
	private void answerPermission(boolean allow) {
		if (permissionRequest == null)
			throw new IllegalStateException("no permission asked");
		Application app = RuntimeEnvironment.getApplication();
		String[] names = permissionRequest.getStringArrayExtra(
				PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		if (allow)
			shadowOf(app).grantPermissions(names);
		else
			shadowOf(app).denyPermissions(names);
		for (String name : names)
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(name, !allow);
		int[] results = new int[names.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED :
				PackageManager.PERMISSION_DENIED);
		Intent result = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(controller.get()).receiveResult(permissionRequest, Activity.RESULT_OK, result);
		permissionRequest = null;
		controller.resume();
	}

	/**
	 * Moves the clock on: straight on to each alarm that falls due before the end, which fires
	 * (in order, the app settling after each, as the phone wakes for it), then to the end.
	 */
	private void waitSeconds(double seconds) throws Exception {
		long end = DateTimeUtils.currentTimeMillis() + (long) (seconds * 1000);
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = nextAlarm(am)) != null && alarm.getTriggerAtMs() <= end) {
			advance(alarm.getTriggerAtMs() - DateTimeUtils.currentTimeMillis());
			Set<Thread> before = threads();
			am.cancel(alarm.operation);
			alarm.operation.send();
			settleAlarm(before);
		}
		advance(end - DateTimeUtils.currentTimeMillis());
	}

	/** The alarm that falls due first, or null. */
	private static ShadowAlarmManager.ScheduledAlarm nextAlarm(AlarmManager am) {
		ShadowAlarmManager.ScheduledAlarm next = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (next == null || alarm.getTriggerAtMs() < next.getTriggerAtMs())
				next = alarm;
		}
		return next;
	}

	/** Moves uptime (and with it the app's clock) on, running the main looper's due tasks. */
	private static void advance(long ms) {
		if (ms > 0)
			ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Hands each "push to sync" message that the server replacement queued for this device's
	 * token to the app's messaging service, as Firebase would.
	 */
	private void deliverPushMessages() {
		Application app = RuntimeEnvironment.getApplication();
		for (Map<String,String> message : server.takePushMessages()) {
			if (!message.get("fcmToken").equals(FirebaseMessaging.getInstance().getToken().getResult()))
				continue;
			Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
					.setPackage(app.getPackageName());
			message.forEach((key, value) -> {
				if (!key.equals("fcmToken"))
					intent.putExtra(key, value);
			});
			ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
			app.startService(intent.setClassName(app, service.serviceInfo.name));
		}
	}

	/**
	 * Lets the app finish what an alarm set going, as the phone stays awake for it: the main
	 * looper runs (the clock moving on in small steps) until the threads started since are idle.
	 */
	private void settleAlarm(Set<Thread> before) throws Exception {
		for (int i = 0, quiet = 0; i < 100 && quiet < 3; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			deliverPushMessages();
			boolean busy = runStartedServices();
			for (Thread t : threads()) {
				Thread.State state = t.getState();
				busy |= !before.contains(t) &&
						(state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED);
			}
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(2);
		}
	}

	/** The threads of this process. */
	private static Set<Thread> threads() {
		Thread[] all = new Thread[Thread.activeCount() + 100];
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null)
			root = root.getParent();
		return new HashSet<>(Arrays.asList(all).subList(0, root.enumerate(all)));
	}

	/**
	 * Lets the app finish what a tap or a start sets going, as a person waits a moment: the main
	 * looper runs with the clock moving on in small steps (so animations end), the app's background
	 * threads get time, and the services that the app started meanwhile run (push messages too).
	 */
	private void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			deliverPushMessages();
			runStartedServices();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("unchecked")
	public static boolean runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName cn = intent.getComponent();
			if (cn == null)
				continue;
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			any = true;
		}
		return any;
	}

	@SuppressWarnings("unchecked")
	public static List<View> rootViews() throws ReflectiveOperationException {
		Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
		f.setAccessible(true);
		List<View> result = new ArrayList<>();
		for (View v : (List<View>) f.get(WindowManagerGlobal.getInstance())) {
			if (v.isShown())
				result.add(v);
		}
		return result;
	}

	private View find(String textOrId) throws Exception {
		Context ctx = controller.get();
		int id = ctx.getResources().getIdentifier(textOrId, "id", ctx.getPackageName());
		List<View> roots = rootViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = id != 0 ? roots.get(i).findViewById(id) : null;
			if (v != null && v.isShown())
				return v;
			v = findText(roots.get(i), textOrId);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The text field itself, or the first one inside a custom input view. */
	public static View editText(View v) {
		if (v instanceof EditText || !(v instanceof ViewGroup))
			return v;
		ViewGroup g = (ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			View found = editText(g.getChildAt(i));
			if (found instanceof EditText)
				return found;
		}
		return null;
	}

	public static View findText(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim()))
			return v;
		if (v.getContentDescription() != null && text.equalsIgnoreCase(v.getContentDescription().toString()))
			return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findText(g.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void dump(View v, String indent) {
		if (!v.isShown())
			return;
		String id = "";
		// a text field without an id is named by the input view around it
		View named = v;
		while (v instanceof EditText && named.getId() == View.NO_ID && named.getParent() instanceof View)
			named = (View) named.getParent();
		if (named.getId() != View.NO_ID) {
			try {
				id = "#" + v.getResources().getResourceEntryName(named.getId()) + " ";
			} catch (Exception ex) {
				id = "";
			}
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			String check = v instanceof CompoundButton ?
					(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
			if (text.length() > 0 || v instanceof EditText || v instanceof CompoundButton)
				System.out.println(indent + id + v.getClass().getSimpleName() + ": " + check + text +
						(text.length() == 0 && hint != null ? "(hint: " + hint + ")" : ""));
		} else if (!id.isEmpty() && v.isClickable()) {
			System.out.println(indent + id + v.getClass().getSimpleName() +
					(v.getContentDescription() != null ? ": " + v.getContentDescription() : ""));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), indent);
		}
	}

	private static String shoot(View root, File out) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return out.getAbsolutePath();
	}
}
