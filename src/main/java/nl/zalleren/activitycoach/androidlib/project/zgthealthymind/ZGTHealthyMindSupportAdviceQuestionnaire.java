package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTHealthyMindSupportAdviceQuestionnaire implements
		ZGTHealthyMindQuestionnaireSpec {
	@Override
	public List<LocalDateTime> getQuestionnaireTimes(int dayGroup, LocalDate day,
			int studyId) {
		LocalTime time;
		// Day groups 1 and 2 get 10:00 for study 0 and 18:00 for any other study ID; every other
		// day group gets the reverse.
		if (dayGroup == 1 || dayGroup == 2) {
			if (studyId == 0) time = new LocalTime(10, 0, 0);
			else time = new LocalTime(18, 0, 0);
		} else {
			if (studyId == 0) time = new LocalTime(18, 0, 0);
			else time = new LocalTime(10, 0, 0);
		}

		List<LocalDateTime> list = new ArrayList<>();
		// A single instance, four days after the given day.
		list.add(day.plusDays(4).toLocalDateTime(time));
		return list;
	}

	@Override
	public String getQuestionnaireId() {
		return "support_advice";
	}
}
