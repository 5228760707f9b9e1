/*
 * Draws one training row: a blue bullet, a label such as "Training A", a completion date and a
 * check icon. Its look comes from two values, the training index, which picks the letter, and the
 * completed date: when that is null the label uses the default text colour, the date is empty and
 * the check is hidden, otherwise the label turns blue, the formatted date appears and the check
 * shows. init builds the child views first and then pushes the default field values through both
 * setters, since the setters write into those children.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;

import org.joda.time.LocalDate;

public class BionicExerciseProgramTrainingView extends ScaledFrameLayout {
	private ScaledTextView trainingView, dateView;
	private ImageView checkView;

	/**
	 * Defaults that init applies, so a fresh row reads as the first training and not yet
	 * completed.
	 */
	private int trainingIndex = 0;
	private LocalDate completedDate = null;

	public BionicExerciseProgramTrainingView(Context context) {
		super(context);
		init(context);
	}

	public BionicExerciseProgramTrainingView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BionicExerciseProgramTrainingView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		buildView(context);
		setTrainingIndex(trainingIndex);
		setCompletedDate(completedDate);
	}

	private void buildView(Context context) {
		FrameLayoutBuilder frameLayoutBuilder = new FrameLayoutBuilder(
				this).setSizeMatchWrap();
		LinearLayoutBuilder layoutBuilder = LinearLayoutBuilder
				.createHorizontal(context, false).setSizeMatchWrap()
				.setScaledPadding(0f, 4f, 0f, 4f);
		ScaledLinearLayout layout = layoutBuilder.getView();

		float marginLeft = frameLayoutBuilder
				.getScaledDim(R.dimen.page_horizontal_margin);
		float marginRight = marginLeft;
		ViewBuilder bulletViewBuilder = (ViewBuilder)ViewBuilder.create(context)
				.setScaledSize(8f, 8f)
				.setScaledMargin(marginLeft, 8f, 6f, 0f)
				.setBackgroundTintResource("default_blue");
		View bulletView = bulletViewBuilder.getView();
		bulletView.setBackgroundResource(R.drawable.white_circle);
		layoutBuilder.addView(bulletView);

		// Width 0 with weight 1 on both the label and the date makes them share equally the width
		// left after the bullet and the check icon.
		TextViewBuilder textViewBuilder = TextViewBuilder.create(context)
				.setSize(0, ViewBuilder.WRAP_CONTENT).setWeight(1f)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT);
		trainingView = (ScaledTextView)textViewBuilder.getView();
		layoutBuilder.addView(trainingView);

		textViewBuilder = (TextViewBuilder)TextViewBuilder.create(context)
				.setSize(0, ViewBuilder.WRAP_CONTENT).setWeight(1f)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setTextColorResource("default_blue");
		dateView = (ScaledTextView)textViewBuilder.getView();
		layoutBuilder.addView(dateView);

		ImageViewBuilder imageViewBuilder = ImageViewBuilder.create(context)
				.setScaledSize(16f, 16f)
				.setScaledMargin(8f, 3f, marginRight, 0f)
				.setImageResource(R.drawable.icon_check_circle_solid)
				.setImageTintResource("default_blue");
		checkView = (ImageView)imageViewBuilder.getView();
		layoutBuilder.addView(checkView);

		frameLayoutBuilder.addView(layout);
	}

	public int getTrainingIndex() {
		return trainingIndex;
	}

	public void setTrainingIndex(int trainingIndex) {
		this.trainingIndex = trainingIndex;

		String text = I18n.ts(getContext(), "training");
		// Capitalises the first character of the translated word and appends a letter counted from
		// 'A': index 0 gives 'A', index 2 gives 'C'.
		text = text.substring(0, 1).toUpperCase() + text.substring(1) +
				" " + (char)('A' + trainingIndex);
		trainingView.setText(text);
		trainingView.invalidate();
	}

	public LocalDate getCompletedDate() {
		return completedDate;
	}

	public void setCompletedDate(LocalDate completedDate) {
		this.completedDate = completedDate;

		Context context = getContext();
		int primaryColor = ProjectViewUtils.getProjectColor(context,
				"default_blue");
		int textColor = ProjectViewUtils.getProjectColor(context,
				"text_default");
		// The label colour alone marks completion: default text colour when open, the project blue
		// when done.
		trainingView.setTextColor((completedDate == null ? textColor :
				primaryColor));
		trainingView.invalidate();
		if (completedDate == null) {
			dateView.setText("");
			dateView.invalidate();
			// INVISIBLE rather than GONE keeps the icon's space, so the label and date columns
			// keep the same widths whether or not the training is done.
			checkView.setVisibility(INVISIBLE);
		} else {
			// The date pattern comes from the translations, so the shown date follows the current
			// language.
			String format = I18n.ts(context, "medium_date_format");
			I18nDateFormatter dateFormatter = new I18nDateFormatter(context,
					format);
			dateView.setText(dateFormatter.format(completedDate));
			dateView.invalidate();
			checkView.setVisibility(VISIBLE);
		}
	}
}
