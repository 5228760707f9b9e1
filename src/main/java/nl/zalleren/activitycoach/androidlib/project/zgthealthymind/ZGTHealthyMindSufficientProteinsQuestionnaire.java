/*
 * Supplies the schedule for the "sufficient_proteins" questionnaire. It gives three completion
 * times in each week, all at the same evening hour, and that hour depends on the user type and the
 * week parity.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTHealthyMindSufficientProteinsQuestionnaire implements
		ZGTHealthyMindQuestionnaireSpec {
	@Override
	public List<LocalDateTime> getQuestionnaireTimes(int userType, LocalDate startDay,
			int week) {
		LocalTime time;
		// User types 1 and 2 get 21:00 in week 0 and 22:00 in week 1; every other user type gets
		// the reverse.
		if (userType == 1 || userType == 2) {
			if (week == 0) time = new LocalTime(21, 0, 0);
			else time = new LocalTime(22, 0, 0);
		} else {
			if (week == 0) time = new LocalTime(22, 0, 0);
			else time = new LocalTime(21, 0, 0);
		}

		List<LocalDateTime> list = new ArrayList<>();
		// The three times fall one, three and six days after startDay. For example, a week
		// starting on a Monday gives Tuesday, Thursday and Sunday. Any week value other than 0
		// takes the week-1 branch above.
		list.add(startDay.plusDays(1).toLocalDateTime(time));
		list.add(startDay.plusDays(3).toLocalDateTime(time));
		list.add(startDay.plusDays(6).toLocalDateTime(time));
		return list;
	}

	@Override
	public String getQuestionnaireId() {
		return "sufficient_proteins";
	}
}
