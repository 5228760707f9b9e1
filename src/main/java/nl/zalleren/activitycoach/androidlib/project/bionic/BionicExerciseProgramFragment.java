/*
 * Builds the workout program screen: a title, a scrollable list of week views separated by thin
 * lines, and a start button that begins disabled. On resume it finds the enclosing
 * BionicExercisesFragment and registers a week-state listener and a date listener, both of which
 * call updateScreen; onPause removes them again. updateScreen walks the weeks from the state's
 * start date in 7-day steps, gives each week view its sample, and enables the button when the week
 * starting this Monday has no sample or an uncompleted one. The button asks the exercises fragment
 * for an introduction or a resume workout dialogue.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.BackgroundImage;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ButtonBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseSample;

import org.joda.time.LocalDate;

public class BionicExerciseProgramFragment extends ActivityCoachFragment {
	private BionicExerciseProgramWeekView[] weekViews;
	private Button startButton;

	private BionicExercisesFragment parent = null;
	private OnDateChangedListener onDateChangedListener = null;
	private BionicExercisesFragment.OnWeekStateChangeListener
			onWeekStateChangeListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getContext();
		// When the project main fragment is not visible, a blank page is returned and weekViews
		// and startButton stay unset; onResume tests the same condition before it reaches
		// updateScreen, which uses them.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return
				ViewBuilder.createBlankPage(context);

		LinearLayoutBuilder layoutBuilder = LinearLayoutBuilder
				.createVertical(context).setPageRoot();
		ScaledLinearLayout layout = layoutBuilder.getView();

		BackgroundImage backgroundImage = (BackgroundImage)BackgroundImageBuilder
				.createWhite(context).setBackgroundTinted().getView();
		layoutBuilder.addView(backgroundImage);

		float marginLeft = layoutBuilder
				.getScaledDim(R.dimen.page_horizontal_margin);
		float marginRight = marginLeft;
		TextViewBuilder textViewBuilder = (TextViewBuilder)TextViewBuilder
				.create(context).setSizeMatchWrap().setScaledMargin(marginLeft,
				0f, marginRight, 0f).applyStyle(
						TextViewBuilder.STYLE_BODY_TEXT)
				.setTextColorResource("default_blue")
				.setFontResource(R.font.oswald_semibold);
		ScaledTextView titleView = (ScaledTextView)textViewBuilder.getView();
		titleView.setAllCaps(true);
		titleView.setScaledTextSize(26f);
		titleView.setText(I18n.t(context,
				"project_bionic_six_weeks_activity_program"));
		layoutBuilder.addView(titleView);

		ScrollView scrollView = new ScrollView(context);
		// Height 0 with weight 1 makes the scroll view take only the space left over between the
		// title and the start button, so the button stays below the list instead of being pushed
		// off screen.
		ViewBuilder scrollViewBuilder = (ViewBuilder)new ViewBuilder(scrollView)
				.setSize(ViewBuilder.MATCH_PARENT, 0).setWeight(1f);
		scrollViewBuilder.setScaledMargin(0f, 20f, 0f, 0f);
		layoutBuilder.addView(scrollView);

		LinearLayoutBuilder contentLayoutBuilder = LinearLayoutBuilder
				.createVertical(context).setSizeMatchWrap();
		ScaledLinearLayout contentLayout = contentLayoutBuilder.getView();
		scrollView.addView(contentLayout);

		// One view per program week, numbered from 1, with a separator added only before the
		// second and later weeks.
		weekViews = new BionicExerciseProgramWeekView[BionicExerciseWeekState.WEEK_COUNT];
		for (int i = 0; i < weekViews.length; i++) {
			BionicExerciseProgramWeekView weekView =
					new BionicExerciseProgramWeekView(context);
			weekView.setWeekNum(i + 1);
			weekViews[i] = weekView;
			if (i > 0) {
				contentLayoutBuilder.addView(createWeekSeparator());
			}
			contentLayoutBuilder.addView(weekView);
		}

		ButtonBuilder buttonBuilder = (ButtonBuilder)ButtonBuilder.create(
				context).applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON)
				.setScaledMargin(0f, 16f, 0f, 16f);
		startButton = (Button)buttonBuilder.getView();
		// Stays disabled until updateScreen finds an open current week.
		startButton.setEnabled(false);
		startButton.setText(I18n.t(context,
				"project_bionic_start_next_workout"));
		startButton.setOnClickListener(v -> onStartClick());
		layoutBuilder.addView(startButton);

		return layout;
	}

	private View createWeekSeparator() {
		ViewBuilder viewBuilder = (ViewBuilder)ViewBuilder.create(getContext())
				.setScaledSize(ViewBuilder.MATCH_PARENT, 1.5f)
				.setScaledMargin(20f, 12f, 20f, 12f);
		View view = viewBuilder.getView();
		view.setBackgroundColor(0xfff3eadd);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		// Kept in a field because onPause needs the same instance to remove the listener and
		// updateScreen reads the week state from it.
		parent = BionicExercisesFragment.findExercisesFragment(this);
		onWeekStateChangeListener = (state) -> updateScreen();
		parent.addOnWeekStateChangeListener(onWeekStateChangeListener);
		onDateChangedListener = (date) -> updateScreen();
		addOnDateChangedListener(onDateChangedListener);
		updateScreen();
	}

	@Override
	public void onPause() {
		// Each listener is nulled after removal, so a repeated onPause, or one after onResume
		// returned early with parent still null, skips the removal calls.
		if (onDateChangedListener != null) {
			removeOnDateChangedListener(onDateChangedListener);
			onDateChangedListener = null;
		}
		if (onWeekStateChangeListener != null) {
			parent.removeOnWeekStateChangeListener(onWeekStateChangeListener);
			onWeekStateChangeListener = null;
		}

		super.onPause();
	}

	private void updateScreen() {
		BionicExerciseWeekState weekState = parent.getWeekState();
		// Without a start date the week views and button keep whatever they showed before.
		if (weekState.getStartDate() == null) return;
		LocalDate today = new LocalDate();
		// Joda numbers Monday as 1 and Sunday as 7, so on a Thursday (4) this subtracts 3 days and
		// gives the Monday of the current week.
		LocalDate weekStartDate = today.minusDays(today.getDayOfWeek() - 1);
		LocalDate nextStartDate = weekState.getStartDate();

		boolean enableStartButton = false;
		// Example: with a start date two Mondays ago, the third view matches weekStartDate and the
		// button is enabled if that week's sample is null or has no completed time; the button is
		// enabled only when some week's start date falls exactly on this Monday.
		for (BionicExerciseProgramWeekView weekView : weekViews) {
			BionicExerciseSample weekSample = weekState
					.findExerciseSampleForWeek(nextStartDate);
			weekView.setExerciseSample(weekSample);
			if (nextStartDate.isEqual(weekStartDate)) {
				if (weekSample == null || weekSample.getDataObject()
						.getCompletedTime() == null) {
					enableStartButton = true;
				}
			}
			nextStartDate = nextStartDate.plusDays(7);
		}
		startButton.setEnabled(enableStartButton);
	}

	private void onStartClick() {
		// The actual work is handed to postClickHandler rather than run directly in the listener.
		postClickHandler(this::performStartClick);
	}

	private void performStartClick() {
		// Assumes the hosting activity is a MainActivity and looks the exercises fragment up
		// through its main fragment.
		BionicExercisesFragment exercisesFragment =
				((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(BionicExercisesFragment.class);
		BionicExerciseWeekState weekState = exercisesFragment.getWeekState();
		BionicExerciseWeekState.ExerciseIndex nextExercise =
				weekState.getNextExercise();
		if (nextExercise == null) return;
		// A next exercise at index 0 opens the introduction dialogue; any other index opens the
		// resume dialogue, and no next exercise does nothing.
		if (nextExercise.getExerciseIndex() == 0) {
			exercisesFragment.requestWorkoutDialogue(
					"bionic-exercisecoach-training-introduction");
		} else {
			exercisesFragment.requestWorkoutDialogue(
					"bionic-exercisecoach-training-resume");
		}
	}
}
