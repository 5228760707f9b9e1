/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * parser of the dialogue files (.wool). */
package eu.woolplatform.wool.parser;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.expressions.Expression;
import eu.woolplatform.utils.expressions.ExpressionParser;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.WoolNodeBody;
import eu.woolplatform.wool.model.WoolNodeHeader;
import eu.woolplatform.wool.model.WoolReply;
import eu.woolplatform.wool.model.WoolVariableString;
import eu.woolplatform.wool.model.command.WoolActionCommand;
import eu.woolplatform.wool.model.command.WoolCommand;
import eu.woolplatform.wool.model.command.WoolIfCommand;
import eu.woolplatform.wool.model.command.WoolInputCommand;
import eu.woolplatform.wool.model.command.WoolRandomCommand;
import eu.woolplatform.wool.model.command.WoolSetCommand;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointer;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointerExternal;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointerInternal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Dialogue file syntax (.wool, UTF-8)
 * ===================================
 * One file is one dialogue; its name is the file path below the language folder without
 * ".wool" (e.g. "coaching/intro"). A translation file "<language>/<same path>.json" holds a
 * JSON object that maps the source texts of the dialogue (each text run between commands or
 * replies, trimmed and with each run of white space as one space, as written in the .wool
 * file of the same path in another language folder) to a
 * translated text in the same text syntax, or to {"male": "...", "female": "..."}.
 *
 * The file is a list of nodes. A node is: header lines "key: value", a line "---", the body
 * lines, and a line "===".
 *   title: Id      required; letters, digits and '_'; unique in the file; "End" is reserved.
 *                  The node with title "Start" is where the dialogue starts (required).
 *   speaker: Name  required; the agent name that is shown and logged.
 *   Other header keys are allowed and ignored. Blank lines are ignored; a line whose first
 *   non-blank characters are "//" is a comment (also in the body).
 * The body is free text mixed with commands <<...>> and replies [[...]]; a command or reply
 * must stand on one line. Text lines are joined with a space; HTML markup passes through.
 *   $name            inserts the value of a variable (nothing if unset)
 *   ${expression}    inserts the value of an expression
 *   \x               the character x itself, e.g. \$ \< \[ \| \\
 *   <<set $name = expression>>                    assigns a variable
 *   <<if expr>> ... <<elseif expr>> ... <<else>> ... <<endif>>
 *                    conditional text, commands and replies (elseif/else optional)
 *   <<random>> ... <<or>> ... <<endrandom>>       one of the parts, chosen at random
 *   <<action type="generic" value="open_link" url="https://example.org">>
 *                    an action for the app; every attribute other than type and value is a
 *                    string parameter; attribute values may contain $name / ${...}
 *   [[Reply text|Target]]      a reply button; Target is a node title of this file, End
 *                              (ends the dialogue) or "dialogue/name.NodeId" (a node of
 *                              another dialogue: everything before the last '.')
 *   [[|Target]]                a reply without text: a "continue" button
 *   [[Text|Target|<<set $x = 1>><<action type="generic" value="go_home">>]]
 *                              set/action commands done when this reply is chosen
 *   [[I walk <<input type="numeric" variable="$minutes" min="1" max="120">> minutes|Next]]
 *                    an input reply: type "text" or "numeric", the variable that gets the
 *                    (trimmed) input, optional integer min/max (length for text, value for
 *                    numeric); text before/after the input labels the field
 *   A node without replies ends the dialogue.
 * Expressions: numbers (12, -2.5), strings ("a" or 'a'), true, false, null, $name, ( ),
 *   ! or not, * / %, + - (+ joins strings), < <= > >=, == !=, && or and, || or or.
 *   Strings that hold a number compare and add as numbers. An unset variable is null, which
 *   is false in a condition.
 *
 * Example (file dialogues/en/coaching/intro.wool, dialogue "coaching/intro"):
 *
 * title: Start
 * speaker: Olivia
 * ---
 * Hi $userFirstName!
 * <<if $stepsToday >= 10000>>Great job today.<<else>>Shall we go for a walk?<<endif>>
 * [[Yes, let's go|Walk]]
 * [[Not now|End|<<set $walkDeclined = true>>]]
 * ===
 * title: Walk
 * speaker: Olivia
 * ---
 * How many minutes will you walk?
 * [[<<input type="numeric" variable="$walkMinutes" min="1" max="120">> minutes|Thanks]]
 * ===
 * title: Thanks
 * speaker: Olivia
 * ---
 * Enjoy your ${$walkMinutes} minutes!
 * <<action type="generic" value="open_link" url="https://example.org/walk">>
 * [[Tell me more|coaching/walking.Start]]
 * [[Bye|End]]
 * ===
 */
public class WoolParser {
	private static final Pattern TITLE_PATTERN = Pattern.compile("[A-Za-z0-9_]+");
	private static final Pattern HEADER_PATTERN = Pattern.compile(
			"([A-Za-z0-9_]+)\\s*:\\s*(.*)");
	private static final Pattern SET_PATTERN = Pattern.compile(
			"\\$([A-Za-z_][A-Za-z0-9_]*)\\s*=(?!=)(.*)", Pattern.DOTALL);
	private static final Pattern ATTR_PATTERN = Pattern.compile(
			"\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern VARIABLE_PATTERN = Pattern.compile(
			"\\$?([A-Za-z_][A-Za-z0-9_]*)");
	private static final Set<String> BLOCK_WORDS = new HashSet<>(Arrays.asList(
			"elseif", "else", "endif", "or", "endrandom"));

	private final String file;
	private final String dialogueName;
	private final Reader reader;

	// state while parsing a node
	private List<Token> tokens;
	private int tokenIndex;
	private int nextReplyId;
	private final List<PendingPointer> internalPointers = new ArrayList<>();

	/**
	 * Creates a parser for a dialogue file. The dialogue name is the file path without
	 * extension.
	 */
	public WoolParser(WoolFileDescription file, Reader reader) {
		this.file = file.toString();
		this.dialogueName = file.getDialogueName();
		this.reader = reader;
	}

	/**
	 * Reads and parses a dialogue file. The caller closes the reader.
	 *
	 * @throws WoolParseException at the first syntax error
	 * @throws IOException if the file cannot be read
	 */
	public static WoolDialogue parse(WoolFileDescription file, Reader reader)
			throws WoolParseException, IOException {
		return new WoolParser(file, reader).readDialogue();
	}

	/**
	 * Reads and parses the dialogue. The caller closes the reader.
	 *
	 * @throws WoolParseException at the first syntax error
	 * @throws IOException if the file cannot be read
	 */
	public WoolDialogue readDialogue() throws WoolParseException, IOException {
		WoolDialogue dialogue = new WoolDialogue(dialogueName);
		Map<String,Integer> nodeLines = new LinkedHashMap<>();
		BufferedReader lineReader = new BufferedReader(reader);
		Map<String,String> header = new LinkedHashMap<>();
		int headerLine = 0;
		List<Token> bodyTokens = null;
		int lineNum = 0;
		String line;
		while ((line = lineReader.readLine()) != null) {
			lineNum++;
			if (lineNum == 1 && line.startsWith("\uFEFF"))
				line = line.substring(1);
			String trimmed = line.trim();
			if (trimmed.startsWith("//"))
				continue;
			if (bodyTokens == null) {
				if (trimmed.isEmpty())
					continue;
				if (headerLine == 0)
					headerLine = lineNum;
				if (trimmed.equals("---")) {
					bodyTokens = new ArrayList<>();
					continue;
				}
				Matcher m = HEADER_PATTERN.matcher(trimmed);
				if (!m.matches()) {
					throw error(lineNum, "Expected a header line \"key: value\" " +
							"or \"---\", found: " + trimmed);
				}
				header.put(m.group(1), m.group(2).trim());
			} else if (trimmed.equals("===")) {
				WoolNode node = createNode(header, headerLine, bodyTokens);
				if (nodeLines.containsKey(node.getTitle())) {
					throw error(headerLine, "Node \"" + node.getTitle() +
							"\" already defined at line " +
							nodeLines.get(node.getTitle()));
				}
				nodeLines.put(node.getTitle(), headerLine);
				dialogue.addNode(node);
				header = new LinkedHashMap<>();
				headerLine = 0;
				bodyTokens = null;
			} else {
				tokenizeLine(trimmed, lineNum, bodyTokens);
			}
		}
		if (bodyTokens != null || headerLine != 0) {
			throw error(lineNum, "Missing \"===\" at the end of the node " +
					"that starts at line " + headerLine);
		}
		if (dialogue.getStartNode() == null) {
			throw error(0, "Missing node with title \"" +
					WoolDialogue.START_NODE_ID + "\"");
		}
		for (PendingPointer pointer : internalPointers) {
			if (!pointer.pointer.isEndOfDialogue() &&
					dialogue.getNodeById(pointer.pointer.getNodeId()) == null) {
				throw error(pointer.line, "Reply goes to unknown node \"" +
						pointer.pointer.getNodeId() + "\"");
			}
		}
		return dialogue;
	}

	/**
	 * Parses a text with $name and ${expression} references and \ escapes, such as the text
	 * of a translation.
	 *
	 * @throws ParseException if an expression is invalid
	 */
	public static WoolVariableString parseText(String text) throws ParseException {
		return new WoolVariableString(text, ExpressionParser.parseTemplate(text,
				true));
	}

	private WoolParseException error(int line, String message) {
		return new WoolParseException(file, line, message);
	}

	private WoolNode createNode(Map<String,String> header, int headerLine,
			List<Token> bodyTokens) throws WoolParseException {
		String title = header.get("title");
		if (title == null || title.isEmpty())
			throw error(headerLine, "Missing \"title\" in node header");
		if (!TITLE_PATTERN.matcher(title).matches()) {
			throw error(headerLine, "Invalid node title \"" + title +
					"\": use letters, digits and '_'");
		}
		if (title.equals(WoolNodePointerInternal.END_NODE_ID)) {
			throw error(headerLine, "Node title \"" + title +
					"\" is reserved for the end of the dialogue");
		}
		String speaker = header.get("speaker");
		if (speaker == null || speaker.isEmpty()) {
			throw error(headerLine, "Missing \"speaker\" in header of node \"" +
					title + "\"");
		}
		WoolNodeHeader nodeHeader = new WoolNodeHeader(title);
		nodeHeader.setSpeaker(speaker);
		tokens = bodyTokens;
		tokenIndex = 0;
		nextReplyId = 1;
		WoolNodeBody body = parseBody(new HashSet<>());
		return new WoolNode(nodeHeader, body);
	}

	/**
	 * Parses tokens into a body until the end of the tokens or a command whose name is in
	 * terminators (that command is not consumed).
	 */
	private WoolNodeBody parseBody(Set<String> terminators)
			throws WoolParseException {
		WoolNodeBody body = new WoolNodeBody();
		while (tokenIndex < tokens.size()) {
			Token token = tokens.get(tokenIndex);
			if (token.type == TokenType.TEXT) {
				body.addSegment(new WoolNodeBody.TextSegment(
						parseText(token, token.content)));
				tokenIndex++;
			} else if (token.type == TokenType.REPLY) {
				body.addReply(parseReply(token));
				tokenIndex++;
			} else {
				String name = commandName(token.content);
				if (terminators.contains(name))
					return body;
				if (BLOCK_WORDS.contains(name))
					throw error(token.line, "Unexpected <<" + name + ">>");
				tokenIndex++;
				body.addSegment(new WoolNodeBody.CommandSegment(
						parseCommand(token, name)));
			}
		}
		return body;
	}

	private WoolCommand parseCommand(Token token, String name)
			throws WoolParseException {
		String args = token.content.trim().substring(name.length()).trim();
		switch (name) {
		case "if":
			return parseIf(token, args);
		case "random":
			return parseRandom(token, args);
		case "set":
			return parseSet(token, args);
		case "action":
			return parseAction(token, args);
		case "input":
			throw error(token.line, "<<input>> is only allowed in the text of a " +
					"reply");
		default:
			throw error(token.line, "Unknown command <<" + name + ">>");
		}
	}

	private WoolIfCommand parseIf(Token token, String args)
			throws WoolParseException {
		WoolIfCommand command = new WoolIfCommand();
		Set<String> terminators = new HashSet<>(Arrays.asList("elseif", "else",
				"endif"));
		Expression condition = parseExpression(token, args);
		while (true) {
			WoolNodeBody clause = parseBody(terminators);
			command.addIfClause(new WoolIfCommand.Clause(condition, clause));
			Token end = nextBlockToken(token, "endif");
			String name = commandName(end.content);
			String endArgs = end.content.trim().substring(name.length()).trim();
			if (name.equals("endif")) {
				checkNoArgs(end, name, endArgs);
				return command;
			} else if (name.equals("else")) {
				checkNoArgs(end, name, endArgs);
				command.setElseClause(parseBody(new HashSet<>(Arrays.asList(
						"endif"))));
				Token endif = nextBlockToken(token, "endif");
				checkNoArgs(endif, "endif", endif.content.trim().substring(
						"endif".length()).trim());
				return command;
			} else {
				condition = parseExpression(end, endArgs);
			}
		}
	}

	private WoolRandomCommand parseRandom(Token token, String args)
			throws WoolParseException {
		checkNoArgs(token, "random", args);
		WoolRandomCommand command = new WoolRandomCommand();
		Set<String> terminators = new HashSet<>(Arrays.asList("or", "endrandom"));
		while (true) {
			command.addClause(new WoolRandomCommand.Clause(parseBody(terminators)));
			Token end = nextBlockToken(token, "endrandom");
			String name = commandName(end.content);
			checkNoArgs(end, name, end.content.trim().substring(name.length())
					.trim());
			if (name.equals("endrandom"))
				return command;
		}
	}

	/**
	 * Consumes the command token that ends a clause, which parseBody stopped at.
	 */
	private Token nextBlockToken(Token start, String endName)
			throws WoolParseException {
		if (tokenIndex >= tokens.size()) {
			throw error(start.line, "Missing <<" + endName + ">> for <<" +
					commandName(start.content) + ">>");
		}
		return tokens.get(tokenIndex++);
	}

	private void checkNoArgs(Token token, String name, String args)
			throws WoolParseException {
		if (!args.isEmpty()) {
			throw error(token.line, "Unexpected text after <<" + name + ">>: " +
					args);
		}
	}

	private WoolSetCommand parseSet(Token token, String args)
			throws WoolParseException {
		Matcher m = SET_PATTERN.matcher(args);
		if (!m.matches()) {
			throw error(token.line, "Invalid <<set>>, expected <<set $name = " +
					"expression>>: " + args);
		}
		return new WoolSetCommand(m.group(1), parseExpression(token,
				m.group(2).trim()));
	}

	private WoolActionCommand parseAction(Token token, String args)
			throws WoolParseException {
		Map<String,String> attrs = parseAttributes(token, "action", args);
		String type = attrs.remove("type");
		String value = attrs.remove("value");
		if (type == null || value == null) {
			throw error(token.line, "<<action>> needs the attributes type and " +
					"value");
		}
		Map<String,WoolVariableString> params = new LinkedHashMap<>();
		for (Map.Entry<String,String> attr : attrs.entrySet()) {
			params.put(attr.getKey(), parseText(token, attr.getValue()));
		}
		return new WoolActionCommand(unescape(type), unescape(value), params);
	}

	private WoolInputCommand parseInput(Token token, String args)
			throws WoolParseException {
		Map<String,String> attrs = parseAttributes(token, "input", args);
		String type = attrs.remove("type");
		if (!WoolInputCommand.TYPE_TEXT.equals(type) &&
				!WoolInputCommand.TYPE_NUMERIC.equals(type)) {
			throw error(token.line, "<<input>> needs type=\"text\" or " +
					"type=\"numeric\"");
		}
		String variable = attrs.remove("variable");
		Matcher m = variable == null ? null : VARIABLE_PATTERN.matcher(variable);
		if (m == null || !m.matches()) {
			throw error(token.line, "<<input>> needs a variable, e.g. " +
					"variable=\"$name\"");
		}
		Integer min = parseIntAttr(token, "min", attrs.remove("min"));
		Integer max = parseIntAttr(token, "max", attrs.remove("max"));
		if (!attrs.isEmpty()) {
			throw error(token.line, "Unknown attribute of <<input>>: " +
					attrs.keySet().iterator().next());
		}
		return new WoolInputCommand(type, m.group(1), min, max);
	}

	private Integer parseIntAttr(Token token, String name, String value)
			throws WoolParseException {
		if (value == null)
			return null;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			throw error(token.line, "Attribute " + name +
					" must be an integer: " + value);
		}
	}

	/**
	 * Parses name="value" attributes. The values are returned as written (escapes kept).
	 */
	private Map<String,String> parseAttributes(Token token, String command,
			String args) throws WoolParseException {
		Map<String,String> attrs = new LinkedHashMap<>();
		Matcher m = ATTR_PATTERN.matcher(args);
		int pos = 0;
		while (pos < args.length()) {
			m.region(pos, args.length());
			if (!m.lookingAt()) {
				throw error(token.line, "Invalid attributes of <<" + command +
						">>, expected name=\"value\": " + args.substring(pos));
			}
			attrs.put(m.group(1), m.group(2));
			pos = m.end();
			while (pos < args.length() && Character.isWhitespace(args.charAt(pos))) {
				pos++;
			}
		}
		return attrs;
	}

	private static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	private Expression parseExpression(Token token, String text)
			throws WoolParseException {
		try {
			return ExpressionParser.parse(text);
		} catch (ParseException ex) {
			throw error(token.line, "Invalid expression \"" + text + "\": " +
					ex.getMessage());
		}
	}

	private WoolVariableString parseText(Token token, String text)
			throws WoolParseException {
		try {
			return parseText(text);
		} catch (ParseException ex) {
			throw error(token.line, ex.getMessage());
		}
	}

	private WoolReply parseReply(Token token) throws WoolParseException {
		List<String> parts = splitReply(token.content);
		if (parts.size() < 2 || parts.size() > 3) {
			throw error(token.line, "Invalid reply, expected [[text|target]] or " +
					"[[text|target|commands]]: [[" + token.content + "]]");
		}
		int replyId = nextReplyId++;
		WoolNodeBody statement = parseReplyStatement(token, parts.get(0));
		WoolNodePointer pointer = parsePointer(token, parts.get(1).trim());
		List<WoolCommand> commands = new ArrayList<>();
		if (parts.size() == 3) {
			List<Token> cmdTokens = new ArrayList<>();
			tokenize(parts.get(2).trim(), token.line, cmdTokens, false);
			for (Token cmd : cmdTokens) {
				if (cmd.type == TokenType.TEXT) {
					if (cmd.content.trim().isEmpty())
						continue;
					throw error(token.line, "Only <<set>> and <<action>> " +
							"commands may follow the target of a reply: " +
							cmd.content.trim());
				}
				String name = commandName(cmd.content);
				String args = cmd.content.trim().substring(name.length()).trim();
				if (name.equals("set")) {
					commands.add(parseSet(cmd, args));
				} else if (name.equals("action")) {
					commands.add(parseAction(cmd, args));
				} else {
					throw error(token.line, "Only <<set>> and <<action>> " +
							"commands may follow the target of a reply: <<" +
							name + ">>");
				}
			}
		}
		return new WoolReply(replyId, statement, pointer, commands);
	}

	private WoolNodeBody parseReplyStatement(Token token, String text)
			throws WoolParseException {
		if (text.trim().isEmpty())
			return null;
		List<Token> stmtTokens = new ArrayList<>();
		tokenize(text.trim(), token.line, stmtTokens, false);
		WoolNodeBody body = new WoolNodeBody();
		boolean hasInput = false;
		for (Token t : stmtTokens) {
			if (t.type == TokenType.TEXT) {
				body.addSegment(new WoolNodeBody.TextSegment(
						parseText(t, t.content)));
				continue;
			}
			String name = commandName(t.content);
			if (!name.equals("input")) {
				throw error(token.line, "Only <<input>> is allowed in the text " +
						"of a reply, found <<" + name + ">>");
			}
			if (hasInput)
				throw error(token.line, "A reply can have only one <<input>>");
			hasInput = true;
			body.addSegment(new WoolNodeBody.CommandSegment(parseInput(t,
					t.content.trim().substring(name.length()).trim())));
		}
		return body;
	}

	private WoolNodePointer parsePointer(Token token, String target)
			throws WoolParseException {
		if (TITLE_PATTERN.matcher(target).matches()) {
			WoolNodePointerInternal pointer = new WoolNodePointerInternal(target);
			internalPointers.add(new PendingPointer(pointer, token.line));
			return pointer;
		}
		int dot = target.lastIndexOf('.');
		if (dot > 0 && TITLE_PATTERN.matcher(target.substring(dot + 1)).matches()) {
			return new WoolNodePointerExternal(target.substring(0, dot).trim(),
					target.substring(dot + 1));
		}
		throw error(token.line, "Invalid reply target \"" + target +
				"\": expected a node title, End or dialogue.NodeTitle");
	}

	/**
	 * Splits the content of [[...]] at '|' outside commands, quotes and escapes.
	 */
	private static List<String> splitReply(String content) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		int i = 0;
		while (i < content.length()) {
			char c = content.charAt(i);
			if (c == '\\') {
				i += 2;
			} else if (content.startsWith("<<", i)) {
				int end = findCommandEnd(content, i + 2);
				i = end == -1 ? content.length() : end + 2;
			} else {
				if (c == '|') {
					parts.add(content.substring(start, i));
					start = i + 1;
				}
				i++;
			}
		}
		parts.add(content.substring(start));
		return parts;
	}

	private static String commandName(String content) {
		String trimmed = content.trim();
		int end = 0;
		while (end < trimmed.length() && Character.isLetter(trimmed.charAt(end))) {
			end++;
		}
		return trimmed.substring(0, end);
	}

	private void tokenizeLine(String line, int lineNum, List<Token> tokens)
			throws WoolParseException {
		if (line.isEmpty())
			return;
		tokenize(line, lineNum, tokens, true);
		// lines are joined with a space
		Token last = tokens.get(tokens.size() - 1);
		if (last.type == TokenType.TEXT)
			last.content += " ";
		else
			tokens.add(new Token(TokenType.TEXT, " ", lineNum));
	}

	/**
	 * Splits a text into text, command (&lt;&lt;...&gt;&gt;) and, if allowReplies is true,
	 * reply ([[...]]) tokens. Escaped characters stay in the text with their backslash.
	 */
	private void tokenize(String text, int lineNum, List<Token> tokens,
			boolean allowReplies) throws WoolParseException {
		StringBuilder current = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				current.append(text, i, i + 2);
				i += 2;
			} else if (text.startsWith("<<", i)) {
				int end = findCommandEnd(text, i + 2);
				if (end == -1)
					throw error(lineNum, "Missing \">>\" after \"<<\"");
				addText(current, lineNum, tokens);
				tokens.add(new Token(TokenType.COMMAND, text.substring(i + 2, end),
						lineNum));
				i = end + 2;
			} else if (allowReplies && text.startsWith("[[", i)) {
				int end = findReplyEnd(text, i + 2);
				if (end == -1)
					throw error(lineNum, "Missing \"]]\" after \"[[\"");
				addText(current, lineNum, tokens);
				tokens.add(new Token(TokenType.REPLY, text.substring(i + 2, end),
						lineNum));
				i = end + 2;
			} else {
				current.append(c);
				i++;
			}
		}
		addText(current, lineNum, tokens);
	}

	private static void addText(StringBuilder text, int lineNum,
			List<Token> tokens) {
		if (text.length() == 0)
			return;
		if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).type ==
				TokenType.TEXT) {
			tokens.get(tokens.size() - 1).content += text;
		} else {
			tokens.add(new Token(TokenType.TEXT, text.toString(), lineNum));
		}
		text.setLength(0);
	}

	/**
	 * Returns the index of the ">>" that ends a command, skipping quoted strings.
	 */
	private static int findCommandEnd(String text, int start) {
		char quote = 0;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				i++;
			} else if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (text.startsWith(">>", i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the "]]" that ends a reply, skipping commands and escapes.
	 */
	private static int findReplyEnd(String text, int start) {
		int i = start;
		while (i < text.length()) {
			if (text.charAt(i) == '\\') {
				i += 2;
			} else if (text.startsWith("<<", i)) {
				int end = findCommandEnd(text, i + 2);
				if (end == -1)
					return -1;
				i = end + 2;
			} else if (text.startsWith("]]", i)) {
				return i;
			} else {
				i++;
			}
		}
		return -1;
	}

	private enum TokenType {
		TEXT,
		COMMAND,
		REPLY
	}

	private static class Token {
		private final TokenType type;
		private String content;
		private final int line;

		private Token(TokenType type, String content, int line) {
			this.type = type;
			this.content = content;
			this.line = line;
		}
	}

	private static class PendingPointer {
		private final WoolNodePointerInternal pointer;
		private final int line;

		private PendingPointer(WoolNodePointerInternal pointer, int line) {
			this.pointer = pointer;
			this.line = line;
		}
	}
}
