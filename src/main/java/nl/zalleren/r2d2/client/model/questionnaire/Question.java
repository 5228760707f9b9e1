package nl.zalleren.r2d2.client.model.questionnaire;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of the questions of a questionnaire (see {@link Questionnaire} for the XML format).
 * Every question has an ID, an optional title and the question text. The attribute "next" sets the
 * question that follows by default; endQuestionnaire="true" ends the questionnaire after this
 * question. Child elements &lt;variable name="..." value="..."/&gt; define condition variables
 * that are available when strings and the next question are resolved.
 */
public abstract class Question {
	private String id;
	private String title = null;
	private String question = null;
	private String defaultNext = null;
	private boolean end = false;
	private Map<String,Object> variables = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	/**
	 * Returns the ID of the question that follows this question by default, or null if it is not
	 * set (then the next question in the file follows).
	 *
	 * @return the default next question ID or null
	 */
	public String getDefaultNext() {
		return defaultNext;
	}

	public void setDefaultNext(String defaultNext) {
		this.defaultNext = defaultNext;
	}

	/**
	 * Returns true if the questionnaire ends after this question by default.
	 *
	 * @return true if the questionnaire ends after this question
	 */
	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public Map<String,Object> getVariables() {
		return variables;
	}

	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	/**
	 * Returns the ID under which the answer to this question is stored, given the answers that
	 * were stored so far.
	 *
	 * @param answers the answers so far by stored ID
	 * @return the data ID
	 */
	public String getCurrentDataId(Map<String,QuestionData> answers) {
		return id;
	}

	/**
	 * Returns the variables of this question that can be used in conditions and strings, in
	 * addition to the answers.
	 *
	 * @param data the questionnaire data
	 * @return the condition variables
	 */
	public Map<String,Object> getConditionVariables(QuestionnaireData data) {
		return new LinkedHashMap<>(variables);
	}
}
