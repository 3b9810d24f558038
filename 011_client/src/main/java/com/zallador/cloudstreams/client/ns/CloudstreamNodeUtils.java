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

/**
 * Cloudstream common utility functions
 */
public class CloudstreamNodeUtils {

    /**
     * iDataNodePropertiesToString
     * Serialize IData scratchpad object into String
     *
     * @param data node properties
     * @return string
     * @wm.requires $param data != null
     */
    public static String iDataNodePropertiesToString(IData data) {
        ByteArrayOutputStream bos = null;
        try {
            IDataBinCoder coder = new IDataBinCoder();
            bos = new ByteArrayOutputStream(1024);
            coder.encode(bos, data);
            // The binary encoding is turned into Base64 text. Base64 output is ASCII, so decoding
            // it as UTF8 is lossless.
            byte[] b = Base64.encode(bos.toByteArray(), false);
            return new String(b, "UTF8");
        } catch(Throwable t) {
            // Any failure returns null instead of throwing, so callers must check for null.
            return null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch(Throwable t) {
                    // ignored
                }
                bos = null;
            }
        }
    }

    /**
     * stringToIDataNodeProperties
     * Deserialize an encoded String into IData
     *
     * @param encodedData encoded data
     * @return idata
     * @wm.requires $param encodedData != null
     */
    public static IData stringToIDataNodeProperties(String encodedData) {
        ByteArrayInputStream bis = null;
        try {
            IDataBinCoder coder = new IDataBinCoder();
            // Reverses iDataNodePropertiesToString.
            bis = new ByteArrayInputStream(Base64.decode(encodedData.getBytes("UTF8")));
            return coder.decode(bis);
        } catch(Throwable t) {
            // Malformed input yields null rather than an exception.
            return null;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch(Throwable t) {
                    // ignored
                }
                bis = null;
            }
        }
    }

    /**
     * iDataToValues
     * Convert the IData to Values if necessary
     *
     * @param i idata
     * @return values
     */
	public static Values iDataToValues(IData i) {
		// Exact class match only: a subclass of Values is copied too. A plain Values is returned
		// as the same object, so changes affect the input.
		if (i.getClass() == Values.class)
			return (Values) i;
		else {
			Values v = new Values();
			IDataUtil.copy(i, v);
			return v;
		}
	}
    /**
     * iDataToObject
     * @param idataArray array of idata
     * @param type object type class
     * @return array of objects
     */
    public static Object[] iDataToObject(IData[] idataArray, Class<? extends IDataCodable> type){
        // The array's runtime type is type[], so a caller can cast it. For example, Foo.class
        // gives Foo[].
        Object[] newInstance = (Object[]) Array.newInstance(type, idataArray.length);
        int i = 0;
        for (IData iData : idataArray) {
            newInstance[i++] = iDataToObject(iData, type);
        }
        return newInstance;
    }

    /**
     * iDataToObject
     * @param iData idata
     * @param type object type class
     * @return object
     */
    public static Object iDataToObject(IData iData, Class<? extends IDataCodable> type){
        IDataCodable docType = null;
        try {
            // Needs an accessible no-arg constructor. If instantiation or setIData fails, a
            // RuntimeException wrapping the cause is thrown.
            docType = type.newInstance();
            docType.setIData(iData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create " + type.getName() + " from IData", e);
        }
        return docType;
    }
}
