package com.zallador.cloudstreams.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Util {

    public enum RegexPatternType {
        PACKAGE_NAME, CONNECTOR_ID, VIRTUAL_SERVICE_NAME, CONNECTOR_NAME, CONNECTOR_VERSION, CONNECTOR_GROUP,
        NAMESPACE
    }

    /**
     * The first class also excludes the period, and the second is repeated with +, so names are at
     * least two characters. String.matches requires the whole string to match.
     */
    private static final String REGEX_PACKAGE_NAME = "[^.\\\\/:\\*\\?\"<>\\|,@\\^+=][^\\\\/:\\*\\?\"<>\\|,@\\^+=]+";
    /**
     * A period must be followed by a letter, digit or underscore, so doubled or trailing periods
     * fail. A single letter is valid.
     */
    private static final String REGEX_CONNECTOR_ID = "^[a-zA-Z](\\.?[a-zA-Z0-9_])*";
    private static final String REGEX_VIRTUAL_SERVICE_NAME = "^[a-zA-Z](\\.?[a-zA-Z_0-9][a-zA-Z_0-9\\-]*)*";
    /**
     * Identical to REGEX_CONNECTOR_GROUP. The + makes two characters the minimum length.
     */
    private static final String REGEX_CONNECTOR_NAME = "[a-zA-Z][a-zA-Z0-9_\\-\'\",.& \\(\\)!]+";
    /**
     * The possessive *+ never gives back repetitions once taken, so matching cannot backtrack into
     * the group. Each separator must be followed by a letter or digit, so "1..0" and "1-" fail.
     */
    private static final String REGEX_CONNECTOR_VERSION = "^[a-zA-Z0-9]((\\.?[a-zA-Z0-9]+)|(_?[a-zA-Z0-9]+)|(-?[a-zA-Z0-9]+))*+";
    private static final String REGEX_CONNECTOR_GROUP = "[a-zA-Z][a-zA-Z0-9_\\-\'\",.& \\(\\)!]+";
    /**
     * A single letter or underscore is already a complete match.
     */
    private static final String REGEX_NAMESPACE = "^[a-zA-Z_][a-zA-Z_0-9]*";
    


    /**
     * All members are static. The private constructor keeps the class from being instantiated.
     */
    private Util() {

    }

    /**
     * Utility method to check if a string is a valid package name: it must be at least
     * 2 characters long, must not start with a period and must not contain any of the
     * characters \ / : * ? " &lt; &gt; | , @ ^ + =
     *            
     * @param packageName to be matched with for validity
     * @return true if packageName matches regex, false otherwise(null or otherwise)
     */
    public static boolean isValidPackageName(String packageName) {
    	return packageName != null && packageName.matches(REGEX_PACKAGE_NAME);
    }

    /**
     * Utility method to check if the connector id is valid: must start with a letter followed by
     *  letters, digits or underscore, optionally separated by single periods (.).
     *  
     * @param connectorId to be matched with for validity
     * @return true if connectorId matches regex, false otherwise (null or otherwise)
     */
    public static boolean isValidConnectorId(String connectorId) {
        return connectorId != null && connectorId.matches(REGEX_CONNECTOR_ID);
    }

    /**
     * Utility method to check if virtual service name is valid: name must start with a letter,
     *  followed by letters, digits, underscore or dash. Parts may be separated by single
     *  periods (.), and each part after a period must start with a letter, digit or underscore.
     * 
     * @param serviceName to be matched with for validity
     * @return true if serviceName matches regex, false otherwise (null or otherwise)
     */
    public static boolean isValidVirtualServiceName(String serviceName) {
        return serviceName != null && serviceName.matches(REGEX_VIRTUAL_SERVICE_NAME);
    }
    
    
    /**
     *  Utility method to check if connector name is valid: it should not be null,
     *  must start with a letter followed by letters, digits, underscore, dash, quote (' or "),
     *  space or any of the following special characters , . &amp; ( ) !
     * @param connectorName to be matched with for validity
     * @return true if connectorName matches regex, false otherwise (null or otherwise)
     */
    public static boolean isValidConnectorName(String connectorName) {
        return connectorName != null && connectorName.matches(REGEX_CONNECTOR_NAME);
    }
    
    
    /**
     * Utility method to check if connector version is valid: It should not be null, must start
     * with a letter or digit followed by letters, digits, underscore, dash or
     * period without any additional white spaces.
     * 
     * @param connectorVersion to be matched with for validity
     * @return true if connectorVersion matches regex, false otherwise (null or otherwise)
     */
    public static boolean isValidConnectorVersion(String connectorVersion) {
    	return connectorVersion != null && connectorVersion.matches(REGEX_CONNECTOR_VERSION);
    }
    

    /**
     * Utility method to check if connecter group is valid: it should not be null, must start with a
     *  letter followed by letters, digits, underscore, dash, quote (' or "),
     *  space or any of the following special characters , . &amp; ( ) !
     * 
     * @param connectorGroup to be matched with for validity 
     * @return true if connectorGroup matches regex, false otherwise (null or otherwise)
     */
    public static boolean isValidConnectorGroup(String connectorGroup) {
    	return connectorGroup != null && connectorGroup.matches(REGEX_CONNECTOR_GROUP);
    }
    
    /**
     * Utility method to check if a namespace name is valid: it should not be null, must start with a
     * letter or underscore and must contain only letters, digits or underscore. Further, Namespace
     * must not contain a reserved word for its name, reserved word prefix (wm), or an any of the
     * reserved keywords. This method does not validate if a keyword is a reserved word or is
     * prefixed with the reserved word, these checks have to be done by the caller.
     * 
     * @param nsName
     *            Unique name for the namespace
     * @return true if nsName is a valid namespace, false otherwise (null or otherwise)
     */
    public static boolean isValidNamespaceName(String nsName) {
    	 return nsName != null && nsName.matches(REGEX_NAMESPACE);
    }
    
    /**
     * Utility method to find the index of character that mismatches with a given regex type for a given input
     * @param regexPatternType Type of regex, see {@link RegexPatternType regexPatternType} 
     * @param input Input string to be matched
     * @return Returns the index of the first mismatching char in the input. Returns -1 if string matches completely,
     * -2 if either of the inputs are null, and <code>Integer.MIN_VALUE</code> if pattern is invalid
     */
    public static int getFirstMismatchIndex(RegexPatternType regexPatternType,  String input)  {
    	if (regexPatternType == null || input == null) {
    		return -2;
    	} 
    	
    	switch (regexPatternType) {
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
    		// Reached only by a constant with no case above, which would then be reported as a
    		// full match (-1). A new enum value needs its own case here.
    		return -1; 
    	}
    	
    }

	/**
     * Utility method to find the index of character that mismatches with a given regex pattern for a given input
     * <p>It is similar to {@link #getFirstMismatchIndex(RegexPatternType, String) getFirstMismatchIndex}; however, in this case, the regex pattern is passed as an input
     * @param regex Regex pattern to be used
     * @param input Input string to be matched
     * @return Returns the index of the first mismatching char in the input. Returns -1 if string matches completely
     * -2 if either of the inputs are null, and <code>Integer.MIN_VALUE</code> in case pattern.error() occurs
     * Note: to be used for static text messages only as this can be exploited
     * @see #getFirstMismatchIndex(RegexPatternType, String)
     */
    public static int getFirstMismatchIndex(String regex,  String input)  {
    	
    	// Checked before compiling, so null never reaches Pattern or substring.
    	if (regex == null || input == null) return -2;
    	
    	int i;
    	try {
    		// A malformed pattern throws here and ends in the catch below.
    		Pattern p = Pattern.compile(regex);
    		Matcher m = null;
    		// The bound is inclusive so that both the empty prefix and the whole input are tested.
    		for (i = 0; i <= input.length(); i++) {
    			m = p.matcher(input.substring(0, i));
    			// hitEnd() being true means more input could still make the prefix match, so
    			// scanning goes on. Only a prefix that fails without reaching its end blames its
    			// last character, index i - 1. With the connector-id pattern and "a..b", "a" and
    			// "a." pass, "a.." fails, and 2 is returned.
    			if (!m.matches() && !m.hitEnd()) {
    				return i - 1;
    			}
          }
    		// Every prefix stayed completable, so a failing full match means the input stops too
    		// early and input.length() is returned. With the package-name pattern, "a" gives 1,
    		// because at least two characters are required.
    		return ((p.matcher(input).matches())? -1: (input.length()));
    	} catch (Exception e) {
    		// an invalid pattern is reported through the return value only
    		return Integer.MIN_VALUE;
    	}
    	
    }
    
    /**
     * Utility method to convert an exception into a string and log it to our destination.
     * @param e  Exception causing the error
     * @param logConsume Consumer that logs the string to appropriate logging mechanism
     * @see java.util.function.Consumer Consumer in {@link java.util.function java.util.function}
     */
    public static void logErrStack(Exception e, Consumer<String> logConsume) {
        StringWriter sw = new StringWriter();
        // printStackTrace also writes the cause chain, so the consumer receives everything as one
        // string.
        e.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();
        
		logConsume.accept(stackTrace);
    }
}
