/*
 * Reuses the validation and collection steps of CloudStreamsURIBuilder to build a form-encoded
 * request body. Its extractParam override runs from the superclass constructor and collects only
 * active FORM_ENCODED_PARAM entries into the inherited parameter data. generate() then renders
 * them through ParameterStyleBodyParam, for example a=1&b=2 with no leading '?'.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public class CloudStreamsBodyParamBuilder extends CloudStreamsURIBuilder {

public CloudStreamsBodyParamBuilder(CustomParameter[] parameters, IData paramPipeline) throws CloudStreamsConnectorException{
	super(parameters, paramPipeline);
    }
    
	public String generate() throws CloudStreamsConnectorException {

		String finalParamInBody = "";

        // With no form parameters, queryStrData has no parameter sub-document, so the result is
        // the empty base path.
        ParameterStyleBodyParam style = new ParameterStyleBodyParam(getQueryStrData());
        finalParamInBody = style.generate();

        return finalParamInBody;
	}
    
	@Override
	protected void extractParam(CustomParameter[] parameters, IData parameterValues, int i) {
        if (parameters[i].getType().equals(ParameterStyleType.FORM_ENCODED_PARAM.name()) && parameters[i].isActive()) {
            if (parameters[i].getFormatter() != null) {
            	IData queryStrFormatterData = getQueryStrFormatterData();
            	if (queryStrFormatterData == null) {
            		queryStrFormatterData = IDataFactory.create();             		
            	}
                ValuesEmulator.put(queryStrFormatterData, parameters[i].getName(), parameters[i].getFormatter());
            }
            IData queryStrParamData = getQueryStrParamData();
            ValuesEmulator.put(queryStrParamData, parameters[i].getName(), ValuesEmulator.get(parameterValues, parameters[i].getName()));
        }
    }
}
