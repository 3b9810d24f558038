package com.zallador.pg.config.downtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holder for a Pattern compiled to match messages related to downtimes.
 */
public class DowntimeMessagePattern {
    Pattern pattern;

    /**
     * Constructor for DowntimeMessagePattern.
     * @param _pattern a Pattern to be stored by this matcher.
     */
    public DowntimeMessagePattern (Pattern _pattern) {
	pattern = _pattern;
    }

    /**
     * True if msg matches the pattern (that is, the whole msg is a downtime message).
     * @param msg message to match
     * @return true if the whole message matches the pattern
     */
    public boolean isMatch (String msg) {
	// matches() requires the whole message to fit the pattern. A pattern that covers only part of
	// the message gives false here, unlike find().
	return getMatcher(msg).matches();
    }

    /**
     * Creates a matcher of the stored pattern for the given message.
     * @param msg message to match
     * @return matcher for msg
     */
    protected Matcher getMatcher (String msg) {
	// Each call builds a new Matcher, so callers never share matcher state even though they share
	// the pattern.
	return pattern.matcher (msg);
    }


    /**
     * 
     * @return a nice string representing this object.
     */
    @Override
    public String toString() {
	return "DowntimeMessagePattern{" + "pattern=" + pattern + "}";  
    }  

}
