/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * parser and evaluator of the expression language. */
package eu.woolplatform.utils.expressions;

import eu.woolplatform.utils.exception.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses expressions of this language:
 *
 * <pre>
 * or         := and (("||" | "or") and)*
 * and        := not (("&amp;&amp;" | "and") not)*
 * not        := ("!" | "not") not | comparison
 * comparison := sum (("==" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=") sum)?
 * sum        := product (("+" | "-") product)*
 * product    := unary (("*" | "/" | "%") unary)*
 * unary      := "-" unary | primary
 * primary    := number | "string" | 'string' | true | false | null | $name | "(" or ")"
 * </pre>
 *
 * Numbers and numeric strings are added, subtracted and compared as numbers; "+" joins the
 * string forms if one side is not numeric. Integers stay integers, except for a division that
 * leaves a remainder.
 *
 * It also parses text templates (see {@link #parseTemplate(String, boolean)
 * parseTemplate()}) with $name and ${expression} references.
 */
public class ExpressionParser {
	private final String text;
	private int pos = 0;

	private ExpressionParser(String text) {
		this.text = text;
	}

	/**
	 * Parses an expression.
	 *
	 * @throws ParseException if the expression is invalid
	 */
	public static Expression parse(String expression) throws ParseException {
		ExpressionParser parser = new ExpressionParser(expression);
		parser.skipSpace();
		if (parser.pos >= expression.length())
			throw new ParseException("Empty expression");
		Expression result = parser.parseOr();
		parser.skipSpace();
		if (parser.pos < expression.length()) {
			throw parser.error("Unexpected character '" +
					expression.charAt(parser.pos) + "'");
		}
		return result;
	}

	/**
	 * Parses a text with variable references into parts: each part is a literal String or an
	 * {@link Expression}. "$name" refers to a variable (letters, digits, '_'; a '$' that is not
	 * followed by a name or '{' is literal text) and "${expression}" to an expression. If
	 * backslashEscapes is true, a backslash makes the next character literal.
	 *
	 * @throws ParseException if an embedded expression is invalid
	 */
	public static List<Object> parseTemplate(String text, boolean backslashEscapes)
			throws ParseException {
		List<Object> parts = new ArrayList<>();
		StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (backslashEscapes && c == '\\' && i + 1 < text.length()) {
				literal.append(text.charAt(i + 1));
				i += 2;
			} else if (c == '$' && i + 1 < text.length() &&
					isNameStart(text.charAt(i + 1))) {
				int end = i + 2;
				while (end < text.length() && isNamePart(text.charAt(end))) {
					end++;
				}
				flushLiteral(literal, parts);
				parts.add(new VariableExpr(text.substring(i + 1, end)));
				i = end;
			} else if (c == '$' && i + 1 < text.length() &&
					text.charAt(i + 1) == '{') {
				int end = findExpressionEnd(text, i + 2);
				if (end == -1) {
					throw new ParseException("Missing '}' after \"${\" in: " +
							text);
				}
				flushLiteral(literal, parts);
				try {
					parts.add(parse(text.substring(i + 2, end)));
				} catch (ParseException ex) {
					throw new ParseException("Invalid expression \"" +
							text.substring(i + 2, end) + "\": " +
							ex.getMessage(), ex);
				}
				i = end + 1;
			} else {
				literal.append(c);
				i++;
			}
		}
		flushLiteral(literal, parts);
		return parts;
	}

	/**
	 * Evaluates the parts of a template as returned by {@link #parseTemplate(String, boolean)
	 * parseTemplate()} to a string. A null value gives an empty string.
	 */
	public static String evaluateTemplate(List<Object> parts,
			Map<String,Object> variables) throws EvaluationException {
		StringBuilder result = new StringBuilder();
		for (Object part : parts) {
			if (part instanceof Expression) {
				Value value = ((Expression)part).evaluate(variables);
				if (!value.isNull())
					result.append(value.toString());
			} else {
				result.append(part);
			}
		}
		return result.toString();
	}

	private static void flushLiteral(StringBuilder literal, List<Object> parts) {
		if (literal.length() == 0)
			return;
		parts.add(literal.toString());
		literal.setLength(0);
	}

	private static int findExpressionEnd(String text, int start) {
		char quote = 0;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == '\\')
					i++;
				else if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '}') {
				return i;
			}
		}
		return -1;
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private ParseException error(String message) {
		return new ParseException(message + " at position " + (pos + 1) +
				" in expression: " + text);
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	/**
	 * Consumes the operator or keyword if it is next. Keywords must not be followed by a name
	 * character.
	 */
	private boolean accept(String token) {
		skipSpace();
		if (!text.startsWith(token, pos))
			return false;
		int end = pos + token.length();
		if (isNameStart(token.charAt(0))) {
			if (end < text.length() && isNamePart(text.charAt(end)))
				return false;
		} else if (token.length() == 1 && end < text.length()) {
			// "<" must not take the first character of "<=", "!" of "!=" etc.
			char next = text.charAt(end);
			if ((token.equals("<") || token.equals(">") || token.equals("!") ||
					token.equals("=")) && next == '=')
				return false;
		}
		pos = end;
		return true;
	}

	private Expression parseOr() throws ParseException {
		Expression left = parseAnd();
		while (accept("||") || accept("or")) {
			left = new BinaryExpr("||", left, parseAnd());
		}
		return left;
	}

	private Expression parseAnd() throws ParseException {
		Expression left = parseNot();
		while (accept("&&") || accept("and")) {
			left = new BinaryExpr("&&", left, parseNot());
		}
		return left;
	}

	private Expression parseNot() throws ParseException {
		if (accept("!") || accept("not"))
			return new NotExpr(parseNot());
		return parseComparison();
	}

	private Expression parseComparison() throws ParseException {
		Expression left = parseSum();
		for (String op : new String[] { "==", "!=", "<=", ">=", "<", ">" }) {
			if (accept(op))
				return new BinaryExpr(op, left, parseSum());
		}
		return left;
	}

	private Expression parseSum() throws ParseException {
		Expression left = parseProduct();
		while (true) {
			if (accept("+"))
				left = new BinaryExpr("+", left, parseProduct());
			else if (accept("-"))
				left = new BinaryExpr("-", left, parseProduct());
			else
				return left;
		}
	}

	private Expression parseProduct() throws ParseException {
		Expression left = parseUnary();
		while (true) {
			if (accept("*"))
				left = new BinaryExpr("*", left, parseUnary());
			else if (accept("/"))
				left = new BinaryExpr("/", left, parseUnary());
			else if (accept("%"))
				left = new BinaryExpr("%", left, parseUnary());
			else
				return left;
		}
	}

	private Expression parseUnary() throws ParseException {
		if (accept("-"))
			return new NegateExpr(parseUnary());
		return parsePrimary();
	}

	private Expression parsePrimary() throws ParseException {
		skipSpace();
		if (pos >= text.length())
			throw error("Unexpected end");
		char c = text.charAt(pos);
		if (accept("(")) {
			Expression result = parseOr();
			if (!accept(")"))
				throw error("Expected ')'");
			return result;
		}
		if (c == '"' || c == '\'')
			return new ConstantExpr(readString(c));
		if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() &&
				Character.isDigit(text.charAt(pos + 1))))
			return new ConstantExpr(readNumber());
		if (c == '$') {
			int start = pos + 1;
			int end = start;
			while (end < text.length() && isNamePart(text.charAt(end))) {
				end++;
			}
			if (end == start || !isNameStart(text.charAt(start)))
				throw error("Expected variable name after '$'");
			pos = end;
			return new VariableExpr(text.substring(start, end));
		}
		if (accept("true"))
			return new ConstantExpr(Boolean.TRUE);
		if (accept("false"))
			return new ConstantExpr(Boolean.FALSE);
		if (accept("null"))
			return new ConstantExpr(null);
		throw error("Unexpected character '" + c + "'");
	}

	private String readString(char quote) throws ParseException {
		StringBuilder result = new StringBuilder();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == quote)
				return result.toString();
			if (c == '\\' && pos < text.length()) {
				char e = text.charAt(pos++);
				switch (e) {
				case 'n':
					result.append('\n');
					break;
				case 't':
					result.append('\t');
					break;
				default:
					result.append(e);
				}
			} else {
				result.append(c);
			}
		}
		throw error("Unterminated string");
	}

	private Number readNumber() throws ParseException {
		int start = pos;
		boolean isInt = true;
		while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		if (pos < text.length() && text.charAt(pos) == '.') {
			isInt = false;
			pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
		}
		if (pos < text.length() && (text.charAt(pos) == 'e' ||
				text.charAt(pos) == 'E')) {
			int save = pos;
			pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' ||
					text.charAt(pos) == '-'))
				pos++;
			if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				isInt = false;
				while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
			} else {
				pos = save;
			}
		}
		String s = text.substring(start, pos);
		try {
			if (isInt)
				return Value.normalizeInt(Long.parseLong(s));
			return Double.parseDouble(s);
		} catch (NumberFormatException ex) {
			throw error("Invalid number \"" + s + "\"");
		}
	}

	private static class ConstantExpr implements Expression {
		private final Object value;

		ConstantExpr(Object value) {
			this.value = value;
		}

		@Override
		public Value evaluate(Map<String,Object> variables) {
			return new Value(value);
		}

		@Override
		public void collectVariableNames(Set<String> names) {
		}

		@Override
		public String toString() {
			if (value instanceof String) {
				return "\"" + ((String)value).replace("\\", "\\\\")
						.replace("\"", "\\\"") + "\"";
			}
			return String.valueOf(value);
		}
	}

	private static class VariableExpr implements Expression {
		private final String name;

		VariableExpr(String name) {
			this.name = name;
		}

		@Override
		public Value evaluate(Map<String,Object> variables) {
			if (variables == null)
				return new Value(null);
			return new Value(variables.get(name));
		}

		@Override
		public void collectVariableNames(Set<String> names) {
			names.add(name);
		}

		@Override
		public String toString() {
			return "$" + name;
		}
	}

	private static class NotExpr implements Expression {
		private final Expression operand;

		NotExpr(Expression operand) {
			this.operand = operand;
		}

		@Override
		public Value evaluate(Map<String,Object> variables)
				throws EvaluationException {
			return new Value(!operand.evaluate(variables).asBoolean());
		}

		@Override
		public void collectVariableNames(Set<String> names) {
			operand.collectVariableNames(names);
		}

		@Override
		public String toString() {
			return "!" + operand;
		}
	}

	private static class NegateExpr implements Expression {
		private final Expression operand;

		NegateExpr(Expression operand) {
			this.operand = operand;
		}

		@Override
		public Value evaluate(Map<String,Object> variables)
				throws EvaluationException {
			Number n = operand.evaluate(variables).asNumber();
			if (Value.isIntNumber(n))
				return new Value(Value.normalizeInt(-n.longValue()));
			return new Value(-n.doubleValue());
		}

		@Override
		public void collectVariableNames(Set<String> names) {
			operand.collectVariableNames(names);
		}

		@Override
		public String toString() {
			return "-" + operand;
		}
	}

	private static class BinaryExpr implements Expression {
		private final String op;
		private final Expression left;
		private final Expression right;

		BinaryExpr(String op, Expression left, Expression right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		public Value evaluate(Map<String,Object> variables)
				throws EvaluationException {
			Value l = left.evaluate(variables);
			switch (op) {
			case "||":
				return l.asBoolean() ? new Value(true) :
						new Value(right.evaluate(variables).asBoolean());
			case "&&":
				return !l.asBoolean() ? new Value(false) :
						new Value(right.evaluate(variables).asBoolean());
			}
			Value r = right.evaluate(variables);
			switch (op) {
			case "==":
				return new Value(l.isEqual(r));
			case "!=":
				return new Value(!l.isEqual(r));
			case "<":
				return new Value(l.compareTo(r) < 0);
			case "<=":
				return new Value(l.compareTo(r) <= 0);
			case ">":
				return new Value(l.compareTo(r) > 0);
			case ">=":
				return new Value(l.compareTo(r) >= 0);
			case "+":
				if (!l.isNumeric() || !r.isNumeric()) {
					if (l.isNull() || r.isNull()) {
						throw new EvaluationException("Cannot add " +
								l.describe() + " and " + r.describe());
					}
					return new Value(l.toString() + r.toString());
				}
				return arithmetic(l.asNumber(), r.asNumber());
			default:
				if (!l.isNumeric() || !r.isNumeric()) {
					throw new EvaluationException("Operator " + op +
							" needs numbers: " + l.describe() + " " + op +
							" " + r.describe());
				}
				return arithmetic(l.asNumber(), r.asNumber());
			}
		}

		private Value arithmetic(Number a, Number b) throws EvaluationException {
			if (Value.isIntNumber(a) && Value.isIntNumber(b)) {
				long x = a.longValue();
				long y = b.longValue();
				switch (op) {
				case "+":
					return new Value(Value.normalizeInt(x + y));
				case "-":
					return new Value(Value.normalizeInt(x - y));
				case "*":
					return new Value(Value.normalizeInt(x * y));
				case "/":
					if (y == 0)
						throw new EvaluationException("Division by zero");
					if (x % y == 0)
						return new Value(Value.normalizeInt(x / y));
					return new Value((double)x / y);
				default:
					if (y == 0)
						throw new EvaluationException("Division by zero");
					return new Value(Value.normalizeInt(x % y));
				}
			}
			double x = a.doubleValue();
			double y = b.doubleValue();
			switch (op) {
			case "+":
				return new Value(x + y);
			case "-":
				return new Value(x - y);
			case "*":
				return new Value(x * y);
			case "/":
				if (y == 0)
					throw new EvaluationException("Division by zero");
				return new Value(x / y);
			default:
				if (y == 0)
					throw new EvaluationException("Division by zero");
				return new Value(x % y);
			}
		}

		@Override
		public void collectVariableNames(Set<String> names) {
			left.collectVariableNames(names);
			right.collectVariableNames(names);
		}

		@Override
		public String toString() {
			return "(" + left + " " + op + " " + right + ")";
		}
	}
}
