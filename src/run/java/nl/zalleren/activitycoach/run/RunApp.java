package nl.zalleren.activitycoach.run;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;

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
import org.robolectric.shadows.ShadowLooper;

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
	private static final String HELP = "commands: screen | tap TEXT-OR-ID | type ID TEXT | back | " +
			"open URI | wait SECONDS | notifications | open-notification N | quit";

	private ActivityController<MainActivity> controller;
	private long offset = 0;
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
		R2D2StubServer server = new R2D2StubServer(0);
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		pointConfigAt(app, "http://localhost:" + server.getPort());
		System.out.println("server replacement on port " + server.getPort());
		// the phone is online: receivers registered for connectivity changes get the sticky state
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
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
			View v = find(line.substring(4).trim());
			if (v == null)
				throw new IllegalArgumentException("no visible view " + line.substring(4).trim());
			while (!v.isClickable() && v.getParent() instanceof View)
				v = (View) v.getParent();
			v.performClick();
			break;
		case "type":
			View field = editText(find(parts[1]));
			if (!(field instanceof EditText))
				throw new IllegalArgumentException("no text field " + parts[1]);
			field.requestFocus();
			((EditText) field).setText(parts.length > 2 ? parts[2] : "");
			break;
		case "back":
			activity.onBackPressed();
			break;
		case "open":
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parts[1]));
			intent.setClass(activity, MainActivity.class);
			controller.newIntent(intent);
			break;
		case "wait":
			waitSeconds(Double.parseDouble(parts[1]));
			break;
		case "notifications":
			List<Notification> list = notifications();
			for (int i = 0; i < list.size(); i++) {
				Notification n = list.get(i);
				System.out.println("  " + (i + 1) + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) +
						" | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			break;
		case "open-notification":
			Notification n = notifications().get(Integer.parseInt(parts[1]) - 1);
			n.contentIntent.send();
			break;
		default:
			System.out.println(HELP);
		}
	}

	private List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/**
	 * Advances the clock second by second; alarms that fall due are fired as the phone would.
	 */
	private void waitSeconds(double seconds) throws Exception {
		long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
		while (SystemClock.uptimeMillis() < end) {
			long step = Math.min(1000, end - SystemClock.uptimeMillis());
			ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
			// the app reads the time through Joda-Time, whose clock moves with the phone's
			offset += step;
			org.joda.time.DateTimeUtils.setCurrentMillisOffset(offset);
			fireDueAlarms();
			settle();
		}
	}

	private void fireDueAlarms() throws Exception {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadow = shadowOf(am);
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
			if (alarm.getTriggerAtMs() > org.joda.time.DateTimeUtils.currentTimeMillis())
				continue;
			am.cancel(alarm.operation);
			alarm.operation.send();
		}
	}

	/**
	 * Lets the app finish what a tap or a start sets going, as a person waits a moment: the main
	 * looper runs with the clock moving on in small steps (so animations end), the app's background
	 * threads get time, and the services that the app started meanwhile run.
	 */
	private void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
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
