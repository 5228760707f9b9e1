package nl.zalleren.r2d2.client.model.questionnaire;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Progress and answers of one scheduled run of a questionnaire (table "questionnaire_data").
 * The current question ID is null when the questionnaire was completed.
 *
 * <p>The answers are stored as a JSON array in the column "answers". {@link #getAnswerList()}
 * returns a live list that is parsed from that column and that writes every change back to it,
 * so the column is always up to date for the database, even when the column is written or
 * copied directly.</p>
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class QuestionnaireData extends UTCSample {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private String questionnaireId;
	@DatabaseField(value=DatabaseType.DATETIME, index=true)
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	@JsonDeserialize(using=LocalDateTimeDeserializer.class)
	private LocalDateTime scheduledTime;
	@DatabaseField(value=DatabaseType.STRING)
	private String currentQuestionId;
	@JsonIgnore
	@DatabaseField(value=DatabaseType.TEXT_MB4, json=true)
	private String answers = "[]";

	/**
	 * Cached answer list and the value of "answers" that it was parsed from.
	 */
	@JsonIgnore
	private AnswerList answerList = null;
	@JsonIgnore
	private String answerListSource = null;

	public QuestionnaireData() {
	}

	public QuestionnaireData(String user, DateTime time) {
		super(user, time);
	}

	public String getQuestionnaireId() {
		return questionnaireId;
	}

	public void setQuestionnaireId(String questionnaireId) {
		this.questionnaireId = questionnaireId;
	}

	public LocalDateTime getScheduledTime() {
		return scheduledTime;
	}

	public void setScheduledTime(LocalDateTime scheduledTime) {
		this.scheduledTime = scheduledTime;
	}

	public String getCurrentQuestionId() {
		return currentQuestionId;
	}

	public void setCurrentQuestionId(String currentQuestionId) {
		this.currentQuestionId = currentQuestionId;
	}

	/**
	 * Returns the answers as JSON text.
	 *
	 * @return the answers as JSON text
	 */
	@JsonIgnore
	public String getAnswers() {
		return answers;
	}

	/**
	 * Sets the answers as JSON text.
	 *
	 * @param answers the answers as JSON text
	 * @throws ParseException if the JSON text is invalid
	 */
	@JsonIgnore
	public void setAnswers(String answers) throws ParseException {
		parseAnswers(answers);
		this.answers = answers;
	}

	/**
	 * Returns the live answer list. Changes to the list are written to the answers column.
	 *
	 * @return the answer list
	 */
	@JsonProperty("answers")
	public List<QuestionData> getAnswerList() {
		if (answerList == null || answerListSource == null ||
				!answerListSource.equals(answers)) {
			try {
				answerList = new AnswerList(parseAnswers(answers));
			} catch (ParseException ex) {
				throw new RuntimeException("Invalid answers in questionnaire data: " +
						ex.getMessage(), ex);
			}
			answerListSource = answers;
		}
		return answerList;
	}

	@JsonProperty("answers")
	public void setAnswerList(List<QuestionData> answerList) {
		this.answerList = new AnswerList(answerList == null ?
				new ArrayList<>() : answerList);
		writeAnswers();
	}

	private static List<QuestionData> parseAnswers(String answers)
			throws ParseException {
		if (answers == null || answers.trim().isEmpty())
			return new ArrayList<>();
		return JsonMapper.parse(answers,
				new TypeReference<List<QuestionData>>() {});
	}

	private void writeAnswers() {
		answers = JsonMapper.generate(new ArrayList<>(answerList));
		answerListSource = answers;
	}

	/**
	 * Returns the answers by question ID.
	 *
	 * @return the answers by question ID
	 */
	@JsonIgnore
	public Map<String,QuestionData> getAnswerMap() {
		Map<String,QuestionData> result = new LinkedHashMap<>();
		for (QuestionData answer : getAnswerList()) {
			result.put(answer.getQuestionId(), answer);
		}
		return result;
	}

	/**
	 * Finds the answer to the specified question, or returns null if it was not answered.
	 *
	 * @param questionId the question ID (as stored in the answer)
	 * @return the answer or null
	 */
	public QuestionData findAnswer(String questionId) {
		for (QuestionData answer : getAnswerList()) {
			if (answer.getQuestionId().equals(questionId))
				return answer;
		}
		return null;
	}

	/**
	 * Answer list that writes every change to the answers column.
	 */
	private class AnswerList extends ArrayList<QuestionData> {
		private static final long serialVersionUID = 1L;

		private AnswerList(Collection<QuestionData> answers) {
			super(answers);
		}

		@Override
		public boolean add(QuestionData answer) {
			boolean result = super.add(answer);
			writeAnswers();
			return result;
		}

		@Override
		public void add(int index, QuestionData answer) {
			super.add(index, answer);
			writeAnswers();
		}

		@Override
		public boolean addAll(Collection<? extends QuestionData> answers) {
			boolean result = super.addAll(answers);
			writeAnswers();
			return result;
		}

		@Override
		public boolean addAll(int index,
				Collection<? extends QuestionData> answers) {
			boolean result = super.addAll(index, answers);
			writeAnswers();
			return result;
		}

		@Override
		public QuestionData set(int index, QuestionData answer) {
			QuestionData result = super.set(index, answer);
			writeAnswers();
			return result;
		}

		@Override
		public QuestionData remove(int index) {
			QuestionData result = super.remove(index);
			writeAnswers();
			return result;
		}

		@Override
		public boolean remove(Object answer) {
			boolean result = super.remove(answer);
			writeAnswers();
			return result;
		}

		@Override
		public void clear() {
			super.clear();
			writeAnswers();
		}
	}
}
