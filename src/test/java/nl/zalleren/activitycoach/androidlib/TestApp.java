package nl.zalleren.activitycoach.androidlib;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.run.RunApp;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.Role;
import nl.zalleren.r2d2.client.model.TokenResult;
import nl.zalleren.r2d2.dao.DatabaseCache;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import stubs.server.R2D2StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared fixture for Robolectric tests: a fresh app (process-wide singletons reset) talking to
 * the server replacement, with MainActivity driven through its own screens.
 * <pre>
 * TestApp t = TestApp.start();               // in @Before; t.stop() in @After
 * t.launchInProject("zgtdiameter");          // user signed up + joined, at the main screen
 * t.launch(); t.click("frame_start_create_account"); t.type("frame_create_account_email_edit", "a@b.nl");
 * </pre>
 */
public class TestApp {
	public static final String PASSWORD = "secret123";

	public final R2D2StubServer server;
	public final Application app;
	public final String baseUrl;
	public ActivityController<MainActivity> controller;

	private TestApp(R2D2StubServer server) {
		this.server = server;
		this.app = RuntimeEnvironment.getApplication();
		this.baseUrl = "http://localhost:" + server.getPort();
	}

	/** Resets the app's singletons, starts the server replacement and points the config at it. */
	public static TestApp start() throws Exception {
		resetStatics();
		R2D2StubServer server = new R2D2StubServer(0);
		server.start();
		TestApp t = new TestApp(server);
		t.pointConfig();
		return t;
	}

	/** Points the app's config at the server (again after resetStatics, as a new process would read it). */
	public void pointConfig() throws Exception {
		RunApp.pointConfigAt(app, baseUrl);
	}

	public void stop() {
		try {
			if (controller != null)
				controller.pause().stop().destroy();
			idle();
		} catch (Exception ignored) {
			// the activity may already be gone
		}
		server.stop();
		resetStatics();
	}

	/** Launches MainActivity and lets it settle (a fresh app shows the welcome screen). */
	public MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	public MainActivity activity() {
		return controller.get();
	}

	/**
	 * Fast path: signs up a user at the server, adds it to the project, stores credentials and
	 * project in AppState as LoginFragment and ResearchCodeInputFragment do, then launches
	 * MainActivity and waits through the initial project sync until the project's main screen shows.
	 * Returns the user id.
	 */
	public String launchInProject(String projectCode) throws Exception {
		String email = "user" + System.nanoTime() + "@example.com";
		String[] user = signUpAtServer(email, PASSWORD);
		R2D2Client client = client(user[1]);
		try {
			client.addUserToProject(user[0], projectCode, Role.PATIENT);
			Project project = null;
			for (Project p : client.getProjectList()) {
				if (p.getCode().equals(projectCode))
					project = p;
			}
			AppState state = AppState.getInstance();
			state.setCredentials(app, user[0], user[1], email, client.getUser(user[0]));
			state.setProject(app, project, projectCode);
		} finally {
			client.close();
		}
		// the person allows the location permission that a project with BLE sensors asks for
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		launch();
		waitForMainFragment(ProjectUIRepository.findProjectByCode(projectCode).getMainFragment());
		return user[0];
	}

	/** Creates an account at the server; returns {userid, token}. */
	public String[] signUpAtServer(String email, String password) throws Exception {
		R2D2Client client = new R2D2Client(baseUrl + "/r2d2");
		try {
			TokenResult r = client.signup(email, password, null, false, false, null);
			return new String[] { r.getUser(), r.getToken() };
		} finally {
			client.close();
		}
	}

	/** A client for the server replacement, authenticated with the token if not null. */
	public R2D2Client client(String token) {
		R2D2Client client = new R2D2Client(baseUrl + "/r2d2");
		if (token != null)
			client.setAuthToken("X-Auth-Token", token);
		return client;
	}

	/** Signs up through the welcome and create-account screens (ends at the research code screen). */
	public void signUpThroughScreens(String email, String password) {
		click("frame_start_create_account");
		type("frame_create_account_email_edit", email);
		click("frame_create_account_email_continue");
		type("frame_create_account_password_edit", password);
		type("frame_create_account_password_repeat_edit", password);
		click("frame_create_account_password_accept_check");
		click("frame_create_account_password_create");
		waitFor(() -> AppState.getInstance().getUserid() != null);
	}

	/** Answers "yes" on the research code screen, enters the code and waits for the project main screen. */
	public void joinProjectThroughScreens(String researchCode) {
		click("frame_select_yes");
		type("frame_input_edit", researchCode);
		click("frame_input_continue");
		waitFor(() -> AppState.getInstance().getProject() != null);
		String code = AppState.getInstance().getProject().getCode();
		waitForMainFragment(ProjectUIRepository.findProjectByCode(code).getMainFragment());
	}

	// ----- idling

	/**
	 * Lets the main looper and the app's background threads finish, and runs the services that the
	 * app started meanwhile. The clock moves on only to the next task within 1 s (an animation
	 * frame, a delayed click), so longer timers (e.g. hiding a toast) do not fall due.
	 */
	public void idle() {
		int quiet = 0;
		for (int i = 0; i < 200 && quiet < 3; i++) {
			boolean busy = step();
			sleep(30);
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Runs what is due now and the next task within 1 s; returns whether anything was due now. */
	private boolean step() {
		ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
		boolean busy = !looper.isIdle();
		looper.idle();
		busy |= runStartedServices();
		long next = looper.getNextScheduledTaskTime().toMillis();
		if (next > 0 && next - SystemClock.uptimeMillis() <= 1000) {
			looper.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
		}
		return busy;
	}

	/** Idles until the condition holds; fails after 20 seconds. */
	public void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached; screen: " + mainFragmentClass() +
						"\n" + dump());
			step();
			sleep(30);
		}
		idle();
	}

	/** Waits until the main content shows a fragment of this class. */
	public void waitForMainFragment(Class<? extends Fragment> cls) {
		waitFor(() -> findFragment(cls) != null);
	}

	/** The fragment that MainFragment loaded for the app state (see ScreenManager), or null. */
	public Class<?> mainFragmentClass() {
		if (controller == null || controller.get().getMainFragment() == null)
			return null;
		List<Fragment> list = controller.get().getMainFragment().getChildFragmentManager()
				.getFragments();
		return list.isEmpty() ? null : list.get(0).getClass();
	}

	/** A fragment of this class anywhere in MainActivity, or null. */
	public <T> T findFragment(Class<T> cls) {
		return controller == null ? null : findFragment(
				controller.get().getSupportFragmentManager(), cls);
	}

	private static <T> T findFragment(FragmentManager fm, Class<T> cls) {
		for (Fragment f : fm.getFragments()) {
			if (cls.isInstance(f))
				return cls.cast(f);
			if (f.getHost() != null) {
				T child = findFragment(f.getChildFragmentManager(), cls);
				if (child != null)
					return child;
			}
		}
		return null;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean runStartedServices() {
		try {
			return RunApp.runStartedServices();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	// ----- views

	/** The visible view with this id name or text (or content description), topmost window first. */
	public View find(String idOrText) {
		int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
		List<View> roots = rootViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = id != 0 ? findId(roots.get(i), id) : null;
			if (v == null)
				v = RunApp.findText(roots.get(i), idOrText);
			if (v != null)
				return v;
		}
		return null;
	}

	public boolean isShown(String idOrText) {
		return find(idOrText) != null;
	}

	/** Clicks the view (or its nearest clickable parent) and idles. */
	public void click(String idOrText) {
		View v = find(idOrText);
		if (v == null)
			throw new AssertionError("no visible view " + idOrText + " on " + mainFragmentClass());
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		if (v instanceof CompoundButton)
			((CompoundButton) v).toggle();
		else
			v.performClick();
		// clicks are handled after the platform's short animation time (postClickHandler)
		((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).idleFor(Duration.ofMillis(500));
		idle();
	}

	/** Types into the text field with this id (or the field inside it, e.g. ScaledIconTextEdit). */
	public void type(String id, String text) {
		View v = find(id);
		View field = v == null ? null : RunApp.editText(v);
		if (!(field instanceof EditText))
			throw new AssertionError("no text field " + id + " on " + mainFragmentClass());
		EditText edit = (EditText) field;
		edit.requestFocus();
		edit.setText(text);
		idle();
	}

	public String text(String id) {
		View v = find(id);
		if (!(v instanceof TextView))
			throw new AssertionError("no visible text " + id);
		return ((TextView) v).getText().toString();
	}

	/** The visible texts and ids of the screen, one per line (for failure messages). */
	public String dump() {
		StringBuilder sb = new StringBuilder();
		for (View root : rootViews())
			dump(root, sb);
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		String id = "";
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000)
			id = "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
		if (v instanceof TextView || !id.isEmpty())
			sb.append(id).append(v.getClass().getSimpleName()).append(v instanceof TextView ?
					": " + ((TextView) v).getText() : "").append(v.isEnabled() ? "" : " (disabled)")
					.append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	private static View findId(View v, int id) {
		if (!v.isShown())
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = findId(g.getChildAt(i), id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static List<View> rootViews() {
		try {
			return RunApp.rootViews();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// ----- singletons that outlive a Robolectric test in one JVM

	private static final String[][] SINGLETONS = {
		{ "nl.zalleren.activitycoach.androidlib.AppState", "instance" },
		{ "eu.woolplatform.utils.AppComponents", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.ToastManager", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.i18n.I18n", "projectCode" },
		{ "nl.zalleren.activitycoach.androidlib.i18n.I18n", "projectStrings" },
		{ "nl.zalleren.activitycoach.androidlib.sensor.fitbit.FitbitState", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.sensor.mox2.Mox2ImaCache", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.project.smartwork.SmartWorkRuntime", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.project.bionic.BionicRuntime", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.service.FcmTokenRegistrationRunner", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.service.FcmTokenRegistrationHandler", "instance" },
		{ "nl.zalleren.activitycoach.androidlib.service.R2D2DatabaseSynchronizer", "jobRunner" },
		{ "nl.zalleren.activitycoach.androidlib.wool.ACWoolState", "serviceConfig" },
		{ "nl.zalleren.activitycoach.androidlib.wool.ACWoolState", "serviceManager" },
		{ "nl.zalleren.activitycoach.androidlib.wool.ACWoolState", "userService" },
		{ "nl.zalleren.activitycoach.androidlib.wool.ACWoolState", "onInitListener" },
		{ "nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState", "instance" },
		{ "nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterStateLoader", "jobRunner" },
		{ "com.google.firebase.messaging.FirebaseMessaging", "instance" },
		{ "com.google.firebase.FirebaseApp", "defaultApp" },
		{ "androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance" },
	};

	/** Puts the process-wide state of the app back to that of a new process. */
	public static void resetStatics() {
		try {
			for (String[] s : SINGLETONS) {
				Field f = Class.forName(s[0]).getDeclaredField(s[1]);
				f.setAccessible(true);
				f.set(null, null);
			}
			setStatic(AppInit.class, "initialized", false);
			setStatic(AppInit.class, "initializing", false);
			setStatic(AppInit.class, "postInitQueue", new ArrayList<Runnable>());
			setStatic(Class.forName("nl.zalleren.activitycoach.androidlib.wool.ACWoolState"),
					"initFailed", false);
			Class<?> loader = Class.forName("nl.zalleren.activitycoach.androidlib.db.DatabaseLoader");
			for (String name : new String[] { "sampleDbInitialized", "objectDbInitialized" }) {
				Field f = loader.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, f.getType().getEnumConstants()[0]); // UNINITIALIZED
			}
			DatabaseCache.getInstance().clearAll();
			// database listeners of the last test's app (planners, watch sync) must not hear this one
			for (String name : new String[] { "listeners", "actionListeners" }) {
				Field f = DatabaseListenerRepository.class.getDeclaredField(name);
				f.setAccessible(true);
				((java.util.Map<?,?>) f.get(DatabaseListenerRepository.getInstance())).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Can't reset app state: " + e, e);
		}
		org.joda.time.DateTimeUtils.setCurrentMillisSystem();
		// each test's clock reads 07:00 of the last morning that has begun, before the default
		// project's questionnaire window (09:00-21:00), so no test depends on the hour it runs at;
		// it is never ahead of System.currentTimeMillis(), which the app reads for time-outs too
		org.joda.time.DateTime morning = new org.joda.time.LocalDate()
				.toDateTime(new org.joda.time.LocalTime(7, 0));
		if (morning.isAfterNow()) morning = morning.minusDays(1);
		org.joda.time.DateTimeUtils.setCurrentMillisOffset(
				morning.getMillis() - System.currentTimeMillis());
	}

	private static void setStatic(Class<?> cls, String name, Object value)
			throws ReflectiveOperationException {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
