/*
 * Shows one day of goal progress: a goal-type icon on a tinted background, a short weekday name,
 * and an achieved or not-achieved icon. init inflates the layout once and keeps its three child
 * views. setState then fills all three from the goal type, the weekday number and a three-way
 * achieved flag, where null means the day has no known result.
 */
package nl.zalleren.activitycoach.zgtdiameter.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.zgtdiameter.R;

/**
 * View that shows the goal type, the weekday and whether the goal was
 * achieved for one day.
 */
public class ZGTDiameterGoalProgressView extends ScaledFrameLayout {
	private ImageView goalTypeView;
	private TextView weekDayView;
	private ImageView achievedView;

	public ZGTDiameterGoalProgressView(Context context) {
		super(context);
		init(context);
	}

	public ZGTDiameterGoalProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZGTDiameterGoalProgressView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated without attaching, so its views can be looked up and the root
		// then added as the only child.
		View root = inflater.inflate(R.layout.view_zgtdiameter_goal_progress,
				this, false);
		goalTypeView = (ImageView)root.findViewById(R.id.goal_type_icon);
		weekDayView = (TextView)root.findViewById(R.id.weekday);
		achievedView = (ImageView)root.findViewById(R.id.achieved_icon);
		addView(root);
	}

	/**
	 * Sets the state of the "day" this view represents.
	 */
	public void setState(String goalType, int weekday, Boolean achieved) {
		Context context = getContext();
		Resources res = getResources();
		Drawable goalTypeIcon;
		// goalType is only read when achieved is not null, and a null result shows no goal icon.
		// Only "fietsen" selects the bicycle icon; any other type gets the nutrition icon.
		if (achieved == null) {
			goalTypeIcon = null;
		} else if (goalType.equals("fietsen")) {
			goalTypeIcon = ContextCompat.getDrawable(context,
					R.drawable.icon_goal_bicycle);
		} else {
			goalTypeIcon = ContextCompat.getDrawable(context,
					R.drawable.icon_goal_nutrition);
		}
		goalTypeView.setImageDrawable(goalTypeIcon);
		int goalTypeBackground;
		Drawable achievedIcon;
		if (achieved == null) {
			goalTypeBackground = res.getColor(R.color.zgtdiameter_goal_undefined);
			achievedIcon = null;
		} else if (achieved) {
			goalTypeBackground = res.getColor(R.color.zgtdiameter_goal_achieved);
			achievedIcon = ContextCompat.getDrawable(context,
					R.drawable.icon_goal_achieved);
		} else {
			goalTypeBackground = res.getColor(
					R.color.zgtdiameter_goal_not_achieved);
			achievedIcon = ContextCompat.getDrawable(context,
					R.drawable.icon_goal_not_achieved);
		}
		// SRC_IN replaces the background's colour with the chosen undefined, achieved or
		// not-achieved colour while keeping its shape.
		goalTypeView.setBackgroundTintList(
				ColorStateList.valueOf(goalTypeBackground));
		goalTypeView.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
		goalTypeView.invalidate();
		// The translation key is built from the number; for example weekday 3 gives
		// "weekday_3__short", and the translated short name is shown.
		String weekDay = I18n.ts(context,
				String.format("weekday_%s__short", weekday));
		weekDayView.setText(weekDay);
		weekDayView.invalidate();
		achievedView.setImageDrawable(achievedIcon);
		achievedView.invalidate();
	}
}
