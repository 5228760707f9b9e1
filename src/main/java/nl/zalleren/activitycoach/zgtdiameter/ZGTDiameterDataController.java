/*
 * Provides external WOOL dialogue variables computed from the user's variable store and sample
 * database. On initial load, behaviour variables get a phrase chosen by the "doeltype" goal type,
 * "variable_days" gets the number of days the goal was reached recently, and "goalPercentage" gets
 * that count as a percentage of the target days. For the "stappen" goal, days are counted by
 * comparing daily step samples with automatic weekday step goals. For the other goal types, days
 * are counted from true "doelbehaald" variable history entries. The project and user given to the
 * constructor scope every query.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import eu.woolplatform.utils.CurrentIterator;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.execution.WoolVariableStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDataController;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoal;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTDiameterDataController extends ACWoolDataController {
	/**
	 * A variable's index in this list selects the phrase at the same index in the three phrase
	 * lists below, so all four lists must keep the same length and order.
	 */
	private static final List<String> BEHAVIOUR_VARS = Arrays.asList("gezondgedrag_a",
			"gezondgedrag_b", "gezondgedrag_c", "gezondgedrag_d", "ongezondgedrag");

	private static final List<String> ACTIVITY_BEHAVIOURS = Arrays.asList("meer wil bewegen",
			"meer bewegen", "meer te bewegen", "meer beweegt", "niet te bewegen");

	private static final List<String> MORE_HEALTHY_BEHAVIOURS = Arrays.asList(
			"meer gezond wil eten", "meer gezond eten", "meer gezond te eten", "meer gezond eet",
			"niet ongezond te eten");

	private static final List<String> LESS_UNHEALTHY_BEHAVIOURS = Arrays.asList(
			"minder ongezond wil eten", "minder ongezond eten", "minder ongezond te eten",
			"minder ongezond eet", "niet ongezond te eten");

	private String project;

	private String user;

	public ZGTDiameterDataController(String project, String user, DatabaseConnection conn) {
		super(project, user, conn);
		this.project = project;
		this.user = user;
	}

	@Override
	public Map<String, Object> readExternalVariables(KnowledgeBase woolKB,
			Collection<String> variables, boolean initialLoad)
			throws DatabaseException, IOException {
		// Only recognised variables are filled, and only on the initial load; any other
		// variable is left out of the map. The map keeps request order.
		Map<String, Object> map = new LinkedHashMap<>();
		for (String var : variables) {
			if (initialLoad && BEHAVIOUR_VARS.contains(var)) {
				map.put(var, readBehaviour(var));
			} else if (initialLoad && var.equals("goalPercentage")) {
				map.put(var, readGoalPercentage());
			} else if (initialLoad && var.equals("variable_days")) {
				map.put(var, readVariableDays());
			}
		}
		return map;
	}

	/**
	 * Goal type "meergezond" picks the more-healthy phrases, "minderongezond" the less-unhealthy
	 * ones, and any other value, including null, the activity phrases. For example,
	 * "gezondgedrag_c" with "meergezond" returns the third more-healthy phrase.
	 */
	private String readBehaviour(String var) {
		int index = BEHAVIOUR_VARS.indexOf(var);
		WoolVariableStore variableStore = ACWoolState.getUserService().getVariableStore();
		String doeltype = (String)variableStore.getValue("doeltype");
		if ("meergezond".equals(doeltype)) {
			return MORE_HEALTHY_BEHAVIOURS.get(index);
		} else if ("minderongezond".equals(doeltype)) {
			return LESS_UNHEALTHY_BEHAVIOURS.get(index);
		} else {
			return ACTIVITY_BEHAVIOURS.get(index);
		}
	}

	private int readGoalPercentage() throws DatabaseException {
		int variableDays = readVariableDays();
		WoolVariableStore variableStore = ACWoolState.getUserService().getVariableStore();
		String doeltype = (String)variableStore.getValue("doeltype");
		// Step goals are measured against all seven days. For example, 5 days reached gives
		// round(500/7) = round(71.43) = 71.
		if ("stappen".equals(doeltype)) {
			return Math.round((float)variableDays*100.0f / 7.0f);
		}
		String days;
		if ("fietsen".equals(doeltype)) {
			days = (String)variableStore.getValue("fietsdagen");
		} else {
			days = (String)variableStore.getValue("voeddagen");
		}
		// find() takes the first run of digits in the text, so "3 dagen" gives 3. With 2 days
		// reached that is round(66.67) = 67. A target of 0 divides by zero in float, giving
		// Infinity, and Math.round returns Integer.MAX_VALUE.
		Matcher matcher = Pattern.compile("([0-9]+).*").matcher(days);
		if (!matcher.find()) {
			throw new RuntimeException("Invalid goal days: " + days);
		}
		int goalDays = Integer.parseInt(matcher.group(1));
		return Math.round((float)variableDays*100.0f / (float)goalDays);
	}

	/**
	 * Counts on how many days in the last week the user has reached the goal.
	 *
	 * @return the days the goal has been reached
	 */
	private int readVariableDays() throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(getDatabaseConnection(),
				project);
		WoolVariableStore variableStore = ACWoolState.getUserService().getVariableStore();
		String doeltype = (String)variableStore.getValue("doeltype");
		// If today is day D, the step count covers days D-7 through D-1.
		LocalDate endDate = new LocalDate();
		LocalDate startDate = endDate.minusDays(7);
		if ("stappen".equals(doeltype)) {
			return readVariableDaysSteps(database, startDate, endDate);
		}
		int days = 0;
		// This window runs from D-6 00:00 inclusive to D+1 00:00 exclusive, so unlike the step
		// count it includes today.
		LocalDateTime startTime = startDate.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime endTime = startTime.plusDays(7);
		// Times are compared as fixed-width ISO strings, which sort in time order, so the string
		// bounds select the intended range.
		DatabaseCriteria.And crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("variable", "doelbehaald"),
				new DatabaseCriteria.GreaterEqual("localTime", startTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime", endTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS"))
		);
		DatabaseSort[] sort = new DatabaseSort[] { new DatabaseSort("localTime", true) };
		List<VariableHistorySample> historySamples = database.select(new VariableHistoryTable(),
				crit, 0, sort);
		for (VariableHistorySample historySample : historySamples) {
			// Each true entry adds one, so two true entries on the same day count twice. The value
			// must be a Boolean for the cast and unboxing to work.
			if ((Boolean)historySample.getValueObject()) {
				days++;
			}
		}
		return days;
	}

	private int readVariableDaysSteps(Database database, LocalDate startDate, LocalDate endDate)
			throws DatabaseException {
		FitbitActivitySampleTable table = new FitbitActivitySampleTable("steps_day");
		// The same criteria filter both the step samples and the goals, and both lists are sorted
		// ascending by localTime, which moveToDate relies on.
		DatabaseCriteria.And crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime", startDate.toString(
						"yyyy-MM-dd'T00:00:00.000'")),
				new DatabaseCriteria.LessThan("localTime", endDate.toString(
						"yyyy-MM-dd'T00:00:00.000'"))
		);
		DatabaseSort[] sort = new DatabaseSort[] { new DatabaseSort("localTime", true) };
		List<FloatSample> samples = database.select(table, crit, 0, sort);
		CurrentIterator<FloatSample> sampleIt = new CurrentIterator<>(samples.iterator());
		// moveToDate reads getCurrent, so each iterator is first moved onto its first element.
		sampleIt.moveNext();
		List<AutomaticGoal> goals = database.select(new AutomaticGoalTable("weekday_steps"),
				crit, 0, sort);
		CurrentIterator<AutomaticGoal> goalIt = new CurrentIterator<>(goals.iterator());
		goalIt.moveNext();
		int days = 0;
		LocalDate date = startDate;
		// Walks the seven days from startDate up to, but not including, endDate. Dates only
		// increase, so both iterators only move forward.
		while (date.isBefore(endDate)) {
			FloatSample stepsSample = moveToDate(sampleIt, date);
			AutomaticGoal goal = moveToDate(goalIt, date);
			int steps = 0;
			if (stepsSample != null) {
				steps = Math.round(stepsSample.getValue());
			}
			// A day without a goal uses 6000 steps, and a day without a step sample counts as 0
			// steps. For example, 6500 steps with no goal counts as reached.
			int goalSteps = 6000;
			if (goal != null) {
				goalSteps = goal.getGoal();
			}
			if (steps >= goalSteps) {
				days++;
			}
			date = date.plusDays(1);
		}
		return days;
	}

	/**
	 * Moves the iterator to the first sample on or after the indicated date. Returns that sample
	 * if it is on the date, or null otherwise.
	 *
	 * @param it the sample iterator
	 * @param date the date
	 * @return the sample
	 */
	private <T extends Sample> T moveToDate(CurrentIterator<T> it, LocalDate date) {
		// Samples dated before the target are skipped for good. A sample dated after the target
		// stays current, so the next day's call can still return it.
		while (true) {
			T current = it.getCurrent();
			if (current == null) {
				return null;
			}
			LocalDate currentDate = current.toLocalDateTime().toLocalDate();
			if (currentDate.isEqual(date)) {
				return current;
			} else if (currentDate.isAfter(date)) {
				return null;
			}
			it.moveNext();
		}
	}
}
