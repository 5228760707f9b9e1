package nl.zalleren.activitycoach.androidlib.view;

import android.os.Handler;

/**
 * Simple utility class for periodic updating of a specific event display.
 */
public class PeriodicEventUpdater {
	private int minUpdateInterval;
	private EventDisplay display;
	private Handler handler;
	private Object currentEvent;
	private Long lastDisplayTime = null;
	private Runnable delayedUpdateRunner = null;

	public PeriodicEventUpdater(int minUpdateInterval, EventDisplay display) {
		this.minUpdateInterval = minUpdateInterval;
		this.display = display;
		// The Handler binds to the looper of the constructing thread. All state is then only
		// touched on that thread, so no locking is needed.
		this.handler = new Handler();
	}

	/**
	 * Set the current event for this updater. This method may be called from any
	 * thread: it posts a call to {@link #setEventUi(Object)} with the event
	 * object to the handler's thread.
	 *
	 * @param event the event
	 */
	public void setEvent(Object event) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				setEventUi(event);
			}
		});
	}

	private void setEventUi(Object event) {
		long now = System.currentTimeMillis();
		this.currentEvent = event;
		// Only the latest event is kept. Events set while an update is pending are replaced and
		// never shown.
		if (this.delayedUpdateRunner != null)
			// An update is already scheduled; it will show the current event
			// when it is executed
			return;

		// Check minUpdateInterval
		if (this.lastDisplayTime != null && now < this.lastDisplayTime +
				this.minUpdateInterval) {
			// Schedule a delayed update
			this.delayedUpdateRunner = new Runnable() {
				@Override
				public void run() {
					runDelayedUpdate();
				}
			};
			// Example: interval 1000, last shown at t=0, now t=300, so the update runs after 700
			// ms.
			this.handler.postDelayed(this.delayedUpdateRunner,
					this.lastDisplayTime + this.minUpdateInterval - now);
			return;
		}

		this.lastDisplayTime = now;
		this.display.show(event);
	}

	/**
	 * Shows currentEvent, which may be newer than the event that scheduled this update.
	 */
	private void runDelayedUpdate() {
		this.delayedUpdateRunner = null;
		this.lastDisplayTime = System.currentTimeMillis();
		this.display.show(this.currentEvent);
	}

	/**
	 * Interface to display an event.
	 */
	public interface EventDisplay {
		void show(Object event);
	}
}
