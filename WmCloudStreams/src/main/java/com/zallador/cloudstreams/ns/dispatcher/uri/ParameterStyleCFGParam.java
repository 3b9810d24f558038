/*
 * Passes the values of active CFG_PARAM parameters to a RestResourceDetails object instead of
 * building a string. The constructor requires all three inputs and raises message 0503.0103
 * otherwise. generate adds each matching name and its pipeline value through addParameter and
 * returns null, so its whole effect is that side effect.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.RestResourceDetails;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ParameterStyleCFGParam implements CloudStreamsParameterStyle {

    private CustomParameter[] parameters = null;
    
    private RestResourceDetails restResourceDetails = null;
    
    private IData parameterValues = null;

    public ParameterStyleCFGParam(CustomParameter[] parameters, RestResourceDetails restResourceDetails, IData parameterValues) throws CloudStreamsConnectorException{
    	if(parameters != null && restResourceDetails != null && parameterValues != null){
    		this.parameters = parameters;
    		this.restResourceDetails = restResourceDetails;
    		this.parameterValues = parameterValues;
    	}else{
    		String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new Object[]{"parameter"}).getMessage();
    		throw new CloudStreamsConnectorException(msg);
    	}
    }

    @Override
    public String generate(){

        for (int i = 0; i < parameters.length; i = i + 1) {        
            if (parameters[i].getType().equals(ParameterStyleType.CFG_PARAM.name()) && parameters[i].isActive()) {
                // The pipeline value is cast to String and is null when the pipeline has no entry
                // for that name.
                restResourceDetails.addParameter(parameters[i].getName(), (String) ValuesEmulator.get(parameterValues, parameters[i].getName()));                    
            }
        }
        
        return null;
    }
    
	/**
	 * Accepts any input.
	 */
	public boolean validateParameters(String generatedParameters){
		return true;
	}

}
