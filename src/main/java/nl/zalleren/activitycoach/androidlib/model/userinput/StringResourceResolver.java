package nl.zalleren.activitycoach.androidlib.model.userinput;

import android.text.Html;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.utils.expressions.StringExpression;

import java.util.Map;

/**
 * Provides functionality to resolve string IDs to string values (and render HTML
 * values correctly).
 */
public class StringResourceResolver {
	private Map<String,Object> variables = null;
	private Map<String,String> stringMap;

	/**
	 * Initializes a new string resource resolver, with the provided map of string
	 * resources.
	 *
	 * @param stringMap the string resources map
	 */
	public StringResourceResolver(Map<String,String> stringMap) {
		this.stringMap = stringMap;
	}

	/**
	 * Sets the variables to use for variable expressions when resolving
	 * strings. The provided map maps variable names to values.
	 *
	 * @param variables the variables to use
	 */
	public void setVariables(Map<String,Object> variables) {
		this.variables = variables;
	}

	/**
	 * Resolves the provided string ID or string value to a string value. If the
	 * provided string was not found in the string resources map, it is treated
	 * as a string value itself. Variable expressions are then evaluated, and
	 * values starting with &lt;html&gt; are rendered as HTML.
	 *
	 * @param str the string ID or string value to resolve
	 * @return the resolved string value
	 */
	public CharSequence resolve(String str) {
		// Input that matches a string ID gets the stored value. Any other input is treated as
		// literal text.
		String value = stringMap.get(str);
		if (value == null) {
			// String was not found: Assume it is a string value
			try {
				value = StringResourceParser.parseStringValue(str);
			} catch (ParseException e) {
				// Ignore: the provided string is used as is
			}
		}
		// If parsing failed, value is still null, so the raw input is used unchanged.
		if (value == null) {
			value = str;
		}
		// Expressions are evaluated after the lookup, so stored resources may contain variables.
		value = resolveVariables(value);
		// Only values that start exactly with "<html>", with no leading whitespace, are rendered
		// as HTML.
		if (value.startsWith("<html>")) {
			return Html.fromHtml(value);
		} else {
			return value;
		}
	}

	/**
	 * Failures are logged and the input is returned unchanged, so a bad expression never makes
	 * resolve fail.
	 */
	private String resolveVariables(String str) {
		try {
			StringExpression expr = new StringExpression(str);
			return expr.evaluate(variables).toString();
		} catch (ParseException e) {
			AppComponents.getLogger(getClass().getSimpleName()).warn(
					"Invalid string expression: " + str + ": " + e.getMessage());
			return str;
		} catch (EvaluationException e) {
			AppComponents.getLogger(getClass().getSimpleName()).warn(
					"Can't evaluate string expression: " + str + ": " +
					e.getMessage());
			return str;
		}
	}

}
