/*
 * Shows one exercise as a list item, in collapsed or expanded form. setModel binds a view-model
 * and reloads the thumbnail only when the exercise id changes. The thumbnail is downloaded on a
 * background thread and posted back through a Handler. It is applied only if the item still shows
 * that exercise, which handles rebinding while a download is in progress. Tapping the item toggles
 * expansion and records it in the model. The start button reports to its listener.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.r2d2.client.project.smartwork.ExerciseDefinition;

/**
 * List item view for displaying a single exercise.
 */
public class SmartWorkExerciseListItemView extends ScaledFrameLayout {
	/**
	 * An interface for observing the expand event of the list item.
	 */
	public interface OnExpandListener {
		/**
		 * Called when the list item is expanded.
		 *
		 * @param view the expanded list item
		 */
		void onExpand(SmartWorkExerciseListItemView view);
	}

	/**
	 * An interface for observing the start click event of the list item.
	 */
	public interface OnStartClickListener {
		/**
		 * Called when the list item's "start" button is clicked.
		 *
		 * @param view the clicked list item
		 */
		void onStartClick(SmartWorkExerciseListItemView view);
	}

	/**
	 * Holds the expanded flag, so the item shows the same form when it is bound again. It stays
	 * null until setModel is called.
	 */
	private SmartWorkExerciseViewModel model = null;
	/**
	 * The exercise whose thumbnail is loading or shown. Null means the next setModel starts a
	 * download, and it is set back to null when a download fails.
	 */
	private ExerciseDefinition loadedThumbnailForExercise = null;

	private View collapsedView;
	private View expandedView;
	private ImageView thumbnailCollapsedView;
	private ImageView thumbnailExpandedView;
	private TextView titleCollapsedView;
	private TextView titleExpandedView;
	private TextView durationView;
	/**
	 * Handler() binds to the looper of the thread that builds the view, so posted callbacks run on
	 * that thread.
	 */
	private Handler handler = new Handler();

	private OnExpandListener onExpandListener = null;
	private OnStartClickListener onStartClickListener = null;

	public SmartWorkExerciseListItemView(Context context) {
		super(context);
		init(context);
	}

	public SmartWorkExerciseListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SmartWorkExerciseListItemView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// The layout is inflated without being attached and then added with addView, so this frame
		// holds exactly that root.
		View root = LayoutInflater.from(context).inflate(
				R.layout.view_smartwork_exercise_list_item, this, false);

		collapsedView = root.findViewById(R.id.collapsed);
		expandedView = root.findViewById(R.id.expanded);
		thumbnailCollapsedView = root.findViewById(R.id.thumbnail_collapsed);
		thumbnailExpandedView = root.findViewById(R.id.thumbnail_expanded);
		titleCollapsedView = root.findViewById(R.id.title_collapsed);
		titleExpandedView = root.findViewById(R.id.title_expanded);
		durationView = root.findViewById(R.id.duration);

		Button startButton = root.findViewById(R.id.start);
		startButton.setText(I18n.t(context, "start"));
		startButton.setOnClickListener(v -> onStartClick());

		// A tap anywhere on the item toggles expansion. The start button handles its own clicks.
		root.setOnClickListener(v -> onListItemClick());

		addView(root);
	}

	public SmartWorkExerciseViewModel getModel() {
		return model;
	}

	/**
	 * Sets the exercise view-model associated with this list item.
	 *
	 * @param model the model
	 */
	public void setModel(SmartWorkExerciseViewModel model) {
		Context context = getContext();
		this.model = model;

		ExerciseDefinition exercise = model.getExercise();
		// Reloads when nothing is tracked or the id differs. A different object with the same id
		// keeps the current image.
		boolean shouldReloadThumbnail = loadedThumbnailForExercise == null ||
				!loadedThumbnailForExercise.getId().equals(exercise.getId());
		// Set before loadImage, so the later callback can compare against the exercise that is now
		// bound.
		loadedThumbnailForExercise = exercise;

		if (model.isExpanded()) {
			collapsedView.setVisibility(GONE);
			expandedView.setVisibility(VISIBLE);
		} else {
			expandedView.setVisibility(GONE);
			collapsedView.setVisibility(VISIBLE);
		}

		if (shouldReloadThumbnail) {
			// Clears the old images so a rebound item does not show the previous exercise's
			// thumbnail while loading.
			thumbnailCollapsedView.setImageDrawable(null);
			thumbnailCollapsedView.invalidate();
			thumbnailExpandedView.setImageDrawable(null);
			thumbnailExpandedView.invalidate();
			loadImage(exercise);
		}

		titleCollapsedView.setText(exercise.getTitle());
		titleCollapsedView.invalidate();
		titleExpandedView.setText(exercise.getTitle());
		titleExpandedView.invalidate();

		// The duration is in seconds. For example, 125 gives 2 minutes and 5 seconds, shown as
		// "2:05". Locale.US fixes the digits and keeps the two-digit seconds padding.
		int minutes = exercise.getDuration() / 60;
		int seconds = exercise.getDuration() % 60;
		String duration = I18n.ts(context, "duration") + ": " + String.format(
				Locale.US,"%d:%02d", minutes, seconds);
		durationView.setText(duration);
		durationView.invalidate();
	}

	/**
	 * Sets the listener for the list item's expand event.
	 *
	 * @param onExpandListener the listener
	 */
	public void setOnExpandListener(OnExpandListener onExpandListener) {
		this.onExpandListener = onExpandListener;
	}

	/**
	 * Sets the listener for the list item's start click event.
	 *
	 * @param onStartClickListener the listener
	 */
	public void setOnStartClickListener(
			OnStartClickListener onStartClickListener) {
		this.onStartClickListener = onStartClickListener;
	}

	private void loadImage(ExerciseDefinition exercise) {
		String projectCode = AppState.getInstance().getProject().getCode();
		MobileAppConfig config = MobileAppConfig.getInstance();
		URL thumbnailUrl;
		// The URL is the project base URL, the project code, a fixed path and the URL-encoded
		// exercise id. A malformed URL or encoding failure is rethrown unchecked.
		try {
			thumbnailUrl = new URL(
					config.getR2D2ProjectBaseUrl() + "/" + projectCode +
							"/v6.0.3" +
							"/exercises/thumbnail?id=" + URLEncoder.encode(
									exercise.getId(), "UTF-8"));
		} catch (MalformedURLException | UnsupportedEncodingException ex) {
			throw new RuntimeException("Failed to create thumbnail URL: " +
					ex.getMessage(), ex);
		}
		// Starts a new thread for each load, with no cancellation. Stale results are filtered out
		// in onLoadImage instead.
		new Thread(() -> runLoadImage(exercise, thumbnailUrl)).start();
	}

	private void runLoadImage(ExerciseDefinition exercise, URL thumbnailUrl) {
		Drawable drawable = null;
		// Any IOException leaves the drawable null. try-with-resources closes the stream in every
		// case.
		try (InputStream urlin = thumbnailUrl.openStream()) {
			drawable = Drawable.createFromStream(urlin, null);
		} catch (IOException ex) {
			// Do nothing
		}

		Drawable finalDrawable = drawable;
		// Posts the result back to the handler's thread, because the image views are only touched
		// there.
		handler.post(() -> onLoadImage(exercise, finalDrawable));
	}

	private void onLoadImage(ExerciseDefinition exercise, Drawable drawable) {
		// Drops the result if the item was rebound to another exercise, or the tracker was
		// cleared, while downloading.
		boolean shouldApply = loadedThumbnailForExercise != null &&
				loadedThumbnailForExercise.getId().equals(exercise.getId());
		if (!shouldApply) return;

		if (drawable == null) {
			// A failed download clears the tracker, so the next setModel for the same exercise
			// tries again.
			loadedThumbnailForExercise = null;
		} else {
			thumbnailCollapsedView.setImageDrawable(drawable);
			thumbnailCollapsedView.invalidate();
			thumbnailExpandedView.setImageDrawable(drawable);
			thumbnailExpandedView.invalidate();
		}
	}

	/**
	 * The current state is read from the views, not the model. The expand listener fires only on
	 * expanding, never on collapsing.
	 */
	private void onListItemClick() {
		// If the exercise item is collapsed, expand it, otherwise collapse it
		if (collapsedView.getVisibility() == VISIBLE) {
			collapsedView.setVisibility(GONE);
			expandedView.setVisibility(VISIBLE);
			model.setExpanded(true);
			if (onExpandListener != null) onExpandListener.onExpand(this);
		} else {
			expandedView.setVisibility(GONE);
			collapsedView.setVisibility(VISIBLE);
			model.setExpanded(false);
		}
	}

	private void onStartClick() {
		if (onStartClickListener != null) onStartClickListener.onStartClick(
				this);
	}
}
