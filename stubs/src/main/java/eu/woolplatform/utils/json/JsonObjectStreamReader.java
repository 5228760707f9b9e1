/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * streaming reader of JSON code, token by token. */
package eu.woolplatform.utils.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON code from a reader token by token. {@link #getToken()} looks at the next token
 * without consuming it, the readToken() methods consume it. {@link #readList()} reads a whole
 * list value into plain Java values: String, Integer, Long, Double, Boolean, null, List and Map.
 * Lines and positions start at 1.
 */
public class JsonObjectStreamReader implements Closeable {
	private Reader reader;
	private int pushback = -2;
	private int line = 1;
	private int linePos = 1;
	private boolean lastCharCR = false;
	// position before the last character read, restored by unreadChar()
	private int prevLine = 1;
	private int prevLinePos = 1;
	private boolean prevLastCharCR = false;

	// open containers: '{' or '['
	private Deque<Character> containers = new ArrayDeque<>();

	private JsonAtomicToken token = null;
	private boolean eof = false;
	private int tokenStartLine = 1;
	private int tokenStartLinePos = 1;

	public JsonObjectStreamReader(Reader reader) {
		this.reader = reader;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Returns the line of the current position in the document.
	 */
	public int getDocumentLine() {
		return line;
	}

	/**
	 * Returns the character position in the line of the current position in the document.
	 */
	public int getDocumentLinePos() {
		return linePos;
	}

	/**
	 * Returns the line where the token returned by {@link #getToken()} starts. If that token has
	 * not been read yet, it returns the current line.
	 */
	public int getTokenStartLine() {
		return token != null ? tokenStartLine : line;
	}

	/**
	 * Returns the character position in the line where the token returned by
	 * {@link #getToken()} starts. If that token has not been read yet, it returns the current
	 * position.
	 */
	public int getTokenStartLinePos() {
		return token != null ? tokenStartLinePos : linePos;
	}

	/**
	 * Returns the next token without consuming it, or null at the end of the document.
	 */
	public JsonAtomicToken getToken() throws JsonParseException, IOException {
		if (token == null && !eof)
			token = nextToken();
		return token;
	}

	/**
	 * Consumes and returns the next token.
	 *
	 * @throws JsonParseException if the end of the document is reached or the JSON code is invalid
	 */
	public JsonAtomicToken readToken() throws JsonParseException, IOException {
		JsonAtomicToken result = getToken();
		if (result == null) {
			throw new JsonParseException("Unexpected end of file", line,
					linePos);
		}
		token = null;
		return result;
	}

	/**
	 * Consumes and returns the next token, which must have the specified type.
	 */
	public JsonAtomicToken readToken(JsonAtomicToken.Type type)
			throws JsonParseException, IOException {
		int startLine = getTokenStartLine();
		int startPos = getTokenStartLinePos();
		JsonAtomicToken result = getToken();
		if (result != null && result.getType() != type) {
			throw new JsonParseException("Expected token " + type +
					", found: " + result, tokenStartLine, tokenStartLinePos);
		} else if (result == null) {
			throw new JsonParseException("Expected token " + type +
					", found end of file", startLine, startPos);
		}
		token = null;
		return result;
	}

	/**
	 * Reads a string token and returns its value.
	 */
	public String readString() throws JsonParseException, IOException {
		return (String)readToken(JsonAtomicToken.Type.STRING).getValue();
	}

	/**
	 * Reads a number token that is an integer in the range of an int.
	 */
	public int readInt() throws JsonParseException, IOException {
		JsonAtomicToken result = readToken(JsonAtomicToken.Type.NUMBER);
		if (!(result.getValue() instanceof Integer)) {
			throw new JsonParseException("Expected int value, found: " + result,
					tokenStartLine, tokenStartLinePos);
		}
		return (Integer)result.getValue();
	}

	/**
	 * Reads a whole list value.
	 */
	public List<?> readList() throws JsonParseException, IOException {
		readToken(JsonAtomicToken.Type.START_LIST);
		List<Object> result = new ArrayList<>();
		JsonAtomicToken next = getToken();
		if (next != null && next.getType() == JsonAtomicToken.Type.END_LIST) {
			readToken();
			return result;
		}
		while (true) {
			result.add(readValue());
			JsonAtomicToken sep = readToken();
			if (sep.getType() == JsonAtomicToken.Type.END_LIST)
				return result;
			if (sep.getType() != JsonAtomicToken.Type.LIST_ITEM_SEPARATOR) {
				throw new JsonParseException("Unexpected token: " + sep,
						tokenStartLine, tokenStartLinePos);
			}
		}
	}

	private Map<String,Object> readObject() throws JsonParseException,
			IOException {
		readToken(JsonAtomicToken.Type.START_OBJECT);
		Map<String,Object> result = new LinkedHashMap<>();
		JsonAtomicToken next = getToken();
		if (next != null && next.getType() == JsonAtomicToken.Type.END_OBJECT) {
			readToken();
			return result;
		}
		while (true) {
			String key = readString();
			readToken(JsonAtomicToken.Type.OBJECT_KEY_VALUE_SEPARATOR);
			result.put(key, readValue());
			JsonAtomicToken sep = readToken();
			if (sep.getType() == JsonAtomicToken.Type.END_OBJECT)
				return result;
			if (sep.getType() != JsonAtomicToken.Type.OBJECT_PAIR_SEPARATOR) {
				throw new JsonParseException("Unexpected token: " + sep,
						tokenStartLine, tokenStartLinePos);
			}
		}
	}

	private Object readValue() throws JsonParseException, IOException {
		JsonAtomicToken next = getToken();
		if (next == null) {
			throw new JsonParseException("Unexpected end of file", line,
					linePos);
		}
		switch (next.getType()) {
		case START_LIST:
			return readList();
		case START_OBJECT:
			return readObject();
		case STRING:
		case NUMBER:
		case BOOLEAN:
		case NULL:
			return readToken().getValue();
		default:
			throw new JsonParseException("Unexpected token: " + next,
					tokenStartLine, tokenStartLinePos);
		}
	}

	private JsonAtomicToken nextToken() throws JsonParseException,
			IOException {
		int c = readChar();
		while (c != -1 && Character.isWhitespace(c)) {
			c = readChar();
		}
		if (c == -1) {
			eof = true;
			tokenStartLine = line;
			tokenStartLinePos = linePos;
			return null;
		}
		// position of c, which has already been read
		tokenStartLine = line;
		tokenStartLinePos = linePos - 1;
		switch (c) {
		case '{':
			containers.push('{');
			return new JsonAtomicToken(JsonAtomicToken.Type.START_OBJECT, null);
		case '[':
			containers.push('[');
			return new JsonAtomicToken(JsonAtomicToken.Type.START_LIST, null);
		case '}':
			popContainer('{', c);
			return new JsonAtomicToken(JsonAtomicToken.Type.END_OBJECT, null);
		case ']':
			popContainer('[', c);
			return new JsonAtomicToken(JsonAtomicToken.Type.END_LIST, null);
		case ':':
			return new JsonAtomicToken(
					JsonAtomicToken.Type.OBJECT_KEY_VALUE_SEPARATOR, null);
		case ',':
			if (containers.isEmpty())
				throw tokenError("Unexpected character: ,");
			return new JsonAtomicToken(containers.peek() == '{' ?
					JsonAtomicToken.Type.OBJECT_PAIR_SEPARATOR :
					JsonAtomicToken.Type.LIST_ITEM_SEPARATOR, null);
		case '"':
			return new JsonAtomicToken(JsonAtomicToken.Type.STRING,
					readStringValue());
		default:
			break;
		}
		if (c == '-' || (c >= '0' && c <= '9'))
			return readNumber(c);
		if (Character.isLetter(c)) {
			StringBuilder word = new StringBuilder();
			word.append((char)c);
			c = readChar();
			while (c != -1 && Character.isLetterOrDigit(c)) {
				word.append((char)c);
				c = readChar();
			}
			unreadChar(c);
			switch (word.toString()) {
			case "true":
				return new JsonAtomicToken(JsonAtomicToken.Type.BOOLEAN, true);
			case "false":
				return new JsonAtomicToken(JsonAtomicToken.Type.BOOLEAN, false);
			case "null":
				return new JsonAtomicToken(JsonAtomicToken.Type.NULL, null);
			default:
				throw tokenError("Unexpected value: " + word);
			}
		}
		throw tokenError("Unexpected character: " + (char)c);
	}

	private void popContainer(char open, int close) throws JsonParseException {
		if (containers.isEmpty() || containers.peek() != open)
			throw tokenError("Unexpected character: " + (char)close);
		containers.pop();
	}

	private String readStringValue() throws JsonParseException, IOException {
		StringBuilder result = new StringBuilder();
		while (true) {
			int c = readChar();
			if (c == -1)
				throw tokenError("Unexpected end of file in string");
			if (c == '"')
				return result.toString();
			if (c != '\\') {
				result.append((char)c);
				continue;
			}
			c = readChar();
			switch (c) {
			case '"':
			case '\\':
			case '/':
				result.append((char)c);
				break;
			case 'b':
				result.append('\b');
				break;
			case 'f':
				result.append('\f');
				break;
			case 'n':
				result.append('\n');
				break;
			case 'r':
				result.append('\r');
				break;
			case 't':
				result.append('\t');
				break;
			case 'u':
				char[] hex = new char[4];
				for (int i = 0; i < 4; i++) {
					int h = readChar();
					if (h == -1)
						throw tokenError("Unexpected end of file in string");
					hex[i] = (char)h;
				}
				try {
					result.append((char)Integer.parseInt(new String(hex), 16));
				} catch (NumberFormatException ex) {
					throw new JsonParseException("Invalid unicode escape: " +
							new String(hex), line, linePos);
				}
				break;
			default:
				throw new JsonParseException("Invalid escape in string",
						line, linePos);
			}
		}
	}

	private JsonAtomicToken readNumber(int first) throws JsonParseException,
			IOException {
		StringBuilder text = new StringBuilder();
		text.append((char)first);
		int c = readChar();
		while (c != -1 && ((c >= '0' && c <= '9') || c == '.' || c == 'e' ||
				c == 'E' || c == '+' || c == '-')) {
			text.append((char)c);
			c = readChar();
		}
		unreadChar(c);
		String s = text.toString();
		if (!s.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?"))
			throw tokenError("Invalid number: " + s);
		Number value;
		if (s.contains(".") || s.contains("e") || s.contains("E")) {
			value = Double.parseDouble(s);
		} else {
			long l;
			try {
				l = Long.parseLong(s);
			} catch (NumberFormatException ex) {
				return new JsonAtomicToken(JsonAtomicToken.Type.NUMBER,
						Double.parseDouble(s));
			}
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
				value = (int)l;
			else
				value = l;
		}
		return new JsonAtomicToken(JsonAtomicToken.Type.NUMBER, value);
	}

	private JsonParseException tokenError(String message) {
		return new JsonParseException(message, tokenStartLine,
				tokenStartLinePos);
	}

	private int readChar() throws IOException {
		int c;
		if (pushback != -2) {
			c = pushback;
			pushback = -2;
		} else {
			c = reader.read();
		}
		if (c == -1)
			return c;
		prevLine = line;
		prevLinePos = linePos;
		prevLastCharCR = lastCharCR;
		if (c == '\n' && lastCharCR) {
			// second character of CRLF: the line was already counted
		} else if (c == '\n' || c == '\r') {
			line++;
			linePos = 1;
		} else {
			linePos++;
		}
		lastCharCR = c == '\r';
		return c;
	}

	/**
	 * Pushes back the last character read (or -1 at the end of the file).
	 */
	private void unreadChar(int c) {
		if (c == -1)
			return;
		pushback = c;
		line = prevLine;
		linePos = prevLinePos;
		lastCharCR = prevLastCharCR;
	}
}
