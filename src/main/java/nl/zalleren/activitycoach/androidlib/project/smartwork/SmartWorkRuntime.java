/*
 * Process-wide holder for SmartWork runtime state: the intervention handler, an exercises resource
 * name and a loaded exercise list. SmartWorkProjectUI creates it in registerListeners and clears
 * it in unloadProject.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import java.util.List;

import nl.zalleren.r2d2.client.project.smartwork.ExerciseDefinition;

public class SmartWorkRuntime {
	/**
	 * Stays null until setInstance is called, so callers of getInstance must handle null.
	 */
	private static SmartWorkRuntime instance = null;

	private SmartWorkInterventionHandler interventionHandler = null;
	private String exercisesResource = null;
	private List<ExerciseDefinition> exercises = null;

	public static SmartWorkRuntime getInstance() {
		return instance;
	}

	public static void setInstance(SmartWorkRuntime runtime) {
		instance = runtime;
	}

	public SmartWorkInterventionHandler getInterventionHandler() {
		return interventionHandler;
	}

	public void setInterventionHandler(SmartWorkInterventionHandler handler) {
		this.interventionHandler = handler;
	}

	public String getExercisesResource() {
		return exercisesResource;
	}

	public void setExercisesResource(String exercisesResource) {
		this.exercisesResource = exercisesResource;
	}

	public List<ExerciseDefinition> getExercises() {
		return exercises;
	}

	public void setExercises(List<ExerciseDefinition> exercises) {
		this.exercises = exercises;
	}
}
