package nl.zalleren.activitycoach.androidlib.i18n;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Allows formatting a date with a CLDR-compatible date/time format string.
 */
public class I18nDateFormatter {
	private Context context;
	private List<Token> tokens;

	/**
	 * Constructs the formatter.
	 * 
	 * @param context the context
	 * @param format the CLDR-compatible date/time format
	 */
	public I18nDateFormatter(Context context, String format) {
		this.context = context;
		tokens = tokenize(format);
	}
	
	/**
	 * Formats the specified date according to the format string.
	 * 
	 * @param date the date
	 * @return the date formatted as a string
	 */
	public String format(LocalDate date) {
		StringBuilder result = new StringBuilder();
		for (Token token : tokens) {
			if (token.literal) {
				result.append(token.text);
			} else {
				result.append(replaceToken(token.text, date));
			}
		}
		return result.toString();
	}

	private String replaceToken(String token, LocalDate date) {
		switch (token.charAt(0)) {
		case 'E':
			return replaceWeekDay(token.length(), date);
		case 'd':
			return replaceDay(token.length(), date);
		case 'M':
			return replaceMonth(token.length(), date);
		case 'N':
			return replaceMonthName(token.length(), date);
		case 'y':
			return replaceYear(token.length(), date);
		default:
			// Letters without a handler, e.g. "HH", are output unchanged.
			return token;
		}
	}

	private String replaceDay(int length, LocalDate date) {
		if (length > 1) {
			// Locale.US keeps ASCII digits whatever the default locale is.
			return String.format(Locale.US, "%02d", date.getDayOfMonth());
		} else {
			return Integer.toString(date.getDayOfMonth());
		}
	}

	/**
	 * EEEE or longer gives the full name, EE and EEE the short name, and E its first char. Joda
	 * numbers weekdays 1 (Monday) to 7 (Sunday), which fixes the resource keys.
	 */
	private String replaceWeekDay(int length, LocalDate date) {
		if (length >= 4) {
			return I18n.ts(context, String.format(Locale.US,
					"weekday_%d__full", date.getDayOfWeek()));
		}
		String result = I18n.ts(context, String.format(Locale.US,
				"weekday_%d__short", date.getDayOfWeek()));
		if (length >= 2) {
			return result;
		}
		return result.substring(0, 1);
	}

	/**
	 * M gives 3, MM gives 03, MMM the short name and MMMM or longer the full name.
	 */
	private String replaceMonth(int length, LocalDate date) {
		if (length >= 4) {
			return I18n.ts(context, String.format(Locale.US,
					"month_%d__full", date.getMonthOfYear()));
		} else if (length == 3) {
			return I18n.ts(context, String.format(Locale.US,
					"month_%d__short", date.getMonthOfYear()));
		} else if (length == 2) {
			return String.format(Locale.US, "%02d", date.getMonthOfYear());
		} else {
			return Integer.toString(date.getMonthOfYear());
		}
	}

	/**
	 * N gives the first char of the short name, NN and NNN the short name, and NNNN or longer the
	 * full name.
	 */
	private String replaceMonthName(int length, LocalDate date) {
		if (length >= 4) {
			return I18n.ts(context, String.format(Locale.US,
					"month_%d__full", date.getMonthOfYear()));
		}
		String result = I18n.ts(context, String.format(Locale.US,
				"month_%d__short", date.getMonthOfYear()));
		if (length >= 2) {
			return result;
		}
		return result.substring(0, 1);
	}

	/**
	 * y and yy both give the two-digit year, e.g. 2024 gives "24". Three or more letters give the
	 * full year.
	 */
	private String replaceYear(int length, LocalDate date) {
		if (length > 2) {
			return Integer.toString(date.getYear());
		}
		return String.format(Locale.US, "%02d", date.getYearOfCentury());
	}

	/**
	 * Splits the format into runs of one repeated ASCII letter (pattern tokens) and literal text.
	 * Text between apostrophes is literal, and two apostrophes inside it give one apostrophe, so
	 * "'o''clock'" yields o'clock.
	 */
	private List<Token> tokenize(String format) {
		List<Token> result = new ArrayList<I18nDateFormatter.Token>();
		int i = 0;
		int tokenStart = 0;
		Character tokenChar = null;
		boolean inQuotedToken = false;
		StringBuilder quotedValue = null;
		while (i < format.length()) {
			char c = format.charAt(i);
			boolean validCharacter = false;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				validCharacter = true;
			}
			// The previous char was an apostrophe inside a quote, so this second one is kept as
			// text. tokenStart moves past it so it is not appended twice.
			if (quotedValue != null && inQuotedToken && c == '\'') {
				// Escaped apostrophe within a quoted string
				quotedValue.append(c);
				i++;
				tokenStart = i;
				inQuotedToken = false;
			} else if (quotedValue != null && inQuotedToken) {
				// Close enclosed string (current char is tokenized on the
				// next run)
				addToken(new Token(quotedValue.toString(), true), result);
				quotedValue = null;
				// i is not advanced, so this char is processed again as the start of the next
				// token.
				tokenStart = i;
				inQuotedToken = false;
			} else if (quotedValue != null && c == '\'') {
				// Apostrophe in a quoted string: the next char decides
				// whether it closes the string or is an escaped apostrophe
				quotedValue.append(format.substring(tokenStart, i));
				tokenStart = i;
				i++;
				inQuotedToken = true;
			} else if (quotedValue == null && c == '\'') {
				// Open a quoted string
				if (tokenStart < i) {
					// Close the current token
					addToken(new Token(format.substring(tokenStart, i),
							tokenChar == null), result);
					tokenChar = null;
				}
				quotedValue = new StringBuilder();
				i++;
				tokenStart = i;
			} else if (quotedValue == null && tokenChar != null &&
					c != tokenChar.charValue()) {
				// Close the previous pattern char token (preserve the char
				// because we still need to tokenize it)
				addToken(new Token(format.substring(tokenStart, i), false),
						result);
				tokenChar = null;
				// i stays put so the differing char is tokenized on the next pass, e.g. "ddMM"
				// gives "dd" then "MM".
				tokenStart = i;
			} else if (quotedValue == null && tokenChar == null &&
					validCharacter) {
				// Start a pattern char token
				if (tokenStart < i) {
					// Close a literal token
					addToken(new Token(format.substring(tokenStart, i), true),
							result);
				}
				tokenStart = i;
				tokenChar = Character.valueOf(c);
				i++;
			} else {
				// Continue the current token
				i++;
			}
		}
		// Ending inside a quote is only valid if the last char was its closing apostrophe.
		if (quotedValue != null && !inQuotedToken) {
			throw new RuntimeException(
					"Quoted string not terminated in date/time pattern: "
							+ format);
		}
		if (quotedValue != null) {
			addToken(new Token(quotedValue.toString(), true), result);
		} else if (tokenStart < format.length()) {
			addToken(new Token(format.substring(tokenStart), (tokenChar == null)),
					result);
		}
		return result;
	}

	/**
	 * Adjacent literals are merged, so quoted text and the plain text around it form one token.
	 * Pattern tokens never merge.
	 */
	private void addToken(Token token, List<Token> tokens) {
		Token previousToken;
		if (!tokens.isEmpty()) {
			previousToken = tokens.get(tokens.size() - 1);
		} else {
			previousToken = null;
		}
		if (previousToken != null && token.literal && previousToken.literal) {
			previousToken.text += token.text;
		} else {
			tokens.add(token);
		}
	}

	private static class Token {
		public String text;
		public boolean literal = false;
		
		public Token(String text, boolean literal) {
			this.text = text;
			this.literal = literal;
		}
	}
}
