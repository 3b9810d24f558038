package com.zallador.cloudstreams.util.expr;

import com.zallador.cloudstreams.util.PropertySource;
import com.zallador.cloudstreams.util.ds.DependencyGraph;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the input string to resolve an expression that is substituted with the
 * value provided by one of the registered property sources.
 * 
 * <p>
 * The default placeholder expression is assumed to be for the pattern
 * <code>${expression}</code> where <code>expression</code> names the
 * property to look up.
 * 
 */
public class ExpressionEvaluator {
	/**
	 * Value of the regex pattern.
	 */
	private final String patternString;

	/**
	 * Pattern for the expression to be replaced.
	 */
	private final Pattern pattern;

	/**
	 * Collection of property found in various sources.
	 */
	private final Collection<PropertySource> propertyProvider;

	/**
	 * Constructor to be used for initializing the String patterns to be
	 * replaced by the value found in one of the property provider.
	 * 
	 * @param patternString
	 *            Pattern string representing the placeholder expression in the
	 *            input string.
	 * @param propertyProvider
	 *            List of property provider that can resolve the expression to
	 *            provide a replacement value
	 */
	public ExpressionEvaluator(String patternString,
			Collection<PropertySource> propertyProvider) {
		// A null pattern is compiled as the empty pattern.
		this.patternString = patternString == null ? "" : patternString;
		this.pattern = Pattern.compile(this.patternString);
		this.propertyProvider = propertyProvider;
	}

	/**
	 * Returns pattern string.
	 * 
	 * @return pattern String representing the placeholder expression in the
	 *         string
	 */
	public String getPatternString() {
		return patternString;
	}

	/**
	 * Returns the value identified by the key from Property Providers.
	 * 
	 * @param key
	 *            key to identify whether it contains a particular property
	 * @return value associated with the property
	 */
	private Object getPropertyValue(String key) {
		if (propertyProvider != null) {
			Iterator<PropertySource> iterator = propertyProvider.iterator();
			while (iterator.hasNext()) {
				PropertySource propertySource = iterator.next();
				// Sources are tried in iteration order and the first one containing the key wins.
				// Null sources are skipped.
				if (propertySource != null && propertySource.containsKey(key)) {
					return propertySource.getProperty(key);
				}
			}
		}

		return null;
	}

	/**
	 * Parses the input string and updates all the argument place holders with
	 * the values provided by the various property providers.
	 * 
	 * @param expression
	 *            input string containing the argument place holders
	 * @return Updated input string where argument place holders are substituted
	 *         with the values
	 */
	public Serializable evaluate(String expression) {
		// Each top-level call gets a fresh graph, so names from earlier evaluations cannot form a
		// cycle here.
		return evaluate(null, expression, new DependencyGraph<String>());
	}

	private Serializable evaluate(String parentParam, String param,
			DependencyGraph<String> dg) {
		// A cycle among the recorded names stops the recursion and returns the text unresolved,
		// e.g. when a = "${b}" and b = "${a}".
		if (param == null || param.trim().isEmpty() || dg == null
				|| dg.isCyclic()) {
			return param;
		}

		StringBuffer sb = new StringBuffer(param);
		Matcher matcher = pattern.matcher(param);
		while (matcher.find()) {

			String name = param.substring(matcher.start(), matcher.end());
			if (name.length() < 3) { // too short to hold a prefix, name and suffix
				continue;
			}

			// Assumes a two-character prefix and a one-character suffix around the name, e.g.
			// "${host}" gives "host".
			String pName = name.substring(2, name.length() - 1);
			if (param.equals(pName)) { // skip a placeholder that refers to the expression itself
				continue;
			}

			// Records that the placeholder name depends on the enclosing text. This edge is what
			// lets isCyclic detect self-reference through values.
			dg.addDependency(pName, param);
			
			// The name may itself contain placeholders. It is replaced only when resolution yields
			// a String.
			Serializable parameterName = evaluate(param, pName, dg);
			if(parameterName instanceof String)	pName = (String)parameterName;
			
			Object value = getPropertyValue(pName);

			// If value is a String then replace otherwise
			//    If object then return the other data type
			
			if (value instanceof String) {
				// Searched in the buffer rather than by matcher offsets, because earlier
				// replacements shift positions. The first remaining occurrence is replaced.
				int index = sb.indexOf(name);
				if (index != -1) {
					String sValue = (String) value;
					dg.addDependency(sValue, pName);
					// The value may contain further placeholders, which are resolved recursively
					// under the value-to-name edge added above.
					Serializable processedValue = evaluate(pName, sValue, dg); // ${ prop_number } will
																		  // be here and have to check for
																		  // circular dependency
					if (processedValue instanceof String) {
						sb.replace(index, index + name.length(), (String) processedValue);
					}
				}
			} else if (value instanceof Serializable) {
				// A non-String value becomes the whole result, and placeholders after it are left
				// unprocessed.
				return (Serializable)value;
			}
		}

		// A placeholder with no property value stays as written.
		return sb.toString();
	}
}
