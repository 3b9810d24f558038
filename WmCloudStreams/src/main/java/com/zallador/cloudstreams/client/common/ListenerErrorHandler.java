/*
 * Holds a listener's error-handling settings (the enabled flag, retry count, error handler and
 * callback service names, and run-as user) and converts them to and from IData. getValues and
 * setValues pass through getIData and setIData, so both codec forms share one key layout. The
 * callback service name travels under the key "customServiceName", and its setter is named to
 * match that key. clone copies the field values with Object.clone.
 */
package com.zallador.cloudstreams.client.common;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

/**
 * Abstraction of ErrorHandler configuration for CloudStreams Listener.
 * 
 *
 */
public class ListenerErrorHandler implements ValuesCodable, IDataCodable, Cloneable{
    private boolean isEnabled;
    private int retryCount;
    private String errorHandlerServiceName;
    private String callbackServiceName;
    private String runAsUser;

    /**
     * Constructor to instantiate the class attributes
     * 
     * @param isEnabled
     *            is error handler active
     * @param retryCount
     *            number of retry attempts
     * @param errorHandlerServiceName
     *            name of the error handler service
     * @param callbackServiceName
     *            name of the callback service
     * @param runAsUser
     *            run as user associated with error handler execution context
     */
    public ListenerErrorHandler(boolean isEnabled,int retryCount,String errorHandlerServiceName, String callbackServiceName,String runAsUser){
        this.isEnabled = isEnabled;
        this.retryCount = retryCount;
        this.errorHandlerServiceName = errorHandlerServiceName;
        this.callbackServiceName = callbackServiceName;
        this.runAsUser = runAsUser;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getErrorHandlerServiceName() {
        return errorHandlerServiceName;
    }

    public void setErrorHandlerServiceName(String serviceName) {
        this.errorHandlerServiceName = serviceName;
    }

    public String getCallbackServiceName() {
        return callbackServiceName;
    }

    /**
     * Writes callbackServiceName, the value getCallbackServiceName returns, despite the different
     * name.
     */
    public void setCustomServiceName(String customServiceName) {
        this.callbackServiceName = customServiceName;
    }

    public String getRunAsUser() {
        return runAsUser;
    }

    public void setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
    }

	@Override
	public Values getValues() {
		IData data = getIData();
        return Values.use(data);
	}

	@Override
	public void setValues(Values values) {
		// A null Values leaves every field as it was.
		if(values == null)
            return;
		IData data = values.getIData();
        setIData(data);
	}
	
	/**
     * Creates and returns a clone of the ErrorHandler instance
     */
    @Override
    public Object clone(){
        try{
            // The class implements Cloneable, so Object.clone does not throw here.
            return super.clone();
        }catch(CloneNotSupportedException e){
            return null;
        }
    }

	@Override
	public void setIData(IData idata) {
		IDataCursor cursor = idata.getCursor();
		// Parses the text "true" or "false" that getIData writes for this key.
		isEnabled = IDataUtil.getBoolean(cursor, "isEnabled");
		// When no retryCount entry is found, the count falls back to 1 rather than 0.
		retryCount = IDataUtil.getInt(cursor, "retryCount",1);
		errorHandlerServiceName = IDataUtil.getString(cursor, "errorHandlerServiceName");
		// The key must stay "customServiceName" to match what getIData writes; renaming one side
		// loses the callback name on a round trip.
		callbackServiceName = IDataUtil.getString(cursor, "customServiceName");
		runAsUser = IDataUtil.getString(cursor, "runAsUser");
		cursor.destroy();		
	}

	@Override
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		// The flag is stored as a String, which is why setIData reads it back with getBoolean.
		IDataUtil.put(cursor, "isEnabled", String.valueOf(isEnabled));
		// The int is autoboxed, so the entry holds an Integer.
		IDataUtil.put(cursor, "retryCount", retryCount);
		IDataUtil.put(cursor, "errorHandlerServiceName", errorHandlerServiceName);
		IDataUtil.put(cursor, "customServiceName", callbackServiceName);
		IDataUtil.put(cursor, "runAsUser", runAsUser);		
		cursor.destroy();
		return data;
	}
}
