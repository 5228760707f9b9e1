package nl.zalleren.activitycoach.androidlib.view;

import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to let delayed click handlers for views be cancelable.
 */
public class ViewClickHandler {
	/**
	 * Bound to the looper of the thread that creates this object; delayed handlers run on that
	 * thread.
	 */
	private Handler handler = new Handler();
	private final List<Object> activeClickHandlers = new ArrayList<>();

	/**
	 * Posts a click handler for the specified view with the system's short animation time as delay and returns
	 * an ID object. The ID object can be passed to {@link #cancelClickHandler(Object)} to cancel this click event.
	 *
	 * @param view the view
	 * @param runnable the handler to run
	 * @return the ID object
	 */
	public Object postClickHandler(View view, Runnable runnable) {
		return postClickHandler(view, runnable,
				view.getResources().getInteger(android.R.integer.config_shortAnimTime));
	}

	/**
	 * Posts a click handler for the specified view and returns an ID object. The handler is only run if the view
	 * still has a window token. The ID object can be passed to {@link #cancelClickHandler(Object)} to cancel this
	 * click event.
	 *
	 * @param view the view
	 * @param runnable the handler to run
	 * @param delay the delay before the handler is run in milliseconds; if 0 or less, it is run immediately
	 * @return the ID object
	 */
	public Object postClickHandler(final View view, final Runnable runnable, int delay) {
		final Object id = new Object();
		// Ids are compared by identity. A delay of 0 or less runs the handler before this method
		// returns, so the returned id is already inactive.
		activeClickHandlers.add(id);
		if (delay <= 0) {
			runClickHandler(id, view, runnable);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					runClickHandler(id, view, runnable);
				}
			}, delay);
		}
		return id;
	}

	/**
	 * Cancels a click event that was posted earlier with {@link #postClickHandler(View, Runnable)} or
	 * {@link #postClickHandler(View, Runnable, int)}.
	 *
	 * @param id the ID object returned by the post-method
	 */
	public void cancelClickHandler(Object id) {
		// Cancelling only drops the id. The posted runnable still fires but then does nothing.
		activeClickHandlers.remove(id);
	}

	/**
	 * Cancels all current click events.
	 */
	public void cancelClickHandlers() {
		activeClickHandlers.clear();
	}

	private void runClickHandler(Object id, View view, Runnable runnable) {
		// If the handler has been canceled don't do anything
		if (!activeClickHandlers.contains(id)) return;
		// Removed before running so each id runs at most once.
		activeClickHandlers.remove(id);

		// If the view isn't attached anymore or it doesn't have a window token
		if (view.getWindowToken() == null) return;

		// Run the handler
		runnable.run();
	}
}
