/*
 * Supplies the schedule for the "support_advice" questionnaire. It gives one completion time per
 * week, four days after startDay, in the morning or the evening depending on the user type and the
 * week parity.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTHealthyMindSupportAdviceQuestionnaire implements
		ZGTHealthyMindQuestionnaireSpec {
	@Override
	public List<LocalDateTime> getQuestionnaireTimes(int userType, LocalDate startDay,
			int week) {
		LocalTime time;
		// User types 1 and 2 get 10:00 in week 0 and 18:00 in week 1; every other user type gets
		// the reverse.
		if (userType == 1 || userType == 2) {
			if (week == 0) time = new LocalTime(10, 0, 0);
			else time = new LocalTime(18, 0, 0);
		} else {
			if (week == 0) time = new LocalTime(18, 0, 0);
			else time = new LocalTime(10, 0, 0);
		}

		List<LocalDateTime> list = new ArrayList<>();
		// The list holds a single entry. For example, a week starting on a Monday yields only
		// Friday at 10:00 or 18:00. Any week value other than 0 gets the week-1 time.
		list.add(startDay.plusDays(4).toLocalDateTime(time));
		return list;
	}

	@Override
	public String getQuestionnaireId() {
		return "support_advice";
	}
}
