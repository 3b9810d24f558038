package com.zallador.pg.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks the passwords in a Rampart configuration before it is logged: the text of every
 * property element whose name attribute mentions a password, and of every element whose own
 * name does.
 */
public class RampartConfigPasswordMasker implements IFilter2 {

	public static final String MASK = "********";

	private static final Pattern NAMED_PROPERTY = Pattern.compile(
			"(<([\\w.-]+:)?property\\b[^>]*\\bname\\s*=\\s*[\"'][^\"']*password[^\"']*[\"'][^>]*>)([^<]*)(</)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern PASSWORD_ELEMENT = Pattern.compile(
			"(<([\\w.-]+:)?[\\w.-]*password[\\w.-]*\\b[^>/]*>)([^<]*)(</)", Pattern.CASE_INSENSITIVE);

	public String maskPassword(String config) {
		if (config == null) {
			return null;
		}
		return mask(PASSWORD_ELEMENT, mask(NAMED_PROPERTY, config));
	}

	private static String mask(Pattern p, String s) {
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + (m.group(3).isEmpty() ? "" : MASK) + m.group(4)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public String doFilter(String str) {
		return maskPassword(str);
	}
}
