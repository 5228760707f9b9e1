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
	 * Returns the times at which this questionnaire should be completed for a participant of
	 * userType, in the week that starts on startDay; week is the parity (0 or 1) of that week.
	 */
	public List<LocalDateTime> getQuestionnaireTimes(int userType,
			LocalDate startDay, int week);
}
