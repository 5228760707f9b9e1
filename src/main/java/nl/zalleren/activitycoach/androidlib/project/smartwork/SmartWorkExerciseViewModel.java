/*
 * Pairs an exercise definition with a replaceable expanded flag that starts false, without
 * deriving anything from either.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import nl.zalleren.r2d2.client.project.smartwork.ExerciseDefinition;

public class SmartWorkExerciseViewModel {
    private ExerciseDefinition exercise;
    private boolean expanded = false;

    public SmartWorkExerciseViewModel(ExerciseDefinition exercise) {
        this.exercise = exercise;
    }

    public ExerciseDefinition getExercise() {
        return exercise;
    }

    public void setExercise(ExerciseDefinition exercise) {
        this.exercise = exercise;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
