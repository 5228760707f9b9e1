/*
 * Plays an exercise video streamed from the server with ExoPlayer and shows the exercise title and
 * an m:ss duration. Playback depends on the network: Wi-Fi plays, no connection shows a warning
 * with an OK button, and mobile data shows a yes/no prompt unless SmartWorkExercisesFragment
 * already allows video over mobile. onResume registers a connectivity receiver and evaluates the
 * network, and onPause unregisters it and pauses, remembering whether the video was playing so
 * that a later resume or reconnect can continue. Back, No and OK pop one back-stack entry without
 * saving. Done saves a DONE action through a database job and then pops up to and including the
 * exercises list entry.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.i18n.I18nUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.r2d2.client.project.smartwork.ExerciseDefinition;
import nl.zalleren.r2d2.client.project.smartwork.SmartWorkExerciseAction;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;

public class SmartWorkExerciseVideoFragment extends ActivityCoachFragment {
    private static final String ARG_EXERCISE_ID = "exerciseId";

    private MainActivity activity;
    private String project, user;
    private TextView titleView;
    private View videoFrame;
    /**
     * Null until onCreateView builds it, and stays null on the early-return path, which is why
     * onDestroy checks it before release.
     */
    private SimpleExoPlayer player = null;
    private Button warningDisconnectedButton;
    private TextView durationView;
    private View warningFrame;
    private View warningWifiButtonPanel;
    private TextView warningTextView;
    private String exerciseId;
    /**
     * True only until the first onResume that passes the visibility check, which makes that first
     * resume autoplay.
     */
    private boolean firstResume = true;
    /**
     * Written only by pausePlayer, and only while the video frame is visible. It decides autoplay
     * on later resumes and on connectivity changes.
     */
    private boolean wasPlaying = false;
    /**
     * Built in initExercise but given to the player only when showVideo first runs, so nothing
     * streams while a warning is shown.
     */
    private Uri videoUri;
    /**
     * Non-null only between a successful onResume and the next onPause.
     */
    private BroadcastReceiver broadcastReceiver = null;

    /**
     * Instantiates a new instance of SmartWorkExerciseVideoFragment. Make sure
     * to use this constructor because a Fragment subclass must contain a
     * no-argument constructor.
     */
    public SmartWorkExerciseVideoFragment() {
    }

    /**
     * Instantiate a new instance of SmartWorkExerciseVideoFragment.
     */
    public SmartWorkExerciseVideoFragment(String exerciseId) {
        Bundle args = new Bundle();
        args.putString(ARG_EXERCISE_ID, exerciseId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragment = inflater
                .inflate(R.layout.fragment_smartwork_exercise_video, container,
                        false);
        Context context = getContext();

        // With the project main fragment hidden, the bare layout is returned and the player, views
        // and videoUri stay unset. onResume checks the same condition so that it does not touch
        // them.
        if (!ScreenManager.isProjectMainFragmentVisible(context)) return fragment;

        AppState state = AppState.getInstance();
        project = state.getProject().getCode();
        user = state.getUserid();
        fragment.findViewById(R.id.back)
                .setOnClickListener(v -> closeFragment(null));
        titleView = (TextView)fragment.findViewById(R.id.title);
        videoFrame = fragment.findViewById(R.id.video_frame);
        // A new player is built for each view creation and released in onDestroy.
        player = new SimpleExoPlayer.Builder(context).build();
        StyledPlayerView playerView =
                (StyledPlayerView)fragment.findViewById(R.id.player);
        playerView.setPlayer(player);
        durationView = (TextView)fragment.findViewById(R.id.duration);
        Button doneButton = (Button)fragment.findViewById(R.id.done_button);
        doneButton.setText(I18n.t(context, "done"));
        doneButton.setOnClickListener(v -> onDoneClick());
        warningFrame = fragment.findViewById(R.id.warning_frame);
        warningTextView = (TextView)fragment.findViewById(R.id.warning_text);
        warningWifiButtonPanel =
                fragment.findViewById(R.id.warning_wifi_buttons);
        Button warningWifiYesButton =
                (Button)fragment.findViewById(R.id.warning_wifi_yes);
        warningWifiYesButton.setText(I18n.t(context, "yes"));
        warningWifiYesButton
                .setOnClickListener(v -> onWarningWifiYesClick());
        Button warningWifiNoButton =
                (Button)fragment.findViewById(R.id.warning_wifi_no);
        warningWifiNoButton.setText(I18n.t(context, "no"));
        warningWifiNoButton.setOnClickListener(v -> onWarningWifiNoClick());
        warningDisconnectedButton =
                (Button)fragment.findViewById(R.id.warning_disconnected_ok);
        warningDisconnectedButton.setText(I18n.t(context, "ok"));
        warningDisconnectedButton
                .setOnClickListener(v -> onWarningDisconnectedButtonClick());

        Bundle args = getArguments();
        exerciseId = args.getString(ARG_EXERCISE_ID);
        initExercise();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity)getActivity();
    }

    private void initExercise() {
        Context context = getContext();
        ExerciseDefinition exercise = getExercise();

        titleView.setText(exercise.getTitle());
        // Duration is in seconds; for example, 125 gives 125/60 = 2 and 125%60 = 5, which prints
        // as "2:05". Locale.US keeps the digits ASCII whatever the device locale is.
        int minutes = exercise.getDuration()/60;
        int seconds = exercise.getDuration()%60;
        String durationText = I18n.ts(context, "duration") + ": " +
                String.format(Locale.US, "%d:%02d", minutes, seconds);
        durationView.setText(durationText);
        // The language tag of the device's default locale is sent as the lang query value,
        // alongside the URL-encoded exercise ID.
        String languageCode =
                I18nUtils.localeToLanguageTag(Locale.getDefault());
        MobileAppConfig config = MobileAppConfig.getInstance();
        try {
            videoUri = Uri.parse(config.getR2D2ProjectBaseUrl() + "/" +
                    project + "/v6.0.3/exercises/video?id=" +
                    URLEncoder.encode(exerciseId, "UTF-8") + "&lang=" +
                    URLEncoder.encode(languageCode, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Failed to create video URL: " +
                    e.getMessage(), e);
        }
    }

    private ExerciseDefinition getExercise() {
        for (ExerciseDefinition exercise :
                SmartWorkRuntime.getInstance().getExercises()) {
            if (exercise.getId().equals(exerciseId)) return exercise;
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();

        if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

        // On the first time the fragment is resumed, automatically start
        // playing. On resuming after that, continue playing if the video was
        // playing before the fragment was paused.
        boolean autoPlay = firstResume || wasPlaying;
        // Cleared here so that every later resume autoplays only if pausePlayer recorded that the
        // video was playing.
        firstResume = false;

        // Monitor changes of Internet connection
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnection(wasPlaying);
            }
        };
        context.registerReceiver(broadcastReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Evaluates the current network immediately rather than waiting for a broadcast.
        updateConnection(autoPlay);
    }

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();

        // Unregisters the receiver registered in onResume and clears the field, so a second pause
        // cannot unregister it twice.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // Records whether the video was playing before pausing, which the next onResume reads.
        pausePlayer();
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }

    @Override
    public boolean handleBackKey() {
        closeFragment(null);
        return true;
    }

    /**
     * A null type means leave without saving, and the pop is immediate. Any other type is first
     * stored by a SaveActionJob, and the pop waits for its success.
     */
    private void closeFragment(SmartWorkExerciseAction.Type actionType) {
        if (actionType == null) {
            MainActivity activity = (MainActivity)getActivity();
            FragmentManager fragmentManager =
                    activity.getMainFragment().getChildFragmentManager();
            fragmentManager.popBackStack();
        } else {
            postDatabaseJob(new SaveActionJob(actionType, exerciseId),
                    new SaveActionListener());
        }
    }

    /**
     * Stores an action with the current user and time, plus the job's type and exercise ID, in
     * "smartwork_exercise_actions" of the project database from DatabaseLoader.
     */
    private void runSaveAction(SaveActionJob job, DatabaseConnection conn)
            throws DatabaseException {
        DateTime now = new DateTime();
        SmartWorkExerciseAction action = new SmartWorkExerciseAction(user, now);
        action.setType(job.type);
        action.setExerciseId(job.exerciseId);
        DatabaseLoader.initSampleDatabase(conn, project)
                .insert("smartwork_exercise_actions", action);
    }

    /**
     * Pops every entry up to and including the one named
     * SmartWorkExercisesFragment.FRAGMENT_BACK_NAME, so Done can leave more than this screen,
     * unlike the back path, which pops one entry.
     */
    private void onSaveAction() {
        MainActivity activity = (MainActivity)getActivity();
        FragmentManager fragmentManager =
                activity.getMainFragment().getChildFragmentManager();
        fragmentManager.popBackStack(
                SmartWorkExercisesFragment.FRAGMENT_BACK_NAME,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void onDoneClick() {
        postClickHandler(this::performDoneClick);
    }

    private void performDoneClick() {
        closeFragment(SmartWorkExerciseAction.Type.DONE);
    }

    /**
     * Plays when canPlay allows it. Otherwise no connection shows the disconnected warning, and
     * the remaining case, mobile data without permission, shows the Wi-Fi prompt.
     */
    private void updateConnection(boolean autoPlay) {
        NetworkState networkState = getNetworkState();
        if (canPlay(networkState)) {
            showVideo(autoPlay);
        } else if (networkState == NetworkState.NONE) {
            showNotConnected();
        } else {
            showNoWifi();
        }
    }

    private void showNotConnected() {
        Context context = getContext();

        // pausePlayer must run before the video frame is hidden, because it records wasPlaying
        // only while the frame is visible.
        pausePlayer();
        videoFrame.setVisibility(View.GONE);
        warningFrame.setVisibility(View.VISIBLE);
        warningTextView.setText(I18n.t(context,
                "project_smartwork_video_no_internet_warning"));
        warningTextView.invalidate();
        warningWifiButtonPanel.setVisibility(View.GONE);
        warningDisconnectedButton.setVisibility(View.VISIBLE);
    }

    private void showNoWifi() {
        Context context = getContext();

        // Same order as showNotConnected: pause and record while the frame is still visible, then
        // hide it.
        pausePlayer();
        videoFrame.setVisibility(View.GONE);
        warningFrame.setVisibility(View.VISIBLE);
        warningTextView.setText(I18n.t(context,
                "project_smartwork_video_over_mobile_warning"));
        warningTextView.invalidate();
        warningDisconnectedButton.setVisibility(View.GONE);
        warningWifiButtonPanel.setVisibility(View.VISIBLE);
    }

    private void onWarningWifiYesClick() {
        postClickHandler(this::performWarningWifiYesClick);
    }

    /**
     * Stores the permission in SmartWorkExercisesFragment, where canPlay reads it, so later checks
     * on mobile data also pass. It then re-evaluates with autoplay on, so the video starts at
     * once.
     */
    private void performWarningWifiYesClick() {
        MainActivity activity = (MainActivity)getActivity();
        SmartWorkExercisesFragment fragment =
                activity.getMainFragment().findFragmentForClass(
                        SmartWorkExercisesFragment.class);
        fragment.setAllowVideoOverMobile(true);
        updateConnection(true);
    }

    private void onWarningWifiNoClick() {
        // Declining mobile playback leaves the screen without recording an action.
        postClickHandler(() -> closeFragment(null));
    }

    private void onWarningDisconnectedButtonClick() {
        postClickHandler(() -> closeFragment(null));
    }

    private void pausePlayer() {
        // Recorded only while the video is shown; once the warning hides it, the player is
        // already paused and the earlier value is kept.
        if (player != null && videoFrame.getVisibility() == View.VISIBLE) {
            wasPlaying = player.isPlaying();
            if (wasPlaying) player.pause();
        }
    }

    /**
     * The media item is set and prepared only while the player has none, so showing the video
     * again after a warning keeps the loaded item and position. Autoplay can start playback but
     * never pauses it.
     */
    private void showVideo(boolean autoPlay) {
        if (player.getMediaItemCount() == 0) {
            MediaItem mediaItem = MediaItem.fromUri(videoUri);
            player.setMediaItem(mediaItem);
            player.prepare();
        }
        warningFrame.setVisibility(View.GONE);
        videoFrame.setVisibility(View.VISIBLE);
        if (autoPlay && !player.isPlaying()) player.play();
    }

    /**
     * Only mobile data defers to the allowance flag kept by SmartWorkExercisesFragment, which is
     * looked up through the main fragment on each call.
     */
    private boolean canPlay(NetworkState networkState) {
        if (networkState == NetworkState.NONE) return false;
        if (networkState == NetworkState.WIFI) return true;
        MainActivity activity = (MainActivity)getActivity();
        SmartWorkExercisesFragment currentFragment =
                activity.getMainFragment().findFragmentForClass(
                        SmartWorkExercisesFragment.class);
        return currentFragment.isAllowVideoOverMobile();
    }

    /**
     * No active network, or one that is not connected, gives NONE, and a Wi-Fi type gives WIFI.
     * Every other connected type falls through to MOBILE, so an Ethernet connection also shows the
     * mobile-data prompt.
     */
    private NetworkState getNetworkState() {
        Context context = getContext();
        ConnectivityManager connMgr = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return NetworkState.NONE;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkState.WIFI;
        } else {
            return NetworkState.MOBILE;
        }
    }

    /**
     * An inner job that takes the outer project and user and delegates the insert to the outer
     * runSaveAction, returning null.
     */
    private class SaveActionJob extends DatabaseJob<Object> {
        private SmartWorkExerciseAction.Type type;
        private String exerciseId;

        public SaveActionJob(SmartWorkExerciseAction.Type type,
                String exerciseId) {
            super(project, user);
            this.type = type;
            this.exerciseId = exerciseId;
        }

        @Override
        protected Object runDatabaseJob(DatabaseConnection conn, String project,
                String user) throws DatabaseException {
            runSaveAction(this, conn);
            return null;
        }
    }

    /**
     * Gives the outer activity to the error adapter, and on success pops up to the exercises list
     * through onSaveAction.
     */
    private class SaveActionListener
            extends DatabaseJobErrorAdapter<Object> {
        public SaveActionListener() {
            super(activity);
        }

        @Override
        public void onSuccess(DatabaseJob<Object> job, Object result) {
            onSaveAction();
        }
    }

    private enum NetworkState {NONE, MOBILE, WIFI}
}
