package com.zallador.cloudstreams.client.common.util;

import java.util.Collection;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * True for null or zero length only. A whitespace-only string is not empty here;
	 * isNullEmptyOrBlankString treats it as blank.
	 */
	public static boolean isEmpty(String s) {
		if(s == null || s.length() == 0)
			return true;
		return false;
	}

	/**
	 * trim() strips every char up to U+0020, so "  " and "\t\n" both count as blank.
	 */
	public static boolean isNullEmptyOrBlankString(String s) {
		if (s == null || s.trim().isEmpty())
			return true;
		return false;
	}

	public static boolean isEmpty(Object[] o) {
		if(o == null || o.length == 0)
			return true;
		return false;
	}

	public static String getDelimitedString(
            String[] input, String delimiter)
    {
        return getDelimitedStringForObject(input, delimiter);
    }

    /**
     * A null input throws IllegalArgumentException and a null delimiter means ",". The delimiter
     * is quoted, so "." or "|" split literally.
     */
    public static String[] splitDelimitedString(String input, String delimiter)
    {
        if (input == null)
        {
            throw new IllegalArgumentException();
        }

        if (delimiter == null)
        {
            delimiter = ",";
        }

        // Example: " a , b ,c " gives ["a","b","c"]. split drops trailing empty strings, so "a,b,"
        // gives ["a","b"], and "" gives [""].
        return input.trim().split("\\s*" + Pattern.quote(delimiter) + "\\s*"); //remove all leading and trailing whitespace surrounding the comma delimiter.
    }

    public static String[] splitDelimitedString(String input)
    {
        return splitDelimitedString(input, ",");
    }

    public static String getDelimitedString(
            Collection<String> input, String delimiter)
    {
        return getDelimitedStringForObject(input, delimiter);
    }

    /**
     * A null input returns null. A null delimiter returns input.toString(), as does any input that
     * is neither an array nor a Collection. Null elements are skipped without leaving a gap:
     * ["a",null,"b"] with "," gives "a,b". An all-null or empty input gives "".
     */
    public static String getDelimitedStringForObject(
            Object input, String delimiter)
    {
        String output = null;

        if (input != null)
        {
            output = input.toString();

            if (delimiter != null)
            {
                String[] array = null;

                // String[] is tested before Object[] because a String[] also matches Object[].
                // This branch reuses the array without copying it.
                if (input instanceof String[])
                {
                    array = (String[])input;
                }
                else if (input instanceof Object[])
                {
                    Object[] oa = (Object[])input;
                    array = new String[oa.length];

                    for (int i = 0; i < oa.length; i++)
                    {
                        array[i] = (oa[i] == null) ? null : oa[i].toString();
                    }
                }
                else if (input instanceof Collection<?>)
                {
                    Collection<?> collection = (Collection<?>)input;
                    Object[] collectionArray = collection.toArray();
                    array = new String[collectionArray.length];

                    for (int i = 0; i < collectionArray.length; i++)
                    {
                        Object o = collectionArray[i];

                        if (o != null)
                        {
                            if (o instanceof String)
                            {
                                array[i] = (String)o;
                            }
                            else
                            {
                                array[i] = o.toString();
                            }
                        }
                    }
                }

                if (array != null)
                {
                    StringBuffer sb = new StringBuffer();

                    for (String s : array)
                    {
                        if (s != null)
                        {
                            sb.append(s);
                            sb.append(delimiter);
                        }
                    }

                    String s = sb.toString();

                    // Removes only the one delimiter appended after the last element: "a,b,"
                    // becomes "a,b".
                    if (s.length() > 0 && s.endsWith(delimiter))
                    {
                        s = s.substring(0, s.length() - delimiter.length());
                    }

                    output = s;
                }
            }
        }

        return output;
    }

    /**
     * valueOf matches the exact, case-sensitive constant name. An unknown name or a null argument
     * throws, and every such exception maps to false.
     */
    public static boolean isSupportedEnumType(Class<? extends Enum> enumType,
                                                     String value)
    {
        try
        {
            Enum<?> e = Enum.valueOf(enumType, value);
            return (e != null);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Utility method that takes a String[] and constructs a delimited string using the provided delimiter.
     * @param array  The String[] to iterate over.
     * @param delimiter  The String to use for delimiting.
     * @return  A delimited string.
     */
    public static String stringArrayToDelimitedString(String[] array, String delimiter)
    {
        // A null or empty array, or a null delimiter, gives null. An array whose elements are all
        // null gives "" instead.
        if (array == null || array.length <= 0 || delimiter == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        for (String s : array)
        {
            if (s != null)
            {
                sb.append(s);
                sb.append(delimiter);
            }
        }

        String s = sb.toString();

        if (s.length() > 0 && s.endsWith(delimiter))
        {
            s = s.substring(0, s.length() - delimiter.length());
        }

        return s;
    }

    /**
     * Utility method that takes a String[] and constructs a delimited string using the provided delimiter.
     * Use this method to avoid null string value. This method will return empty string if string array is null.
     * @param array  The String[] to iterate over.
     * @param delimiter  The String to use for delimiting.
     * @return  A delimited string.
     */
    public static String stringArrayToDelimitedStringNonNull(String[] array, String delimiter)
    {
        String s = stringArrayToDelimitedString(array, delimiter);
        if (s == null) {
            s = "";
        }
        return s;
    }

    /**
     * Utility method that takes a Collection and constructs a delimited string using the provided delimiter.
     * @param collection The Collection to iterate over.
     * @param delimiter  The String to use for delimiting.
     * @return  A delimited string.
     */
    public static String stringCollectionToDelimitedString(Collection<String> collection, String delimiter)
    {
        // Same null rules as stringArrayToDelimitedString. Null elements are skipped, and a
        // collection of only nulls gives "".
        if (collection == null || collection.isEmpty() || delimiter == null)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        for (String s : collection)
        {
            if (s != null)
            {
                sb.append(s);
                sb.append(delimiter);
            }
        }

        String s = sb.toString();
        if (s.length() > 0 && s.endsWith(delimiter)) {
            s = s.substring(0, s.length() - delimiter.length());
        }

        return s;
    }

    /**
     * Utility method that takes a Collection and constructs a delimited string using the provided delimiter.
     * Use this method to avoid null string value. This method will return empty string if the collection is null.
     * @param collection The Collection to iterate over.
     * @param delimiter  The String to use for delimiting.
     * @return  A delimited string.
     */
    public static String stringCollectionToDelimitedStringNonNull(Collection<String> collection, String delimiter)
    {
        String s = stringCollectionToDelimitedString(collection, delimiter);
        if (s == null) {
            s = "";
        }
        return s;
    }

    public static String maskSensitiveString(String sensitiveString)
    {
        return maskSensitiveString(sensitiveString, '*', false);
    }

    /**
     * A null or blank input is returned unchanged. Passwords and strings under 20 chars get their
     * first 5 chars masked: "secret" gives "*****t". Longer strings are split at length/2, with
     * the odd char going to the second half. For a length of 20, "abcdefghijklmnopqrst" gives
     * "abcde***ijklmn*pqrst".
     */
    public static String maskSensitiveString(String sensitiveString, char maskChar, boolean isPassword)
    {
        if (isNullEmptyOrBlankString(sensitiveString))
        {
            return sensitiveString;
        }

        if (isPassword || sensitiveString.length() < 20)
        {
            return maskString(sensitiveString, 0, 5, maskChar);
        }

        //partitioning the input string into two halves, each masked separately.
        String[] parts = new String[2];
        parts[0] = sensitiveString.substring(0, sensitiveString.length() / 2);
        parts[1] = sensitiveString.substring(sensitiveString.length() / 2);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(maskString(parts[0], 5, parts[0].length()/2 + 3, maskChar));
        strBuilder.append(maskString(parts[1], 4, parts[1].length()/2, maskChar));
        return strBuilder.toString();
    }


    /**
     * start is clamped to 0 and end to the part's length. A null or "" part gives "", and an empty
     * range returns the part unchanged.
     */
    private static String maskString(String stringPart, int start, int end, char maskChar){

        if(stringPart == null || stringPart.equals("")){
            return "";
        }

        if(start < 0){
            start = 0;
        }

        if(end > stringPart.length()){
            end = stringPart.length();
        }

        if(start > end || end == start){
            return stringPart;
        }

        int maskLength = end - start;

        StringBuilder sbMaskString = new StringBuilder(maskLength);

        for(int i = 0; i < maskLength; i++){
            sbMaskString.append(maskChar);
        }

        return stringPart.substring(0, start)
                + sbMaskString.toString()
                + stringPart.substring(start + maskLength);
    }

    /**
     * Picks the chars at 1-based positions nth, 2*nth and so on, below the input's length.
     * Example: "abcdefg" with nth=3 gives "cf", or "acfg" with both flags set. When nth is 1 the
     * whole input is returned and the flags are ignored.
     */
    public static String getEveryNthCharacter(String input, int nth, boolean includeFirstChar, boolean includeLastChar)
    {
    	if (input == null || input.isEmpty())
    		return "";

    	if (nth == 1)
    		return input;

    	StringBuilder b = includeFirstChar ? new StringBuilder(input.substring(0, 1)) : new StringBuilder();

    	for(int n = nth; n < input.length(); n += nth)
    	{
    		b.append(input.charAt(n -1));
    		if (n >= input.length() - 1)
    			break;
    	}

    	b = includeLastChar ? b.append(input.substring(input.length()-1, input.length())) : b.append("");
    	return b.toString();
    }

}
