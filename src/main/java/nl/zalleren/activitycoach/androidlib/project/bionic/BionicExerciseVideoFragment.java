/*
 * Shows the instruction video for the current exercise of a training session, together with its
 * title, its duration, a done button, a stop link and the training progress. onCreateView builds
 * two panels that share the same space, the player panel and a connectivity warning panel, and
 * onActivityCreated fills them from the parent training fragment's current exercise and builds the
 * video URL. On each resume a connectivity receiver is registered, and updateConnection chooses
 * the panel to show: the video on Wi-Fi or once mobile playback is allowed, otherwise a
 * no-internet or a mobile-data warning. onPause unregisters the receiver and pauses the player,
 * recording whether it was playing so that the next resume or network change can continue
 * playback.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import eu.woolplatform.utils.i18n.I18nUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.view.AspectRatioContainer;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ButtonBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledElevatedFrame;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledProgressBar;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseDefinition;

public class BionicExerciseVideoFragment extends ActivityCoachFragment {
	/**
	 * Looked up in onActivityCreated and used for the exercise data, the progress display and
	 * saving; it stays null when a blank page was returned.
	 */
	private BionicExerciseTrainingFragment parent;
	private String project;
	/**
	 * Created in createVideoFrame and released in onDestroy; it stays null when onCreateView
	 * returned the blank page.
	 */
	private SimpleExoPlayer player = null;
	/**
	 * Built once in onActivityCreated; showVideo loads it into the player only while the player
	 * has no media item.
	 */
	private Uri videoUri;
	private TextView durationView;
	private View warningFrame;
	private TextView warningTextView;
	private View warningWifiButtonPanel;
	private Button warningDisconnectedButton;
	private View videoFrame;
	private ScaledProgressBar progressBar;
	private ScaledTextView progressTextView;
	private ScaledTextView titleView;
	/**
	 * Makes the first real resume start playback by itself; after that, playback on resume depends
	 * only on wasPlaying.
	 */
	private boolean firstResume = true;
	/**
	 * Written only by pausePlayer, and read on resume and on each connectivity change to decide
	 * whether playback continues.
	 */
	private boolean wasPlaying = false;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Blocks repeated saves: a done click clears it, and only the save-error callback sets it
	 * again, so after a successful save further done clicks are ignored.
	 */
	private boolean canStartSave = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getContext();

		// When the project main fragment is not visible, no views or player are created;
		// onActivityCreated and onResume both check for this case and return early.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return ViewBuilder.createBlankPage(context);
		}

		project = AppState.getInstance().getProject().getCode();
		
		FrameLayoutBuilder frameBuilder = FrameLayoutBuilder.create(context)
				.setPageRoot();
		ScaledFrameLayout frame = frameBuilder.getView();
		LinearLayoutBuilder contentBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchMatch();
		frameBuilder.addView(contentBuilder.getView());

		BackgroundImageBuilder background =
				BackgroundImageBuilder.createWhite(context);
		contentBuilder.addView(background.setBackgroundTinted().getView());

		TextViewBuilder titleBuilder = TextViewBuilder.create(context)
				.setSizeMatchWrap()
				.setScaledMargin(20, 0, 134, 0)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource("default_blue");
		titleView = titleBuilder.getView();
		titleView.setScaledTextSize(26);
		contentBuilder.addView(titleView);

		// The video frame and the warning frame each take weight 1 of the remaining height, but
		// only one of them is visible at a time, as set by showVideo, showNotConnected or
		// showNoWifi.
		createVideoFrame();
		contentBuilder.addView(videoFrame);

		createWarningFrame();
		contentBuilder.addView(warningFrame);

		// Added to the root frame rather than to the vertical content, so the frame stacks it on
		// top of the content instead of giving it a row of its own.
		ImageView backView = ImageViewBuilder.create(context).applyStyle(
				ImageViewBuilder.STYLE_BACK_BUTTON).getView();
		backView.setOnClickListener(v -> closeFragment());
		frameBuilder.addView(backView);

		return frame;
	}

	private void createVideoFrame() {
		Context context = getContext();

		LinearLayoutBuilder builder = LinearLayoutBuilder.createVertical(context)
				.setSize(ViewBuilder.MATCH_PARENT, 0).setWeight(1);
		videoFrame = builder.getView();

		// Keeps the player at a 640 by 480, that is 4:3, aspect ratio inside the weighted area
		// above the duration text.
		AspectRatioContainer aspectContainer = new AspectRatioContainer(context);
		ViewBuilder containerBuilder = new ViewBuilder(aspectContainer).setSize(
				ViewBuilder.MATCH_PARENT, 0).setScaledMargin(20, 10, 20, 0);
		containerBuilder.setWeight(1);
		aspectContainer.setContentWidth(640);
		aspectContainer.setContentHeight(480);
		builder.addView(aspectContainer);

		// The player exists before the video URL is known; showVideo attaches and prepares the
		// media later.
		player = new SimpleExoPlayer.Builder(context).build();
		StyledPlayerView playerView = new StyledPlayerView(context);
		playerView.setPlayer(player);
		// The builder is used only for its side effect of setting match-parent layout parameters
		// on the player view.
		new ViewBuilder(playerView).setSizeMatchMatch();
		aspectContainer.addView(playerView);

		TextViewBuilder durationBuilder = TextViewBuilder.create(context)
				.setSizeMatchWrap().applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setScaledMargin(20, 10, 20, 0).setFontResource(R.font.oswald_semibold);
		durationView = durationBuilder.getView();
		builder.addView(durationView);

		ButtonBuilder doneButtonBuilder = ButtonBuilder.create(context).applyStyle(
				ButtonBuilder.STYLE_BLUE_BUTTON).setScaledMargin(0, 16, 0, 0)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		ScaledButton doneButton = doneButtonBuilder.getView();
		doneButton.setText(I18n.t(context, "done"));
		doneButton.setOnClickListener(this::onDoneClick);
		builder.addView(doneButton);

		TextViewBuilder stopBuilder = TextViewBuilder.create(context).setSizeWrapWrap()
				.setScaledMargin(3, 3, 3, 3).applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource("default_blue").setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		ScaledTextView stopView = stopBuilder.getView();
		stopView.setAllCaps(true);
		stopView.setText(I18n.t(context, "project_bionic_stop_training"));
		stopView.setOnClickListener(this::onStopClick);
		builder.addView(stopView);

		// The progress text and bar are left empty here; parent.showProgress fills them in
		// onActivityCreated.
		TextViewBuilder progressTextBuilder = TextViewBuilder.create(context)
				.setSizeWrapWrap().setScaledMargin(0, 16, 0, 0)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		progressTextView = progressTextBuilder.getView();
		progressTextView.setScaledTextSize(13);
		builder.addView(progressTextView);

		progressBar = new ScaledProgressBar(context);
		new ViewBuilder(progressBar).setSizeMatchWrap()
				.setScaledMargin(5, 3, 5, 8);
		builder.addView(progressBar);
	}

	private void createWarningFrame() {
		Context context = getContext();
		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);

		FrameLayoutBuilder builder = FrameLayoutBuilder.create(context)
				.setSize(ViewBuilder.MATCH_PARENT, 0).setWeight(1);
		warningFrame = builder.getView();
		// Hidden at first; only showNotConnected and showNoWifi make it visible.
		warningFrame.setVisibility(View.GONE);

		ScaledElevatedFrame elevatedFrame = new ScaledElevatedFrame(context);
		new ViewBuilder(elevatedFrame).setScaledSize(
				ViewBuilder.MATCH_PARENT, 300).setScaledMargin(8, 0, 8, 0)
				.setScaledPadding(8, 8, 8, 8).setLayoutGravity(Gravity.CENTER_VERTICAL);
		elevatedFrame.setCornerRadius(scaledViewUtils.sizeScaledToPx(16));
		elevatedFrame.setShadowRadius(scaledViewUtils.sizeScaledToPx(2));
		builder.addView(elevatedFrame);

		LinearLayoutBuilder warningBuilder = LinearLayoutBuilder.createVertical(context)
				.setSizeMatchMatch();
		elevatedFrame.addView(warningBuilder.getView());

		View spacerTop = new View(context);
		new ViewBuilder(spacerTop).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(1);
		warningBuilder.addView(spacerTop);

		warningTextView = TextViewBuilder.create(context).setSizeMatchWrap()
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setScaledMargin(16, 0, 16, 0).getView();
		warningBuilder.addView(warningTextView);

		View spacerBottom = new View(context);
		// With the top spacer at weight 1 and this one at weight 2, the warning text sits one
		// third of the way down the free height.
		new ViewBuilder(spacerBottom).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(2);
		warningBuilder.addView(spacerBottom);

		LinearLayoutBuilder h2Builder = LinearLayoutBuilder
				.createHorizontal(context, false).setSizeMatchWrap()
				.setScaledMargin(16, 0, 16, 16);
		// The yes and no buttons in this panel answer the mobile-data warning; showNotConnected
		// hides the panel.
		warningWifiButtonPanel = h2Builder.getView();
		warningBuilder.addView(warningWifiButtonPanel);

		ScaledButton warningYesButton =
				ButtonBuilder.create(context).applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON_SMALL).getView();
		warningYesButton.setText(I18n.t(context, "yes"));
		warningYesButton.setOnClickListener(this::onWarningWifiYesClick);
		h2Builder.addView(warningYesButton);

		View spacer = new View(context);
		new ViewBuilder(spacer).setSize(0, ViewBuilder.MATCH_PARENT)
				.setWeight(1);
		h2Builder.addView(spacer);

		ScaledButton warningNoButton =
				ButtonBuilder.create(context).applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON_SMALL).getView();
		warningNoButton.setText(I18n.t(context, "no"));
		warningNoButton.setOnClickListener(this::onWarningWifiNoClick);
		h2Builder.addView(warningNoButton);

		warningDisconnectedButton = ButtonBuilder.create(context).applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON_SMALL)
				.setScaledMargin(0, 0, 0, 16).setLayoutGravity(Gravity.CENTER_HORIZONTAL).getView();
		warningDisconnectedButton.setText(I18n.t(context, "ok"));
		warningDisconnectedButton.setOnClickListener(this::onWarningDisconnectedButtonClick);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Nothing to fill when onCreateView returned the blank page.
		if (titleView == null) return;

		Context context = getContext();
		// The parent is found through the main activity's main fragment by class, so this fragment
		// depends on a BionicExerciseTrainingFragment being present there.
		parent = ((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(BionicExerciseTrainingFragment.class);
		BionicExerciseDefinition exercise = parent.getCurrentExercise();

		titleView.setText(exercise.getTitle());

		// Splits the duration in seconds into minutes and zero-padded seconds, so 125 becomes
		// "2:05"; Locale.US keeps the digits ASCII whatever the device locale is.
		int durationMinutes = exercise.getDuration() / 60;
		int durationSeconds = exercise.getDuration() % 60;
		String durationTemplate = I18n.ts(context, "duration");
		String durationText = durationTemplate + ": " + String.format(
				Locale.US, "%d:%02d", durationMinutes, durationSeconds);
		durationView.setText(durationText);

		// The device locale's language tag is sent with the request as the lang parameter.
		String language = I18nUtils.localeToLanguageTag(Locale.getDefault());
		MobileAppConfig config = MobileAppConfig.getInstance();
		try {
			// Produces base/project/.../exercises/video?id=<id>&lang=<tag>, with id and tag
			// URL-encoded so that reserved characters cannot break the query; UTF-8 is a charset
			// every Java platform must support, so the catch only satisfies the checked exception.
			videoUri = Uri.parse(config.getR2D2ProjectBaseUrl() + "/" +
					project + "/v6.0.3/exercises/video?id=" +
					URLEncoder.encode(exercise.getId(), "UTF-8") + "&lang=" +
					URLEncoder.encode(language, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Failed to create video URL: " +
					e.getMessage(), e);
		}

		parent.showProgress(progressTextView, progressBar);
	}

	@Override
	public void onResume() {
		super.onResume();

		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;
		
		// On the first resume playback always starts; on later ones it starts only if the video
		// was playing when pausePlayer last ran, so a video the user paused stays paused.
		boolean playWhenReady = firstResume || wasPlaying;
		firstResume = false;

		// re-evaluate playback whenever the network connection changes
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Uses wasPlaying, so losing the network pauses and records the state, and a later
				// reconnect resumes playback only if the video had been playing.
				updateConnection(wasPlaying);
			}
		};
		IntentFilter filter =
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(broadcastReceiver, filter);
		// Decides the initial panel straight away rather than waiting for a broadcast.
		updateConnection(playWhenReady);
	}

	@Override
	public void onPause() {
		Context context = getContext();
		// The receiver is null when onResume returned early for the blank page, so there is
		// nothing to unregister.
		if (broadcastReceiver != null) {
			context.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		// Runs before super.onPause so the playing state is recorded while the video frame is
		// still visible.
		pausePlayer();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean handleBackKey() {
		closeFragment();
		return true;
	}
	
	/**
	 * Pops the child back stack of the enclosing exercises fragment, which removes this screen.
	 */
	private void closeFragment() {
		BionicExercisesFragment fragment =
				BionicExercisesFragment.findExercisesFragment(this);
		fragment.getChildFragmentManager().popBackStack();
	}

	private void onDoneClick(View v) {
		postClickHandler(this::performDoneClick);
	}

	private void performDoneClick() {
		// A second done tap that arrives before the save reports an error returns here without
		// starting another save.
		if (!canStartSave) return;
		canStartSave = false;
		// Only the error path is passed in, and it re-enables the done button; what happens after
		// a successful save is up to the parent.
		parent.requestSaveDone(this::onSaveError);
	}

	private void onSaveError() {
		canStartSave = true;
	}

	private void onStopClick(View v) {
		BionicExercisesFragment fragment =
				BionicExercisesFragment.findExercisesFragment(this);
		fragment.requestStopExercise();
	}

	/**
	 * NONE shows the no-internet warning, WIFI shows the video, and MOBILE shows the video only if
	 * mobile playback was allowed, otherwise the mobile-data warning.
	 */
	private void updateConnection(boolean playWhenReady) {
		NetworkState networkState = getNetworkState();
		if (canPlay(networkState)) {
			showVideo(playWhenReady);
		} else if (networkState == NetworkState.NONE) {
			showNotConnected();
		} else {
			showNoWifi();
		}
	}

	private void showNotConnected() {
		Context context = getContext();
		pausePlayer();

		videoFrame.setVisibility(View.GONE);

		warningFrame.setVisibility(View.VISIBLE);
		warningTextView.setText(I18n.t(context, "project_bionic_video_no_internet_warning"));
		warningTextView.invalidate();

		// The no-internet warning shows only the OK button, while the mobile-data warning shows
		// only the yes and no panel.
		warningWifiButtonPanel.setVisibility(View.GONE);
		warningDisconnectedButton.setVisibility(View.VISIBLE);
	}

	private void showNoWifi() {
		Context context = getContext();
		pausePlayer();

		videoFrame.setVisibility(View.GONE);

		warningFrame.setVisibility(View.VISIBLE);
		warningTextView.setText(I18n.t(context, "project_bionic_video_over_mobile_warning"));
		warningTextView.invalidate();

		warningDisconnectedButton.setVisibility(View.GONE);
		warningWifiButtonPanel.setVisibility(View.VISIBLE);
	}

	private void onWarningWifiYesClick(View v) {
		postClickHandler(this::performWarningWifiYesClick);
	}

	private void performWarningWifiYesClick() {
		MainActivity activity = (MainActivity) getActivity();
		BionicExercisesFragment exercisesFragment =
				activity.getMainFragment().findFragmentForClass(BionicExercisesFragment.class);
		// The permission is stored on the exercises fragment, so canPlay reads it on later
		// connectivity changes; updateConnection(true) then shows the video and starts it.
		exercisesFragment.setAllowVideoOverMobile(true);
		updateConnection(true);
	}

	private void onWarningWifiNoClick(View v) {
		postClickHandler(this::closeFragment);
	}

	private void onWarningDisconnectedButtonClick(View v) {
		postClickHandler(this::closeFragment);
	}

	/**
	 * Records whether the video was playing so onResume and the connectivity receiver can restore
	 * that state. It is a no-op when no player was created, or when the warning already hides
	 * the paused video, so the earlier value is kept.
	 */
	private void pausePlayer() {
		// When the video frame is hidden, the player was already paused by the warning that hid
		// it, so wasPlaying is left as that earlier pause recorded it.
		if (player != null && videoFrame.getVisibility() == View.VISIBLE) {
			wasPlaying = player.isPlaying();
			if (wasPlaying) {
				player.pause();
			}
		}
	}

	private void showVideo(boolean playWhenReady) {
		// The media is attached and prepared only on the first call; later calls reuse it, so
		// playback continues from the same position after a warning.
		if (player.getMediaItemCount() == 0) {
			MediaItem mediaItem = MediaItem.fromUri(videoUri);
			player.setMediaItem(mediaItem);
			player.prepare();
		}

		warningFrame.setVisibility(View.GONE);
		videoFrame.setVisibility(View.VISIBLE);

		// Checking isPlaying avoids a redundant play call when the video is already running.
		if (playWhenReady && !player.isPlaying()) {
			player.play();
		}
	}

	private boolean canPlay(NetworkState networkState) {
		if (networkState == NetworkState.NONE) return false;
		if (networkState == NetworkState.WIFI) return true;
		// Only reached for MOBILE, where the answer is the mobile-video flag kept by the exercises
		// fragment.
		MainActivity activity = (MainActivity) getActivity();
		BionicExercisesFragment exercisesFragment =
				activity.getMainFragment().findFragmentForClass(BionicExercisesFragment.class);
		return exercisesFragment.isAllowVideoOverMobile();
	}

	@SuppressWarnings("deprecation")
	private NetworkState getNetworkState() {
		Context context = getContext();
		ConnectivityManager connManager =
				(ConnectivityManager) context.getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// A missing active network or one that is not connected counts as NONE.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return NetworkState.NONE;
		}
		// Any connected network type other than Wi-Fi, such as cellular or ethernet, counts as
		// MOBILE and so goes through the mobile-data check.
		return (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ?
				NetworkState.WIFI : NetworkState.MOBILE;
	}

	private enum NetworkState {NONE, MOBILE, WIFI}
}
