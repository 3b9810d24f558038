package com.zallador.pg.config.downtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Decides whether an exception stands for a downtime of the called service: its message must
 * match, as a whole, one of the configured regular expressions.
 */
public class DowntimeDetector {

	private final List<DowntimeMessagePattern> patterns = new CopyOnWriteArrayList<DowntimeMessagePattern>();

	public DowntimeDetector() {
	}

	/**
	 * Replaces the configured patterns with the given regular expressions.
	 */
	public void setPatterns(List<String> regexes) {
		List<DowntimeMessagePattern> compiled = new ArrayList<DowntimeMessagePattern>();
		if (regexes != null) {
			for (String regex : regexes) {
				if (regex != null && regex.trim().length() > 0) {
					compiled.add(new DowntimeMessagePattern(Pattern.compile(regex.trim(), Pattern.DOTALL)));
				}
			}
		}
		patterns.clear();
		patterns.addAll(compiled);
	}

	public void addPattern(String regex) {
		patterns.add(new DowntimeMessagePattern(Pattern.compile(regex, Pattern.DOTALL)));
	}

	public List<DowntimeMessagePattern> getPatterns() {
		return patterns;
	}

	/**
	 * True when the message of the throwable matches a configured pattern; false for a null
	 * throwable or one without a message.
	 */
	public boolean doesExceptionMatchConfiguredPatterns(Throwable t) {
		String msg = (t == null) ? null : t.getMessage();
		if (msg == null) {
			return false;
		}
		for (DowntimeMessagePattern p : patterns) {
			if (p.isMatch(msg)) {
				return true;
			}
		}
		return false;
	}
}
