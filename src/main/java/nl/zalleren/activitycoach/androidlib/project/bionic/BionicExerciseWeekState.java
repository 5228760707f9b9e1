/*
 * Tracks one user's progress through a six-week exercise program and picks the next coaching
 * dialogue and exercise for the current calendar week. The constructor reads the goal type and
 * fitness level from the WOOL variable store. readDb must run next: it loads the program's start
 * date, the exercise samples for the whole program and the dialogues logged this week, and it
 * creates this week's sample if there is none. getNextExercise and getDialogueForState then read
 * this week's training data and the completed week dialogues, and they return null outside the
 * program's weeks.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.expressions.Value;
import eu.woolplatform.wool.execution.WoolVariableStore;
import eu.woolplatform.wool.model.WoolLoggedInteraction;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueTable;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseData;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseSample;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseTable;
import nl.zalleren.r2d2.client.project.bionic.BionicFitnessLevel;
import nl.zalleren.r2d2.client.project.bionic.BionicGoalType;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseCriteria.And;
import nl.zalleren.r2d2.dao.DatabaseCriteria.Equal;
import nl.zalleren.r2d2.dao.DatabaseCriteria.GreaterEqual;
import nl.zalleren.r2d2.dao.DatabaseCriteria.LessThan;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * An object of this class contains the state of the current exercise training
 * week. These data can be read from the database with the readDb() function. If
 * there is no start date (see {@link #readStartDate(Database, String)}, no week
 * dialogues have been loaded from the database.
 */
public class BionicExerciseWeekState {
	/**
	 * Program length in weeks; readDb multiplies it by 7, so the program spans 42 days from the
	 * start Monday.
	 */
	public static final int WEEK_COUNT = 6;
	
	private LocalDate today;
	private BionicGoalType goalType;
	private BionicFitnessLevel fitnessLevel;
	/**
	 * Stays null until readDb finds a program choice; while null, isTrainingWeek is false.
	 */
	private LocalDate startDate = null;
	private LocalDate endDate = null;
	/**
	 * Monday of the week that contains today, set by readDb.
	 */
	private LocalDate currentWeek = null;
	/**
	 * Set only when the current week falls inside the program; otherwise it stays null.
	 */
	private List<LoggedDialogue> weekDialogues = null;
	/**
	 * Samples of the whole program, sorted by localTime ascending.
	 */
	private List<BionicExerciseSample> exerciseSamples = new ArrayList<>();
	private BionicExerciseSample currentExerciseSample = null;
	
	/**
	 * A missing or unrecognised variable value yields a null goal type or fitness level.
	 */
	public BionicExerciseWeekState(LocalDate today) {
		this.today = today;
		WoolVariableStore varstore = ACWoolState.getUserService()
				.getVariableStore();
		goalType = getGoalTypeFromVariable(
				new Value(varstore.getValue("exerciseProgramChoice")));
		fitnessLevel = getFitnessLevelFromVariable(
				new Value(varstore.getValue("fitnessLevel")));
	}
	
	public void readDb(Database db, String userId) throws DatabaseException {
		startDate = readStartDate(db, userId);
		if (startDate == null) {
			return;
		}
		// The end date is exclusive.
		endDate = startDate.plusDays(WEEK_COUNT * 7);
		LocalDateTime startTime = startDate.toLocalDateTime(new LocalTime(0, 0, 0,
				0));
		LocalDateTime endTime = startTime.plusDays(WEEK_COUNT * 7);
		// localTime is compared as text; both bounds use the same fixed-width format, so text
		// order matches time order.
		And weekCriteria = new And(
				new Equal("user", userId),
				new GreaterEqual("localTime", startTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new LessThan("localTime", endTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = { new DatabaseSort("localTime", true) };
		BionicExerciseTable exerciseTable = new BionicExerciseTable();
		exerciseSamples = db.select(exerciseTable,
				weekCriteria, 0, sort);
		// getDayOfWeek runs from Monday=1 to Sunday=7, so a Thursday (4) minus 3 days gives that
		// week's Monday.
		currentWeek = today.minusDays(today.getDayOfWeek()-1);
		// Outside the program, return before loading week dialogues, so weekDialogues and
		// currentExerciseSample stay null.
		if (currentWeek.isBefore(startDate) ||
				!currentWeek.isBefore(endDate)) {
			return;
		}
		LocalDateTime current = currentWeek.toLocalDateTime(
				new LocalTime(0, 0, 0, 0));
		LocalDateTime endlocal = current.plusDays(7);
		weekCriteria = new And(
				new Equal("user", userId),
				new GreaterEqual("localTime", current.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new LessThan("localTime", endlocal.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")));
		weekDialogues = db.select(new LoggedDialogueTable(), weekCriteria,
				0, sort);
		// A week's sample is matched by its date equal to the Monday. A new sample is stamped at
		// Monday midnight so that the same lookup finds it on later calls.
		currentExerciseSample = findExerciseSampleForWeek(currentWeek);
		if (currentExerciseSample != null) return;
		currentExerciseSample = new BionicExerciseSample(userId, current);
		BionicExerciseData data = new BionicExerciseData();
		currentExerciseSample.setDataObject(data);
		data.setGoalType(goalType);
		data.setFitnessLevel(fitnessLevel);
		db.insert(exerciseTable.getName(), currentExerciseSample);
	}

	public LocalDate getToday() {
		return today;
	}

	public BionicGoalType getGoalType() {
		return goalType;
	}

	public BionicFitnessLevel getFitnessLevel() {
		return fitnessLevel;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public LocalDate getCurrentWeek() {
		return currentWeek;
	}
	
	public boolean isTrainingWeek() {
		return (startDate != null && !currentWeek.isBefore(startDate) &&
				currentWeek.isBefore(endDate));
	}

	public List<LoggedDialogue> getWeekDialogues() {
		return weekDialogues;
	}

	public List<BionicExerciseSample> getExerciseSamples() {
		return exerciseSamples;
	}

	public BionicExerciseSample getCurrentExerciseSample() {
		return currentExerciseSample;
	}

	/**
	 * Uses the most recent exerciseProgramChoice entry (localTime descending, first row), so
	 * choosing a program again moves the start date.
	 */
	public static LocalDate readStartDate(Database db, String userId)
			throws DatabaseException {
		And criteria = new And(
				new Equal("user", userId),
				new Equal("variable", "exerciseProgramChoice"));
		VariableHistorySample goalTypeSample = db.selectOne(
				new VariableHistoryTable(), criteria,
				new DatabaseSort[] { new DatabaseSort("localTime", false) });
		if (goalTypeSample == null) return null;
		LocalDate startDate = goalTypeSample.toLocalDateTime().toLocalDate();
		// week starts on the Monday on or after the date of choosing the
		// training program
		return startDate.plusDays((8 - startDate.getDayOfWeek()) % 7);
	}

	/**
	 * Matching ignores case; any other text maps to null.
	 */
	private BionicGoalType getGoalTypeFromVariable(Value goalTypeValue) {
		if (goalTypeValue.isNull()) return null;
		String value = goalTypeValue.toString().toLowerCase();
		switch (value) {
		case "low back":
			return BionicGoalType.LOW_BACK;
		case "shoulders and neck":
			return BionicGoalType.SHOULDERS_NECK;
		case "legs":
			return BionicGoalType.LEGS;
		default:
			return null;
		}
	}

	private BionicFitnessLevel getFitnessLevelFromVariable(Value fitnessLevel) {
		if (fitnessLevel.isNull()) return null;
		String value = fitnessLevel.toString().toLowerCase();
		switch (value) {
		case "below average":
			return BionicFitnessLevel.BELOW_AVERAGE;
		case "average":
			return BionicFitnessLevel.AVERAGE;
		case "above average":
			return BionicFitnessLevel.ABOVE_AVERAGE;
		default:
			return null;
		}
	}
	
	/**
	 * Matches only the top-level dialogue name. getWeekDialogueCompletedCount also matches
	 * interaction dialogue IDs. Requires weekDialogues to be loaded.
	 */
	public boolean isWeekIntroComplete() {
		for (LoggedDialogue d : weekDialogues) {
			if (d.getDialogueName().equals("bionic-exercisecoach-week-introduction"))
				if (d.isCompleted()) return true;
		}
		return false;
	}
	
	public BionicExerciseSample findExerciseSampleForWeek(LocalDate week) {
		for (BionicExerciseSample s : exerciseSamples) {
			if (s.toLocalDateTime().toLocalDate().isEqual(week)) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Scans the trainings in order and returns the first exercise without a completed time. If
	 * every exercise of a training is done, the first two trainings continue at index size (a new
	 * exercise to add) until they hold five exercises. The third training gets index 0 from this
	 * branch only while it is empty. If fewer than three trainings exist, exercise 0 of the next
	 * training follows. Example: training 0 has 5 completed and training 1 has 3 completed, which
	 * gives (1,3).
	 */
	public ExerciseIndex getNextExercise() {
		if (!isTrainingWeek()) return null;
		BionicExerciseData data = currentExerciseSample.getDataObject();
		for (int i=0; i<data.getTrainings().size(); i++) {
			BionicExerciseData.Training t = data.getTrainings().get(i);
			for (int j=0; j<t.getExercises().size(); j++) {
				BionicExerciseData.Exercise ex = t.getExercises().get(j);
				if (ex.getCompletedTime() == null) {
					// first exercise of this training that is not completed
					return new ExerciseIndex(i, j);
				}
			}
			if (i < 2 && data.getTrainings().get(i).getExercises().size() < 5) {
				// first two trainings: continue with the next exercise
				return new ExerciseIndex(i, data.getTrainings().get(i).getExercises()
						.size());
			} else if (i == 2 &&
					data.getTrainings().get(i).getExercises().size() == 0) {
				// 3rd training not started: exercise 0 of training 2
				return new ExerciseIndex(i, data.getTrainings().get(i).getExercises()
						.size());
			}
		}
		if (data.getTrainings().size() < 3) {
			return new ExerciseIndex(data.getTrainings().size(), 0);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the dialogue name that fulfills the current exercisecoach state.
	 * This function checks the exercise results and then the week dialogues for
	 * uncompleted dialogues to return.
	 * @return the dialogue name or null if no dialogue applies to the current
	 * state
	 */
	public String getDialogueForState() {
		// The order gives priority: week introduction first, then the progress dialogues of
		// trainings 0 and 1, then the week-level dialogues.
		if (!isTrainingWeek()) return null;
		
		int weekIntroCount = getWeekDialogueCompletedCount(
				"bionic-exercisecoach-week-introduction");
		if (weekIntroCount == 0) return "bionic-exercisecoach-week-introduction";
		
		// progress dialogues of the first training
		String intermediateDialogue = getTrainingProgressDialogue(0);
		if (intermediateDialogue != null) return intermediateDialogue;
		// progress dialogues of the second training
		intermediateDialogue = getTrainingProgressDialogue(1);
		if (intermediateDialogue != null) return intermediateDialogue;
		
		// Each week-level dialogue follows completion of one training: intermediate after training
		// 0, compliment after training 1, end after training 2. Each is shown until one completed
		// instance exists.
		BionicExerciseData esData = currentExerciseSample.getDataObject();
		if (esData.getTrainingCompletedTime(0) != null &&
				getWeekDialogueCompletedCount(
				"bionic-exercisecoach-week-intermediate") == 0) {
			return "bionic-exercisecoach-week-intermediate";
		}
		if (esData.getTrainingCompletedTime(1) != null &&
				getWeekDialogueCompletedCount(
				"bionic-exercisecoach-week-compliment") == 0) {
			return "bionic-exercisecoach-week-compliment";
		}
		if (esData.getTrainingCompletedTime(2) != null &&
				getWeekDialogueCompletedCount(
				"bionic-exercisecoach-week-end") == 0) {
			return "bionic-exercisecoach-week-end";
		}
		return null;
	}

	/**
	 * Exercise indexes 1, 3 and 4 are the second, fourth and fifth exercises. A count equal to
	 * trainingNr means the dialogue was completed once for each earlier training. For example, for
	 * training 1, training-intermediate is due when exactly one completed instance exists, the one
	 * from training 0. The checks run in order, so the earliest pending dialogue wins.
	 */
	private String getTrainingProgressDialogue(int trainingNr) {
		BionicExerciseData esData = currentExerciseSample.getDataObject();
		// second exercise of this training completed and the dialogue was not
		// yet completed for this training
		if (esData.getExerciseCompletedTime(trainingNr, 1) != null &&
				getWeekDialogueCompletedCount(
						"bionic-exercisecoach-training-intermediate") ==
						trainingNr) {
			return "bionic-exercisecoach-training-intermediate";
		}
		// fourth exercise of this training completed
		if (esData.getExerciseCompletedTime(trainingNr, 3) != null &&
				getWeekDialogueCompletedCount(
						"bionic-exercisecoach-training-compliment") ==
						trainingNr) {
			return "bionic-exercisecoach-training-compliment";
		}
		// fifth exercise of this training completed
		if (esData.getExerciseCompletedTime(trainingNr, 4) != null &&
				getWeekDialogueCompletedCount(
						"bionic-exercisecoach-training-end") == trainingNr) {
			return "bionic-exercisecoach-training-end";
		}
		return null;
	}
	
	/**
	 * Only completed entries count. A logged dialogue counts once, whether its own name or one of
	 * its interactions matches.
	 */
	private int getWeekDialogueCompletedCount(String dialogueName) {
		int count = 0;
		for (LoggedDialogue d : weekDialogues) {
			if (!d.isCompleted()) continue;
			if (loggedDialogueMatchesName(d, dialogueName)) count++;
		}
		return count;
	}
	
	private boolean loggedDialogueMatchesName(LoggedDialogue d,
			String dialogueName) {
		if (d.getDialogueName().equals(dialogueName)) return true;
		for (WoolLoggedInteraction i : d.getInteractionList()) {
			if (i.getDialogueId().equals(dialogueName)) return true;
		}
		return false;
	}
	
	/**
	 * Zero-based training and exercise positions. The private constructor means only
	 * getNextExercise creates them. The exercise index may equal the training's current exercise
	 * count, pointing at an exercise not yet added.
	 */
	public static class ExerciseIndex {
		private int trainingIndex;
		private int exerciseIndex;
		
		private ExerciseIndex(int trainingIndex, int exerciseIndex) {
			this.trainingIndex = trainingIndex;
			this.exerciseIndex = exerciseIndex;
		}
		
		public int getTrainingIndex() {
			return trainingIndex;
		}
		
		public int getExerciseIndex() {
			return exerciseIndex;
		}
	}
}
