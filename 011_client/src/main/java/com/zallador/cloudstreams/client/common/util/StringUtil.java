package com.zallador.cloudstreams.client.common.util;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * StringUtil is a utility class.
 * 
 * 
 */

public class StringUtil {
	
	/**
	 * Method isEmpty.
	 * 
	 * @param s
	 *            String
	 * @return boolean
	 */
	public static boolean isEmpty(String s) {
		boolean empty = false;
		// Only null and zero length count as empty; a string of spaces is not empty here, unlike
		// isNullEmptyOrBlankString.
		if (s == null || s.length() == 0) {
			empty = true;
		}
		return empty;
	}

	/**
	 * Method isNullEmptyOrBlankString.
	 * 
	 * @param toCheck
	 *            String
	 * @return boolean
	 */
	public static boolean isNullEmptyOrBlankString(String toCheck) {
		// trim() strips every char up to U+0020, so "  " and "\t" count as blank.
		return toCheck == null || toCheck.trim().isEmpty();
	}

	/**
	 * Method isEmpty.
	 * 
	 * @param o
	 *            Object[]
	 * @return boolean
	 */
	public static boolean isEmpty(Object[] o) {
		boolean empty = false;
		if (o == null || o.length == 0) {
			empty = true;
		}
		return empty;
	}
	
	/**
	 * Convenience method for creating delimited string
	 * from an array, using the given delimiter.
	 * 
	 * @param input String[]
	 * @param delimiter String
	 * @return String
	 */
	public static String getDelimitedString(String[] input, String delimiter) {
		return getDelimitedStringForObject(input, delimiter);
	}
	/**
	 * Convenience method for splitting a delimited string
	 * to an array, using the given delimiter. If the delimiter
	 * is null, a comma is used. Whitespace around the
	 * delimiters is removed.
	 * 
	 * 
	 * @param input String
	 * @param delimiter String
	 * @return String[]
	 */
	public static String[] splitDelimitedString(String input, String delimiter) {
		
		if (input==null) {
			
			throw new IllegalArgumentException();
		}
		if (delimiter == null) {
			
			delimiter = ",";
		}
		
		// The delimiter is quoted so "|" or "." match literally, and \s* on both sides removes
		// surrounding spaces: " a , b ,c " with "," gives [a, b, c]. Split drops trailing empty
		// items ("a,b," gives [a, b]) but keeps leading ones (",a" gives ["", a]). Empty input
		// gives one empty string.
		return input.trim().split("\\s*"+Pattern.quote(delimiter)+"\\s*");
	}
	
	/**
	 * Convenience method for splitting a delimited string to an array,
	 * with a comma as the delimiter.
	 * 
	 * @param input String
	 * @return String[]
	 */
	public static String[] splitDelimitedString(String input) {
		return splitDelimitedString(input, ",");
	}
	/**
	 * Convenience method for creating delimited string
	 * from a Collection, using the given delimiter.
	 * 
	 * 
	 * @param input Collection<String>
	 * @param delimiter String
	 * @return String
	 */
	public static String getDelimitedString(Collection<String> input, String delimiter) {
		return getDelimitedStringForObject(input, delimiter);
	}
	
	/**
	 * Method getDelimitedStringForObject.
	 * 
	 * @param input
	 *            the array Object
	 * 
	 * @param delimiter
	 *            the delimiter to use
	 * 
	 * @return the delimited string
	 */
	// if input is a string[], Collection, Object[],
	// return a single string with delimiter between each
	public static String getDelimitedStringForObject(Object input,
			String delimiter) {
		// Returns null only for null input. With a null delimiter, or an input that is neither an
		// array nor a Collection, the result is input.toString().
		String output = null;
		if (input == null) {
			
		} else {
			output = input.toString();
			if (delimiter != null) {

				// do we have a string[]?
				String[] array = null;
				if (input instanceof String[]) {
					array = (String[]) input;
				// a non-String Object array?
				} else if (input instanceof Object[]) {
					
					// array - all non-null objects will be toString'ed
					Object[] oa = (Object[]) input;
					array = new String[oa.length];
					for (int i = 0; i < oa.length; i++) {
						
						array[i] = (oa[i]==null? null : oa[i].toString());
					}
				// a Collection?
				} else if (input instanceof Collection) {
					
					// create an array of objects
					Collection<?> collection = (Collection<?>) input;
					Object[] collectionArray = collection.toArray();

					// use this array to create our String array
					array = new String[collectionArray.length];
					for (int i = 0; i < collectionArray.length; i++) {
						
						Object o = collectionArray[i];
						if (o == null) {
							
						} else if (o instanceof String) {
						
							array[i] = (String)o;
							
						} else {
						
							array[i] = o.toString();
						}
					}
				}
				
				// is this one of the types for which we were able to
				// create a String array representation?
				if (array != null) {	
					
					// iterating through the array, append the values
					// with the given delimiter between each
					StringBuffer sb = new StringBuffer();
					// Null elements are skipped, so no doubled delimiters appear: {"a", null, "b"}
					// with "," gives "a,b". An empty or all-null input gives "" rather than null.
					for (String s : array) {
						
						if (s != null) {
							
							sb.append(s);
							sb.append(delimiter);
						}
					}
					
					// remove the trailing delimiter if present...
					String s = sb.toString();
					// Every appended value is followed by the delimiter, so a non-empty result
					// always ends with it and exactly one copy is cut off.
					if (s.length() > 0 && s.endsWith(delimiter)) {
						
						s = s.substring(0, s.length() - delimiter.length());
					}
					output = s;
				}
			}
		}
		
		return output;
	}
	
	/**
	 * Convenience method to return whether
	 * a value is a valid string value for
	 * a given enum class.  
	 * 
	 * 
	 * @param enumType Class<? extends Enum>
	 * @param value String
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public static boolean isSupportedEnumType(Class<? extends Enum> enumType, String value) {
		
		// valueOf matches the constant name exactly and case-sensitively. An unknown name throws
		// IllegalArgumentException and a null name or type throws NullPointerException; both are
		// caught as false. A returned constant is never null.
		try {
			
			// note: valueOf throws an exception
			// if the mapping is not found, so
			// catch this and return false...
			@SuppressWarnings("rawtypes")
			Enum<?> e = Enum.valueOf(enumType, value);
			return (e != null);
			
		} catch (Exception e) {
			
			return false;
		}
	}
	
	/**
	 * Create a single string (using the delimiter between each element), from
	 * an array of strings
	 * 
	 * @param array
	 * @param delimiter
	 * @return String resulting string, or null if the inputs are not valid
	 */
	public static String stringArrayToDelimitedString(
			String[] array, String delimiter) {
		
		String sDelimitedString = null;
		
		// Null for a null or empty array or a null delimiter. An array holding only nulls passes
		// this check and yields "".
		if (array != null && array.length > 0 && delimiter != null) {
			
			StringBuffer sb = new StringBuffer();
			
			for (String s : array) {
				
				if (s != null) {
				
					sb.append(s);
					sb.append(delimiter);
				}
			}
			
			// remove the trailing delimiter if present...
			String s = sb.toString();
			if (s.length() > 0 && s.endsWith(delimiter)) {
				
				s = s.substring(0, s.length() - delimiter.length());
			}
			sDelimitedString = s;
		}
		
		return sDelimitedString;
	}
	
	/**
	 * Create a single string (using the delimiter between each element), from
	 * an array of strings, and return an empty string rather than null
	 * 
	 * 
	 * @param array String[]
	 * @param delimiter String
	 * @return String
	 */
	public static String stringArrayToDelimitedStringNonNull(
			String[] array, String delimiter) {
		
		String s = stringArrayToDelimitedString(array, delimiter);
		if (s == null) {
			
			s = "";
		}
		
		return s;
	}
	
	/**
	 * Create a single string (using the delimiter between each element), from
	 * a collection
	 * 
	 * 
	 * @param collection Collection<String>
	 * @param delimiter String
	 * @return String resulting string, or null if the inputs are not valid
	 */
	public static String stringCollectionToDelimitedString(
			Collection<String> collection, String delimiter) {
		
		String sDelimitedString = null;
		
		// Same rules as the array form: null only for a null or empty collection or a null
		// delimiter. The collection's iteration order sets the output order.
		if (collection != null && !collection.isEmpty() && delimiter != null) {

			StringBuffer sb = new StringBuffer();
			
			for (String s: collection) {
				
				if (s != null) {
				
					sb.append(s);
					sb.append(delimiter);
				}
			}
			
			// remove the trailing delimiter if present...
			String s = sb.toString();
			if (s.length() > 0 && s.endsWith(delimiter)) {
				
				s = s.substring(0, s.length() - delimiter.length());
			}
			sDelimitedString = s;
		}
		
		return sDelimitedString;
	}
	
	/**
	 * Create a single string (using the delimiter between each element), from
	 * a collection, and return an empty string rather than null
	 * 
	 * @param collection Collection<String>
	 * @param delimiter String
	 * @return String
	 */
	public static String stringCollectionToDelimitedStringNonNull(
					Collection<String> collection, String delimiter) {
		
		String s = stringCollectionToDelimitedString(collection, delimiter);
		if (s == null) {
			
			s = "";
		}
		
		return s;
	}
}
