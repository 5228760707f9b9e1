/*
 * Builds the confirmation page shown after a sensor has been linked, entirely in code. A frame
 * root holds a tinted band anchored at the bottom and, above it, a vertical column with a title,
 * the connected text and an OK button; subclasses supply both texts. Pressing OK passes
 * closeFragment to postClickHandler, and closeFragment pops the child back stack of MainActivity's
 * menu fragment. The layout is built in onCreateViewPostInit only after the superclass has done
 * its own setup.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.WizardFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ButtonBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;

/**
 * Displays a confirmation page when a sensor has been linked successfully.
 */
public abstract class BLESensorConnectedFragment extends WizardFragment {
	/**
	 * This is the same id that BLESensorMainFragment passes to openWizardPage once linking
	 * completes, which is how that page reaches this one.
	 */
	@Override
	protected int getWizardPageViewId() {
		return R.id.frame_sensor_bluetooth_connected;
	}

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout parent, Bundle savedInstanceState) {
		super.onCreateViewPostInit(inflater, parent, savedInstanceState);
		Context context = getContext();

		FrameLayoutBuilder frameBuilder = FrameLayoutBuilder.create(context)
				.setPageRoot();
		// The frame root is attached first so that each later view is nested inside it instead of
		// directly in the parent.
		parent.addView(frameBuilder.getView());

		// Create tinted area
		LinearLayoutBuilder tintedAreaBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchWrap()
				.setLayoutGravity(Gravity.BOTTOM);
		// The tinted column is added to the frame before the content column, so it is drawn
		// underneath the content. Its wrap-content height and BOTTOM gravity keep it at the foot
		// of the page.
		frameBuilder.addView(tintedAreaBuilder.getView());
		BackgroundImageBuilder tintedImageBuilder = BackgroundImageBuilder
				.createTinted(context);
		tintedAreaBuilder.addView(tintedImageBuilder.getView());
		// A strip 20 scaled units high with the tint colour sits above the tinted background
		// image.
		ViewBuilder tintedTopBuilder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 20)
				.setBackgroundTinted();
		tintedAreaBuilder.addView(tintedTopBuilder.getView());

		// Create content area
		LinearLayoutBuilder contentAreaBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchMatch();
		frameBuilder.addView(contentAreaBuilder.getView());
		// This margin is read once and used as the left and right margin of the title, the body
		// text and the button.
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
		// A zero-height spacer with weight 1 pairs with the bottom spacer of weight 2 to split the
		// leftover height 1:2. With 300 units free, 100 go above the text and 200 below the
		// button.
		View weightTopBuilder = new View(context);
		new ViewBuilder(weightTopBuilder).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(1);
		contentAreaBuilder.addView(weightTopBuilder);
		ScaledTextView textBuilder = TextViewBuilder.create(context)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT).setSizeMatchWrap()
				.setScaledMargin(horMargin, 0, horMargin, 0).getView();
		textBuilder.setText(getConnectedText());
		contentAreaBuilder.addView(textBuilder);
		ScaledButton okButtonBuilder = ButtonBuilder.create(context)
				.applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON)
				.setScaledMargin(horMargin, 24, horMargin, 0).getView();
		okButtonBuilder.setText(I18n.t(context, "ok"));
		okButtonBuilder.setOnClickListener(
				(View view) -> onOkClick());
		contentAreaBuilder.addView(okButtonBuilder);
		View weightBottomBuilder = new View(context);
		new ViewBuilder(weightBottomBuilder).setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(2);
		contentAreaBuilder.addView(weightBottomBuilder);
	}

	/**
	 * Returns the page title.
	 * 
	 * @return the page title.
	 */
	protected abstract String getTitleText();

	/**
	 * Returns the text to display in the confirmation dialog.
	 * 
	 * @return the text to display in the confirmation dialog.
	 */
	protected abstract String getConnectedText();

	/**
	 * The close runs through postClickHandler instead of being called directly from the listener.
	 */
	private void onOkClick() {
		postClickHandler(this::closeFragment);
	}

	/**
	 * The cast requires the fragment to be hosted by MainActivity. Popping the menu fragment's
	 * child back stack removes this page.
	 */
	private void closeFragment() {
		MainActivity activity = (MainActivity) getActivity();
		activity.getMenuFragment().getChildFragmentManager().popBackStack();
	}
}
