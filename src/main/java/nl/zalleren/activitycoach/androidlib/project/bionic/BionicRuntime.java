/*
 * Keeps one process-wide BionicRuntime in a static field, which BionicProjectUI creates in
 * registerListeners and clears in unloadProject. Its exercise list, resource name and programs per
 * goal type start as null and are filled through the setters.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.project.bionic.BionicExerciseDefinition;
import nl.zalleren.r2d2.client.project.bionic.BionicExerciseProgram;
import nl.zalleren.r2d2.client.project.bionic.BionicGoalType;

/**
 * This class keeps the Bionic runtime state.
 */
public class BionicRuntime {
	private static BionicRuntime instance = null;

	private String exercisesResource = null;
	private List<BionicExerciseDefinition> exercises = null;
	private Map<BionicGoalType, BionicExerciseProgram> exercisePrograms = null;

	public static BionicRuntime getInstance() {
		return instance;
	}

	public static void setInstance(BionicRuntime instance) {
		BionicRuntime.instance = instance;
	}

	public String getExercisesResource() {
		return exercisesResource;
	}

	public void setExercisesResource(String exercisesResource) {
		this.exercisesResource = exercisesResource;
	}

	public List<BionicExerciseDefinition> getExercises() {
		return exercises;
	}

	public void setExercises(List<BionicExerciseDefinition> exercises) {
		this.exercises = exercises;
	}

	/**
	 * A linear search where the first matching ID wins and null means no match, including for a
	 * null exerciseId. setExercises must have been called with a non-null list first.
	 */
	public BionicExerciseDefinition findExercise(String exerciseId) {
		for (BionicExerciseDefinition exercise : exercises) {
			if (exercise.getId().equals(exerciseId)) {
				return exercise;
			}
		}
		return null;
	}

	public Map<BionicGoalType, BionicExerciseProgram> getExercisePrograms() {
		return exercisePrograms;
	}

	public void setExercisePrograms(Map<BionicGoalType,
			BionicExerciseProgram> exercisePrograms) {
		this.exercisePrograms = exercisePrograms;
	}
}
