/*
 * Gives the feeling questionnaire one slot on each of seven consecutive days from the start day,
 * all at the same time of day.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTHealthyMindFeelingQuestionnaire
		implements ZGTHealthyMindQuestionnaireSpec {
	@Override
	public List<LocalDateTime> getQuestionnaireTimes(int userType,
			LocalDate startDay, int week) {
		LocalTime time;
		// Types 1 and 3 are asked at 12:00 in week 0 and at 19:00 otherwise; other types get the
		// reverse, so type 2 in week 0 is asked at 19:00.
		if (userType == 1 || userType == 3) {
			if (week == 0) {
				time = new LocalTime(12, 0, 0);
			}
			else {
				time = new LocalTime(19, 0, 0);
			}
		}
		else {
			if (week == 0) {
				time = new LocalTime(19, 0, 0);
			}
			else {
				time = new LocalTime(12, 0, 0);
			}
		}

		List<LocalDateTime> result = new ArrayList<>();
		LocalDate day = startDay;
		for (int i=0; i<7; i++) {
			result.add(day.toLocalDateTime(time));
			day = day.plusDays(1);
		}
		return result;
	}

	@Override
	public String getQuestionnaireId() {
		return "feeling";
	}
}
