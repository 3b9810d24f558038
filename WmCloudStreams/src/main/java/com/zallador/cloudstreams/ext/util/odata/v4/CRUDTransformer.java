/*
 * Converts between a generic pipeline shape and OData v4 request and response structures for CRUD,
 * batch and query services, each as a static method that reads one document from the pipeline and
 * writes one back. The U2C methods read "u2cInput" and build "u2cOutput" holding a request body;
 * the C2U methods read "c2uInput" (a response body, plus an optional fault) and build "c2uOutput"
 * with a status block whose isFault is the string "true" or "false", then a body, error or fault.
 * Calls share no state except through the pipeline: queryC2U leaves an "$internal" entry with
 * hasMore and nextLink, which queryU2C reads to ask for the next page.
 */
package com.zallador.cloudstreams.ext.util.odata.v4;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.ext.ConnectorExtensionUtils;
import com.zallador.cloudstreams.ext.util.odata.CSSNodeProperties;
import com.zallador.cloudstreams.ext.util.odata.OData_Constant;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.IDataWmPathProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static services, so there is no instance state to set up or share between calls.
 */
public  class CRUDTransformer {
	/**
	 * Merges the responses of several batch calls into one "c2uOutput" with isFault and a
	 * successLevel of fail, partial or full.
	 */
	public static final void batchCRUDC2U(IData input) throws ServiceException {
		IDataMap inputMap = new IDataMap(input);
		IData[] c2uInputArray = inputMap.getAsIDataArray("c2uInput");
		List<IData> outputResults = new ArrayList<IData>();
		// These are declared outside the loop, so successCount, outputResults, status and the
		// output map carry over from one input element to the next; later elements add to the
		// counts and overwrite the status entries.
		IData fault = null;
		int successCount = 0;
		IDataMap c2uOutputMap = new IDataMap();
		IDataMap status = new IDataMap();
		for(IData tmp : c2uInputArray){
			IDataMap c2uInputMap = new IDataMap(tmp);
			fault = c2uInputMap.getAsIData("fault");
			if(fault == null){
				
				IData resultIData = c2uInputMap.getAsIData("responseBody");
				// Keys are read before the null check only to drive the loop below; they are used
				// only when the body exists.
				String keys[] = resultIData != null ? ValuesEmulator.getKeys(resultIData) : null;
				if(resultIData != null){
					IDataMap responseBody = new IDataMap(resultIData);
					if(responseBody != null && responseBody.size() > 0){
						String outputStatus =  responseBody.getAsString("status");
						IData error = responseBody.getAsIData("error");
						// The per-record loop runs only when the overall status is "success" and
						// there is no top-level error; any other status, such as "failure", goes
						// to the else branch with fail.
						if("success".equalsIgnoreCase(outputStatus) && error == null){
							for(String key : keys){
								// "status" and "error" are control entries, so every other key is
								// treated as the name of a record array.
								if(!key.equalsIgnoreCase("status") && !key.equalsIgnoreCase("error")){
									IData[] results = responseBody.getAsIDataArray(key);
									if(results != null && results.length > 0){
										for(IData result : results){
											IDataMap output = new IDataMap(result);
											if(output != null && output.size() > 0){
												IData businessError = output.getAsIData("error");
												if(businessError == null){
													successCount++;
													outputResults.add(result);
												}else{
													outputResults.add(result);
												}
											}
										}
										status.put("isFault", "false");
										// Example: 3 returned records, 2 without an error entry,
										// gives successCount 2 against a list size of 3, so the
										// level is "partial"; 0 gives "fail" and 3 gives "full".
										if(successCount == 0){
											status.put("successLevel", "fail");
										}else if(successCount == outputResults.size()){
											status.put("successLevel", "full");
										}
										else {
											status.put("successLevel", "partial");
										}
										c2uOutputMap.put("status", status);
										IDataMap body = new IDataMap();
										// The whole accumulated list is stored under the current
										// key, so with several array keys the body ends up holding
										// one entry named after the last non-empty key.
										body.put(key, outputResults.toArray(new IData[outputResults.size()]));
										c2uOutputMap.put("body", body.getIData());
									}
								}

							}

						}else{
							status.put("isFault", "true");
							status.put("successLevel", "fail");
							c2uOutputMap.put("status", status);
							// Here error may be null when the status is not "success" and the
							// service sent no error entry.
							c2uOutputMap.put("error", error);
						}
					}	
				}
			}else{
				status.put("isFault", "true");
				status.put("successLevel", "fail");
				c2uOutputMap.put("status", status);
				c2uOutputMap.put("fault", fault);	
			}
		}
		// If no element had a fault or a non-empty response body, c2uOutput is written as an empty
		// document.
		ValuesEmulator.put(input, "c2uOutput", c2uOutputMap.getIData());
	}

	/**
	 * Splits the input record list into batches and builds one request body per batch, for either
	 * a batch upsert or a plain batch call named after the business object.
	 */
	public static final void batchCRUDU2C(IData input) throws ServiceException {
		
		IDataMap inputMap = new IDataMap(input);
		IDataMap	u2cInputMap =  inputMap.getAsIDataMap("u2cInput");
		// Read by path so a missing config or business block just leaves continueOnError null and
		// it is left out of each request.
		String continueOnError  = (String)IDataWmPathProcessor.getNode (input, "u2cInput/config/business/continueOnError");
		if(u2cInputMap.getAsIData("body") != null && !u2cInputMap.isEmpty()){
			// Each batch document must itself hold a "body" entry, which is checked below; an
			// empty batch body stops the whole call with an exception.
			IData[] batches = ConnectorExtensionUtils.splitIntoBatches(u2cInputMap.getAsIData("body"), OData_Constant.BATCH_SIZE);
			IData[] batchedu2cOutput = new IData[batches.length];
			int batchIndex = 0;
			for(IData tmp : batches){
				// Node properties are looked up again on each pass, although they depend only on
				// "$internalParams" and not on the batch.
				ServiceNodeModel nodeProperties = CSSNodeProperties.getNodeProperties(u2cInputMap.getAsIDataMap("$internalParams"));
				IDataMap tmpMap = new IDataMap(tmp);
				IDataMap body = tmpMap.getAsIDataMap("body");
				if (body == null || body.isEmpty()) {
					throw new ServiceException("Found empty body. Please specify valid input.");
				}
				BusinessObject bObject = nodeProperties.getBusinessObject();
				String  boName = bObject.getBusinessObjectName();
				String interactionName = nodeProperties.getInteractionName();
				// The first key of the original body names the record list, and the same key is
				// used to read the list from each batch body.
				String[]	 keys =	ValuesEmulator.getKeys(u2cInputMap.getAsIData("body"));
				Object obj = ValuesEmulator.get(body.getIData(), keys[0]);
				IData[] sourceBOList;
				if(obj != null && obj instanceof IData[]){
					sourceBOList = (IData[])obj;	
				}else{
					// Returning here leaves u2cOutput unset, even for batches already built, when
					// the list is missing or not an array of documents.
					return;
				}
				IDataMap businessObject = new IDataMap();
				IDataMap requestBody = new IDataMap();

				if (continueOnError != null) {
					businessObject.put("continueOnError", continueOnError);
				}

				// For the BatchUpsert interaction the records go under "entities"; for every other
				// interaction they go under the business object name.
				if ("BatchUpsert"
						.equalsIgnoreCase(interactionName)) {
					businessObject.put("entities", sourceBOList);

				} else {
					businessObject.put(boName, sourceBOList);

				}

				requestBody.put("requestBody", businessObject.getIData());
				batchedu2cOutput[batchIndex++] = requestBody.getIData();
			}
			// The output holds one {requestBody: ...} document per batch, in batch order, because
			// batchIndex advances once per pass.
			inputMap.put("u2cOutput", batchedu2cOutput);
		}else{
			throw new ServiceException("Found empty body. Please specify valid input.");
		}
	}

	/**
	 * Builds c2uOutput for a single call from the response's status string, copying the rest of
	 * the response as the body or its error entry as the error.
	 */
	public static final void statusSetterC2U(IData pipeline) throws ServiceException {
		IDataCursor pipelineCursor = pipeline.getCursor();
		IData c2uInput = IDataUtil.getIData(pipelineCursor, "c2uInput");

		IDataMap pipelineMap = new IDataMap(c2uInput);

		IDataMap c2uInputMap = pipelineMap.getAsIDataMap("responseBody");
		IDataMap faultMap = null;
		boolean isFault = false;
		if(pipelineMap != null) {

			faultMap = pipelineMap.getAsIDataMap("fault");
		}
		IDataMap c2uOutputMap = new IDataMap();

		if (c2uInputMap != null) {

			String responseStatus = c2uInputMap.getAsString("status");

			// Both "success" and "partial" pass the response, minus its status, through as the
			// body; any other status leaves out both body and error.
			if("success".equalsIgnoreCase(responseStatus)){

				c2uInputMap.remove("status");
				c2uOutputMap.put("body", c2uInputMap);
			}

			if("partial".equalsIgnoreCase(responseStatus)) {

				c2uInputMap.remove("status");
				c2uOutputMap.put("body", c2uInputMap);
			}
			// Only the error entry is copied out for "failure"; any other fields of the response
			// are dropped.
			if("failure".equalsIgnoreCase(responseStatus)) {

				c2uInputMap.remove("status");
				IDataMap errorResposne = c2uInputMap.getAsIDataMap("error");
				c2uOutputMap.put("error", errorResposne);
				isFault = true;
			}

		}

		// A fault is added next to any body or error already set, and it forces isFault to true.
		if(faultMap != null) {
			c2uOutputMap.put("fault", faultMap.getIData());
			isFault = true;
		}

		IDataMap statusMap = new IDataMap();
		statusMap.put("isFault", String.valueOf(isFault));
		c2uOutputMap.put("status", statusMap);

		ValuesEmulator.put(pipelineCursor, "c2uOutput", c2uOutputMap.getIData());
		// The cursor is released only after c2uOutput has been written through it.
		pipelineCursor.destroy();

	}

	/**
	 * Builds the request body for a single call, using the "request" entry of the input body when
	 * it is present.
	 */
	public static final void simpleU2C(IData input) throws ServiceException {
		
		IDataMap inputMap = new IDataMap(input);
		IDataMap	c2uInputMap =  inputMap.getAsIDataMap("u2cInput");
		// A missing or empty u2cInput writes nothing and throws nothing; only an empty body inside
		// a present u2cInput throws.
		if(c2uInputMap != null && c2uInputMap.size() > 0){
			IDataMap resultIDataMap = c2uInputMap.getAsIDataMap("body");
			if(resultIDataMap == null || resultIDataMap.size() <= 0){
				throw new ServiceException("Mandatory input is not provided.");
			}
			IDataMap requestIDataMap = new IDataMap();
			IData request = (IData)resultIDataMap.get("request");
			if(request != null){
				requestIDataMap.put("requestBody", request);
				ValuesEmulator.put(input, "u2cOutput", requestIDataMap.getIData());
			}else{
				if(resultIDataMap == null){
					throw new ServiceException("Mandatory input is not provided.");
				}
				requestIDataMap.put("requestBody", request);
				// Without a "request" entry, the whole input body becomes u2cOutput as is, with no
				// requestBody wrapper.
				ValuesEmulator.put(input, "u2cOutput", resultIDataMap.getIData());
			}
		}
	}

	/**
	 * Turns one page of query results into c2uOutput and records in "$internal" whether more pages
	 * remain.
	 */
	public static final void queryC2U(IData pipeline) throws ServiceException {
		
		IDataMap inputMap = new IDataMap(pipeline);
		IDataMap	c2uInputMap =  inputMap.getAsIDataMap("c2uInput");
		ServiceNodeModel nodeProperties = CSSNodeProperties.getNodeProperties(c2uInputMap.getAsIDataMap("$internalParams"));
		BusinessObject bObject = nodeProperties.getBusinessObject();
		IDataMap c2uOutputMap = new IDataMap();
		IDataMap status = new IDataMap();
		IDataMap boList = new IDataMap();
		IData[] records = null;
		IDataMap errorMsg = null;

		String nextLink = null;
		IDataMap resultIDataMap = c2uInputMap.getAsIDataMap("body");
		IDataMap faultAsIDataMap = c2uInputMap.getAsIDataMap("fault");
		if (resultIDataMap != null) {
			// The entry named after the business object must be an array of documents or absent;
			// the cast fails for any other type.
			records = (IData[]) ValuesEmulator
					.get(resultIDataMap.getIData(), bObject.getBusinessObjectName());
			errorMsg = resultIDataMap.getAsIDataMap("error");
			nextLink = resultIDataMap.getAsString("@odata.nextLink");
		}
		if(faultAsIDataMap == null && errorMsg == null){
			boList.put(bObject.getBusinessObjectName(), records);

		}
		// A fault takes precedence over an error entry, and either one replaces the body.
		if (faultAsIDataMap != null) {
			status.put("isFault", "true");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("fault", faultAsIDataMap.getIData());
		} else if(errorMsg != null) {
			status.put("isFault", "true");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("error", errorMsg.getIData());
		}else {
			status.put("isFault", "false");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("body", boList);
		}
		// The old "$internal" is removed first, so a fault or error leaves no paging state and the
		// previous nextLink cannot be reused.
		ValuesEmulator.remove(pipeline, "$internal");
		ValuesEmulator.put(pipeline, "c2uOutput", c2uOutputMap.getIData());
		if(faultAsIDataMap == null && errorMsg == null){
			IDataMap $internal = new IDataMap();
			// Example: a page whose body carries "@odata.nextLink" sets hasMore "true" and copies
			// the link for queryU2C; the last page has none and sets hasMore "false".
			if(nextLink != null){
				$internal.put("hasMore","true");
				$internal.put("nextLink", nextLink);
			}else {
				$internal.put("hasMore","false");
			}
			ValuesEmulator.put(pipeline, "$internal", $internal.getIData());
		}
	}

	/**
	 * Builds the query request body from the page size, filter, sort settings and any link left by
	 * queryC2U.
	 */
	public static final void queryU2C(IData pipeline) throws ServiceException {

		IDataMap inputMap = new IDataMap(pipeline);
		IDataMap c2uInput =  inputMap.getAsIDataMap("u2cInput");
		String maxPageSize = null;
		String nextLink = null;	
		String filter = null;
		String orderby  = null;
		String sortOrder = null;
		IDataMap requestBody = new IDataMap();
		if (c2uInput != null) {
			IDataMap configMap = c2uInput.getAsIDataMap("config");
			if (configMap != null) {
				IDataMap controlMap = configMap.getAsIDataMap("control");
				if (controlMap != null) {
					maxPageSize = controlMap.getAsString("maxPageSize");
				}
			}

			IDataMap bodyIDataMap = c2uInput.getAsIDataMap("body");
			if (bodyIDataMap != null) {
				filter = bodyIDataMap.getAsString("filter");
				orderby = bodyIDataMap.getAsString("orderby");
				sortOrder = bodyIDataMap.getAsString("sortOrder");
			}
		}
		IDataMap internalIDataMap = inputMap.getAsIDataMap("$internal");
		if(internalIDataMap != null ) {
			// Present only when an earlier queryC2U call saw a next link, so the first page is
			// requested without one.
			nextLink = internalIDataMap.getAsString("nextLink");
		}

		if (maxPageSize != null) {
			requestBody.put("odata.maxpagesize", maxPageSize);
		}
		if (nextLink != null ) {
			requestBody.put("@odata.nextLink", nextLink);
		}
		if (filter != null ) {
			requestBody.put("filter", filter);
		}
		if (orderby != null ) {
			// Example: orderby "Name" with sortOrder "desc" becomes "Name desc"; a sortOrder
			// without an orderby is ignored.
			if (sortOrder != null ) {
				orderby = orderby + " " +sortOrder;
				requestBody.put("orderby", orderby);
			}else {
				requestBody.put("orderby", orderby);
			}
		}
		IDataMap output = new IDataMap();
		output.put("requestBody", requestBody);
		// u2cOutput is always written, with an empty requestBody when no option was supplied.
		ValuesEmulator.put(pipeline, "u2cOutput", output.getIData());
	}

	/**
	 * Builds c2uOutput for a single call whose response body carries a status string and possibly
	 * an error.
	 */
	public static final void simpleC2U(IData input) throws ServiceException {
		
		IDataMap inputMap = new IDataMap(input);
		IDataMap c2uInputMap =  inputMap.getAsIDataMap("c2uInput");
		IDataMap c2uOutputMap = new IDataMap();
		IDataMap status = new IDataMap();
		IDataMap result = new IDataMap();
		IDataMap responseResult = new IDataMap();
		IDataMap errorMsg = null;
		IDataMap resultIDataMap = c2uInputMap.getAsIDataMap("responseBody");
		IDataMap faultAsIDataMap = c2uInputMap.getAsIDataMap("fault");
		if(resultIDataMap != null){
			errorMsg = resultIDataMap.getAsIDataMap("error");
			String responseStatus = resultIDataMap.getAsString("status");
			if(responseStatus != null && errorMsg == null && responseStatus.equalsIgnoreCase("success")){
				result.put("status", responseStatus);
				responseResult.put("result", result);
			}
		}
		// Same precedence as queryC2U: fault first, then error; isFault is "false" whenever
		// neither is present, whatever the status string says.
		if (faultAsIDataMap != null) {
			status.put("isFault", "true");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("fault", faultAsIDataMap.getIData());
		} else if(errorMsg != null){
			status.put("isFault", "true");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("error", errorMsg.getIData());
		}else{
			status.put("isFault", "false");
			c2uOutputMap.put("status", status);
			if(resultIDataMap != null){
				// Status is removed so that a response holding only a status yields no body entry
				// at all.
				resultIDataMap.remove("status");
			}
			if(resultIDataMap != null && !resultIDataMap.isEmpty()){
				c2uOutputMap.put("body", resultIDataMap);
			}
		}
		ValuesEmulator.put(input, "c2uOutput", c2uOutputMap.getIData());
	}

	/**
	 * Returns the single record of a read response under the business object name, or the fault or
	 * error instead.
	 */
	public static final void readC2U(IData pipeline) throws ServiceException {
		
		IDataMap inputMap = new IDataMap(pipeline);
		IDataMap c2uInputMap =  inputMap.getAsIDataMap("c2uInput");
		
		ServiceNodeModel nodeProperties = CSSNodeProperties.getNodeProperties(c2uInputMap.getAsIDataMap("$internalParams"));
		BusinessObject bObject = nodeProperties.getBusinessObject();
		IDataMap c2uOutputMap = new IDataMap();
		IDataMap status = new IDataMap();
		IDataMap boList = new IDataMap();
		IDataMap errorMsg = null;
		IData record = null;
		IDataMap resultIDataMap = c2uInputMap.getAsIDataMap("body");
		IDataMap faultAsIDataMap = c2uInputMap.getAsIDataMap("fault");
		if (resultIDataMap != null) {
			errorMsg = resultIDataMap.getAsIDataMap("error");
			if(errorMsg == null ) {
				// The record is taken from the second key of the body, so the body must hold at
				// least two keys or the array access fails.
				String[] key =ValuesEmulator.getKeys(resultIDataMap.getIData());
				Object value = ValuesEmulator
						.get(resultIDataMap.getIData(), key[1]);
				// A value that is not a document leaves record null, and the body then holds the
				// business object name with a null record.
				IData result = value instanceof IData ? (IData) value : null;
				if(result instanceof IData){
					record = result;		
				}
			}
			

		}
		if(faultAsIDataMap == null && errorMsg == null){
			boList.put(bObject.getBusinessObjectName(), record);
		}
		if (faultAsIDataMap != null) {
			status.put("isFault", "true");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("fault", faultAsIDataMap.getIData());
		} else if(errorMsg != null){
			status.put("isFault", "true");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("error", errorMsg.getIData());
		}else{
			status.put("isFault", "false");
			c2uOutputMap.put("status", status);
			c2uOutputMap.put("body", boList);
		}
		ValuesEmulator.put(pipeline, "c2uOutput", c2uOutputMap.getIData());
	}




}
