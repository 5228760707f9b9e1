package nl.zalleren.activitycoach.androidlib.animation;

import android.os.Handler;

import eu.woolplatform.utils.beans.PropertyWriter;

/**
 * Animates a property value over time.
 */
public class PropertyAnimator {
	/**
	 * This value can be passed to 'repeatCount' to make the animation repeat
	 * forever.
	 */
	public static final int INFINITE = -1;

	/**
	 * Milliseconds between frames. Frame times are aligned to multiples of this, counted from the
	 * animation start.
	 */
	private static final int UPDATE_INTERVAL = 20;

	private Object object;
	private String property;
	private float startValue;
	private float endValue;
	private int duration;
	private int repeatCount;
	private final Object lock = new Object();
	private boolean animating = false;
	private Object currentResume = null;
	private long animResumeTime = 0;
	private long animTimeAtPause = 0;
	/**
	 * The Handler binds to the thread that constructs the animator. All property writes are posted
	 * to that thread, never run on the worker thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Creates the property animator.
	 * 
	 * @param object      the object whose property to animate
	 * @param property    the property name
	 * @param startValue  the start value of the property at the start of each
	 *                    iteration
	 * @param endValue    the end value of the property at the end of each
	 *                    iteration
	 * @param duration    the duration of each iteration, in milliseconds
	 * @param repeatCount how often to repeat the animation (i.e. the number of
	 *                    iterations), or {@link #INFINITE} to repeat
	 *                    indefinitely
	 */
	public PropertyAnimator(Object object, String property, float startValue,
			float endValue, int duration, int repeatCount) {
		this.object = object;
		this.property = property;
		this.startValue = startValue;
		this.endValue = endValue;
		this.duration = duration;
		this.repeatCount = repeatCount;
	}

	/**
	 * Starts the animation from the beginning.
	 */
	public void start() {
		synchronized (lock) {
			animating = true;
			animTimeAtPause = 0;
			resume();
		}
	}

	/**
	 * Pauses the animation at the current frame.
	 */
	public void pause() {
		synchronized (lock) {
			if (!animating || currentResume == null) {
				return;
			}
			currentResume = null;
			// Adds the time run since the last resume, so a later resume continues from this
			// frame.
			animTimeAtPause += (System.currentTimeMillis() - animResumeTime);
			lock.notifyAll();
		}
	}

	/**
	 * Resumes the animation from the paused frame.
	 */
	public void resume() {
		synchronized (lock) {
			if (!animating) {
				return;
			}
			// Each resume gets a fresh token. A worker thread runs only while its token is
			// current, so pause, stop or another resume ends every older thread.
			final Object resume = new Object();
			currentResume = resume;
			animResumeTime = System.currentTimeMillis();
			lock.notifyAll();
			new Thread() {
				@Override
				public void run() {
					runAnimation(resume);
				}
			}.start();
		}
	}

	/**
	 * Stops the animation. The animation will start from the beginning if it's
	 * started again using {@link #start()}.
	 */
	public void stop() {
		synchronized (lock) {
			animating = false;
			currentResume = null;
			lock.notifyAll();
		}
	}

	private void runAnimation(Object resume) {
		synchronized (lock) {
			while (true) {
				if (currentResume != resume) {
					return;
				}

				// animTimeAtPause + (System.currentTimeMillis() -
				// animResumeTime) = time since start
				// time since start + start time = System.currentTimeMillis
				long timeInAnim = animResumeTime - animTimeAtPause;

				// prepare to wait until the animation has reached the next
				// update interval
				long currentTime = System.currentTimeMillis();
				// timeInAnim is the wall-clock time the animation would have started. Example:
				// timeInAnim 1000, currentTime 1045 gives (45/20)*20 + 1000 + 20 = 1060, so the
				// next frame is at animation time 60.
				long nextUpdateTime = (((currentTime - timeInAnim) /
						UPDATE_INTERVAL) * UPDATE_INTERVAL) +
					timeInAnim + UPDATE_INTERVAL;

				if (currentTime < nextUpdateTime) {
					while (true) {
						if (currentResume != resume) {
							break;
						}
						if (currentTime >= nextUpdateTime) {
							break;
						}

						// wait until the next interval is reached

						try {
							// wait releases the lock so pause, stop and resume can run. Their
							// notifyAll wakes this thread early.
							lock.wait(nextUpdateTime - currentTime);
						} catch (InterruptedException e) {
							throw new RuntimeException("Thread interrupted: " +
								e.getMessage(), e);
						}
						currentTime = System.currentTimeMillis();
					}
				}

				if (currentResume != resume) {
					return;
				}

				// update the property to the correct value for the reached
				// interval
				if (!sendValueAtTime(nextUpdateTime - timeInAnim)) {
					stop();
					return;
				}
			}
		}
	}

	private boolean sendValueAtTime(long time) {
		// repeat is the zero-based iteration index, and duration must be non-zero. Example:
		// duration 500, time 1240 gives repeat 2 and a fraction of 240/500 = 0.48.
		long repeat = time / duration;
		// Only INFINITE (-1) skips the limit. Any frame at or past repeatCount*duration ends the
		// animation.
		if (repeatCount != -1 && repeat > repeatCount-1) {
			// animation finished
			return false;
		}
		final float value = startValue + (endValue - startValue) *
			((float)(time - repeat*duration) / (float)duration);
		handler.post(new Runnable() {
			@Override
			public void run() {
				PropertyWriter.writeProperty(object, property, value);
			}
		});
		return true;
	}
}
