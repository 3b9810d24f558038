/*
 * Prepares multipart REST requests before dispatch and passes responses through unchanged; only
 * the input signature is handled, as getSignatureHandlingType reports. preExecute takes the
 * request body from the dispatcher metadata and fills default values into it. It then copies the
 * entries of the body's parameters document into the metadata. The protected prepareForSuccess
 * packs a response status message and body into a status and result map.
 */
package com.zallador.cloudstreams.cdk.api;

import com.zallador.cloudstreams.cdk.api.rest.RESTDispatcherMetadata;
import com.zallador.cloudstreams.client.common.util.CustomUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;
import java.util.Map;

public class MultipartInteractionHandler extends DynamicInteractionHandler{

	@Override
	public String getSignatureHandlingType() {
		return "InputOnly" ;
	}
	
	@Override
	public Message<?> preExecute(Message<?> request) throws InteractionException {
		// The request payload must be a RESTDispatcherMetadata, or this cast throws
		// ClassCastException.
		IData pipeline = ((RESTDispatcherMetadata)request.get()).getRequestBody();
		try {
			CustomUtils.fillDefaultValuesInPipeline(pipeline);
			if (pipeline == null) {
				throw new InteractionException("Some/all runtime part information is missing in the pipeline."
						+ "Please ensure that part information is correctly fed into the pipeline.");
			}
			Map<String, String> parametersMap = checkAndGetParametersMap(pipeline);
			// An empty map leaves the metadata's existing parameters as they were rather than
			// clearing them.
			if (parametersMap.size() > 0) {
				RESTDispatcherMetadata metadata = (RESTDispatcherMetadata) request.get();
				metadata.setParameters(parametersMap);
			}

		} catch (ServiceException e) {
			String error = e.getLocalizedMessage();
			throw new InteractionException(error);
		}

		return request;
	}
	
	

	
	protected IDataMap prepareForSuccess(RESTDispatcherMetadata restDispatcherMetadata) {
		IData responseBody = restDispatcherMetadata.getResponseBody();
		String status = restDispatcherMetadata.getResponseStatusMessage();
		IDataMap responseMap = new IDataMap();
		responseMap.put("status", status);
		responseMap.put("result", responseBody);
		return responseMap;
	}
	
	@Override
	public Message<?> postExecute(Message<?> response) throws InteractionException {
		return response;
	}
	
	private Map<String, String> checkAndGetParametersMap(IData pipeline) {
		IDataMap paramsDataMap = getParamsFromPipeline(pipeline);
		return prepareAndGetParamMap(paramsDataMap);
	}
	
	private IDataMap getParamsFromPipeline(IData pipeline) {
        IDataMap parametersMap =  new IDataMap();
        // A missing parameters entry yields an empty map; a present one must be an IData, or the
        // cast throws.
        Object paramsInPipeline = ValuesEmulator.get(pipeline, "parameters");
        if (paramsInPipeline == null) {
        return parametersMap;
       }
        IData params = (IData) paramsInPipeline;
       parametersMap = new IDataMap(params);
        return parametersMap;
    }

	private Map<String, String> prepareAndGetParamMap(IDataMap paramsDataMap) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (paramsDataMap.size() > 0) {
			paramsDataMap.forEach((k, v) -> {
				// Each value is cast to String, so a parameters document with id "7" yields the
				// map entry id=7, while a nested document value throws ClassCastException.
				String val = (String) v;
				parameters.put(k, val);
			});
		}
		return parameters;
	}

}
