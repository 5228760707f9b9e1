package nl.zalleren.r2d2.client.project.bionic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.DateTimeFromIsoDateTimeDeserializer;
import eu.woolplatform.utils.json.IsoDateTimeSerializer;
import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stores the completed exercises of a user as a JSON object with a tree
 * structure: the object has a list of trainings, and each training has a list
 * of exercises.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BionicExerciseData extends JsonObject {
	private BionicFitnessLevel fitnessLevel;
	private BionicGoalType goalType;
	private List<Training> trainings = new ArrayList<>();
	
	public BionicGoalType getGoalType() {
		return goalType;
	}
	
	public void setGoalType(BionicGoalType goalType) {
		this.goalType = goalType;
	}
	
	public BionicFitnessLevel getFitnessLevel() {
		return fitnessLevel;
	}
	
	public void setFitnessLevel(BionicFitnessLevel fitnessLevel) {
		this.fitnessLevel = fitnessLevel;
	}
	
	public List<Training> getTrainings() {
		return trainings;
	}
	
	public void setTrainings(List<Training> trainings) {
		this.trainings = trainings;
	}
	
	public void addTraining(Training training) {
		trainings.add(training);
	}

	@JsonIgnore
	public DateTime getCompletedTime() {
		// The whole record counts as completed when the training at index 2 (the third) is
		// completed. This is null until that training exists and has an exercise.
		return getTrainingCompletedTime(2);
	}

	/**
	 * An index at or beyond the number of trainings gives null rather than an exception.
	 */
	public DateTime getTrainingCompletedTime(int index) {
		if (index >= trainings.size()) return null;
		// The index is passed on because the completion rule depends on the training's position.
		return trainings.get(index).getCompletedTime(index);
	}

	public DateTime getExerciseCompletedTime(int trainingIndex,
			int exerciseIndex) {
		if (trainingIndex >= trainings.size()) return null;
		List<Exercise> exercises = trainings.get(trainingIndex).getExercises();
		if (exerciseIndex >= exercises.size()) return null;
		return exercises.get(exerciseIndex).toCompletedTime();
	}

	public static class Training {
		private List<Exercise> exercises = new ArrayList<>();

		public List<Exercise> getExercises() {
			return exercises;
		}

		public void setExercises(List<Exercise> exercises) {
			this.exercises = exercises;
		}

		public void addExercise(Exercise exercise) {
			exercises.add(exercise);
		}

		/**
		 * The first two trainings are completed after their fifth exercise,
		 * other trainings after their first exercise.
		 */
		public DateTime getCompletedTime(int index) {
			// Trainings at index 0 and 1 need at least five exercises, and the fifth (index 4)
			// gives the time. With four exercises this returns null. Later trainings use their
			// first exercise.
			if (index < 2) {
				if (exercises.size() < 5) return null;
				return exercises.get(4).toCompletedTime();
			} else {
				if (exercises.isEmpty()) return null;
				return exercises.get(0).toCompletedTime();
			}
		}
	}

	public static class Exercise {
		/**
		 * Time the exercise was completed. See {@link #timezone}.
		 */
		@JsonDeserialize(using = DateTimeFromIsoDateTimeDeserializer.class)
		@JsonSerialize(using = IsoDateTimeSerializer.class)
		private DateTime completedTime;
		/**
		 * Timezone of the user when the exercise was completed. This timezone
		 * is stored so we can reconstruct the exact time the exercise was
		 * completed.
		 */
		private String timezone;
		/**
		 * Name of the completed exercise.
		 */
		private String name;
		
		public Exercise() {
		}
		
		public Exercise(String name, DateTime time) {
			this.name = name;
			updateCompletedTime(time);
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public DateTime getCompletedTime() {
			return completedTime;
		}

		public void setCompletedTime(DateTime completedTime) {
			this.completedTime = completedTime;
		}

		public String getTimezone() {
			return timezone;
		}

		public void setTimezone(String timezone) {
			this.timezone = timezone;
		}

		public void updateCompletedTime(DateTime completedTime) {
			this.completedTime = completedTime;
			// The zone ID is stored next to the time so that toCompletedTime can restore the
			// user's local zone. completedTime must not be null here.
			this.timezone = completedTime.getZone().getID();
		}

		public DateTime toCompletedTime() {
			DateTimeZone zone = DateTimeZone.forID(timezone);
			// withZone keeps the same instant and changes only the zone it is shown in.
			return completedTime.withZone(zone);
		}
	}
}
