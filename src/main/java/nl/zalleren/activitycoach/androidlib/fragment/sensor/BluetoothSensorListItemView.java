package nl.zalleren.activitycoach.androidlib.fragment.sensor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledWaitCycle;

/**
 * A list item with the name and address of a Bluetooth device, and a "wait
 * cycle" animation to indicate a connecting state. The "wait cycle" is
 * initially hidden.
 */
public class BluetoothSensorListItemView extends ScaledFrameLayout {
	/**
	 * Each field is created once in init, so none of them is null once a constructor has returned.
	 */
	private ScaledTextView nameView;
	private ScaledTextView addressView;
	private ScaledWaitCycle waitCycle;

	/**
	 * Every constructor calls init, so the child views exist no matter which constructor inflation
	 * uses.
	 */
	public BluetoothSensorListItemView(Context context) {
		super(context);
		init(context);
	}

	public BluetoothSensorListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BluetoothSensorListItemView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Builds one horizontal row: a name and address column that takes the free width, followed by
	 * the wait cycle. Padding is the page horizontal margin on the left and right and 8 on the top
	 * and bottom.
	 */
	private void init(Context context) {
		LinearLayoutBuilder containerBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeMatchWrap();
		float hMargin = containerBuilder.getScaledDim(
				R.dimen.page_horizontal_margin);
		containerBuilder.setScaledPadding(hMargin, 8f, hMargin, 8f);

		ScaledLinearLayout viewContainer = containerBuilder.getView();
		viewContainer.setBackground(
				ContextCompat.getDrawable(context, R.drawable.white_rect_ripple));
		addView(viewContainer);

		// Width 0 with weight 1 lets the column take only the width left after the wait cycle, so
		// a long name cannot push the wait cycle out of the row.
		LinearLayoutBuilder nameAddressBuilder = LinearLayoutBuilder
						.createVertical(context)
						.setSize(0, ViewBuilder.MATCH_PARENT)
						.setWeight(1);
		containerBuilder.addView(nameAddressBuilder.getView());

		nameView = TextViewBuilder.create(context).setSizeMatchWrap()
						.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
						.setFontResource(R.font.opensans_semibold).getView();
		nameAddressBuilder.addView(nameView);

		addressView = TextViewBuilder.create(context).setSizeMatchWrap()
						.applyStyle(TextViewBuilder.STYLE_BODY_TEXT).getView();
		nameAddressBuilder.addView(addressView);

		waitCycle = new ScaledWaitCycle(context);
		new ViewBuilder(waitCycle).setSizeWrapWrap();
		// INVISIBLE rather than GONE keeps the wait cycle's space reserved, so showing it later
		// does not change the text column's width.
		waitCycle.setVisibility(INVISIBLE);
		containerBuilder.addView(waitCycle);
	}

	/**
	 * Returns the name of the Bluetooth device to display.
	 *
	 * @return the name
	 */
	public String getDeviceName() {
		return nameView.getText().toString();
	}

	/**
	 * Sets the name of the Bluetooth device to display.
	 *
	 * @param name the name
	 */
	public void setDeviceName(String name) {
		nameView.setText(name);
		nameView.invalidate();
	}

	/**
	 * Returns the address of the Bluetooth device to display.
	 *
	 * @return the address
	 */
	public String getDeviceAddress() {
		return addressView.getText().toString();
	}

	/**
	 * Sets the address of the Bluetooth device to display.
	 *
	 * @param address the address
	 */
	public void setDeviceAddress(String address) {
		addressView.setText(address);
		addressView.invalidate();
	}

	/**
	 * Returns the visibility of the "wait cycle" animation.
	 *
	 * @return the visibility
	 */
	public boolean isWaitCycleVisible() {
		return (waitCycle.getVisibility() == VISIBLE);
	}

	/**
	 * Sets the visibility of the "wait cycle" animation.
	 *
	 * @param visible the visibility
	 */
	public void setWaitCycleVisible(boolean visible) {
		// Hiding uses INVISIBLE, as in init, so the row layout never shifts when the animation is
		// toggled.
		waitCycle.setVisibility((visible ? VISIBLE : INVISIBLE));
	}
}
