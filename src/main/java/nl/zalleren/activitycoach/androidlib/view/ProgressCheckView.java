/*
 * Inflates a layout with four child views and shows exactly one of them for the current State.
 * setState matches each view's array index to the state's ordinal, so the array order in init must
 * follow the enum order. init sets no visibility, so the layout decides what shows until the first
 * setState.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import nl.zalleren.activitycoach.androidlib.R;

public class ProgressCheckView extends FrameLayout {
	public enum State {
		IDLE, IN_PROGRESS, COMPLETE, FAILED
	}

	private State state = State.IDLE;
	private View[] stateViews;

	public ProgressCheckView(Context context) {
		super(context);
		init(context);
	}

	public ProgressCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressCheckView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Initializes the ProgressCheckView.
	 *
	 * @param context the view context
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.view_progress_check, this, true);
		// The order here must match IDLE, IN_PROGRESS, COMPLETE, FAILED.
		this.stateViews = new View[] { layout.findViewById(R.id.idle),
				layout.findViewById(R.id.in_progress),
				layout.findViewById(R.id.complete),
				layout.findViewById(R.id.failed) };
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;

		// For example, COMPLETE has ordinal 2, so only the complete view becomes VISIBLE.
		int visibleState = state.ordinal();
		for (int i = 0; i < stateViews.length; i++) {
			View view = stateViews[i];
			if (i == visibleState)
				view.setVisibility(VISIBLE);
			else
				view.setVisibility(GONE);
		}
	}
}
