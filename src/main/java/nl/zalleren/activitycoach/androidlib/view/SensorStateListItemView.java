/*
 * Shows one sensor's connection state as a list row: a status icon, a message, an optional battery
 * indicator and extra info rows beneath. init builds the view tree once through the builder
 * helpers and keeps references to the parts it must change later. setSensorState then sets
 * visibility and content of those parts from the given state, and rebuilds the extra info rows on
 * each call.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledWaitCycle;

public class SensorStateListItemView extends ScaledLinearLayout {
	private ScaledTextView textView;
	private BatteryView batteryView;
	private ScaledWaitCycle waitCycle;
	private ImageView greenCheckImage;
	private ImageView redErrorImage;
	private SensorConnectionState sensorState = null;
	private ScaledLinearLayout extraInfoContainer;

	public SensorStateListItemView(Context context) {
		super(context);
		init(context);
	}

	public SensorStateListItemView(Context context, AttributeSet
			attrs) {
		super(context, attrs);
		init(context);
	}

	public SensorStateListItemView(Context context, AttributeSet
			attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// The builder wraps this view itself; the root is vertical, with the main row on top and
		// the extra info container below.
		LinearLayoutBuilder b = new LinearLayoutBuilder(this)
				.setSizeMatchWrap().setScaledPadding(16, 8, 16, 8);
		setOrientation(LinearLayout.VERTICAL);

		LinearLayoutBuilder b2 = LinearLayoutBuilder.createHorizontal(context,
				false).setSizeMatchWrap();
		b.addView(b2.getView());

		// The three status views share this frame at the same spot; setSensorState shows only the
		// one matching the state, and none for null or any other state.
		FrameLayoutBuilder b3 = FrameLayoutBuilder.create(context)
				.setScaledSize(16, 16);
		b2.addView(b3.getView());

		waitCycle = new ScaledWaitCycle(context);
		new ViewBuilder(waitCycle).setSizeMatchMatch();
		waitCycle.setVisibility(GONE);
		b3.addView(waitCycle);

		greenCheckImage = ImageViewBuilder.create(context)
				.setSizeMatchMatch().setImageResource(R.drawable.icon_succesful)
				.getView();
		greenCheckImage.setVisibility(GONE);
		b3.addView(greenCheckImage);

		redErrorImage = ImageViewBuilder.create(context)
				.setSizeMatchMatch().setImageResource(R.drawable.icon_warning)
				.getView();
		redErrorImage.setVisibility(GONE);
		b3.addView(redErrorImage);

		// Zero width with weight 1 gives the text all row width left between the icon and the
		// battery view.
		textView = (ScaledTextView)TextViewBuilder.create(context).setSize(
				0, ViewBuilder.WRAP_CONTENT).setWeight(1f).setScaledMargin(12,
				0, 0, 0).setFontResource(R.font.opensans_light).getView();
		textView.setScaledTextSize(13);
		b2.addView(textView);

		batteryView = new BatteryView(context);
		new ViewBuilder(batteryView).setScaledSize(24, 16)
				.setScaledMargin(8, 0, 0, 0);
		batteryView.setVisibility(GONE);
		b2.addView(batteryView);

		extraInfoContainer = LinearLayoutBuilder.createVertical(context)
				.setSizeMatchWrap().getView();
		b.addView(extraInfoContainer);
	}

	public SensorConnectionState getSensorState() {
		return sensorState;
	}

	/**
	 * A null state hides all icons and the battery, empties the text and leaves no extra info
	 * rows.
	 */
	public void setSensorState(SensorConnectionState sensorState) {
		this.sensorState = sensorState;
		waitCycle.setVisibility(sensorState == null ? GONE :
				sensorState.getState() == SensorConnectionState.State.
						CONNECTING ?
				VISIBLE : GONE);
		greenCheckImage.setVisibility(sensorState == null ? GONE :
				sensorState.getState() == SensorConnectionState.State.CONNECTED
						? VISIBLE : GONE);
		redErrorImage.setVisibility(sensorState == null ? GONE :
				sensorState.getState() == SensorConnectionState.State.
						DISCONNECTED ? VISIBLE : GONE);
		if (sensorState == null) {
			textView.setText("");
		} else {
			textView.setText(sensorState.getMessage());
		}
		textView.invalidate();
		// The battery shows only while connected and when the level is not -1, which marks a
		// missing value.
		if ((sensorState != null) && (sensorState.getState() ==
				SensorConnectionState.State.CONNECTED) && (sensorState
				.getBattery() != -1)) {
			batteryView.setVisibility(VISIBLE);
			batteryView.setBatteryValue(sensorState.getBattery());
			batteryView.invalidate();
		} else {
			batteryView.setVisibility(GONE);
		}
		// Cleared on every call so rows never pile up; new ones are added only while connected.
		extraInfoContainer.removeAllViews();
		if ((sensorState != null) && (sensorState.getState() ==
				SensorConnectionState.State.CONNECTED)) {
			for (SensorConnectionState.ExtraInfo info :
					sensorState.getExtraInfo()) {
				View infoView = createExtraInfoView(info);
				extraInfoContainer.addView(infoView);
			}
		}
	}

	/**
	 * Uses the same 16x16 icon slot, 12 margin and 13 text size as the main row, with an empty
	 * view when there is no icon, so extra texts line up under the message.
	 */
	private View createExtraInfoView(SensorConnectionState.ExtraInfo info) {
		Context context = getContext();
		LinearLayoutBuilder b = LinearLayoutBuilder.createHorizontal(context,
				false).setSizeMatchWrap().setScaledMargin(0, 4, 0, 0);
		if (info.getIcon() != null) {
			ImageView imgView = ImageViewBuilder.create(context)
					.setScaledSize(16, 16).getView();
			imgView.setImageDrawable(info.getIcon());
			b.addView(imgView);
		} else {
			b.addView(ViewBuilder.create(context).setScaledSize(16, 16)
					.getView());
		}

		ScaledTextView textView = (ScaledTextView)TextViewBuilder.create(context)
				.setSize(0, ViewBuilder.WRAP_CONTENT).setWeight(1f)
				.setScaledMargin(12, 0, 0, 0)
				.setFontResource(R.font.opensans_light).getView();
		textView.setScaledTextSize(13);
		textView.setText(info.getText());
		b.addView(textView);
		return b.getView();
	}
}
