/* Stand-in for ExoPlayer's com.google.android.exoplayer2.MediaItem (not served by Maven Central):
 * a media item with the URI of the media. */
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
	private final Uri uri;

	private MediaItem(Uri uri) {
		this.uri = uri;
	}

	public static MediaItem fromUri(Uri uri) {
		return new MediaItem(uri);
	}

	@Override
	public String toString() {
		return "MediaItem{" + uri + "}";
	}
}
