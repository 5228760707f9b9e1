package nl.zalleren.r2d2.client.model.questionnaire;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;
import eu.woolplatform.utils.xml.SimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A questionnaire, read from the asset "project/&lt;project&gt;/questionnaires/&lt;id&gt;.xml" (the
 * ID is the file name). Format:
 *
 * <pre>
 * &lt;questionnaire start="mood"&gt;           &lt;!-- "start" optional: default first question --&gt;
 *   &lt;multipleChoice id="mood" next="sleep"&gt;  &lt;!-- "next" optional: default next in file --&gt;
 *     &lt;title&gt;Daily check&lt;/title&gt;           &lt;!-- optional --&gt;
 *     &lt;question&gt;How do you feel?&lt;/question&gt;
 *     &lt;variable name="part" value="1"/&gt;     &lt;!-- optional condition variables --&gt;
 *     &lt;answer value="good"&gt;Good&lt;/answer&gt;
 *     &lt;answer value="bad" next="why"&gt;Bad&lt;/answer&gt;
 *     &lt;answer value="none" endQuestionnaire="true"&gt;None&lt;/answer&gt;  &lt;!-- or nextQuestionnaire="id" --&gt;
 *   &lt;/multipleChoice&gt;
 *   &lt;emoji id="face" options="5"&gt;&lt;question&gt;...&lt;/question&gt;
 *     &lt;extraAnswer value="na"&gt;Rather not say&lt;/extraAnswer&gt;&lt;/emoji&gt;
 *   &lt;likert id="sleep" start="1" end="5"&gt;&lt;question&gt;...&lt;/question&gt;
 *     &lt;label value="1"&gt;Bad&lt;/label&gt;&lt;label value="5"&gt;Good&lt;/label&gt;&lt;/likert&gt;
 *   &lt;vas id="pain" start="0" end="10" step="1" snap="true" showNumbers="true"&gt;
 *     &lt;question&gt;...&lt;/question&gt;&lt;label value="0"&gt;None&lt;/label&gt;&lt;/vas&gt;
 *   &lt;setSelection id="acts" allowAddCustom="true"&gt;&lt;question&gt;...&lt;/question&gt;
 *     &lt;option value="walk"&gt;Walking&lt;/option&gt;&lt;/setSelection&gt;
 *   &lt;freeText id="why" long="true"&gt;&lt;question&gt;...&lt;/question&gt;&lt;/freeText&gt;
 *   &lt;fixedText id="thanks" endQuestionnaire="true"&gt;&lt;text&gt;Thank you!&lt;/text&gt;&lt;/fixedText&gt;
 * &lt;/questionnaire&gt;
 * </pre>
 *
 * Texts may contain string resource references that the app resolves. Boolean attributes are
 * "true" or "false" and default to false. The "next" and "nextQuestionnaire" of an answer are
 * string expressions: they may refer to condition variables, e.g. next="$followUp" with
 * &lt;variable name="followUp" value="why"/&gt;.
 */
public class Questionnaire {
	private String id = null;
	private String startQuestionId = null;
	private List<Question> questions = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	public void addQuestion(Question question) {
		questions.add(question);
	}

	public void setStartQuestionId(String startQuestionId) {
		this.startQuestionId = startQuestionId;
	}

	/**
	 * Returns the ID of the first question, or null if the questionnaire has no questions.
	 *
	 * @return the start question ID or null
	 */
	public String findStartQuestionId() {
		if (startQuestionId != null)
			return startQuestionId;
		if (questions.isEmpty())
			return null;
		return questions.get(0).getId();
	}

	/**
	 * Finds the question with the specified ID. It returns null if the ID is null (the
	 * questionnaire was completed) or if no such question exists.
	 *
	 * @param currentQuestionId the current question ID or null
	 * @param answers the answers so far
	 * @return the question or null
	 */
	public Question findCurrentQuestion(String currentQuestionId,
			Map<String,QuestionData> answers) {
		if (currentQuestionId == null)
			return null;
		return findQuestion(currentQuestionId);
	}

	private Question findQuestion(String questionId) {
		for (Question question : questions) {
			if (question.getId().equals(questionId))
				return question;
		}
		return null;
	}

	/**
	 * Returns the ID of the question that follows the current question of the specified data by
	 * default: the "next" of the current question, or else the next question in the file. It
	 * returns null if the questionnaire ends.
	 *
	 * @param data the questionnaire data
	 * @param answerData the data of the answer to the current question
	 * @return the next question ID or null
	 */
	public String findDefaultNextQuestionId(QuestionnaireData data,
			Map<String,?> answerData) {
		Question current = findCurrentQuestion(data.getCurrentQuestionId(),
				data.getAnswerMap());
		if (current == null || current.isEnd())
			return null;
		if (current.getDefaultNext() != null) {
			return findNextQuestionId(current.getDefaultNext(), data,
					answerData);
		}
		int index = questions.indexOf(current);
		if (index + 1 >= questions.size())
			return null;
		return questions.get(index + 1).getId();
	}

	/**
	 * Returns the ID of the specified target question if it exists, or null (end of the
	 * questionnaire) if the target is empty or unknown.
	 *
	 * @param targetQuestionId the target question ID
	 * @param data the questionnaire data
	 * @param answerData the data of the answer to the current question
	 * @return the next question ID or null
	 */
	public String findNextQuestionId(String targetQuestionId,
			QuestionnaireData data, Map<String,?> answerData) {
		if (targetQuestionId == null || targetQuestionId.isEmpty())
			return null;
		Question target = findQuestion(targetQuestionId);
		return target == null ? null : target.getId();
	}

	public static SimpleSAXHandler<Questionnaire> getXMLHandler() {
		return new XMLHandler();
	}

	private static class XMLHandler extends
			AbstractSimpleSAXHandler<Questionnaire> {
		private Questionnaire result = new Questionnaire();
		private int rootLevel = -1;
		private Question question = null;
		private Object item = null;
		private StringBuilder text = null;

		@Override
		public void startElement(String name, Attributes atts,
				List<String> parents) throws ParseException {
			if (rootLevel == -1)
				rootLevel = parents.size();
			int level = parents.size() - rootLevel;
			if (level == 0) {
				if (!name.equals("questionnaire")) {
					throw new ParseException(
							"Expected element \"questionnaire\", found: " + name);
				}
				result.setStartQuestionId(emptyToNull(atts.getValue("start")));
			} else if (level == 1) {
				question = startQuestion(name, atts);
			} else if (level == 2) {
				startQuestionChild(name, atts);
			} else {
				throw new ParseException("Unexpected element: " + name);
			}
		}

		private Question startQuestion(String name, Attributes atts)
				throws ParseException {
			Question q;
			switch (name) {
			case "multipleChoice":
				q = new MultipleChoiceQuestion();
				break;
			case "emoji":
				EmojiQuestion emoji = new EmojiQuestion();
				emoji.setOptionCount(readIntAttribute(atts, "options"));
				q = emoji;
				break;
			case "likert":
				LikertQuestion likert = new LikertQuestion();
				likert.setStartValue(readIntAttribute(atts, "start"));
				likert.setEndValue(readIntAttribute(atts, "end"));
				q = likert;
				break;
			case "vas":
				VASQuestion vas = new VASQuestion();
				vas.setStartValue(readFloat(atts, "start"));
				vas.setEndValue(readFloat(atts, "end"));
				vas.setStep(readFloat(atts, "step"));
				vas.setSnap(readBoolean(atts, "snap"));
				vas.setShowNumbers(readBoolean(atts, "showNumbers"));
				q = vas;
				break;
			case "setSelection":
				SetSelectionQuestion set = new SetSelectionQuestion();
				set.setAllowAddCustom(readBoolean(atts, "allowAddCustom"));
				q = set;
				break;
			case "freeText":
				FreeTextQuestion free = new FreeTextQuestion();
				free.setLong(readBoolean(atts, "long"));
				q = free;
				break;
			case "fixedText":
				q = new FixedTextQuestion();
				break;
			default:
				throw new ParseException("Unknown question type: " + name);
			}
			q.setId(readAttribute(atts, "id", 1, null));
			if (result.findQuestion(q.getId()) != null) {
				throw new ParseException("Duplicate question ID: " +
						q.getId());
			}
			q.setDefaultNext(emptyToNull(atts.getValue("next")));
			q.setEnd(readBoolean(atts, "endQuestionnaire"));
			return q;
		}

		private void startQuestionChild(String name, Attributes atts)
				throws ParseException {
			item = null;
			text = new StringBuilder();
			switch (name) {
			case "title":
			case "question":
				return;
			case "text":
				if (question instanceof FixedTextQuestion)
					return;
				break;
			case "variable":
				question.addVariable(readAttribute(atts, "name"),
						readAttribute(atts, "value"));
				return;
			case "answer":
				if (question instanceof MultipleChoiceQuestion) {
					item = readAnswer(atts);
					return;
				}
				break;
			case "extraAnswer":
				if (question instanceof EmojiQuestion) {
					item = readAnswer(atts);
					return;
				}
				break;
			case "label":
				if (question instanceof LikertQuestion ||
						question instanceof VASQuestion) {
					item = new ScaleLabel(readFloat(atts, "value"), null);
					return;
				}
				break;
			case "option":
				if (question instanceof SetSelectionQuestion) {
					SetSelectionOption option = new SetSelectionOption();
					option.setValue(readAttribute(atts, "value"));
					item = option;
					return;
				}
				break;
			}
			throw new ParseException("Unexpected element in question \"" +
					question.getId() + "\": " + name);
		}

		private MultipleChoiceAnswer readAnswer(Attributes atts)
				throws ParseException {
			MultipleChoiceAnswer answer = new MultipleChoiceAnswer();
			answer.setValue(readAttribute(atts, "value"));
			String next = emptyToNull(atts.getValue("next"));
			String nextQn = emptyToNull(atts.getValue("nextQuestionnaire"));
			if (readBoolean(atts, "endQuestionnaire"))
				answer.setNextQuestion(NextQuestion.none());
			else if (next != null)
				answer.setNextQuestion(NextQuestion.question(next));
			else if (nextQn != null)
				answer.setNextQuestion(NextQuestion.questionnaire(nextQn));
			return answer;
		}

		@Override
		public void endElement(String name, List<String> parents)
				throws ParseException {
			int level = parents.size() - rootLevel;
			if (level == 1) {
				if (question.getQuestion() == null &&
						!(question instanceof FixedTextQuestion)) {
					throw new ParseException("Question \"" + question.getId() +
							"\" has no element \"question\"");
				}
				result.addQuestion(question);
				question = null;
			} else if (level == 2) {
				endQuestionChild(name, text.toString().trim());
				text = null;
				item = null;
			}
		}

		private void endQuestionChild(String name, String value) {
			switch (name) {
			case "title":
				question.setTitle(value);
				break;
			case "question":
				question.setQuestion(value);
				break;
			case "text":
				((FixedTextQuestion)question).setText(value);
				break;
			case "answer":
				((MultipleChoiceAnswer)item).setText(value);
				((MultipleChoiceQuestion)question).addAnswer(
						(MultipleChoiceAnswer)item);
				break;
			case "extraAnswer":
				((MultipleChoiceAnswer)item).setText(value);
				((EmojiQuestion)question).addExtraAnswer(
						(MultipleChoiceAnswer)item);
				break;
			case "label":
				((ScaleLabel)item).setText(value);
				if (question instanceof LikertQuestion)
					((LikertQuestion)question).addLabel((ScaleLabel)item);
				else
					((VASQuestion)question).addLabel((ScaleLabel)item);
				break;
			case "option":
				((SetSelectionOption)item).setText(value);
				((SetSelectionQuestion)question).addOption(
						(SetSelectionOption)item);
				break;
			}
		}

		@Override
		public void characters(String ch, List<String> path)
				throws ParseException {
			if (text != null && path.size() - rootLevel == 3) {
				text.append(ch);
			} else if (ch.trim().length() > 0) {
				throw new ParseException("Unexpected text content: " +
						ch.trim());
			}
		}

		@Override
		public Questionnaire getObject() {
			return result;
		}

		private static String emptyToNull(String s) {
			if (s == null || s.trim().isEmpty())
				return null;
			return s.trim();
		}

		private boolean readBoolean(Attributes atts, String name)
				throws ParseException {
			String value = emptyToNull(atts.getValue(name));
			if (value == null || value.equalsIgnoreCase("false"))
				return false;
			if (value.equalsIgnoreCase("true"))
				return true;
			throw new ParseException("Invalid value of attribute \"" + name +
					"\": " + value);
		}

		private float readFloat(Attributes atts, String name)
				throws ParseException {
			String value = readAttribute(atts, name);
			try {
				return Float.parseFloat(value.trim());
			} catch (NumberFormatException ex) {
				throw new ParseException("Invalid value of attribute \"" +
						name + "\": " + value);
			}
		}
	}
}
