package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Contains details about when an instance of a questionnaire should be
 * completed.
 */
public interface ZGTHealthyMindQuestionnaireSpec {
	public String getQuestionnaireId();
	/**
	 * Returns the times at which this questionnaire should be completed for a participant whose
	 * day is in dayGroup, counted from the given day.
	 */
	public List<LocalDateTime> getQuestionnaireTimes(int dayGroup,
			LocalDate day, int studyId);
}
