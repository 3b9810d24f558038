package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.regex.Pattern;

public class CloudStreamUtil
{
    /**
     * Matches one regex metacharacter: brace, parenthesis, bracket, dot, plus, star, question
     * mark, caret, dollar, backslash or pipe.
     */
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]"); //$NON-NLS-1$
    
	 /**
	   * This method is to return String type of data from the
	   * pipeline using IDataCursor
	   * 
	   * @param  pipelineCursor
	   * @param  key
	   * @return the String type data that is there in pipeline
	   * @throws DetailedServiceException
	   */
	  public static String getRequiredInputParamAsString(IDataCursor pipelineCursor,String key) throws DetailedServiceException
	  {
	    String value = IDataUtil.getString(pipelineCursor, key);
	    // An empty string is rejected the same way as a missing one. Both report message 0503.0103
	    // with the key.
	    if(value == null || value.isEmpty()){
	      throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String[] { key }).getMessage()); //$NON-NLS-1$

	    }
	    else
	    {
	      return value;
	    }
	  
	  }
	  
	  /**
	    * This method is to return IData type of data from the pipeline using IDataCursor
	    * 
	    * @param pipelineCursor
	    * @param param
	    * @return the IData type of data
	    * @throws DetailedServiceException
	    */
	  public static IData getRequiredInputParamAsIData(IDataCursor pipelineCursor, String param) throws DetailedServiceException
	  {
	    IData data = IDataUtil.getIData(pipelineCursor, param);
	    // Only a missing value is rejected; an empty IData passes.
	    if (data == null)
	    {
	      throw new DetailedServiceException(ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new String[] { param }).getMessage()); //$NON-NLS-1$
	    }
	    else
	    {
	      return data;
	    }
	  }
	  
	  /**
	   * This method takes a String and escapes any special character in regex.
	   * @param str
	   * @return the escaped string
	   */
	  public static String escapeSpecialRegexChars(String str)
      {
	      // Null or whitespace-only input is returned unchanged.
	      if(str != null && !str.trim().isEmpty())
	      {
	          // The replacement is a backslash followed by the whole match, so "a.b*" becomes
	          // "a\.b\*".
	          return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0"); //$NON-NLS-1$
	      }
	      return str;
      }
}
