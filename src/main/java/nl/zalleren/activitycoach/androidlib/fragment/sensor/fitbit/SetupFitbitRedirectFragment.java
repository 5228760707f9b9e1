/*
 * Last page of the Fitbit setup wizard. When it is opened, or resumed while visible, a
 * java.util.Timer ticks every 20 ms on a background thread. Each tick is handed to the UI thread,
 * which fills a progress line over REDIRECT_DELAY ms. When the countdown ends, a random link
 * request code is stored in AppState and the Fitbit authorize URL is opened with ACTION_VIEW. The
 * stored code is what SetupFitbitFragment.canProcessCallbackIntent later compares with the
 * callback's state parameter.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor.fitbit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.ProgressLine;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitApi;

public class SetupFitbitRedirectFragment extends WizardFragment {
    /**
     * Countdown length in milliseconds; it also divides the elapsed time to give the progress
     * fraction.
     */
    private static final int REDIRECT_DELAY = 3000;

    private ProgressLine progressLine;
    private Timer timer = null;
    /**
     * Start of the current countdown. Each restart resets it, so returning to the page begins the
     * full delay again.
     */
    private long resumeTime;
    private String redirectUri;

    public SetupFitbitRedirectFragment() {
        redirectUri = String.format("%s://%s%s",
                "exampleapp",
                "app.example", SetupFitbitFragment.CALLBACK_PATH
        );
    }

    @Override
    protected int getWizardPageViewId() {
        return R.id.frame_setup_fitbit_redirect;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_sensor_fitbit_setup_redirect, container,
                false);
        Context context = getContext();

        TextView text = view.findViewById(R.id.text);
        text.setText(I18n.t(context, "setup_fitbit_redirect"));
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
        // The countdown restarts on resume only while this page is shown, so hidden wizard pages
        // start no timer.
        if (isWizardPageVisible()) restartTimer();
    }

    @Override
    public void onPause() {
        // Cancelling stops ticks while paused, and a null timer marks that none is running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    private void restartTimer() {
        progressLine.setPosition(0f);
        resumeTime = System.currentTimeMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateProgress();
            }
        }, 20L, 20L);
    }

    private void updateProgress() {
        Activity activity = getActivity();
        // A tick can fire after the fragment is detached; with no activity that tick is skipped.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread because the fragment may be paused or hidden between
            // posting and running.
            if (isResumed() && isWizardPageVisible()) {
                updateProgressUi();
            }
        });
    }

    private void updateProgressUi() {
        long now = System.currentTimeMillis();
        // For example, 1500 ms elapsed gives 1500/3000 = 0.5. Clamping keeps late ticks at 1 and
        // keeps any negative difference at 0.
        float position = Math.max(0.0f,
                Math.min(1.0f, (now - resumeTime) / (float)REDIRECT_DELAY));
        progressLine.setPosition(position);

        if (now - resumeTime < REDIRECT_DELAY) return;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The timer is stopped before leaving the app so that no new ticks are scheduled.
        openAuthorizeUrl();
    }

    private void openAuthorizeUrl() {
        Context context = getContext();
        // If the app state no longer supports Fitbit setup, nothing opens and the page stays with
        // a full progress line.
        if (!SetupFitbitFragment.isFitbitSupported(context)) return;

        AppState appState = AppState.getInstance();
        // 128 bits gives 16 random bytes, shown as 32 hex characters.
        String linkRequestCode = generateHexKey(128);
        // The code is saved before the browser opens so the incoming callback has something to be
        // matched against.
        appState.setFitbitLinkRequestCode(context, linkRequestCode);

        // The link request code is passed as the last argument; the callback must return it as its
        // state parameter to be accepted.
        String url = FitbitApi.getAuthorizeUrl(SetupFitbitFragment.CLIENT_ID,
                Arrays.asList("profile", "settings", "activity", "heartrate",
                        "sleep", "weight"), redirectUri, linkRequestCode);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    private String generateHexKey(int keyLength) {
        StringBuilder result = new StringBuilder();
        // Integer division gives 128 / 8 = 16 bytes; any bits beyond a multiple of 8 are dropped.
        byte[] rawKey = new byte[keyLength / 8];
        new SecureRandom().nextBytes(rawKey);
        for (int i = 0; i < rawKey.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so %02x always gives two
            // lowercase digits; for example, byte -1 becomes "ff".
            result.append(String.format("%02x", rawKey[i] & 0xFF));
        }
        return result.toString();
    }
}
