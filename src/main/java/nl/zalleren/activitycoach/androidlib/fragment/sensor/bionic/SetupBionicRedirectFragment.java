/*
 * Shows a progress line that fills over three seconds whenever the wizard page opens, or resumes
 * while visible, and then opens an authorization URL in the browser. A java.util.Timer ticks every
 * 20 ms on its own thread, and each tick is posted to the UI thread. There the time elapsed since
 * resumeTime becomes a fraction from 0 to 1. When the delay has passed, the timer is cancelled. If
 * the parent SetupBionicFragment reports Bionic as supported, a new code verifier and state are
 * generated, stored as persistent project properties along with the setup context, and used to
 * build the URL.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.ProgressLine;
import nl.zalleren.r2d2.client.project.bionic.api.BionicApi;

/**
 * UI that redirects to Bionic by opening the OAuth authorization page in the
 * browser.
 */
public class SetupBionicRedirectFragment extends WizardFragment {
	/**
	 * The redirect delay (in milliseconds).
	 */
	private static final int REDIRECT_DELAY = 3000;

	/**
	 * Non-null while ticks are scheduled; it is cancelled and cleared in onPause and once the
	 * delay has elapsed.
	 */
	private Timer timer = null;
	/**
	 * Start of the current countdown; restartTimer resets it, so every open or resume starts again
	 * at zero.
	 */
	private long resumeTime;
	private ProgressLine progressLine;

	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_setup_bionic_redirect;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_sensor_bionic_setup_redirect, container,
				false);
		Context context = getContext();

		TextView textView = view.findViewById(R.id.text);
		textView.setText(I18n.t(context, "project_bionic_setup_bionic_link_" +
				"redirect"));

		progressLine = view.findViewById(R.id.progress);

		return view;
	}

	@Override
	protected void onWizardPageOpen() {
		restartTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPause cancelled the previous timer, so a resume on a visible page must start a new
		// countdown from the beginning.
		if (isWizardPageVisible()) {
			restartTimer();
		}
	}

	@Override
	public void onPause() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.onPause();
	}

	/**
	 * Resets the bar and start time, then schedules the first tick 20 ms ahead and later ticks
	 * every 20 ms.
	 */
	private void restartTimer() {
		progressLine.setPosition(0);
		resumeTime = System.currentTimeMillis();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateProgress();
			}
		}, 20, 20);
	}

	/**
	 * Runs on the timer thread. View updates must go through the UI thread, and a detached
	 * fragment has no activity, so that tick is dropped.
	 */
	private void updateProgress() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(() -> {
			// Checked again on the UI thread because the fragment may pause or the page may close
			// between posting and running.
			if (isResumed() && isWizardPageVisible()) {
				updateProgressUi();
			}
		});
	}

	private void updateProgressUi() {
		long now = System.currentTimeMillis();
		// Example: 1500 ms elapsed gives 1500 / 3000 = 0.5. The clamp keeps the bar within 0..1 if
		// the clock moves back or ticks run past 3000 ms.
		float percentage = (now-resumeTime) / (float)REDIRECT_DELAY;
		percentage = Math.max(0, Math.min(1, percentage));
		progressLine.setPosition(percentage);
		// Returning here keeps the timer ticking until the full delay has passed.
		if (now-resumeTime < REDIRECT_DELAY) {
			return;
		}

		// Stops further tick scheduling once the countdown is complete.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		openAuthorizeUrl();
	}

	private void openAuthorizeUrl() {
		Context context = getContext();
		// If unsupported, the bar stays full and no browser is opened.
		if (!SetupBionicFragment.isBionicSupported(context)) {
			return;
		}

		// Assumes the parent fragment is a SetupBionicFragment; any other parent fails the cast.
		SetupBionicFragment.SetupContext setupContext =
				((SetupBionicFragment)getParentFragment()).getSetupContext();

		AppState appState = AppState.getInstance();
		String codeVerifier = BionicApi.generateCodeVerifier();
		String state = BionicApi.generateState();
		// The context, verifier and state are stored before the browser is started, under these
		// three keys.
		appState.setPersistentProjectProperty(context, "pairContext",
				setupContext.toString());
		appState.setPersistentProjectProperty(context, "pairCodeVerifier",
				codeVerifier);
		appState.setPersistentProjectProperty(context, "pairStateCode", state);

		String url = BionicApi.getAuthorizeUrl(codeVerifier, state);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
