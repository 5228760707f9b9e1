/*
 * Chooses coaching dialogue ids from the user's WOOL variables. getPlanDialogue tests preference
 * variables in a fixed order: pleasant home, pleasant workplace, dog walking, sports, bike. It
 * returns the plan dialogue for the first that applies, falling back to walk-home, and flags
 * whether the matching plan-day variable is already set. getCheckDialogue looks at the plan-day
 * variables in that same order. It returns the check dialogue for the first one set, with its
 * weekday, or null when none is set.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import eu.woolplatform.utils.expressions.Value;
import eu.woolplatform.utils.json.JsonObject;
import eu.woolplatform.wool.execution.WoolVariableStore;

import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;

public class SmartWorkPlanDialogues {
	public static PlanDialogueResult getPlanDialogue() {
		WoolVariableStore varStore = ACWoolState.getUserService().variableStore;
		Value varPlanTask;
		// Find the first activity that applies to the user
		Value varPlannedHome = new Value(varStore.getValue(
				"userLivingPleasantEnvironmentDay"));
		if (varPlannedHome.asBoolean()) {
			varPlanTask = new Value(varStore.getValue("userPlanWalkHomeDay"));
			// planned is true whenever the plan-day variable holds any value, so the caller can
			// tell a plan already exists.
			return new PlanDialogueResult("amelia-coaching-plan-walk-home",
					!varPlanTask.isNull());
		}
		Value varPlannedWork = new Value(varStore.getValue(
				"userWorkplacePleasantEnvironment"));
		if (varPlannedWork.asBoolean()) {
			varPlanTask = new Value(varStore.getValue("userPlanWalkWorkDay"));
			return new PlanDialogueResult("amelia-coaching-plan-walk-work",
					!varPlanTask.isNull());
		}
		Value varDog = new Value(varStore.getValue("userWalksDog"));
		// The dog branch applies only to a string value other than "no". A non-string value skips
		// to the sports check.
		if (varDog.isString() && !varDog.toString().equals("no")) {
			varPlanTask = new Value(varStore.getValue("userPlanWalkDogDay"));
			return new PlanDialogueResult("amelia-coaching-plan-walk-dog",
					!varPlanTask.isNull());
		}
		Value varSports = new Value(varStore.getValue("userPALikesSports"));
		if (varSports.asBoolean()) {
			varPlanTask = new Value(varStore.getValue("userPlanSportsDay"));
			return new PlanDialogueResult("amelia-coaching-plan-sports",
					!varPlanTask.isNull());
		}
		Value varCycling = new Value(varStore.getValue("userHasBike"));
		if (varCycling.asBoolean()) {
			varPlanTask = new Value(varStore.getValue("userPlanCyclingDay"));
			return new PlanDialogueResult("amelia-coaching-plan-cycling",
					!varPlanTask.isNull());
		}
		// Return a fallback dialogue
		varPlanTask = new Value(varStore.getValue("userPlanWalkHomeDay"));
		return new PlanDialogueResult("amelia-coaching-plan-walk-home",
				!varPlanTask.isNull());
	}

	public static CheckDialogueResult getCheckDialogue() {
		WoolVariableStore varStore = ACWoolState.getUserService().variableStore;
		Value varPlan = new Value(varStore.getValue("userPlanWalkHomeDay"));
		// A stored day name that parseWeekDay cannot read throws IllegalArgumentException to the
		// caller instead of trying the next variable.
		if (!varPlan.isNull()) return new CheckDialogueResult(
				"amelia-coaching-check-walk-home",
				parseWeekDay(varPlan.toString()));
		varPlan = new Value(varStore.getValue("userPlanWalkWorkDay"));
		if (!varPlan.isNull()) return new CheckDialogueResult(
				"amelia-coaching-check-walk-work",
				parseWeekDay(varPlan.toString()));
		varPlan = new Value(varStore.getValue("userPlanWalkDogDay"));
		if (!varPlan.isNull()) return new CheckDialogueResult(
				"amelia-coaching-check-walk-dog",
				parseWeekDay(varPlan.toString()));
		varPlan = new Value(varStore.getValue("userPlanSportsDay"));
		if (!varPlan.isNull()) return new CheckDialogueResult(
				"amelia-coaching-check-sports",
				parseWeekDay(varPlan.toString()));
		varPlan = new Value(varStore.getValue("userPlanCyclingDay"));
		if (!varPlan.isNull()) return new CheckDialogueResult(
				"amelia-coaching-check-cycling",
				parseWeekDay(varPlan.toString()));
		// Null tells SmartWorkPlanReminder to cancel all its scheduled reminders.
		return null;
	}

	/**
	 * Parse a week day name to a week day number between 1 (Monday) and 7
	 * (Sunday).
	 *
	 * @param weekDayName the week day name (case-insensitive)
	 * @return the week day number
	 * @throws IllegalArgumentException if the day name is invalid
	 */
	private static int parseWeekDay(String weekDayName) {
		// The numbering matches Joda's getDayOfWeek, which the reminder compares against: "Friday"
		// lowercases to index 4 and returns 5.
		List<String> weekDays = Arrays.asList("monday", "tuesday", "wednesday",
				"thursday", "friday", "saturday", "sunday");
		int index = weekDays.indexOf(weekDayName.toLowerCase());
		if (index == -1) throw new IllegalArgumentException("Invalid week " +
				"day: " + weekDayName);
		return index + 1;
	}

	/**
	 * The constructor is private, so only the outer class creates these objects, and the values
	 * cannot change afterwards.
	 */
	public static class PlanDialogueResult extends JsonObject {
		private String dialogue;
		private boolean planned;

		private PlanDialogueResult(String dialogue, boolean planned) {
			this.dialogue = dialogue;
			this.planned = planned;
		}

		public String getDialogue() {
			return dialogue;
		}

		public boolean isPlanned() {
			return planned;
		}
	}

	public static class CheckDialogueResult extends JsonObject {
		private String dialogue;
		private int weekDay;

		private CheckDialogueResult(String dialogue, int weekDay) {
			this.dialogue = dialogue;
			this.weekDay = weekDay;
		}

		public String getDialogue() {
			return dialogue;
		}

		public int getWeekDay() {
			return weekDay;
		}
	}
}
