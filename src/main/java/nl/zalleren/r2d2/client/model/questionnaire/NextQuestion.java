package nl.zalleren.r2d2.client.model.questionnaire;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.utils.expressions.StringExpression;

import java.util.Map;

/**
 * Routing after an answer: end the questionnaire (none), go to a question, or start another
 * questionnaire. The target ID is a string expression that is resolved against the variables
 * (answers by question ID and condition variables), so it may depend on them.
 */
public class NextQuestion {
	private boolean none = false;
	private String questionId = null;
	private String questionnaireId = null;

	public static NextQuestion none() {
		NextQuestion result = new NextQuestion();
		result.none = true;
		return result;
	}

	public static NextQuestion question(String questionId) {
		NextQuestion result = new NextQuestion();
		result.questionId = questionId;
		return result;
	}

	public static NextQuestion questionnaire(String questionnaireId) {
		NextQuestion result = new NextQuestion();
		result.questionnaireId = questionnaireId;
		return result;
	}

	public boolean isNone() {
		return none;
	}

	public boolean isQuestionnaire() {
		return !none && questionnaireId != null;
	}

	public String getNextQuestionId(Map<String,Object> variables) {
		return resolve(questionId, variables);
	}

	public String getNextQuestionnaireId(Map<String,Object> variables) {
		return resolve(questionnaireId, variables);
	}

	private String resolve(String id, Map<String,Object> variables) {
		if (id == null)
			return null;
		try {
			return new StringExpression(id).evaluate(variables).toString()
					.trim();
		} catch (ParseException | EvaluationException ex) {
			throw new RuntimeException("Can't resolve next question \"" + id +
					"\": " + ex.getMessage(), ex);
		}
	}
}
