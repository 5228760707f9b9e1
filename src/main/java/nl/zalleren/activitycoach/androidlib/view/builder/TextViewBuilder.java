/*
 * Builds ScaledTextView instances through a fluent builder and supplies three text styles as Style
 * references. The header and submenu styles first apply the body style and then override the
 * typeface and either the size or the color. Body settings they leave alone, such as line spacing,
 * therefore carry over.
 */
package nl.zalleren.activitycoach.androidlib.view.builder;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;

public class TextViewBuilder extends AbstractTextViewBuilder<ScaledTextView,
		TextViewBuilder> {
	public static Style STYLE_BODY_TEXT = TextViewBuilder::applyBodyText;
	public static Style STYLE_HEADER_2_TEXT = TextViewBuilder::applyHeader2Text;
	public static Style STYLE_HEADER_SETTINGS_SUBMENU =
			TextViewBuilder::applyHeaderSettingsSubmenu;

	private TextViewBuilder(ScaledTextView view) {
		super(view, TextViewBuilder.class);
	}

	public static TextViewBuilder create(Context context) {
		ScaledTextView view = new ScaledTextView(context);
		return new TextViewBuilder(view);
	}

	/**
	 * Sets the font, color, scaled size and line spacing, with zero extra spacing and a 0.95
	 * multiplier that tightens the lines slightly. Like the other styles, it casts the builder, so
	 * it fails on any other builder type.
	 */
	private static void applyBodyText(GenericViewBuilder<?, ?> builder) {
		TextViewBuilder textViewBuilder = (TextViewBuilder)builder;
		ScaledTextView view = textViewBuilder.getView();

		view.setTypeface(textViewBuilder.getFont(R.font.opensans_regular));
		view.setTextColor(textViewBuilder.getColor(R.color.text_default));
		view.setScaledTextSize(textViewBuilder.getScaledDim(R.dimen.text_body_size));
		view.setLineSpacing(0f, 0.95f);
	}

	/**
	 * The body style must be applied first here, because applying it after the overrides would
	 * reset the typeface and size to the body values.
	 */
	private static void applyHeader2Text(GenericViewBuilder<?, ?> builder) {
		TextViewBuilder textViewBuilder = (TextViewBuilder)builder;
		ScaledTextView view = textViewBuilder.getView();

		applyBodyText(builder);

		view.setTypeface(textViewBuilder.getFont(R.font.oswald_regular));
		view.setScaledTextSize(
				textViewBuilder.getScaledDim(R.dimen.text_header2_size));
	}

	private static void applyHeaderSettingsSubmenu(GenericViewBuilder<?, ?>
																   builder) {
		applyBodyText(builder);
		TextViewBuilder textViewBuilder = (TextViewBuilder)builder;
		ScaledTextView view = textViewBuilder.getView();

		view.setTypeface(textViewBuilder.getFont(R.font.opensans_semibold));
		textViewBuilder.setTextColorResource("settings_menu_subheader");
	}
}
