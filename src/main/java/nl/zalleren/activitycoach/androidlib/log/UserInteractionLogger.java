/*
 * Records user interaction events and stores them in the current project's sample database on a
 * background thread. Each public method builds an event with createEvent, adds fragment and button
 * names as a data map where it has them, and passes it to logEvent. logEvent drops the event
 * unless the app is initialized, a user is set and the project's initial sync is done. Accepted
 * requests go into a queue guarded by LOCK, and the request that finds the queue empty starts a
 * writer thread that drains it. logShutdown blocks until the writer has handled its own request.
 */
package nl.zalleren.activitycoach.androidlib.log;

import androidx.fragment.app.Fragment;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEvent;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseFactory;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Logger for logging of user interaction sample events. Events are queued and written to the
 * sample database of the current project by a background thread.
 */
public class UserInteractionLogger {
    private final static String LOGTAG =
            UserInteractionLogger.class.getSimpleName();

    private final static String KEY_FRAGMENT = "fragment";
    private final static String KEY_BUTTON = "button";

    private static UserInteractionLogger instance = null;
    /**
     * LOCK guards the singleton and the queue, and it is also the monitor that logShutdown waits
     * on and the writer thread notifies.
     */
    private final static Object LOCK = new Object();

    private Logger logger;
    /**
     * Requests are kept in arrival order and stay in the list until the writer has tried to store
     * them; a non-empty list means a writer thread is running or starting.
     */
    private List<LogEventRequest> queue = new ArrayList<>();

    /**
     * Returns the singleton instance of this log manager.
     *
     * @return the instance
     */
    public static UserInteractionLogger getInstance() {
        // Creating the instance under LOCK means concurrent first calls still get one shared
        // instance.
        synchronized (LOCK) {
            if (instance == null) instance = new UserInteractionLogger();
            return instance;
        }
    }

    private UserInteractionLogger() {
        logger = AppComponents.getLogger(LOGTAG);
    }

    public void logResumeActivity() {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.RESUME_ACTIVITY);
        // createEvent returns null when no user is set, and the event is then dropped without
        // notice.
        if (event == null) return;
        logEvent(event);
    }

    public void logPauseActivity() {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.PAUSE_ACTIVITY);
        if (event == null) return;
        logEvent(event);
    }

    public void logResumeFragment(Class<? extends Fragment> fragmentClass) {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.RESUME_FRAGMENT);
        if (event == null) return;
        Map<String, String> dataMap = new LinkedHashMap<>();
        // The fully qualified class name is stored, for example com.example.HomeFragment.
        dataMap.put(KEY_FRAGMENT, fragmentClass.getName());
        event.writeDataMap(dataMap);
        logEvent(event);
    }

    public void logPauseFragment(Class<? extends Fragment> fragmentClass) {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.PAUSE_FRAGMENT);
        if (event == null) return;
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put(KEY_FRAGMENT, fragmentClass.getName());
        event.writeDataMap(dataMap);
        logEvent(event);
    }

    public void logBackPressed() {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.BACK_PRESSED);
        if (event == null) return;
        logEvent(event);
    }

    public void logButtonClick(Class<? extends Fragment> fragmentClass, String button) {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.BUTTON_CLICK);
        if (event == null) return;
        Map<String, String> dataMap = new LinkedHashMap<>();
        dataMap.put(KEY_FRAGMENT, fragmentClass.getName());
        dataMap.put(KEY_BUTTON, button);
        event.writeDataMap(dataMap);
        logEvent(event);
    }

    public void logStartup() {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.STARTUP);
        if (event == null) return;
        logEvent(event);
    }

    public void logShutdown() {
        UserInteractionEvent event =
                createEvent(UserInteractionEvent.Type.SHUTDOWN);
        if (event == null) return;
        // Passing true makes this call block until the writer has removed this request, so the
        // shutdown event has been handled before the method returns.
        logEvent(event, true);
    }

    private UserInteractionEvent createEvent(UserInteractionEvent.Type type) {
        DateTime eventTime = new DateTime();
        AppState appState = AppState.getInstance();
        // Without a userid the event has no owner, so null tells each caller to drop it.
        if (appState.getUserid() == null) return null;
        String eventUserid = appState.getUserid();
        UserInteractionEvent event = new UserInteractionEvent(eventUserid, eventTime);
        event.setType(type);
        return event;
    }

    private void logEvent(UserInteractionEvent event) {
        logEvent(event, false);
    }

    private void logEvent(UserInteractionEvent event, boolean waitForSent) {
        // Events are dropped here, not buffered, and a shutdown call then returns at once without
        // waiting.
        if (!AppInit.isInitialized()) return;
        AppState appState = AppState.getInstance();
        Project currentProject = appState.getProject();
        if (currentProject == null || !appState.isInitialProjectSync()) return;
        // Each accepted event also goes to the application logger, whether or not the database
        // write later succeeds.
        logger.info(event.toString());

        String project = currentProject.getCode();
        synchronized (LOCK) {
            LogEventRequest request = new LogEventRequest(project, event);
            queue.add(request);
            // Size 1 means the queue was empty before this add, so no writer is running. A running
            // writer picks up later additions itself, because it only exits after it finds the
            // queue empty while holding LOCK.
            if (queue.size() == 1) {
                new Thread() {
                    @Override
                    public void run() {
                        runLogEventThread();
                    }
                }.start();
            }
            if (waitForSent) {
                // contains relies on equals, which LogEventRequest does not override, so this
                // checks for this exact request object. LOCK.wait releases the lock so the writer
                // can remove the request. The loop waits again after wakeups that were meant for
                // other requests.
                while (queue.contains(request)) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait with an unchecked exception, but the request
                        // stays queued and is still written later.
                        throw new RuntimeException("Thread interrupted", e);
                    }
                }
            }
        }
    }

    private void runLogEventThread() {
        DatabaseFactory factory = AppComponents.get(DatabaseFactory.class);
        DatabaseConnection connection;
        try {
            // One connection serves the whole drain and is closed in the finally block once the
            // queue is empty.
            connection = factory.connect();
        } catch (IOException e) {
            logger.error("Can't connect to database: " + e.getMessage(), e);
            synchronized (LOCK) {
                // drop the queued requests so waiting threads return and a later request starts a
                // new writer
                queue.clear();
                LOCK.notifyAll();
            }
            return;
        }
        try {
            LogEventRequest request;
            synchronized (LOCK) {
                if (queue.isEmpty()) return;
                // The head is read but not removed, so a caller waiting on it keeps blocking until
                // the insert attempt is over.
                request = queue.get(0);
            }
            do {
                try {
                    // The database is set up again for each request because requests in a row may
                    // carry different project codes. The insert is skipped when no database comes
                    // back or the database has no user_interaction table.
                    Database database = DatabaseLoader.initSampleDatabase(
                            connection, request.project);
                    if (database != null &&
                            database.selectTables().contains("user_interaction")) {
                        database.insert("user_interaction", request.event);
                    }
                } catch (DatabaseException e) {
                    // A failed write is only logged, and the request is still removed below, so
                    // one bad event does not stall the queue or a waiting shutdown.
                    logger.error("Can't write user interaction event to database: " +
                            e.getMessage(), e);
                }
                synchronized (LOCK) {
                    queue.remove(request);
                    // wake up threads waiting for their request to be written
                    LOCK.notifyAll();
                    // Returning with an empty queue while holding LOCK means the next logEvent
                    // call sees size 1 and starts a new writer.
                    if (queue.isEmpty()) return;
                    request = queue.get(0);
                }
            } while (true);
        } finally {
            connection.close();
        }
    }

    /**
     * Holds the project code taken when the event was queued, so a project change after queueing
     * does not move the write to another database.
     */
    private static class LogEventRequest {
        public String project;
        public UserInteractionEvent event;

        public LogEventRequest(String project, UserInteractionEvent event) {
            this.project = project;
            this.event = event;
        }
    }
}
