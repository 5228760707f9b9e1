/* Stand-in for ExoPlayer's com.google.android.exoplayer2.SimpleExoPlayer (not served by Maven
 * Central): keeps the media item and the play state, but decodes and renders nothing. */
package com.google.android.exoplayer2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Player that keeps its media items and play state. It is playing when it has been prepared
 * with a media item, play() was called and it was not paused or released.
 */
public class SimpleExoPlayer {
	private List<MediaItem> mediaItems = new ArrayList<>();
	private boolean prepared = false;
	private boolean playWhenReady = false;
	private boolean released = false;

	private SimpleExoPlayer() {
	}

	public void setMediaItem(MediaItem mediaItem) {
		mediaItems.clear();
		mediaItems.add(mediaItem);
		prepared = false;
	}

	public int getMediaItemCount() {
		return mediaItems.size();
	}

	public void prepare() {
		if (!released)
			prepared = true;
	}

	public void play() {
		playWhenReady = true;
	}

	public void pause() {
		playWhenReady = false;
	}

	public boolean isPlaying() {
		return !released && prepared && playWhenReady && !mediaItems.isEmpty();
	}

	public void release() {
		released = true;
		prepared = false;
		playWhenReady = false;
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public SimpleExoPlayer build() {
			return new SimpleExoPlayer();
		}
	}
}
