/*
 * Sorts a request's custom parameters into query-string and URI-context groups, then turns a
 * resource path template into a concrete URI. The constructor validates the parameter definitions
 * and their values and routes each parameter through extractParam into the IData fields. generate
 * first fills the path placeholders via ParameterStyleURIContext, then appends the query string
 * via ParameterStyleQueryString. Subclasses can override extractParam to collect other parameter
 * types, and that override runs during construction. generate clears all four fields, so it is
 * called once per instance.
 */
package com.zallador.cloudstreams.ns.dispatcher.uri;

import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

public class CloudStreamsURIBuilder {

    // IData object to store all query string parameters + formatters
    private IData queryStrData = null;
    
    // IData object to store all query string parameters
    private IData queryStrParamData = null;

    // IData object to store all formatter details to convert query string parameters to string
    private IData queryStrFormatterData = null;
  
    // IData object to store all uri context parameters
    private IData uriContextParamData = null;
    
    public CloudStreamsURIBuilder(CustomParameter[] parameters, IData paramPipeline) throws CloudStreamsConnectorException{
        
        // All four documents must exist before populateParams runs, because extractParam writes
        // into them.
        this.queryStrData = IDataFactory.create();
        this.queryStrParamData = IDataFactory.create();
        this.queryStrFormatterData = IDataFactory.create();
        this.uriContextParamData = IDataFactory.create();

        populateParams(parameters, paramPipeline);
        
    }
    
    private void populateParams(CustomParameter[] parameters, IData parameterValues) throws CloudStreamsConnectorException {
    	
    	// Both inputs are required; a null for either raises message 0503.0103.
    	if(parameters == null){
    		String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new Object[]{"document"}).getMessage();
    		throw new CloudStreamsConnectorException(msg);
    	}
    	if(parameterValues == null){
    		String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new Object[]{"document"}).getMessage();
    		throw new CloudStreamsConnectorException(msg);
    	}
        for (int i = 0; i < parameters.length; i = i + 1) {
			// A Record parameter needs a documentRef. If it has no formatter, it gets a default
			// one that names the paramFormatter service, so its document value is later flattened
			// by that service rather than dropped from the query.
			if (parameters[i].getDataType() != null && parameters[i].getDataType().equals("Record")) {
				if (parameters[i].getDocumentRef() == null || parameters[i].getDocumentRef().length() <= 0) {
					String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new Object[]{"documentRef"}).getMessage();
					throw new CloudStreamsConnectorException(msg);
				}
			if (parameters[i].getFormatter() == null) {
            	IData formatter = IDataFactory.create();
            	ValuesEmulator.put(formatter,"service","wm.cloudstreams.service.util.formatters:paramFormatter");
            	ValuesEmulator.put(formatter,"type","paramFormatter");
            	// set external formatter service
            	parameters[i].setFormatter(formatter);
			}
		}
		// A required parameter without a formatter needs a non-empty String value in the pipeline;
		// otherwise message 0503.0103 names the missing parameter.
		if (parameters[i].getFormatter() == null && parameters[i].isRequired()) {
			final String paramValue = (String) ValuesEmulator.get(parameterValues, parameters[i].getName());
			if (paramValue == null || paramValue.isEmpty()) {
				String msg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0103", new Object[]{parameters[i].getName()}).getMessage();
				throw new CloudStreamsConnectorException(msg);
			}
		}
            extractParam(parameters, parameterValues, i);
        }
        
        // The sub-documents are stored only when they are non-empty, under the keys that the
        // ParameterStyleAbstractQueryString constructor reads. When queryStrParamData is absent,
        // the query-string step returns the path unchanged.
        if (IDataUtil.size(queryStrParamData.getCursor()) > 0) {
            ValuesEmulator.put(queryStrData, "queryStrParamData", queryStrParamData);
        }
        
        if (IDataUtil.size(queryStrFormatterData.getCursor()) > 0) {
            ValuesEmulator.put(queryStrData, "queryStrFormatterData", queryStrFormatterData);
        }
    }

    /**
     * Active QUERYSTRING_PARAM entries go to the query-string data, together with their formatter
     * if they have one, and active URI_CONTEXT entries go to the context data. Inactive parameters
     * and other types are ignored here. The value is copied as found, including null.
     */
    protected void extractParam(CustomParameter[] parameters, IData parameterValues, int i) {

        if (parameters[i].getType().equals(ParameterStyleType.QUERYSTRING_PARAM.name()) && parameters[i].isActive()) {

            if (parameters[i].getFormatter() != null) {
                if(queryStrFormatterData == null){                    	
                	queryStrFormatterData = IDataFactory.create();             		
                }
                ValuesEmulator.put(queryStrFormatterData, parameters[i].getName(), parameters[i].getFormatter());
            }
            ValuesEmulator.put(queryStrParamData, parameters[i].getName(), ValuesEmulator.get(parameterValues, parameters[i].getName()));
            
        } else if (parameters[i].getType().equals(ParameterStyleType.URI_CONTEXT.name()) && parameters[i].isActive()) {            
            ValuesEmulator.put(uriContextParamData, parameters[i].getName(), ValuesEmulator.get(parameterValues, parameters[i].getName()));
        }
    }
    
    
    public String generate(String resourcePath) throws CloudStreamsConnectorException{
    	
    	String finalPath = null;
        
        // A null result means that placeholders were left unresolved.
        finalPath = new ParameterStyleURIContext(uriContextParamData, resourcePath).generate();
        	
        // With no query-string data, the URI-context result, which may be null, is returned as it
        // is.
        if( IDataUtil.size(queryStrData.getCursor()) > 0){
        	if(finalPath != null){
        		finalPath = new ParameterStyleQueryString(queryStrData, finalPath).generate();
        	}else{
        		// URI context could not be resolved, fall back to the raw resource path
        		finalPath = new ParameterStyleQueryString(queryStrData, resourcePath).generate();
        	}
        }
        
        // After this the getters return null and no parameter data remains, so generate is called
        // once per instance.
        this.queryStrData = null;
        this.queryStrParamData = null;
        this.queryStrFormatterData = null;
        this.uriContextParamData = null;
		
		return finalPath;
    }

	/**
	 * @return the queryStrData
	 */
	public IData getQueryStrData() {
		return queryStrData;
	}

	/**
	 * @param queryStrData the queryStrData to set
	 */
	public void setQueryStrData(IData queryStrData) {
		this.queryStrData = queryStrData;
	}

	/**
	 * @return the queryStrParamData
	 */
	public IData getQueryStrParamData() {
		return queryStrParamData;
	}

	/**
	 * @return the queryStrFormatterData
	 */
	public IData getQueryStrFormatterData() {
		return queryStrFormatterData;
	}    
}
