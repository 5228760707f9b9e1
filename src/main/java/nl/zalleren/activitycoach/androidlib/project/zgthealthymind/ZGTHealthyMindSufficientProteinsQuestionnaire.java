package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTHealthyMindSufficientProteinsQuestionnaire implements
		ZGTHealthyMindQuestionnaireSpec {
	@Override
	public List<LocalDateTime> getQuestionnaireTimes(int dayGroup, LocalDate day,
			int studyId) {
		LocalTime time;
		// Day groups 1 and 2 get 21:00 for study 0 and 22:00 for any other study ID; every other
		// day group gets the reverse.
		if (dayGroup == 1 || dayGroup == 2) {
			if (studyId == 0) time = new LocalTime(21, 0, 0);
			else time = new LocalTime(22, 0, 0);
		} else {
			if (studyId == 0) time = new LocalTime(22, 0, 0);
			else time = new LocalTime(21, 0, 0);
		}

		List<LocalDateTime> list = new ArrayList<>();
		// Three fixed offsets from the given day: starting on a Monday gives Tuesday, Thursday and
		// Sunday, all at the same time.
		list.add(day.plusDays(1).toLocalDateTime(time));
		list.add(day.plusDays(3).toLocalDateTime(time));
		list.add(day.plusDays(6).toLocalDateTime(time));
		return list;
	}

	@Override
	public String getQuestionnaireId() {
		return "sufficient_proteins";
	}
}
