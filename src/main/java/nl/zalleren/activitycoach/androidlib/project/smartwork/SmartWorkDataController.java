/*
 * Supplies values for dialogue variables that the knowledge base asks for. readExternalVariables
 * sends each requested name to a reader method. Most readers run only on the initial load. The
 * step reader and the two inactivity readers query the sample database for this project and user,
 * opened through DatabaseLoader. The day-name and inactivity readers turn their results into
 * localized text with I18n. The inactivity summary gathers the reminder periods from the
 * notification-date record, merges periods that overlap and joins them into one localized list.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDataController;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.project.smartwork.InactivityNotification;
import nl.zalleren.r2d2.client.project.smartwork.InactivityNotificationDate;
import nl.zalleren.r2d2.client.project.smartwork.InactivityNotificationDateTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Data controller that reads external variables for the SmartWork project.
 */
public class SmartWorkDataController extends ACWoolDataController {
	/**
	 * Used only for I18n lookups when translated text is built.
	 */
	private Context context;
	/**
	 * Opens the sample database. Its length is also the number of leading characters cut from the
	 * research code in readEvaluationUserSite.
	 */
	private String project;
	private String user;

	public SmartWorkDataController(Context context, String project,
			String user, DatabaseConnection dc) {
		super(project, user, dc);
		this.context = context;
		this.project = project;
		this.user = user;
	}

	/**
	 * Builds values only for the names it knows, in request order. Unknown names are left out of
	 * the map. Every name except the userPlan...DayTranslated pattern is only filled in when
	 * initialLoad is true.
	 */
	@Override
	public Map<String,Object> readExternalVariables(KnowledgeBase kb,
			Collection<String> names, boolean initialLoad)
			throws DatabaseException, IOException {
		Map<String,Object> results = new LinkedHashMap<>();
		for (String name : names) {
			if (initialLoad && name.equals("evaluationUserSite")) {
				results.put(name, readEvaluationUserSite());
			} else if (initialLoad && name.equals("paUserCurrentSteps")) {
				results.put(name, readPAUserCurrentSteps());
			} else if (name.matches("userPlan.*DayTranslated")) {
				results.put(name, readUserPlanDayTranslated(name, kb));
			} else if (initialLoad && name.equals("inactivityOnDate")) {
				results.put(name, readInactivityOnDate());
			} else if (initialLoad && name.equals("inactivityOnDateSummary")) {
				results.put(name, readInactivityOnDateSummary());
			} else if (initialLoad && name.equals("OFEactive")) {
				results.put(name, 1);
			}
		}
		return results;
	}

	/**
	 * Cuts the first project.length() characters from the research code and upper-cases the rest.
	 * For example, project "ab" and code "abxy" give "XY". Returns "NL" when there is no research
	 * code or when nothing is left after the cut.
	 */
	private String readEvaluationUserSite() {
		String code = AppState.getInstance().getResearchCode();
		String result;
		if (code != null) {
			result = code.substring(project.length());
			result = result.toUpperCase();
		} else {
			result = "";
		}
		if (result.length() > 0) return result;
		return "NL";
	}

	/**
	 * Reads today's daily step total from the "steps_day" Fitbit samples. The query covers a
	 * half-open window from local midnight today to local midnight tomorrow. Both bounds are
	 * passed as strings with millisecond precision.
	 */
	private int readPAUserCurrentSteps() throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(getDatabaseConnection(),
				project);
		LocalDate now = new LocalDate();
		LocalDateTime startOfDay = now.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime endOfDay =
				now.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));
		DatabaseCriteria.And crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime", startOfDay.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime", endOfDay.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS"))
		);
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", true)
		};
		// selectOne returns a single row, picked by the utcTime sort, or null when the user has no
		// sample today.
		FloatSample sample = db.selectOne(new FitbitActivitySampleTable(
				"steps_day"), crit, sort);
		// Returns 0 when there is no sample. Otherwise the float value is rounded with Math.round,
		// so 1234.5 becomes 1235.
		if (sample == null) return 0;
		return Math.round(sample.getValue());
	}

	/**
	 * Takes off the 10-character "Translated" suffix to get the source variable, so
	 * "userPlanFirstDayTranslated" reads "userPlanFirstDay". The stored English day name is
	 * matched case-insensitively and its position 0–6 becomes key number 1–7. For example,
	 * "Wednesday" has index 2 and gives "weekday_3__full". Returns null when the variable is unset
	 * or is not an English day name.
	 */
	private String readUserPlanDayTranslated(String varName, KnowledgeBase kb) {
		String planDayName = varName.substring(0, varName.length() - 10);
		String dayEn = (String)kb.variableStore.getValue(planDayName);
		if (dayEn == null) return null;
		String[] daysEn = new String[] {
				"monday", "tuesday", "wednesday", "thursday", "friday",
				"saturday", "sunday"
		};
		int dayIndex = Arrays.asList(daysEn).indexOf(dayEn.toLowerCase());
		if (dayIndex == -1) return null;
		String key = String.format("weekday_%s__full", dayIndex + 1);
		return I18n.ts(context, key);
	}

	/**
	 * Gives the localized weekday of the notification-date record. Joda's getDayOfWeek numbers
	 * Monday 1 through Sunday 7, so a Friday date looks up "on_weekday_5_general".
	 */
	private String readInactivityOnDate()
			throws DatabaseException, IOException {
		InactivityNotificationDate date = getInactivityNotificationDate();
		if (date == null) return null;
		LocalDate localDate = date.toLocalDateTime().toLocalDate();
		String weekDay = I18n.ts(context, String.format("on_weekday_%s_general",
				localDate.getDayOfWeek()));
		return weekDay;
	}

	/**
	 * Builds "<weekday>, <list of inactivity periods>" from the same record that
	 * readInactivityOnDate uses. Periods are collected in notification order before they are
	 * merged.
	 */
	private String readInactivityOnDateSummary()
			throws DatabaseException, IOException {
		InactivityNotificationDate date = getInactivityNotificationDate();
		if (date == null) return null;
		LocalDate localDate = date.toLocalDateTime().toLocalDate();
		String weekDay = I18n.ts(context, String.format("on_weekday_%s_general",
				localDate.getDayOfWeek()));

		List<LocalDateTime[]> inactivityPeriods = new ArrayList<>();
		for (InactivityNotification notif : date.getDataObject().getNotifications()) {
			// Only include reminder notifications
			if ("amelia-intervention-inactivity-04-reminders-notification".equals(
					notif.getNotifDialogue())) {
				LocalDateTime start = notif.getInactivityStartTime();
				LocalDateTime end = notif.getInactivityEndTime();
				inactivityPeriods.add(new LocalDateTime[]{start, end});
			}
		}
		inactivityPeriods = mergeOverlappingPeriods(inactivityPeriods);

		// The list is joined step by step. The first period is used as it is. Each later period is
		// combined with the text built so far through a two-argument format. The key
		// "list_nonfinal" is used for every period except the last, which uses "list_final". For
		// periods A, B and C the text is format(nonfinal, A, B), then format(final, that text, C).
		// With no reminder periods the result is the weekday followed by ", ".
		String inactivityFinalStringFormat = I18n.ts(context, "list_nonfinal");
		String inactivityNonFinalStringFormat = I18n.ts(context, "list_final");
		String inactivityString = "";
		for (int i = 0; i < inactivityPeriods.size(); i++) {
			String periodString = getPeriodString(inactivityPeriods.get(i));
			if (inactivityString.isEmpty()) {
				inactivityString = periodString;
			} else {
				if (i < inactivityPeriods.size()-1) {
					inactivityString = String.format(inactivityFinalStringFormat,
							inactivityString, periodString);
				} else {
					inactivityString = String.format(
							inactivityNonFinalStringFormat, inactivityString, periodString);
				}
			}
		}
		return weekDay + ", " + inactivityString;
	}

	/**
	 * Runs one pass over the periods. Each period either widens the first collected period it
	 * overlaps, or is copied in as a new entry. Because of the copy, widening never changes the
	 * caller's arrays. For example, 9:00–10:00 and 9:30–11:00 become 9:00–11:00. Collected periods
	 * are not merged with each other afterwards.
	 */
	private List<LocalDateTime[]> mergeOverlappingPeriods(
			List<LocalDateTime[]> periods) {
		List<LocalDateTime[]> temp = new ArrayList<>();
		for (LocalDateTime[] period : periods) {
			// Find an overlapping period in temp
			LocalDateTime[] overlapsWith = findOverlappingPeriod(period, temp);
			if (overlapsWith != null) {
				// Update that period
				mergeIntoOverlappingPeriod(period, overlapsWith);
			} else {
				// Add new period
				temp.add(new LocalDateTime[]{period[0], period[1]});
			}
		}
		return temp;
	}

	/**
	 * Widens overlapsWith in place so that it covers both periods.
	 */
	private void mergeIntoOverlappingPeriod(LocalDateTime[] period, LocalDateTime[] overlapsWith) {
		if (period[0].isBefore(overlapsWith[0])) {
			overlapsWith[0] = period[0];
		}
		if (period[1].isAfter(overlapsWith[1])) {
			overlapsWith[1] = period[1];
		}
	}

	/**
	 * Returns the first period in the list that shares any instant with the given one. The checks
	 * use strict isAfter and isBefore, so periods that only touch count as overlapping:
	 * 10:00–11:00 and 11:00–12:00 match.
	 */
	private LocalDateTime[] findOverlappingPeriod(LocalDateTime[] period,
			List<LocalDateTime[]> periods) {
		for (LocalDateTime[] p : periods) {
			if (period[0].isAfter(p[1])) continue;
			if (period[1].isBefore(p[0])) continue;
			return p;
		}
		return null;
	}

	/**
	 * Fills the {starttime} and {endtime} placeholders with times in H:mm form, with no leading
	 * zero on the hour, such as 9:05. The braces are escaped because replaceAll treats its pattern
	 * as a regular expression.
	 */
	private String getPeriodString(LocalDateTime[] period) {
		String format = I18n.ts(context, "between_time1_and_time2");
		return format.replaceAll("\\{starttime\\}", period[0].toString("H:mm"))
				.replaceAll("\\{endtime\\}", period[1].toString("H:mm"));
	}

	/**
	 * Returns the single record that selectOne picks for this user under a localTime sort, or null
	 * when the user has none.
	 */
	private InactivityNotificationDate getInactivityNotificationDate()
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(getDatabaseConnection(),
				project);
		DatabaseCriteria.Equal crit = new DatabaseCriteria.Equal("user", user);
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("localTime", false)
		};
		return db.selectOne(new InactivityNotificationDateTable(), crit, sort);
	}
}
