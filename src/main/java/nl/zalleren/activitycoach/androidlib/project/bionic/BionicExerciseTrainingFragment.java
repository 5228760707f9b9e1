/*
 * Shows one exercise from the user's weekly Bionic programme and records it as done. When the
 * fragment resumes, it asks the parent exercises fragment for the current week state and picks the
 * exercise to show from the runtime's exercise programmes. It then builds the title, the
 * description sections, a thumbnail fetched on a separate thread, and a progress caption and bar.
 * The Done button runs a database job that marks the exercise completed in the stored sample. When
 * the save succeeds, control passes back to the parent, which either advances to the next exercise
 * or completes the exercise. Stop and thumbnail taps are also handed to the parent fragment.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ButtonBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledButton;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledProgressBar;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.r2d2.client.project.bionic.BionicEnduranceTraining;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseData;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseDefinition;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseDescriptionSection;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseProgram;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseSample;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseTraining;
import nl.zalleren.r2d2.client.project.bionic.BionicFitnessLevel;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class BionicExerciseTrainingFragment extends ActivityCoachFragment {
	/**
	 * Project code and user id, captured in onCreateView and passed to every SaveDoneJob.
	 */
	private String project;
	private String user;

	/**
	 * Created with the fragment, so thumbnail results posted from the loader thread run on that
	 * creating thread.
	 */
	private Handler handler = new Handler();

	//Model
	private BionicExerciseWeekState weekState = null;
	/**
	 * Once set, showExercise ignores further week state updates, so this fragment instance keeps
	 * the first exercise it displayed.
	 */
	private BionicExerciseSample exercSample = null;
	/**
	 * Training and exercise position of the shown exercise; null when no next exercise was found.
	 */
	private BionicExerciseWeekState.ExerciseIndex currExercIndex = null;
	/**
	 * Definition of the shown video exercise; onLoadImage compares its id to drop thumbnails that
	 * arrive for an earlier exercise.
	 */
	private BionicExerciseDefinition currentExercise = null;
	private BionicExercisesFragment.OnWeekStateChangeListener
			onWeekStateChangeListener = null;
	/**
	 * Guards against double saves: cleared when a save starts and set again only by onSaveError,
	 * so after a successful save Done stays inert.
	 */
	private boolean canStartSave = true;
	/**
	 * Set in onDestroy so late thumbnail callbacks do not touch views that are gone.
	 */
	private boolean destroyed = false;

	//Views
	private ScaledLinearLayout sectionList;
	private ScaledTextView titleView;
	private ScaledTextView progressTextView;
	private ScaledProgressBar progressBar;
	private ImageView thumbnailView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getContext();

		// Returns an empty page when the project main fragment is not visible; onResume checks the
		// same condition, so no listener is registered in that case.
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return ViewBuilder.createBlankPage(context);

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();

		LinearLayoutBuilder builder =
				LinearLayoutBuilder.createVertical(context).setPageRoot();
		ScaledLinearLayout rootLayout = builder.getView();
		builder.addView(BackgroundImageBuilder.createWhite(context)
				.setBackgroundTinted().getView());

		// Zero height with weight 1 makes the scroll view take whatever height the Done, Stop and
		// progress views leave free.
		ScrollView scrollView = new ScrollView(context);
		new ViewBuilder(scrollView)
				.setSize(ViewBuilder.MATCH_PARENT, 0).setWeight(1);
		builder.addView(scrollView);

		// The frame lets the thumbnail sit over the top-right corner of the text list instead of
		// taking a row of its own.
		FrameLayoutBuilder frameBuilder =
				FrameLayoutBuilder.create(context).setSizeMatchWrap();
		scrollView.addView(frameBuilder.getView());

		LinearLayoutBuilder listBuilder =
				LinearLayoutBuilder.createVertical(context).setSizeMatchWrap()
						.setScaledMargin(20, 0, 20, 0);
		frameBuilder.addView(listBuilder.getView());

		// The right margin leaves room for the thumbnail, which shares the top-right corner of the
		// frame.
		TextViewBuilder titleBuilder = TextViewBuilder.create(context)
				.setSizeMatchWrap().setScaledMargin(0, 0, 114, 0)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource("default_blue");
		titleView = (ScaledTextView)titleBuilder.getView();
		titleView.setScaledTextSize(26);
		listBuilder.addView(titleView);

		LinearLayoutBuilder innerListBuilder =
				LinearLayoutBuilder.createVertical(context).setSizeMatchWrap();
		// Cleared and refilled by showVideoExercise each time an exercise is shown.
		sectionList = (ScaledLinearLayout)innerListBuilder.getView();
		listBuilder.addView(sectionList);

		thumbnailView = ImageViewBuilder.create(context)
				.setScaledSize(98, 74).setScaledMargin(0, 10, 20, 0)
				.setLayoutGravity(Gravity.TOP | Gravity.END).getView();
		thumbnailView.setOnClickListener(v -> onThumbnailClick());
		frameBuilder.addView(thumbnailView);

		ScaledButton doneButton = ButtonBuilder.create(context)
				.applyStyle(ButtonBuilder.STYLE_BLUE_BUTTON)
				.setScaledMargin(0, 16, 0, 0)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL).getView();
		doneButton.setText(I18n.t(context, "done"));
		doneButton.setOnClickListener(v -> onDoneClick());
		builder.addView(doneButton);

		TextViewBuilder stopBuilder = TextViewBuilder.create(context)
				.setSizeWrapWrap().setScaledMargin(3, 3, 3, 3)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setFontResource(R.font.oswald_semibold)
				.setTextColorResource("default_blue")
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		ScaledTextView stopView = (ScaledTextView)stopBuilder.getView();
		stopView.setAllCaps(true);
		stopView.setText(I18n.t(context, "project_bionic_stop_training"));
		stopView.setOnClickListener(v -> onStopClick());
		builder.addView(stopView);

		TextViewBuilder progressBuilder = TextViewBuilder.create(context)
				.setSizeWrapWrap().setScaledMargin(0, 16, 0, 0)
				.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
				.setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		progressTextView = (ScaledTextView)progressBuilder.getView();
		progressTextView.setScaledTextSize(13);
		builder.addView(progressTextView);
		progressBar = new ScaledProgressBar(context);
		new ViewBuilder(progressBar).setSizeMatchWrap()
				.setScaledMargin(5, 3, 5, 8);
		builder.addView(progressBar);

		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return;

		// Assumes the parent exercises fragment exists; it registers the listener first and then
		// renders the current state at once, so no update is missed.
		BionicExercisesFragment parent =
				BionicExercisesFragment.findExercisesFragment(this);
		onWeekStateChangeListener = this::showExercise;
		parent.addOnWeekStateChangeListener(onWeekStateChangeListener);
		showExercise(parent.getWeekState());
	}

	@Override
	public void onPause() {
		// Unregisters the listener added in onResume, tolerating a missing parent and a listener
		// that was never set, for example when onResume returned early.
		BionicExercisesFragment parent =
				BionicExercisesFragment.findExercisesFragment(this);
		if (onWeekStateChangeListener != null) {
			if (parent != null) {
				parent.removeOnWeekStateChangeListener(
						onWeekStateChangeListener);
			}
			onWeekStateChangeListener = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	public BionicExerciseDefinition getCurrentExercise() {
		return currentExercise;
	}

	/**
	 * Chooses the exercise to show from the week state. The training index selects training 1, 2
	 * or 3 of the current programme week. Indexes 0 and 1 show a video exercise at the exercise
	 * index. The week number is whole weeks from the start date, for example 15 days gives 15 / 7
	 * = 1, the second programme week.
	 */
	private void showExercise(BionicExerciseWeekState weekState) {
		if (exercSample != null)
			return;
		this.weekState = weekState;
		// Cleared before the runtime check so a missing runtime or no next exercise leaves no
		// stale index.
		currExercIndex = null;

		BionicRuntime runtime = BionicRuntime.getInstance();
		if (runtime == null)
			return;
		currExercIndex = weekState.getNextExercise();
		if (currExercIndex == null)
			return;

		// Locking in the sample here makes later calls return at the first check.
		exercSample = weekState.getCurrentExerciseSample();
		BionicExerciseData data =
				weekState.getCurrentExerciseSample().getDataObject();
		BionicExerciseProgram program =
				runtime.getExercisePrograms().get(data.getGoalType());
		int week = Days.daysBetween(weekState.getStartDate(),
				weekState.getCurrentWeek()).getDays() / 7;
		BionicExerciseProgram.Week weekObj = program.getWeeks().get(week);
		switch (currExercIndex.getTrainingIndex()) {
		case 0:
			showVideoExercise(weekObj.getTraining1().getExercises().get(
					currExercIndex.getExerciseIndex()),
					data.getFitnessLevel());
			break;
		case 1:
			showVideoExercise(weekObj.getTraining2().getExercises().get(
					currExercIndex.getExerciseIndex()),
					data.getFitnessLevel());
			break;
		case 2:
			showEnduranceExercise(weekObj.getTraining3(),
					data.getFitnessLevel());
			break;
		}

		showProgress(progressTextView, progressBar);
	}

	/**
	 * Builds a caption such as "WEEK 2 – TRAINING B: exercise" followed by the localized "x of y"
	 * text. For example, a start date 10 days before the current week gives 10 / 7 = 1, shown as
	 * week 2, and training index 1 becomes the letter 'B'. Trainings 0 and 1 count 5 exercises,
	 * and any other training counts 1. The bar shows the 1-based exercise index out of that total.
	 */
	public void showProgress(ScaledTextView progressTextView,
			ScaledProgressBar progressBar) {
		int week = Days.daysBetween(weekState.getStartDate(),
				weekState.getCurrentWeek()).getDays() / 7;
		int total = 1;
		if (currExercIndex.getTrainingIndex() < 2)
			total = 5;
		Context context = getContext();
		String exercText = I18n.ts(context, "progress_x_of_y").replace(
				"{current}",
				Integer.toString(currExercIndex.getExerciseIndex() + 1))
				.replace("{total}", Integer.toString(total));
		String caption = String.format("%s %s \u2013 %s %s: %s %s",
				I18n.ts(context, "week").toUpperCase(), week + 1,
				I18n.ts(context, "training").toUpperCase(),
				(char)('A' + currExercIndex.getTrainingIndex()),
				I18n.ts(context, "exercise"), exercText);
		progressTextView.setText(caption);
		progressTextView.invalidate();
		progressBar.setCurrent(currExercIndex.getExerciseIndex() + 1);
		progressBar.setTotal(total);
		progressBar.invalidate();
	}

	/**
	 * Replaces the section list with the definition's sections: a heading for each section,
	 * followed by numbered steps for EXECUTION sections or plain HTML paragraphs for any other
	 * type. It also starts loading the thumbnail for this exercise's id.
	 */
	private void showVideoExercise(BionicExerciseTraining.Exercise exercise,
			BionicFitnessLevel thresholdsFitnessLevel) {
		sectionList.removeAllViews();
		BionicExerciseDefinition exerciseDef = BionicRuntime.getInstance()
				.findExercise(exercise.getId());
		currentExercise = exerciseDef;
		loadImage(exerciseDef.getId());
		titleView.setText(exerciseDef.getTitle());
		titleView.invalidate();

		Context context = getContext();
		LinearLayoutBuilder builder = new LinearLayoutBuilder(sectionList);
		for (BionicExerciseDescriptionSection section :
				exerciseDef.getSections()) {
			TextViewBuilder headingBuilder = TextViewBuilder.create(context)
					.setSizeMatchWrap()
					.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
					.setScaledMargin(0, 20, 0, 0)
					.setFontResource(R.font.oswald_semibold);
			ScaledTextView heading = (ScaledTextView)headingBuilder.getView();
			heading.setScaledTextSize(18);
			heading.setText(section.getTitle());
			builder.addView(heading);

			if (section.getType() ==
					BionicExerciseDescriptionSection.Type.EXECUTION) {
				addExecutionSection(section, builder);
			} else {
				addGeneralSection(section, builder);
			}
		}
	}

	/**
	 * Steps are numbered from 1 and only the first gets a top margin, so the steps stack tightly
	 * under the heading.
	 */
	private void addExecutionSection(BionicExerciseDescriptionSection section,
			LinearLayoutBuilder builder) {
		Context context = getContext();
		for (int i=0; i<section.getContent().size(); i++) {
			Spanned text = Html.fromHtml(section.getContent().get(i));
			BionicExerciseExecutionStepView view =
					new BionicExerciseExecutionStepView(context);
			ViewBuilder viewBuilder = new ViewBuilder(view).setSizeMatchWrap();
			if (i == 0)
				viewBuilder.setScaledMargin(0, 16, 0, 0);
			view.setExecutionStep(i + 1, text);
			builder.addView(view);
		}
	}

	private void addGeneralSection(BionicExerciseDescriptionSection section,
			LinearLayoutBuilder builder) {
		Context context = getContext();
		for (String content : section.getContent()) {
			TextViewBuilder contentBuilder = TextViewBuilder.create(context)
					.setSizeMatchWrap()
					.applyStyle(TextViewBuilder.STYLE_BODY_TEXT)
					.setScaledMargin(0, 16, 0, 0);
			ScaledTextView contentView = (ScaledTextView)
					contentBuilder.getView();
			contentView.setText(Html.fromHtml(content));
			builder.addView(contentView);
		}
	}

	/**
	 * Builds the thumbnail URL from the configured base URL, the project code and the URL-encoded
	 * exercise id. A malformed URL is rethrown as a RuntimeException. The download runs on a new
	 * thread so the UI thread never blocks on the network.
	 */
	private void loadImage(String exerciseId) {
		AppState appState = AppState.getInstance();
		String r2d2Project = appState.getProject().getCode();
		MobileAppConfig appConfig = MobileAppConfig.getInstance();
		URL url;
		try {
			url = new URL(appConfig.getR2D2ProjectBaseUrl() + "/" +
					r2d2Project + "/v6.0.3/exercises/thumbnail?id=" +
					URLEncoder.encode(exerciseId, "UTF-8"));
		} catch (MalformedURLException|UnsupportedEncodingException ex) {
			throw new RuntimeException("Failed to create thumbnail URL: " +
					ex.getMessage(), ex);
		}
		new Thread(() -> runLoadImage(url, exerciseId)).start();
	}

	/**
	 * I/O failures and undecodable data both leave the drawable null. The result is still posted,
	 * and onLoadImage then ignores it.
	 */
	private void runLoadImage(URL url, String exerciseId) {
		Drawable drawable = null;
		try (InputStream is = url.openStream()) {
			Drawable d = Drawable.createFromStream(is, null);
			if (d != null)
				drawable = d;
		} catch (IOException ex) {
			// Ignore error
		}

		// Copied into a final local because the lambda can only capture effectively final
		// variables.
		Drawable finalDrawable = drawable;
		handler.post(() -> onLoadImage(finalDrawable, exerciseId));
	}

	/**
	 * Discards the image when the fragment is destroyed, nothing was decoded, or the user has
	 * moved to another exercise since the load started. For example, a thumbnail for exercise A
	 * that arrives after B is shown fails the id check.
	 */
	private void onLoadImage(Drawable drawable, String exerciseId) {
		if (destroyed)
			return;
		if (drawable == null)
			return;
		if (!exerciseId.equals(currentExercise.getId()))
			return;
		thumbnailView.setImageDrawable(drawable);
		thumbnailView.invalidate();
	}

	private void onDoneClick() {
		postClickHandler(this::performDoneClick);
	}

	private void performDoneClick() {
		// Ignores the click when no exercise is shown or a save is already running or finished.
		if (currExercIndex == null || exercSample == null || !canStartSave)
			return;

		//Save
		canStartSave = false;
		requestSaveDone(this::onSaveError);
	}

	/**
	 * Snapshots the current sample, index and definition into the job, so the save records the
	 * exercise that was showing when it was requested. A null onSaveError is allowed because the
	 * listener checks for it.
	 */
	public void requestSaveDone(Runnable onSaveError) {
		postDatabaseJob(new SaveDoneJob(exercSample, currExercIndex,
				currentExercise), new SaveDoneListener(onSaveError));
	}

	/**
	 * Marks the exercise done in the sample's data. A training at trainingIndex is reused if
	 * present, otherwise a new Training is appended and used. An existing exercise at
	 * exerciseIndex gets its completed time updated to now, otherwise a new Exercise with the
	 * definition id (null when there is no definition) is appended. The modified sample is then
	 * written to "bionic_exercises".
	 */
	private void saveDone(SaveDoneJob job, DatabaseConnection db)
			throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(db, project);
		BionicExerciseData data = job.sample.getDataObject();
		int trainingIndex = job.exercIndex.getTrainingIndex();
		int exerciseIndex = job.exercIndex.getExerciseIndex();
		BionicExerciseData.Training training;
		if (trainingIndex < data.getTrainings().size()) {
			training = data.getTrainings().get(trainingIndex);
		} else {
			training = new BionicExerciseData.Training();
			data.addTraining(training);
		}

		DateTime currentTime = new DateTime();
		if (exerciseIndex < training.getExercises().size()) {
			BionicExerciseData.Exercise exerc = training.getExercises().get(
					exerciseIndex);
			exerc.updateCompletedTime(currentTime);
		} else {
			String exercId;
			if (job.exercDef != null)
				exercId = job.exercDef.getId();
			else
				exercId = null;
			BionicExerciseData.Exercise exerc =
					new BionicExerciseData.Exercise(exercId, currentTime);
			training.addExercise(exerc);
		}
		database.update("bionic_exercises", job.sample);
	}

	/**
	 * Chooses the parent's next step from the saved position. Index (0,0), (1,0) or any exercise
	 * index of 2 calls requestNextExercise. For example, (0,1) or (2,0) calls onExerciseComplete.
	 */
	private void onSaveDone(SaveDoneJob job) {
		BionicExercisesFragment parent =
				BionicExercisesFragment.findExercisesFragment(this);
		int trainingIndex = job.exercIndex.getTrainingIndex();
		int exerciseIndex = job.exercIndex.getExerciseIndex();
		if ((trainingIndex < 2 && exerciseIndex == 0) || exerciseIndex == 2) {
			parent.requestNextExercise();
		} else {
			parent.onExerciseComplete();
		}
	}

	private void onSaveError() {
		canStartSave = true;
	}

	private void onStopClick() {
		BionicExercisesFragment parent =
				BionicExercisesFragment.findExercisesFragment(this);
		parent.requestStopExercise();
	}

	/**
	 * Opens the video on top of the exercises container in the parent's child fragment manager.
	 * Adding it to the back stack lets Back close the video and return here.
	 */
	private void onThumbnailClick() {
		BionicExercisesFragment parent =
				BionicExercisesFragment.findExercisesFragment(this);
		FragmentManager parentFragmentManager =
				parent.getChildFragmentManager();
		BionicExerciseVideoFragment fragment =
				new BionicExerciseVideoFragment();
		FragmentTransaction transaction =
				parentFragmentManager.beginTransaction();
		transaction.add(R.id.bionic_exercise_fragment_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Inner class so runDatabaseJob can call the fragment's saveDone with the fields captured at
	 * request time.
	 */
	private class SaveDoneJob extends DatabaseJob<Object> {
		private BionicExerciseSample sample;
		private BionicExerciseWeekState.ExerciseIndex exercIndex;
		private BionicExerciseDefinition exercDef;

		public SaveDoneJob(BionicExerciseSample sample,
				BionicExerciseWeekState.ExerciseIndex exercIndex,
				BionicExerciseDefinition exercDef) {
			super(project, user);
			this.sample = sample;
			this.exercIndex = exercIndex;
			this.exercDef = exercDef;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection db,
				String project, String userid) throws DatabaseException {
			saveDone(this, db);
			return null;
		}
	}

	/**
	 * Routes success to onSaveDone. On I/O or database errors, it lets the base adapter handle the
	 * error first and then runs the callback, which re-enables Done.
	 */
	private class SaveDoneListener
			extends DatabaseJobErrorAdapter<Object> {
		private Runnable onSaveErrorListener;

		public SaveDoneListener(Runnable onSaveErrorListener) {
			super((MainActivity)getActivity());
			this.onSaveErrorListener = onSaveErrorListener;
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onSaveDone((SaveDoneJob)job);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException ex) {
			super.onIOException(job, ex);
			if (onSaveErrorListener != null)
				onSaveErrorListener.run();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException ex) {
			super.onDatabaseException(job, ex);
			if (onSaveErrorListener != null)
				onSaveErrorListener.run();
		}
	}

	private void showEnduranceExercise(BionicEnduranceTraining training,
			BionicFitnessLevel fitnessLevel) {
	}
}
