/*
 * Builds the page shown while Bluetooth is off. It uses the same tinted background and title, text
 * and button column as the connected page, plus a back button on the frame. The enable button does
 * not turn Bluetooth on itself; it opens the main search page by its wizard id, and that page's
 * onWizardPageOpen asks for Bluetooth to be enabled again. Back pops the menu fragment's child
 * back stack. BLESensorMainFragment opens this page when the user declines the enable request.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ButtonBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;

/**
 * Displays to the user Bluetooth is disabled. The user can navigate to
 * {@link BLESensorMainFragment} to search and enable Bluetooth.
 */
public abstract class BLESensorEnableBtFragment extends WizardFragment {
	/**
	 * Constructor.
	 */
	public BLESensorEnableBtFragment() {
	}

	/**
	 * This is the id that BLESensorMainFragment.showBluetoothNotEnabled opens after the enable
	 * request returns anything other than RESULT_OK.
	 */
	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_sensor_bluetooth_enablebt;
	}

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout parent, Bundle savedInstanceState) {
		super.onCreateViewPostInit(inflater, parent, savedInstanceState);
		Context context = getContext();

		FrameLayoutBuilder frameBuilder = FrameLayoutBuilder.create(context)
				.setPageRoot();
		// The frame root has to be in the parent before the tinted area, back button and content
		// column are added into it.
		parent.addView(frameBuilder.getView());

		// Create tinted area
		LinearLayoutBuilder tintedAreaBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchWrap()
				.setLayoutGravity(Gravity.BOTTOM);
		// Because it is added first and has BOTTOM gravity, the tinted band is drawn beneath the
		// content and stays at the bottom of the page.
		frameBuilder.addView(tintedAreaBuilder.getView());
		BackgroundImageBuilder tintedImageBuilder = BackgroundImageBuilder
				.createTinted(context);
		tintedAreaBuilder.addView(tintedImageBuilder.getView());
		ViewBuilder tintedTopBuilder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 20)
				.setBackgroundTinted();
		tintedAreaBuilder.addView(tintedTopBuilder.getView());

		// 'Back' button
		ImageView backButton = ImageViewBuilder.create(context)
				.applyStyle(ImageViewBuilder.STYLE_BACK_BUTTON).getView();
		backButton.setOnClickListener((View v) -> onBackClick());
		// The back button goes straight into the frame, not the content column, so its position
		// comes from its style and not from the column's vertical flow.
		frameBuilder.addView(backButton);

		// Create content area
		LinearLayoutBuilder contentAreaBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchMatch();
		frameBuilder.addView(contentAreaBuilder.getView());
		// The same horizontal margin is applied on both sides of the title, the body text and the
		// button.
		float horMargin = frameBuilder
				.getScaledDim(R.dimen.page_horizontal_margin);
		ScaledTextView titleBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_HEADER_2_TEXT)
				.setSizeMatchWrap()
				.setScaledMargin(horMargin, 14, horMargin, 0)
				.setTextColorResource("default_blue").getView();
		titleBuilder.setText(getTitleText());
		titleBuilder.setGravity(Gravity.CENTER_HORIZONTAL);
		contentAreaBuilder.addView(titleBuilder);
		// The weight-1 spacer here and the weight-2 spacer at the bottom share the free height
		// 1:2, so the text and button sit one third of the way down the free space.
		View weightTopBuilder = new View(context);
		new ViewBuilder(weightTopBuilder).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(1);
		contentAreaBuilder.addView(weightTopBuilder);
		ScaledTextView textBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT).setSizeMatchWrap()
				.setScaledMargin(horMargin, 0, horMargin, 0).getView();
		textBuilder.setText(getEnableBluetoothText());
		contentAreaBuilder.addView(textBuilder);
		ScaledButton enableButtonBuilder = ButtonBuilder.create(context)
				.applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON)
				.setScaledMargin(horMargin, 24, horMargin, 0).getView();
		// The label says enable, but the click only moves to the search page; that page then
		// issues the system enable request.
		enableButtonBuilder.setText(I18n.t(context, "enable"));
		enableButtonBuilder.setOnClickListener((View v) -> onEnableClick());
		contentAreaBuilder.addView(enableButtonBuilder);
		View weightBottomBuilder = new View(context);
		new ViewBuilder(weightBottomBuilder).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(2);
		contentAreaBuilder.addView(weightBottomBuilder);
	}

	/**
	 * Returns the text to display indicating Bluetooth is disabled.
	 * 
	 * @return the text to display indicating Bluetooth is disabled.
	 */
	protected abstract String getEnableBluetoothText();

	/**
	 * Returns the page title.
	 * 
	 * @return the page title.
	 */
	protected abstract String getTitleText();

	/**
	 * Leaves the wizard by popping the menu fragment's child back stack; the host has to be a
	 * MainActivity.
	 */
	private void onBackClick() {
		MainActivity activity = (MainActivity) getActivity();
		activity.getMenuFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * Opening the main page triggers its onWizardPageOpen, which requests Bluetooth again. If the
	 * user declines once more, that page returns here.
	 */
	private void onEnableClick() {
		openWizardPage(R.id.frame_sensor_bluetooth_main);
	}
}
