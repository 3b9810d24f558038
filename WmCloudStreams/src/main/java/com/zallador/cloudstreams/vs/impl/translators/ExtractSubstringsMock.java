/*
 * Static translate returns the input unchanged when no params are given, or its substring from one
 * or two integer index params. Three or more params throw.
 */
package com.zallador.cloudstreams.vs.impl.translators;

import java.util.Arrays;

/**
 * A mock class for Mediators.
 *
 */
public class ExtractSubstringsMock {

	public static Object translate(Object value, String... params)
    {
		Object new_value = null;
		
		if (params == null)
		{
			new_value = value;
		}
		else
		{
			int sz = params.length;
			if(sz == 0)
			{
				new_value = value;
			}
		    else if (sz == 1)
		    {
		    	new_value = ((String) value).substring(Integer.parseInt(params[0]));
		    }
		    else if (sz == 2)
		    {
		    	// Example: value "abcdef" with params "1","3" gives "bc".
		    	new_value = ((String) value).substring(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
		    }
		    else
		    {
		    	throw new IllegalArgumentException(Arrays.toString(params));
		    }
		}
	  
      return new_value;
    }
}
