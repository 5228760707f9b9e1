/* Stand-in for ExoPlayer's com.google.android.exoplayer2.ui.StyledPlayerView (not served by Maven
 * Central): a black frame that holds the player; usable from layout XML. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class StyledPlayerView extends FrameLayout {
	private SimpleExoPlayer player = null;

	public StyledPlayerView(Context context) {
		this(context, null);
	}

	public StyledPlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StyledPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// the video area, as in a player that has no frame to show
		setBackgroundColor(Color.BLACK);
	}

	public void setPlayer(SimpleExoPlayer player) {
		this.player = player;
	}
}
