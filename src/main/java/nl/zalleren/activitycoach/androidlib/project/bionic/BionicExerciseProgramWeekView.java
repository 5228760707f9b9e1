/*
 * Shows one program week: a "Week N:" heading above three training rows. setExerciseSample maps
 * the sample's trainings onto the rows by position and gives each row the local date of its
 * completion time, or null to show it as open; a null sample clears all three rows. init builds
 * the children before applying the defaults (week 0, no sample), since both setters write into
 * those children.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseData;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseSample;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class BionicExerciseProgramWeekView extends ScaledFrameLayout {
	private ScaledTextView weekView;
	private BionicExerciseProgramTrainingView[] trainingViews;

	private int weekNum = 0;
	private BionicExerciseSample exerciseSample = null;

	public BionicExerciseProgramWeekView(Context context) {
		super(context);
		init(context);
	}

	public BionicExerciseProgramWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BionicExerciseProgramWeekView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		buildView(context);
		setWeekNum(weekNum);
		setExerciseSample(exerciseSample);
	}

	private void buildView(Context context) {
		// The frame wraps a vertical layout holding the heading and a nested vertical layout
		// holding the training rows.
		FrameLayoutBuilder frameLayoutBuilder = new FrameLayoutBuilder(this);
		frameLayoutBuilder.setSizeMatchWrap();
		LinearLayoutBuilder layoutBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchWrap();
		ScaledLinearLayout layout = layoutBuilder.getView();

		float marginLeft = frameLayoutBuilder
				.getScaledDim(R.dimen.page_horizontal_margin);
		float marginRight = marginLeft;
		TextViewBuilder textViewBuilder = (TextViewBuilder)TextViewBuilder
				.create(context).setSizeMatchWrap()
				.setScaledMargin(marginLeft, 0f, marginRight, 0f)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setFontResource(R.font.oswald_semibold);
		weekView = (ScaledTextView)textViewBuilder.getView();
		weekView.setScaledTextSize(18f);
		layoutBuilder.addView(weekView);

		LinearLayoutBuilder trainingsLayoutBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchWrap()
				.setScaledMargin(0f, 14f, 0f, 0f);
		layoutBuilder.addView((LinearLayout)trainingsLayoutBuilder.getView());
		// Exactly three rows, with indices 0, 1 and 2 shown as trainings A, B and C.
		trainingViews = new BionicExerciseProgramTrainingView[3];
		for (int i = 0; i < trainingViews.length; i++) {
			BionicExerciseProgramTrainingView trainingView =
					new BionicExerciseProgramTrainingView(context);
			trainingView.setTrainingIndex(i);
			trainingViews[i] = trainingView;
			trainingsLayoutBuilder.addView(trainingView);
		}

		frameLayoutBuilder.addView(layout);
	}

	public int getWeekNum() {
		return weekNum;
	}

	public void setWeekNum(int weekNum) {
		this.weekNum = weekNum;

		String text = I18n.ts(getContext(), "week");
		// Capitalises the translated word and appends the number and a colon; week 3 gives "Week
		// 3:" when the translation is "week".
		text = text.substring(0, 1).toUpperCase() + text.substring(1) +
				" " + weekNum + ":";
		weekView.setText(text);
		weekView.invalidate();
	}

	public BionicExerciseSample getExerciseSample() {
		return exerciseSample;
	}

	public void setExerciseSample(BionicExerciseSample exerciseSample) {
		this.exerciseSample = exerciseSample;

		// A null sample, as for a week without data, resets every row to the uncompleted look.
		if (exerciseSample == null) {
			for (BionicExerciseProgramTrainingView trainingView :
					trainingViews) {
				trainingView.setCompletedDate(null);
			}
			return;
		}

		BionicExerciseData data = exerciseSample.getDataObject();
		List<BionicExerciseData.Training> trainings = data.getTrainings();
		for (int i = 0; i < trainingViews.length; i++) {
			BionicExerciseProgramTrainingView trainingView = trainingViews[i];
			// The trainings list may hold fewer than three entries: rows past its size get null
			// and show as open, so with two trainings the third row is blank; entries past the
			// third are not shown.
			BionicExerciseData.Training training = (i < trainings.size() ?
					trainings.get(i) : null);
			// The row position is passed to getCompletedTime, and a missing training or completion
			// time both leave the row uncompleted.
			DateTime completedDateTime = (training == null ? null :
					training.getCompletedTime(i));
			// Converting to a LocalDate drops the time of day, so the row shows only the date in
			// the DateTime's own zone.
			LocalDate completedDate = (completedDateTime == null ? null :
					completedDateTime.toLocalDate());
			trainingView.setCompletedDate(completedDate);
		}
	}
}
