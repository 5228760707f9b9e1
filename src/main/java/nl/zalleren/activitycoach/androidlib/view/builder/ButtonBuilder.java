/*
 * Builds ScaledButton views and supplies three button styles, each a Style that is applied through
 * applyStyle. The styles build on one another: the medium style first applies the blue style and
 * then overrides size, padding, minimum width, background and text size, and the small style
 * applies the medium style and overrides size, padding, minimum width and text size again. Each
 * style casts the builder it receives to ButtonBuilder, so applying one to another builder type
 * throws ClassCastException.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;
import android.view.Gravity;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class ButtonBuilder extends
		AbstractTextViewBuilder<ScaledButton, ButtonBuilder> {
	public static GenericViewBuilder.Style STYLE_BLUE_BUTTON =
			ButtonBuilder::applyBlueButton;
	public static GenericViewBuilder.Style STYLE_BLUE_BUTTON_MEDIUM =
			ButtonBuilder::applyBlueButtonMedium;
	public static GenericViewBuilder.Style STYLE_BLUE_BUTTON_SMALL =
			ButtonBuilder::applyBlueButtonSmall;

	private ButtonBuilder(ScaledButton view) {
		super(view, ButtonBuilder.class);
	}

	public static ButtonBuilder create(Context context) {
		ScaledButton view = new ScaledButton(context);
		return new ButtonBuilder(view);
	}
	
	/**
	 * Dimension resources are converted to scaled units with getScaledDim, because setScaledSize
	 * and setScaledPadding convert scaled units back to pixels.
	 */
	private static void applyBlueButton(GenericViewBuilder<?, ?> builder) {
		ButtonBuilder buttonBuilder = (ButtonBuilder)builder;
		ScaledButton button = buttonBuilder.getView();
		Context context = button.getContext();
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		
		// setLayoutGravity turns the layout params into LinearLayout params, so the button is laid
		// out for a LinearLayout parent.
		buttonBuilder.setScaledSize(
				buttonBuilder.getScaledDim(R.dimen.button_width_default),
				buttonBuilder.getScaledDim(R.dimen.button_height_default))
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL)
				.setTextColorResource(R.color.button_text)
				.setFontResource(R.font.oswald_semibold)
				.setScaledPadding(
						0f,
						buttonBuilder.getScaledDim(R.dimen.button_top_padding),
						0f,
						buttonBuilder.getScaledDim(R.dimen.button_bottom_padding));
		button.setBackground(scaleUtils.getScaledDrawable(R.raw.bg_button_blue));
		button.setScaledTextSize(buttonBuilder.getScaledDim(
				R.dimen.button_text_size));
		button.setAllCaps(true);
		
		// Remove the default state list (elevation) animation of the button.
		button.setStateListAnimator(null);
	}

	private static void applyBlueButtonMedium(GenericViewBuilder<?, ?> builder) {
		applyBlueButton(builder);
		ButtonBuilder buttonBuilder = (ButtonBuilder)builder;
		ScaledButton button = buttonBuilder.getView();
		Context context = button.getContext();
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);

		// Width becomes wrap-content; setMinWidth keeps the button from shrinking below 114 scaled
		// units.
		buttonBuilder.setScaledSize(ViewBuilder.WRAP_CONTENT, 36f)
				.setScaledPadding(20f, 4f, 20f, 6f);
		button.setMinWidth(Math.round(scaleUtils.sizeScaledToPx(114f)));
		button.setBackground(scaleUtils.getScaledDrawable(
				R.raw.bg_button_small_blue));
		button.setScaledTextSize(14f);
	}

	private static void applyBlueButtonSmall(GenericViewBuilder<?, ?> builder) {
		applyBlueButtonMedium(builder);
		ButtonBuilder buttonBuilder = (ButtonBuilder)builder;
		ScaledButton button = buttonBuilder.getView();
		Context context = button.getContext();
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);

		// The small style keeps the medium style's background and only narrows height to 30,
		// padding to 10, 2, 10, 4 and minimum width to 96 scaled units.
		buttonBuilder.setScaledSize(ViewBuilder.WRAP_CONTENT, 30f)
				.setScaledPadding(10f, 2f, 10f, 4f);
		button.setMinWidth(Math.round(scaleUtils.sizeScaledToPx(96f)));
		button.setScaledTextSize(14f);
	}
}
