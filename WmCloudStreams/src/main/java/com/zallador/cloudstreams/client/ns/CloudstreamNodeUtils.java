/*
 * Converts node properties held as IData to and from Base64 text, and turns IData into Values or
 * into objects that implement IDataCodable. stringToIDataNodeProperties reverses
 * iDataNodePropertiesToString: it Base64-decodes the UTF-8 bytes, then binary-decodes them with
 * IDataBinCoder. Both conversions swallow every Throwable and return null, so callers must check
 * for null. The object conversions instead throw a RuntimeException on failure.
 */
package com.zallador.cloudstreams.client.ns;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Base64;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCodable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;

public class CloudstreamNodeUtils {

  
  public static String iDataNodePropertiesToString(IData iDataNodeProperties){
    ByteArrayOutputStream baos = null;
    String encodedString = null;
    try{
      IDataBinCoder iDataBinCoder = new IDataBinCoder();
      baos = new ByteArrayOutputStream(1024);
      iDataBinCoder.encode(baos, iDataNodeProperties);
      // The binary IData encoding is Base64-encoded before it becomes a String, so the result is
      // plain text.
      byte[] encodedBytes = Base64.encode(baos.toByteArray(), false);
      encodedString = new String(encodedBytes, "UTF8");
    }
    catch(Throwable th){
      // Any Throwable during encoding turns into a null result instead of an exception.
      return null;
    }
    finally{
      try{
        if(baos != null){
          baos.close();
          baos = null;
        }
      }
      catch(Throwable th){
        // Ignore
      }
    }
    return encodedString;
    
  }
  
  public static IData stringToIDataNodeProperties(String encodedNodeProperties){
    ByteArrayInputStream bais = null;
    IData iDataNodeProperties = null;
    try{
      IDataBinCoder iDataBinCoder = new IDataBinCoder();
      bais = new ByteArrayInputStream(com.wm.util.Base64.decode(encodedNodeProperties.getBytes("UTF8")));
      iDataNodeProperties = iDataBinCoder.decode(bais);
    }
    catch(Throwable th){
      // A null argument fails at getBytes, and that error is caught here too, so null input also
      // returns null.
      return null;
    }
    finally{
      try{
        if(bais != null){
          bais.close();
          bais = null;
        }
      }
      catch(Throwable th){
        // Ignore
      }
    }
    return iDataNodeProperties;
    
  }
  
  public static Values iDataToValues(IData iDataObj) {
    // The check compares exact classes, so a subclass of Values is copied rather than cast.
    if (iDataObj.getClass() == Values.class) 
      return (Values) iDataObj; 
    Values valuesObj = new Values();
    IDataUtil.copy(iDataObj, valuesObj);
    return valuesObj;
  }
  
  public static Object[] iDataToObject(IData[] iDataObjArr, Class<? extends IDataCodable> classType) {
    // The array is created with classType as its element type, so the caller can cast it to that
    // array type; an empty input array gives an empty result.
    Object[] refObjects = (Object[])Array.newInstance(classType, iDataObjArr.length);
    int count = 0;
    for (IData iDataObj : iDataObjArr)
      refObjects[count ++] = iDataToObject(iDataObj, classType); 
    return refObjects;
  }
  
  public static Object iDataToObject(IData iDataObj, Class<? extends IDataCodable> classType) {
    IDataCodable refObject = null;
    try {
      // Needs an accessible no-arg constructor; if construction or setIData fails a
      // RuntimeException wrapping the cause is thrown.
      refObject = classType.newInstance();
      refObject.setIData(iDataObj);
    } catch (Exception exception) {
      throw new RuntimeException("Failed to create " + classType.getName() + " from IData", exception);
    }
    return refObject;
  }

}
