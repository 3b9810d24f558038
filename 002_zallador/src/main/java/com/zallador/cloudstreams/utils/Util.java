package com.zallador.cloudstreams.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class.
 */
public final class Util {


	//A package name - at least two characters excluding: \ / : * ? " < > | , @ ^ + = ; it cannot start with a dot.
	private static final String REGEX_PACKAGE_NAME = "[^.\\\\/:\\*\\?\"<>\\|,@\\^+=][^\\\\/:\\*\\?\"<>\\|,@\\^+=]+";

	//A fully qualified connector id - should start with a letter followed by letters, digits or underscores, optionally dot separated
	private static final String REGEX_CONNECTOR_ID = "^[a-zA-Z](\\.?[a-zA-Z0-9_])*";  

	//Name for the virtual service - Similar to the connector id, but dot separated tokens may also contain hyphens after their first character
	private static final String REGEX_VIRTUAL_SERVICE_NAME = "^[a-zA-Z](\\.?[a-zA-Z_0-9][a-zA-Z_0-9\\-]*)*";  

	//A character sequence of at least two characters starting with a letter and can contain restricted special characters single quote('), double quote("), comma(,), dot(.), ampersand(&), hyphen (-), parenthesis( ()), exclamation(!) , underscore(_) and white spaces in between
	private static final String REGEX_CONNECTOR_NAME = "[a-zA-Z][a-zA-Z0-9_\\-'\",.& \\(\\)!]+";  

	//A naming rule for a version - Can start with a letter or digit followed by sequences of alphanumerics, each optionally preceded by a dot, underscore or hyphen. 
	private static final String REGEX_CONNECTOR_VERSION = "^[a-zA-Z0-9]((\\.?[a-zA-Z0-9]+)|(_?[a-zA-Z0-9]+)|(-?[a-zA-Z0-9]+))*+";  

	//A character sequence of at least two characters starting with a letter and can contain restricted special characters single quote('), double quote("), comma(,), dot(.), ampersand(&), hyphen(-), parenthesis (( )), exclamation(!), underscore (_) and white spaces in between
	private static final String REGEX_CONNECTOR_GROUP = "[a-zA-Z][a-zA-Z0-9_\\-'\",.& \\(\\)!]+";  

	//A character sequence beginning with letter or underscore and can be followed by any alphanumeric or underscore characters.
	private static final String REGEX_NAMESPACE = "^[a-zA-Z_][a-zA-Z_0-9]*";
	
	
	/**
	 * Regular expression patterns for various types of names
	 */
	public enum RegexPatternType {
		//regular expression for names that allows character sequences while excluding the non specific characters: \ / : * ? " < > | , @ ^ + =
		PACKAGE_NAME,
		//regular expression for connector ids: a letter followed by letters, digits or underscores, optionally separated by dots
		CONNECTOR_ID,
		//regular expression for virtual service names that starts with letter and may contain digits, underscores, hyphen (-) or period(.) characters
		VIRTUAL_SERVICE_NAME,
		/**
		 * At least two characters: a letter, then one or more letters, digits, or the listed
		 * punctuation and spaces.
		 */
		CONNECTOR_NAME,
		//regular expression for version names that specifies a letter or digit followed by a sequence of alphanumerics, '.', '-' or '_'
		CONNECTOR_VERSION,
		/**
		 * Accepts exactly what CONNECTOR_NAME accepts.
		 */
		CONNECTOR_GROUP,
		//regular expression for namespace names that allows starting with letter or underscore and followed by any number of alphanumeric or underscore
		NAMESPACE
	}

	/*
	 * private constructor as it is a pure utility class:
	 */
	private Util() {}
	
	//checks whether given String corresponds to the regex pattern for package names
	public static boolean isValidPackageName(String packageName) {
		// String.matches needs the whole string to match, so the ^ anchors add nothing. Null is
		// rejected rather than thrown on.
		return (packageName != null && packageName.matches(REGEX_PACKAGE_NAME));
	}

	//checks whether given String corresponds to the regex pattern for defining connector-ids
	public static boolean isValidConnectorId(String connectorId) {
		return (connectorId != null && connectorId.matches(REGEX_CONNECTOR_ID));
	}

	//checks whether given String corresponds to the regex pattern for virtual service names
	public static boolean isValidVirtualServiceName(String serviceName) {
		return (serviceName != null && serviceName.matches(REGEX_VIRTUAL_SERVICE_NAME));
	}

	//checks  whether given String corresponds to the regex pattern for connector names
	public static boolean isValidConnectorName(String connectorName) {
		return (connectorName != null && connectorName.matches(REGEX_CONNECTOR_NAME));
	}

	//checks  whether given String corresponds to the regex pattern for defining version names
	public static boolean isValidConnectorVersion(String connectorVersion) {
		// The possessive *+ gives back no characters once consumed.
		return (connectorVersion != null && connectorVersion.matches(REGEX_CONNECTOR_VERSION));
	}

	//checks whether given String corresponds to the regex pattern for defining connector-groups
	public static boolean isValidConnectorGroup(String connectorGroup) {
		return (connectorGroup != null && connectorGroup.matches(REGEX_CONNECTOR_GROUP));
	}

	//checks  whether given String passes pre-defined Java regex for a namespace
	public static boolean isValidNamespaceName(String nsName){
		return (nsName != null && nsName.matches(REGEX_NAMESPACE));
	}

	/**
	 * Provides the index in the given input String where the first character not matching the provided regular expression pattern type, starting from the beginning of the input string, occurs.
	 * Returns -1 if the whole input string matches the expected regexPattern, -2 if the pattern type or input is null.
	 * 
	 * @param regexPatternType regex pattern to use for matching the input
	 * @param input The string of character to validate
	 * @return the index of first non matching character in the input string or -1 if input matches the expected regex
	 */
	public static int getFirstMismatchIndex(RegexPatternType regexPatternType, String input){
		// -2 for null arguments, kept apart from -1, which means a full match.
		if(regexPatternType == null || input == null){
			return -2;
		} 
		
		switch(regexPatternType){
		case PACKAGE_NAME:
			return getFirstMismatchIndex(REGEX_PACKAGE_NAME, input);
		case CONNECTOR_ID:
			return getFirstMismatchIndex(REGEX_CONNECTOR_ID, input);
		case VIRTUAL_SERVICE_NAME:
			return getFirstMismatchIndex(REGEX_VIRTUAL_SERVICE_NAME, input);
		case CONNECTOR_NAME:
			return getFirstMismatchIndex(REGEX_CONNECTOR_NAME, input);
		case CONNECTOR_VERSION:
			return getFirstMismatchIndex(REGEX_CONNECTOR_VERSION, input);
		case CONNECTOR_GROUP:
			return getFirstMismatchIndex(REGEX_CONNECTOR_GROUP, input);
		case NAMESPACE:
			return getFirstMismatchIndex(REGEX_NAMESPACE, input);
		default:
			// Not reached while every constant has a case; it would report a full match.
			return -1;
		}
	}

	/**
	 * Provides the index in the given input String where the first character not matching the provided regular expression, starting from the beginning of the input string, occurs.
	 * Returns -1 if the whole input string matches the expected regexPattern, -2 if the regex or input is null, Integer.MIN_VALUE if the regex is invalid.
	 * @param regexPattern
	 * @param input
	 * @return the index of first non matching character in the input string or -1 if input matches the expected regex
	 */
	public static int getFirstMismatchIndex(String regexPattern, String input){
		//if regex is not specified return -2
		if(regexPattern == null || input == null){
			return -2; 
		}
		Pattern pattern = null;
		try{
			// An invalid regex throws here and ends in the catch below with Integer.MIN_VALUE.
			pattern = Pattern.compile(regexPattern);
			Matcher m = null;

			// Grow the prefix one character at a time, from empty to the whole input. A prefix
			// passes if it matches or the matcher hit the end, meaning more input could still
			// complete it. Each prefix is matched from scratch, so the cost grows with the square
			// of the length.
			for(int i = 0; i <= input.length(); i++){
				m = pattern.matcher(input.substring(0, i)); 
				if(m.matches() || m.hitEnd()){
					continue;
				} else{
					// i - 1 is the index of the character just added. With CONNECTOR_ID and
					// "ab$c", the prefix "ab$" fails at i = 3, giving 2, the index of '$'.
					return i - 1;
				}
			}
			// Every prefix passed: -1 on a full match, otherwise input.length(), since the input
			// only lacks characters at its end. With CONNECTOR_NAME, "a" gives 1; with
			// CONNECTOR_ID, "" gives 0.
			if(pattern.matcher(input).matches()){
				return -1;
			}
			return input.length();
		}catch (Exception e){
			//catch if input is invalid as a regular expression,
			return Integer.MIN_VALUE;
		}
	}
}
