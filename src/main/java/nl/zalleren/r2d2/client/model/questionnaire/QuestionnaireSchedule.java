/*
 * Parses one "schedule" element into a QuestionnaireSchedule, whose fields are set only by the
 * nested SAX handler and are read through getters. The handler takes the depth of the first
 * element it sees as its root. It accepts only a childless "schedule" element at that depth, with
 * no text. It converts each attribute on its own: ISO dates and times through Joda-Time, and
 * "<count> <unit>" strings into a DateDuration or TimeDuration. An optional attribute that is
 * missing or blank leaves its field null, or false for the flag.
 */
package nl.zalleren.r2d2.client.model.questionnaire;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.schedule.DateDuration;
import eu.woolplatform.utils.schedule.DateUnit;
import eu.woolplatform.utils.schedule.TimeDuration;
import eu.woolplatform.utils.schedule.TimeUnit;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;
import eu.woolplatform.utils.xml.SimpleSAXHandler;

import java.util.List;

import org.xml.sax.Attributes;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A schedule of a questionnaire, read from the asset
 * "project/&lt;project&gt;/questionnaire_schedules.xml":
 *
 * <pre>
 * &lt;schedules&gt;
 *   &lt;schedule questionnaire="daily"
 *       startDate="2024-01-01" endDate="2030-01-01"
 *       startTime="09:00" endTime="21:00"
 *       recurDate="1 day" recurTime="4 hours"
 *       duration="2 hours" notifyDelay="30 minutes"
 *       canScheduleFirstImmediately="true"/&gt;
 * &lt;/schedules&gt;
 * </pre>
 *
 * Required: questionnaire, startDate, startTime. Optional: endDate, endTime (both exclusive; no
 * end = unlimited), recurDate (e.g. "1 day", "2 weeks"; none = only on the start date),
 * recurTime (e.g. "90 minutes"; none = only at the start time), duration (how long a
 * questionnaire stays open; none = no end), notifyDelay (when the notification alarms after the
 * start; none = no alarm), canScheduleFirstImmediately (default false). A duration is
 * "&lt;count&gt; &lt;unit&gt;", where the unit is a name of DateUnit or TimeUnit (singular or plural,
 * any case).
 */
public class QuestionnaireSchedule {
	private String questionnaireId;
	private LocalDate startDate;
	private LocalDate endDate = null;
	private LocalTime startTime;
	private LocalTime endTime = null;
	private DateDuration recurDate = null;
	private TimeDuration recurTime = null;
	private TimeDuration duration = null;
	private TimeDuration notifyDelay = null;
	private boolean canScheduleFirstImmediately = false;

	public String getQuestionnaireId() {
		return questionnaireId;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public LocalTime getStartTime() {
		return startTime;
	}

	public LocalTime getEndTime() {
		return endTime;
	}

	public DateDuration getRecurDate() {
		return recurDate;
	}

	public TimeDuration getRecurTime() {
		return recurTime;
	}

	public TimeDuration getDuration() {
		return duration;
	}

	public TimeDuration getNotifyDelay() {
		return notifyDelay;
	}

	public boolean isCanScheduleFirstImmediately() {
		return canScheduleFirstImmediately;
	}

	public static SimpleSAXHandler<QuestionnaireSchedule> getXMLHandler() {
		return new XMLHandler();
	}

	private static class XMLHandler extends
			AbstractSimpleSAXHandler<QuestionnaireSchedule> {
		private QuestionnaireSchedule result = new QuestionnaireSchedule();
		private int rootLevel = -1;

		@Override
		public void startElement(String name, Attributes atts,
				List<String> parents) throws ParseException {
			// The root depth is fixed on the first call, so the later depth checks are relative to
			// the point where the parser starts this handler.
			if (rootLevel == -1)
				rootLevel = parents.size();
			// Any element deeper than the root is rejected, so a schedule can't contain child
			// elements.
			if (parents.size() != rootLevel)
				throw new ParseException("Unexpected element: " + name);
			if (!name.equals("schedule")) {
				throw new ParseException(
						"Expected element \"schedule\", found: " + name);
			}
			result.questionnaireId = readAttribute(atts, "questionnaire", 1,
					null);
			result.startDate = parseDate(readAttribute(atts, "startDate"),
					"startDate");
			// optional trims the value and maps a missing or blank attribute to null, so
			// endDate="" behaves as if there is no end date.
			String s = optional(atts, "endDate");
			if (s != null)
				result.endDate = parseDate(s, "endDate");
			result.startTime = parseTime(readAttribute(atts, "startTime"),
					"startTime");
			s = optional(atts, "endTime");
			if (s != null)
				result.endTime = parseTime(s, "endTime");
			s = optional(atts, "recurDate");
			if (s != null)
				result.recurDate = parseDateDuration(s, "recurDate");
			s = optional(atts, "recurTime");
			if (s != null)
				result.recurTime = parseTimeDuration(s, "recurTime");
			s = optional(atts, "duration");
			if (s != null)
				result.duration = parseTimeDuration(s, "duration");
			s = optional(atts, "notifyDelay");
			if (s != null)
				result.notifyDelay = parseTimeDuration(s, "notifyDelay");
			// The blank check comes first, so an empty value keeps the default false and is not
			// passed to readBooleanAttribute.
			s = optional(atts, "canScheduleFirstImmediately");
			if (s != null) {
				result.canScheduleFirstImmediately = readBooleanAttribute(atts,
						"canScheduleFirstImmediately");
			}
		}

		/**
		 * All data comes from attributes in startElement, so closing tags need no handling.
		 */
		@Override
		public void endElement(String name, List<String> parents)
				throws ParseException {
		}

		@Override
		public void characters(String ch, List<String> path)
				throws ParseException {
			// Whitespace between tags is allowed. Any other text fails the parse.
			if (ch.trim().length() > 0)
				throw new ParseException("Unexpected text content");
		}

		@Override
		public QuestionnaireSchedule getObject() {
			return result;
		}

		private static String optional(Attributes atts, String name) {
			String s = atts.getValue(name);
			if (s == null || s.trim().isEmpty())
				return null;
			return s.trim();
		}

		private static LocalDate parseDate(String s, String name)
				throws ParseException {
			try {
				// ISODateTimeFormat.date() expects yyyy-MM-dd, so "2024-01-01" parses and
				// "1-1-2024" throws IllegalArgumentException, which is wrapped together with the
				// attribute name.
				return ISODateTimeFormat.date().parseLocalDate(s.trim());
			} catch (IllegalArgumentException ex) {
				throw new ParseException("Invalid date in attribute \"" + name +
						"\": " + s, ex);
			}
		}

		private static LocalTime parseTime(String s, String name)
				throws ParseException {
			try {
				// LocalTime.parse uses the ISO local time format, so "09:00" and "09:00:30" both
				// parse.
				return LocalTime.parse(s.trim());
			} catch (IllegalArgumentException ex) {
				throw new ParseException("Invalid time in attribute \"" + name +
						"\": " + s, ex);
			}
		}

		private static String[] splitDuration(String s, String name)
				throws ParseException {
			// Trimming first keeps leading spaces from producing an empty first part. Then any run
			// of whitespace separates the parts, so "2   hours" still yields two parts.
			String[] parts = s.trim().split("\\s+");
			if (parts.length != 2) {
				throw new ParseException("Invalid duration in attribute \"" +
						name + "\": " + s);
			}
			// The unit is uppercased and loses one trailing S, so "hours" becomes "HOUR" and "Day"
			// becomes "DAY", ready for the enum valueOf lookup.
			String unit = parts[1].toUpperCase();
			if (unit.endsWith("S"))
				unit = unit.substring(0, unit.length() - 1);
			parts[1] = unit;
			return parts;
		}

		private static int parseCount(String count, String s, String name)
				throws ParseException {
			// Recurrences must be positive; a duration or delay may be 0
			int min = name.startsWith("recur") ? 1 : 0;
			try {
				// A count that doesn't parse or that overflows int throws NumberFormatException.
				// That case, and a count below min, both reach the single throw below. For
				// example, "0 minutes" passes for notifyDelay, but "0 days" fails for recurDate.
				int result = Integer.parseInt(count);
				if (result >= min)
					return result;
			} catch (NumberFormatException ex) {
			}
			throw new ParseException("Invalid duration in attribute \"" +
					name + "\": " + s);
		}

		private static DateDuration parseDateDuration(String s, String name)
				throws ParseException {
			String[] parts = splitDuration(s, name);
			// The count is checked before the unit, so "x days" reports an invalid duration rather
			// than an invalid unit.
			int count = parseCount(parts[0], s, name);
			try {
				// valueOf throws IllegalArgumentException for an unknown unit name such as
				// "FORTNIGHT". That exception is rethrown as a ParseException that names the
				// attribute.
				return new DateDuration(count, DateUnit.valueOf(parts[1]));
			} catch (IllegalArgumentException ex) {
				throw new ParseException("Invalid date unit in attribute \"" +
						name + "\": " + s, ex);
			}
		}

		private static TimeDuration parseTimeDuration(String s, String name)
				throws ParseException {
			String[] parts = splitDuration(s, name);
			int count = parseCount(parts[0], s, name);
			try {
				// Same steps as parseDateDuration, but the unit must be a TimeUnit constant, so
				// "30 minutes" becomes a count of 30 with unit "MINUTE".
				return new TimeDuration(count, TimeUnit.valueOf(parts[1]));
			} catch (IllegalArgumentException ex) {
				throw new ParseException("Invalid time unit in attribute \"" +
						name + "\": " + s, ex);
			}
		}
	}
}
