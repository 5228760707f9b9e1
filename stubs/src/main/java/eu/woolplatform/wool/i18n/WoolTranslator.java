/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * translation of a dialogue with a translation file. */
package eu.woolplatform.wool.i18n;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.WoolNodeBody;
import eu.woolplatform.wool.model.WoolNodeHeader;
import eu.woolplatform.wool.model.WoolReply;
import eu.woolplatform.wool.model.WoolVariableString;
import eu.woolplatform.wool.model.command.WoolActionCommand;
import eu.woolplatform.wool.model.command.WoolCommand;
import eu.woolplatform.wool.model.command.WoolIfCommand;
import eu.woolplatform.wool.model.command.WoolRandomCommand;
import eu.woolplatform.wool.parser.WoolFileDescription;
import eu.woolplatform.wool.parser.WoolParseException;
import eu.woolplatform.wool.parser.WoolParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Translates a dialogue with the content of a translation file (.json): a JSON object that
 * maps source texts to translations, where a translation is a string or an object with a
 * string per gender ("male", "female"). A source text is a text run of the dialogue between
 * commands and replies (also in reply texts and in action parameters), trimmed and with each
 * run of white space as one space. The gender of the translation context selects the
 * translation; without a gender (or without a translation for it) the first one is taken.
 * Texts without a translation stay as they are.
 */
public class WoolTranslator {
	private final Map<String,String> translations = new LinkedHashMap<>();

	/**
	 * @param context the translation context (may be null)
	 * @param translations the content of a translation file as returned by
	 * readTranslations()
	 */
	public WoolTranslator(WoolTranslationContext context, Map<String,?> translations) {
		String gender = null;
		if (context != null && context.getUserGender() != null)
			gender = context.getUserGender().name().toLowerCase();
		for (Map.Entry<String,?> entry : translations.entrySet()) {
			String text = selectTranslation(entry.getValue(), gender);
			if (text != null)
				this.translations.put(normalizeKey(entry.getKey()), text);
		}
	}

	/**
	 * Reads a translation file and checks the syntax of the translations. The caller closes
	 * the reader.
	 *
	 * @throws WoolParseException if the file is not a valid translation file
	 * @throws IOException if the file cannot be read
	 */
	public static Map<String,Object> readTranslations(WoolFileDescription file,
			Reader reader) throws WoolParseException, IOException {
		Map<String,Object> result;
		try {
			result = new ObjectMapper().readValue(reader,
					new TypeReference<LinkedHashMap<String,Object>>() {});
		} catch (JsonProcessingException ex) {
			JsonLocation loc = ex.getLocation();
			throw new WoolParseException(file.toString(),
					loc == null ? 0 : loc.getLineNr(), ex.getOriginalMessage());
		}
		if (result == null)
			throw new WoolParseException(file.toString(), 0, "Empty translation file");
		for (Map.Entry<String,Object> entry : result.entrySet()) {
			Object value = entry.getValue();
			List<Object> texts = new ArrayList<>();
			if (value instanceof Map)
				texts.addAll(((Map<?,?>)value).values());
			else
				texts.add(value);
			for (Object text : texts) {
				if (!(text instanceof String)) {
					throw new WoolParseException(file.toString(), 0,
							"Translation of \"" + entry.getKey() + "\" must be a " +
							"string or an object {\"male\": \"...\", " +
							"\"female\": \"...\"}");
				}
				try {
					WoolParser.parseText((String)text);
				} catch (ParseException ex) {
					throw new WoolParseException(file.toString(), 0,
							"Translation of \"" + entry.getKey() + "\": " +
							ex.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Returns a translated copy of the dialogue.
	 */
	public WoolDialogue translate(WoolDialogue dialogue) {
		WoolDialogue result = new WoolDialogue(dialogue.getDialogueName());
		for (WoolNode node : dialogue.getNodes()) {
			result.addNode(new WoolNode(new WoolNodeHeader(node.getHeader()),
					translateBody(node.getBody())));
		}
		return result;
	}

	private static String selectTranslation(Object value, String gender) {
		if (value instanceof String)
			return (String)value;
		if (!(value instanceof Map))
			return null;
		Map<?,?> map = (Map<?,?>)value;
		Object text = gender == null ? null : map.get(gender);
		if (text == null && !map.isEmpty())
			text = map.values().iterator().next();
		return text instanceof String ? (String)text : null;
	}

	private static String normalizeKey(String text) {
		return text.replaceAll("\\s+", " ").trim();
	}

	private WoolNodeBody translateBody(WoolNodeBody body) {
		WoolNodeBody result = new WoolNodeBody();
		for (WoolNodeBody.Segment segment : body.getSegments()) {
			if (segment instanceof WoolNodeBody.TextSegment) {
				result.addSegment(new WoolNodeBody.TextSegment(translateText(
						((WoolNodeBody.TextSegment)segment).getText())));
			} else {
				result.addSegment(new WoolNodeBody.CommandSegment(translateCommand(
						((WoolNodeBody.CommandSegment)segment).getCommand())));
			}
		}
		for (WoolReply reply : body.getReplies()) {
			List<WoolCommand> commands = new ArrayList<>();
			for (WoolCommand command : reply.getCommands()) {
				commands.add(translateCommand(command));
			}
			result.addReply(new WoolReply(reply.getReplyId(),
					reply.getStatement() == null ? null :
					translateBody(reply.getStatement()), reply.getNodePointer(),
					commands));
		}
		return result;
	}

	private WoolCommand translateCommand(WoolCommand command) {
		if (command instanceof WoolIfCommand) {
			WoolIfCommand ifCommand = (WoolIfCommand)command;
			WoolIfCommand result = new WoolIfCommand();
			for (WoolIfCommand.Clause clause : ifCommand.getIfClauses()) {
				result.addIfClause(new WoolIfCommand.Clause(clause.getExpression(),
						translateBody(clause.getStatement())));
			}
			if (ifCommand.getElseClause() != null)
				result.setElseClause(translateBody(ifCommand.getElseClause()));
			return result;
		} else if (command instanceof WoolRandomCommand) {
			WoolRandomCommand result = new WoolRandomCommand();
			for (WoolRandomCommand.Clause clause :
					((WoolRandomCommand)command).getClauses()) {
				result.addClause(new WoolRandomCommand.Clause(translateBody(
						clause.getStatement())));
			}
			return result;
		} else if (command instanceof WoolActionCommand) {
			WoolActionCommand action = (WoolActionCommand)command;
			Map<String,WoolVariableString> params = new LinkedHashMap<>();
			for (Map.Entry<String,WoolVariableString> param :
					action.getParameters().entrySet()) {
				params.put(param.getKey(), translateText(param.getValue()));
			}
			return new WoolActionCommand(action.getType(), action.getValue(), params);
		}
		return command;
	}

	/**
	 * Translates a text; white space at the start and end of the source is kept (as one
	 * space).
	 */
	private WoolVariableString translateText(WoolVariableString text) {
		String source = text.getSource();
		String translation = translations.get(normalizeKey(source));
		if (translation == null || normalizeKey(source).isEmpty())
			return text;
		String lead = source.matches("(?s)^\\s.*") ? " " : "";
		String trail = source.matches("(?s).*\\s$") ? " " : "";
		try {
			return WoolParser.parseText(lead + translation + trail);
		} catch (ParseException ex) {
			// checked by readTranslations()
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}
}
