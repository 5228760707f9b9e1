package nl.zalleren.r2d2.client.model.questionnaire;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.xml.SimpleSAXParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.xml.sax.InputSource;

/**
 * The data of a questionnaire notification (AppNotification.getData()). This is either the plain
 * questionnaire ID, or a JSON object:
 *
 * <pre>
 * {
 *   "questionnaireId": "daily",
 *   "questionnaire": "&lt;questionnaire&gt;...&lt;/questionnaire&gt;",  // optional, XML text
 *   "strings": { "en": { "key": "text" }, "nl": { ... } }        // optional
 * }
 * </pre>
 *
 * An embedded questionnaire gets the questionnaire ID.
 */
public class QuestionnaireNotificationData {
	private String questionnaireId;
	private Questionnaire questionnaire = null;
	private Map<String,Map<String,String>> stringMaps = new LinkedHashMap<>();

	public String getQuestionnaireId() {
		return questionnaireId;
	}

	/**
	 * Returns the questionnaire embedded in the notification, or null.
	 *
	 * @return the embedded questionnaire or null
	 */
	public Questionnaire getQuestionnaire() {
		return questionnaire;
	}

	/**
	 * Returns the string maps by language. This is an empty map if the notification has no
	 * strings.
	 *
	 * @return the string maps by language
	 */
	public Map<String,Map<String,String>> getStringMaps() {
		return stringMaps;
	}

	public static QuestionnaireNotificationData readData(
			AppNotification notification) throws ParseException {
		String data = notification.getData();
		if (data == null || data.trim().isEmpty())
			throw new ParseException("Questionnaire notification has no data");
		data = data.trim();
		QuestionnaireNotificationData result =
				new QuestionnaireNotificationData();
		if (!data.startsWith("{")) {
			result.questionnaireId = data;
			return result;
		}
		Map<?,?> map = JsonMapper.parse(data, Map.class);
		Object id = map.get("questionnaireId");
		if (!(id instanceof String) || ((String)id).isEmpty()) {
			throw new ParseException(
					"Missing \"questionnaireId\" in questionnaire notification data");
		}
		result.questionnaireId = (String)id;
		Object xml = map.get("questionnaire");
		if (xml != null) {
			if (!(xml instanceof String)) {
				throw new ParseException(
						"Value of \"questionnaire\" is not a string");
			}
			SimpleSAXParser<Questionnaire> parser = new SimpleSAXParser<>(
					Questionnaire.getXMLHandler());
			try {
				result.questionnaire = parser.parse(new InputSource(
						new StringReader((String)xml)));
			} catch (IOException ex) {
				throw new ParseException("Can't read embedded questionnaire: " +
						ex.getMessage(), ex);
			}
			result.questionnaire.setId(result.questionnaireId);
		}
		Object strings = map.get("strings");
		if (strings != null) {
			if (!(strings instanceof Map)) {
				throw new ParseException("Value of \"strings\" is not an object");
			}
			for (Map.Entry<?,?> langEntry : ((Map<?,?>)strings).entrySet()) {
				if (!(langEntry.getValue() instanceof Map)) {
					throw new ParseException("Strings of language \"" +
							langEntry.getKey() + "\" are not an object");
				}
				Map<String,String> langMap = new LinkedHashMap<>();
				for (Map.Entry<?,?> entry :
						((Map<?,?>)langEntry.getValue()).entrySet()) {
					langMap.put(entry.getKey().toString(),
							entry.getValue() == null ? null :
							entry.getValue().toString());
				}
				result.stringMaps.put(langEntry.getKey().toString(), langMap);
			}
		}
		return result;
	}
}
