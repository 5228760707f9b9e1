/*
 * Shows one short text message at a time in the toast_container view of a MainActivity, fading it
 * in and scheduling a fade-out after the fade-in time plus the requested duration. A lazily
 * created singleton keeps the current toast and a Handler; a new message replaces the current one,
 * and a timed hide only acts on the toast that scheduled it, so an older timer never cuts a newer
 * message short. The container is hidden only when a fade-out ends with no newer toast shown
 * meanwhile.
 */
package nl.zalleren.activitycoach.androidlib;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class ToastManager {
	/**
	 * Display times in milliseconds, added to the fade-in time.
	 */
	public static final int LENGTH_SHORT = 2000;
	public static final int LENGTH_LONG = 3500;

	private static ToastManager instance;
	private Toast currentToast = null;
	private Handler handler;

	private ToastManager() {
		// A Handler built with no looper uses the looper of the calling thread, so the first call
		// must come from a thread that has one.
		handler = new Handler();
	}

	public static void showToast(MainActivity activity, int textId, int duration) {
		getInstance().doShowToast(activity, activity.getText(textId), duration);
	}

	public static void showToast(MainActivity activity, CharSequence text,
			int duration) {
		getInstance().doShowToast(activity, text, duration);
	}

	public static void hideToast(MainActivity activity) {
		getInstance().doHideToast(activity, null);
	}

	private static ToastManager getInstance() {
		if (instance == null) instance = new ToastManager();
		return instance;
	}

	private void doShowToast(MainActivity activity, CharSequence text,
			int duration) {
		if (activity == null || activity.isDestroyed()) return;

		long currentTime = System.currentTimeMillis();
		Toast toast = new Toast();
		toast.activity = activity;
		toast.startTime = currentTime;
		toast.duration = duration;
		toast.text = text;
		// If a toast is already showing, only its text is replaced and the fade-in is not played
		// again.
		boolean currentToastWasVisible = (currentToast != null);
		currentToast = toast;

		Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
		View toastContainer = activity.findViewById(R.id.toast_container);
		TextView toastView = activity.findViewById(R.id.toast_view);
		toastView.setText(toast.text);
		toastContainer.setVisibility(View.VISIBLE);
		if (!currentToastWasVisible) {
			toastView.startAnimation(fadeIn);
		}
		// For a fade-in of d milliseconds and LENGTH_SHORT, the hide runs d + 2000 milliseconds
		// after the call.
		long delay = fadeIn.getDuration() + toast.duration;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doHideToast(activity, toast);
			}
		}, delay);
	}

	private void doHideToast(final MainActivity activity, Toast toast) {
		// A null toast, as passed by hideToast, hides whatever is current; a timed hide for a
		// toast already replaced is ignored.
		if (currentToast == null || (toast != null && currentToast != toast)) return;
		if (activity == null || activity.isDestroyed()) return;

		currentToast = null;
		Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				onHideToast(activity);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		TextView toastView = activity.findViewById(R.id.toast_view);
		toastView.startAnimation(fadeOut);
	}

	private void onHideToast(MainActivity activity) {
		// Checks again because a new toast may have been shown during the fade-out, in which case
		// the container stays visible.
		if (currentToast == null && !activity.isDestroyed()) {
			View toastContainer = activity.findViewById(R.id.toast_container);
			toastContainer.setVisibility(View.GONE);
		}
	}

	private class Toast {
		public MainActivity activity;
		public long startTime;
		public int duration;
		public CharSequence text;
	}
}
