package com.zallador.cloudstreams.util.expr;

import com.zallador.cloudstreams.client.common.util.StringUtil;

import java.util.regex.PatternSyntaxException;

/**
 * Provides near-glob style expression support.
 * 
 */
public final class Glob {
	private Glob() {
	}

	private static final String REGEX_META_CHARS = ".^$+{[]|()";
	private static final String GLOB_META_CHARS = "\\*?[{";

	/**
	 * Returns whether the specified character is a regex metacharacter.
	 * 
	 * @param c
	 *            character to test
	 * @return {@code true} if the character is a regular expression
	 *         metacharacter; {@code false} otherwise
	 */
	private static boolean isRegexMetaChar(char c) {
		return REGEX_META_CHARS.indexOf(c) != -1;
	}

	/**
	 * Returns whether the specified character is a glob metacharacter.
	 * 
	 * @param c
	 *            character to test
	 * @return {@code true} if the character is a glob metacharacter;
	 *         {@code false} otherwise
	 */
	private static boolean isGlobMetaChar(char c) {
		return GLOB_META_CHARS.indexOf(c) != -1;
	}

	/**
	 * Translates a glob expression into an equivalent regular expression.
	 * 
	 * @param globText
	 *            glob text to convert
	 * @return pattern in regular expression syntax
	 * @see java.util.regex.Pattern
	 * @see java.io.File
	 */
	public static String toRegex(String globText) {
		// Null, empty or blank input is returned as is, not turned into a regex.
		if (StringUtil.isNullEmptyOrBlankString(globText))
			return globText;

		// Anchored with "^" and "$", so the whole input must match.
		StringBuffer sb = new StringBuffer("^"); //$NON-NLS-1$

		int characterClass = 0;
		boolean inGroup = false;

		int characterClassBeginIndex = 0;

		for (int i = 0; i < globText.length(); i++) {
			final char c = globText.charAt(i);
			switch (c) {
			case '\\':
				// A trailing backslash has nothing to escape and throws. An escaped metacharacter
				// stays escaped and any other character is emitted plain, e.g. "\*" gives "\*" and
				// "\a" gives "a".
				final int nextIndex = ++i;
				if (nextIndex >= globText.length())
					throw new PatternSyntaxException("No character to escape", //$NON-NLS-1$
							globText, nextIndex - 1);

				final char nextCharacter = globText.charAt(nextIndex);
				if (isGlobMetaChar(nextCharacter)
						|| isRegexMetaChar(nextCharacter))
					sb.append('\\');

				sb.append(nextCharacter);
				continue;
			case '*':
				// Outside a character class "*" matches any run. Inside a class it stays a literal
				// star.
				if (characterClass == 0)
					sb.append(".*"); //$NON-NLS-1$
				else
					sb.append("*"); //$NON-NLS-1$
				continue;
			case '!':
				// "[!abc]" becomes "[^abc]", the regex negation.
				if (characterClass != 0 && characterClassBeginIndex == i) {
					sb.append('^');
					break;
				}

				sb.append(c);
				continue;
			case '^':
				// A caret outside a class, or first in a class, is escaped so it matches literally
				// instead of anchoring or negating.
				if (characterClass == 0
						|| (characterClassBeginIndex == i && c == '^'))
					sb.append('\\');

				sb.append(c);
				continue;
			case '?':
				// Outside a class "?" matches exactly one character.
				if (characterClass == 0)
					sb.append("."); //$NON-NLS-1$
				else
					sb.append("?"); //$NON-NLS-1$
				continue;
			case '[':
				characterClass++;
				// Remembered so that "!" or "^" right after "[" can be recognised.
				characterClassBeginIndex = i + 1;

				sb.append(c);
				continue;
			case ']':
				characterClass--;
				sb.append(c);
				continue;
			case '{':
				// Groups cannot nest, so "{a,{b}}" throws.
				if (inGroup)
					throw new PatternSyntaxException("Cannot nest groups", //$NON-NLS-1$
							globText, i - 1);

				// Together with the comma and closing-brace cases, "{a,b}" becomes
				// "(?:(?:a)|(?:b))".
				sb.append("(?:(?:"); //$NON-NLS-1$
				inGroup = true;
				continue;
			case '}':
				if (inGroup) {
					sb.append("))"); //$NON-NLS-1$
					inGroup = false;
					continue;
				}

				// Outside a group "}" is copied unchanged.
				sb.append('}');
				continue;
			case ',':
				if (inGroup)
					sb.append(")|(?:"); //$NON-NLS-1$
				else
					sb.append(',');

				continue;
			case '@':
			case '$':
			case '%':
			case '.':
			case '(':
			case ')':
			case '+':
			case '|':
				// Outside a class these are escaped to match literally, e.g. "a.b" gives "^a\.b$".
				if (characterClass == 0
						|| (characterClassBeginIndex == i && c == '^'))
					sb.append('\\');
				sb.append(c);
				continue;
			default:
				sb.append(c);
			}
		}

		return sb.append('$').toString();
	}

}
