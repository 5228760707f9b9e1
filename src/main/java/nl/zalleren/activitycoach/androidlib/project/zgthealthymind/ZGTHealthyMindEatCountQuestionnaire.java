/*
 * Gives the eat-count questionnaire three slots per week: the start day, two days later and five
 * days later, all at one time of day chosen by user type and week parity.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTHealthyMindEatCountQuestionnaire
		implements ZGTHealthyMindQuestionnaireSpec {
	@Override
	public List<LocalDateTime> getQuestionnaireTimes(int userType,
			LocalDate startDay, int week) {
		LocalTime time;
		// User types 1 and 2 get 21:00 in week 0 and 22:00 otherwise; all other types get the
		// reverse, so type 3 in week 1 is asked at 21:00.
		if (userType == 1 || userType == 2) {
			if (week == 0) {
				time = new LocalTime(21, 0, 0);
			}
			else {
				time = new LocalTime(22, 0, 0);
			}
		}
		else {
			if (week == 0) {
				time = new LocalTime(22, 0, 0);
			}
			else {
				time = new LocalTime(21, 0, 0);
			}
		}

		List<LocalDateTime> result = new ArrayList<>();
		result.add(startDay.toLocalDateTime(time));
		result.add(startDay.plusDays(2).toLocalDateTime(time));
		result.add(startDay.plusDays(5).toLocalDateTime(time));
		return result;
	}

	@Override
	public String getQuestionnaireId() {
		return "eat_count";
	}
}
