package com.zallador.cloudstreams.ext.util.odata.v2;

import static com.zallador.cloudstreams.ext.util.odata.OData_Constant.*;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.ext.ConnectorExtensionUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Static transformers that read c2uInput or u2cInput from the pipeline and write c2uOutput or
 * u2cOutput.
 */
public class CRUDTransformer {

	/**
	 * Merges the responses of several batch calls into one c2uOutput. Each c2uInput element
	 * carries either a fault or a responseBody.
	 */
	public static final void c2uMultiple(IData pipeline) throws ServiceException {

		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		IData[] c2uInputArray = pipelineIDataMap.getAsIDataArray(C2UINPUT);

		// Collects records across every element and result key, including records with their own
		// error. Each body written below holds everything gathered so far.
		List<IData> outputResults = new ArrayList<IData>();

		IData fault = null;
		
		int successCount = 0;

		// Output and status are shared by all elements, so a key written for an earlier element
		// stays unless a later element writes the same key.
		IDataMap c2uOutputIDataMap = new IDataMap();

		IDataMap status = new IDataMap();

		for (IData onec2uInput : c2uInputArray) {

			IDataMap c2uInputIDataMap = new IDataMap(onec2uInput);

			fault = c2uInputIDataMap.getAsIData(FAULT);

			if (fault == null) {

				IData resultIData = c2uInputIDataMap.getAsIData(RESPONSE_BODY);

				String[] keys = resultIData != null ? ValuesEmulator.getKeys(resultIData) : null;

				if (resultIData != null) {

					IDataMap responseBody = new IDataMap(resultIData);

					if (responseBody != null && responseBody.size() > 0) {

						String outputStatus = responseBody.getAsString(STATUS);

						IData error = responseBody.getAsIData(ERROR);

						// Success needs status "success" in any case and no error document;
						// anything else reports the error with isFault "true".
						if (SUCCESS.equalsIgnoreCase(outputStatus) && error == null) {

							for (String key : keys) {

								// Every other key is read as an array of result records. Keys
								// without a non-empty array add nothing.
								if (!key.equalsIgnoreCase(STATUS) && !key.equalsIgnoreCase(ERROR)) {

									IData[] results = responseBody.getAsIDataArray(key);

									if (results != null && results.length > 0) {

										for (IData result : results) {

											IDataMap output = new IDataMap(result);
											
											if (output != null && output.size() > 0) {
												
												IData businessError = output.getAsIData(ERROR);
												
												// Records carrying their own error are still
												// returned but are not counted as successes.
												if (businessError == null) {
													
													successCount++;
													
													outputResults.add(result);
												}
												else {
													
													outputResults.add(result);
												}

											}

										}

										status.put(IS_FAULT, FALSE);

										// For example, 2 error-free records out of 3 give partial,
										// 0 give fail, and 3 give full.
										if (successCount == 0) 
											
											status.put(SUCCESS_LEVEL, FAIL);
										
										else if (successCount == outputResults.size())
										
											status.put(SUCCESS_LEVEL, FULL);
										
										else
									
											status.put(SUCCESS_LEVEL, PARTIAL);
											
										// Output generation
										c2uOutputIDataMap.put(STATUS, status);

										IDataMap body = new IDataMap();

										// The body reuses the current result key, e.g. {"results":
										// [all collected records]}.
										body.put(key, outputResults.toArray(new IData[outputResults.size()]));

										c2uOutputIDataMap.put(BODY, body.getIData());

									}

								}
							}

						}
						else {
							
							status.put(IS_FAULT, TRUE);

							status.put(SUCCESS_LEVEL, FAIL);
							
							c2uOutputIDataMap.put(STATUS, status);

							c2uOutputIDataMap.put(ERROR, error);

						}

					}

				}
			}
			else {
				
				status.put(IS_FAULT, TRUE);

				status.put(SUCCESS_LEVEL, FAIL);

				c2uOutputIDataMap.put(STATUS, status);

				c2uOutputIDataMap.put(FAULT, fault);
			}
		}

		// Drop generated record on pipeline
		ValuesEmulator.put(pipeline, C2UOUTPUT, c2uOutputIDataMap.getIData());

	}

	/**
	 * Splits the u2cInput body into batches of batch_size and builds one requestBody per batch
	 * holding the business-object array under its name. Throws EXCEPTION_1 when the body is
	 * missing.
	 */
	public static final void u2cMultiple(IData pipeline, int batch_size) throws ServiceException {

		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		IDataMap u2cInputIDataMap = pipelineIDataMap.getAsIDataMap(U2CINPUT);

		if (u2cInputIDataMap.getAsIData(BODY) == null || u2cInputIDataMap.isEmpty())
			throw new ServiceException(EXCEPTION_1);

		IData[] batches = ConnectorExtensionUtils.splitIntoBatches(u2cInputIDataMap.getAsIData(BODY), batch_size);

		IData[] batchedu2cOutput = new IData[batches.length];

		int batchIndex = 0;

		for (IData oneBatch : batches) 
		{
			IDataMap internalParamsIDataMap = u2cInputIDataMap.getAsIDataMap(INTERNAL_PARAMS);

			String serviceName = internalParamsIDataMap.getAsString(CLOUD_CONNECTOR_SERVICE);

			// Each batch holds its own body document. An empty one fails the whole call.
			IDataMap bodyIDataMap = new IDataMap(oneBatch).getAsIDataMap(BODY);

			if (bodyIDataMap == null || bodyIDataMap.isEmpty())
				throw new ServiceException(EXCEPTION_1);

			NSNode service = serviceName == null ? null : Namespace.current().getNode(serviceName);

			if (service == null)
				throw new ServiceException("Service not found: " + serviceName);

			IData cloudstreamsServiceNodeIData = service.getAsData();

			// Only the business object name is read from this model.
			ServiceNodeModel model = new SOAPServiceNodeModel();

			IData nodeProperties = (IData) ValuesEmulator.get(cloudstreamsServiceNodeIData, CLOUD_NODE_PROPERTIES);

			model.setModelIData(nodeProperties);

			BusinessObject bObject = model.getBusinessObject();

			String boName = bObject.getBusinessObjectName();

			Object boObject = ValuesEmulator.get(bodyIDataMap.getIData(), boName);

			// The value under the business-object name must be a document list. A batch without
			// one ends the method before u2cOutput is set, even if earlier batches were built.
			if (boObject != null && boObject instanceof IData[]) 
			{
				IData[] sourceBOList = (IData[]) boObject;

				IDataMap businessObject = new IDataMap();

				businessObject.put(boName, sourceBOList);

				IDataMap requestBody = new IDataMap();

				requestBody.put(REQUEST_BODY, businessObject.getIData());

				// Output slots follow the batch order.
				batchedu2cOutput[batchIndex++] = requestBody.getIData();
			} 
			else
			{
				return;
			}

		}

		pipelineIDataMap.put(U2COUTPUT, batchedu2cOutput);

	}

	/**
	 * Passes the u2cInput body unchanged as u2cOutput. Throws EXCEPTION_2 when u2cInput or its
	 * body is missing or empty.
	 */
	public static final void u2cGet(IData pipeline) throws ServiceException {

		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(U2CINPUT);
		
		// Java service Input specification validation
		if (c2uInputIDataMap == null || c2uInputIDataMap.size() <= 0)

			throw new ServiceException(EXCEPTION_2);

		// Getting $result / record in IDataMap
		
		IDataMap resultIDataMap = c2uInputIDataMap.getAsIDataMap(BODY);

		// Input Data quality check
		if (resultIDataMap == null || resultIDataMap.size() <= 0)
			
			throw new ServiceException(EXCEPTION_2);

		// Pushing validated get operation data on pipeline
		ValuesEmulator.put(pipeline, U2COUTPUT, resultIDataMap.getIData());
	}

	/**
	 * Expects c2uInput in the pipeline. A fault takes precedence over an error document; on
	 * success the whole responseBody becomes the body.
	 */
	public static final void c2uGet(IData pipeline) throws ServiceException {

		// Input Data Mapped to IDataMap

		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		// Input "c2uInput" Data Mapped to IDataMap

		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(C2UINPUT);

		// Declarations
		
		IDataMap c2uOutputIDataMap = new IDataMap();

		IDataMap status = new IDataMap();
		
		IDataMap errorMsg = null;
		
		// Getting $result / record in IDataMap
		
		IDataMap resultIDataMap = c2uInputIDataMap.getAsIDataMap(RESPONSE_BODY);

		// Getting $fault in IDataMap
		
		IDataMap faultAsIDataMap = c2uInputIDataMap.getAsIDataMap(FAULT);
				
		// An error document is only looked for inside responseBody.
		if(resultIDataMap != null)
		{
			// Get Error Document
															
			errorMsg = resultIDataMap.getAsIDataMap(ERROR);
		}
		
		// Check for fault and error content. error -> esb fault / fault -> connector fault
		
		if (faultAsIDataMap != null) {	
					
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(FAULT, faultAsIDataMap.getIData());
		}
		else if(errorMsg != null) { 
			
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(ERROR, errorMsg.getIData());
		}
		else {
			
			// Success path
			
			status.put(IS_FAULT, FALSE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);

			c2uOutputIDataMap.put(BODY, resultIDataMap != null ? resultIDataMap.getIData() : null);
		}
		
		// Drop generated record on pipeline
		
		ValuesEmulator.put(pipeline, C2UOUTPUT, c2uOutputIDataMap.getIData());
	}

	/**
	 * Expects c2uInput. On success the body is only {result: {status}}, and other response fields
	 * are not carried over.
	 */
	public static final void deleteC2U(IData pipeline) throws ServiceException {

		// Input Data Mapped to IDataMap

		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		// Input "c2uInput" Data Mapped to IDataMap

		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(C2UINPUT);

		// Declarations
		
		IDataMap c2uOutputIDataMap = new IDataMap();

		IDataMap status = new IDataMap();

		IDataMap result = new IDataMap();

		IDataMap responseResult = new IDataMap();
		
		IDataMap errorMsg = null;
		
		// Getting $result / record in IDataMap
		
		IDataMap resultIDataMap = c2uInputIDataMap.getAsIDataMap(RESPONSE_BODY);

		// Getting $fault in IDataMap
		
		IDataMap faultAsIDataMap = c2uInputIDataMap.getAsIDataMap(FAULT);
				
		if(resultIDataMap != null)
		{
			// Get Error Document
															
			errorMsg = resultIDataMap.getAsIDataMap(ERROR);
			
			String responseStatus = resultIDataMap.getAsString(STATUS);
			
			// The status is compared case-insensitively. Without an error and with a status other
			// than success, the body is an empty document.
			if (errorMsg == null && SUCCESS.equalsIgnoreCase(responseStatus)) {
				
				result.put(STATUS, responseStatus);
				
				responseResult.put(RESULT, result);
			}
		}
		
		// Check for fault and error content. error -> esb fault / fault -> connector fault
		
		if (faultAsIDataMap != null) {	
					
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(FAULT, faultAsIDataMap.getIData());
		}
		else if(errorMsg != null) { 
			
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(ERROR, errorMsg.getIData());
		}
		else {
			
			// Fault-free path
			
			status.put(IS_FAULT, FALSE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);

			c2uOutputIDataMap.put(BODY, responseResult);
		}
		
		// Drop generated record on pipeline
		
		ValuesEmulator.put(pipeline, C2UOUTPUT, c2uOutputIDataMap.getIData());
	}

	/**
	 * Works through a pipeline cursor. A failure error and a connector fault can both appear in
	 * the output, and isFault becomes "true" if either is set.
	 */
	public static final void createC2U(IData pipeline) throws ServiceException {

		// Getting Cursor to pipeline
		IDataCursor pipelineCursor = pipeline.getCursor();

		try {

		// Getting Input variable i.e. "c2uInput" from pipeline
		IData c2uInput = IDataUtil.getIData(pipelineCursor, C2UINPUT);

		// Input Data Mapped to IDataMap
		IDataMap pipelineIDataMap = new IDataMap(c2uInput);

		// Getting response_body in IDataMap
		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(RESPONSE_BODY);

		IDataMap faultIDataMap = null;

		boolean isFault = false;

		if (pipelineIDataMap != null) {
			
			// Getting Fault Document
			faultIDataMap = pipelineIDataMap.getAsIDataMap(FAULT);
		}
		
		// Map response into output variable
		IDataMap c2uOutputIDataMap = new IDataMap();

		if (c2uInputIDataMap != null) {

			// Get status variable
			String responseStatus = c2uInputIDataMap.getAsString(STATUS);
			
			// On success the body is the response without its status field.
			if (SUCCESS.equalsIgnoreCase(responseStatus)) {
			
				// Remove status variable
				c2uInputIDataMap.remove(STATUS);
				
				// Assign successful response to output body
				c2uOutputIDataMap.put(BODY, c2uInputIDataMap);
			}
			
			// A status that is neither success nor failure writes neither body nor error and
			// leaves isFault "false".
			if (FAILURE.equalsIgnoreCase(responseStatus)) {
				
				// Remove status variable
				c2uInputIDataMap.remove(STATUS);
				
				// Get error document
				IDataMap errorResposne = c2uInputIDataMap.getAsIDataMap(ERROR);
				
				c2uOutputIDataMap.put(ERROR, errorResposne);
				
				isFault = true;
			}
			
		}

		// The fault is added next to any body or error already set.
		if (faultIDataMap != null) {

			// Assign fault to output
			c2uOutputIDataMap.put(FAULT, faultIDataMap.getIData());

			isFault = true;
		}

		// Map generated output in c2uOutput
		IDataMap statusIDataMap = new IDataMap();

		// Assign generated response / fault? into variable isFault for c2uOutput
		statusIDataMap.put(IS_FAULT, String.valueOf(isFault));

		// Now Assign status variable into c2uOutput variable
		c2uOutputIDataMap.put(STATUS, statusIDataMap);

		// Put final output value into pipeline
		ValuesEmulator.put(pipelineCursor, C2UOUTPUT, c2uOutputIDataMap.getIData());

		} finally {

			// Destroy the pipeline cursor
			pipelineCursor.destroy();
		}
	}

	/**
	 * Reads top from Input/config/control, skip from $internal and the business-object name from
	 * the service node. Writes c2uOutput and, when there is no fault or error, a new $internal for
	 * the next page.
	 */
	public static final void queryC2U(IData pipeline) throws ServiceException {

		// Input Data Mapped to IDataMap
		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		IDataMap inputMap = pipelineIDataMap.getAsIDataMap(INPUT);

		String top = null;

		// Start of Input Consumption
		if (inputMap != null) {

			// Extract $top value from config / control section
			IDataMap configMap = inputMap.getAsIDataMap(CONFIG);

			if (configMap != null) {

				IDataMap controlMap = configMap.getAsIDataMap(CONTROL);

				if (controlMap != null) {

					top = controlMap.getAsString(TOP);
				}
			}
		}

		// Get $internal document
		IDataMap pageMap = pipelineIDataMap.getAsIDataMap(INTERNAL);

		String skip = null;

		// Get skip value
		if (pageMap != null) {

			skip = pageMap.getAsString(SKIP);
		}

		// Getting c2uInput Document in IDataMap
		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(C2UINPUT);

		// Getting internalParams Document in c2uInput
		IDataMap internalParamsIDataMap = c2uInputIDataMap.getAsIDataMap(INTERNAL_PARAMS);

		// Getting serviceName in iDataMap
		String serviceName = internalParamsIDataMap.getAsString(CLOUD_CONNECTOR_SERVICE);

		// Getting cloud NSnode in iDataMap
		NSNode service = serviceName == null ? null : Namespace.current().getNode(serviceName);

		if (service == null)
			throw new ServiceException("Service not found: " + serviceName);

		BusinessObject bObject = null;

		// Get cloud node service document
		IData cloudstreamsServiceNodeIData = service.getAsData();

		// Define service Node model
		ServiceNodeModel model = new RESTServiceNodeModel(); // consider this is
																// for REST
																// connectors,
																// need to
																// change it on
																// the basis of
																// BO. can be
																// error prone

		// Get nodeProperties Document in iData
		IData nodeProperties = (IData) ValuesEmulator.get(cloudstreamsServiceNodeIData, CLOUD_NODE_PROPERTIES);

		// Pass values into model
		model.setModelIData(nodeProperties);

		// Get business object
		bObject = model.getBusinessObject();

		// Map generated output in c2uOutput
		IDataMap c2uOutputIDataMap = new IDataMap();

		// Define and Declare status variable
		IDataMap status = new IDataMap();

		// Define and Declare boList variable
		IDataMap boList = new IDataMap();
		
		String totalRecords = null;
		
		IDataMap errorMsg = null;
		
		IData[] records = null;
		
		// Getting $result / record in IDataMap
		
		IDataMap resultIDataMap = c2uInputIDataMap.getAsIDataMap(BODY);

		// Getting $fault in IDataMap
		
		IDataMap faultAsIDataMap = c2uInputIDataMap.getAsIDataMap(FAULT);

		if (resultIDataMap != null) {
			
			// Getting total number of records in response
			
			totalRecords = resultIDataMap.getAsString(TOTAL_RECORDS);
			
			// Records are only extracted when totalRecords is present; otherwise the
			// business-object entry holds null.
			if(totalRecords != null) {
			
				resultIDataMap.remove(TOTAL_RECORDS);
				
				// After totalRecords is removed, the records are taken from the first remaining
				// key.
				String[] key = ValuesEmulator.getKeys(resultIDataMap.getIData());
	
				records = (IData[]) ValuesEmulator.get(resultIDataMap.getIData(), key[0]);
			}

			// Get Error Document
											
			errorMsg = resultIDataMap.getAsIDataMap(ERROR);
		}
		
		// The business-object list is built only when there is neither a fault nor an error.
		if (!(faultAsIDataMap != null || errorMsg != null)) {

			boList.put(bObject.getBusinessObjectName(), records);
		}
		
		// Check for fault and error content. error -> esb fault / fault -> connector fault
		
		if (faultAsIDataMap != null) {	
					
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(FAULT, faultAsIDataMap.getIData());
		}
		else if(errorMsg != null) { 
			
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(ERROR, errorMsg.getIData());
		}
		else {
			
			// Fault-free path
			
			status.put(IS_FAULT, FALSE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(BODY, boList);
		}
		
		// Drop generated record on pipeline
		
		ValuesEmulator.put(pipeline, C2UOUTPUT, c2uOutputIDataMap.getIData());

		// Populate pagination settings in the $internal parameters
		if (!(faultAsIDataMap != null || errorMsg != null)) {

			// Map generated output in internal
			IDataMap $internal = new IDataMap();

			if (!(faultAsIDataMap != null || errorMsg != null)) {

				// totalRecords and top are read as numbers when both are present. Example: totalRecords 250,
				// top 100 and no skip give hasMore "true" and skip 100.
				if (totalRecords != null && top != null && Integer.parseInt(totalRecords) > Integer.parseInt(top) && skip == null) {

					/*
					 * If number of records are greater than expected top/ skip,
					 * thereby set hasMore to true and skip to default
					 * top/skip
					 */
					
					$internal.put(HAS_MORE, TRUE);

					$internal.put(SKIP, top);
				}

				else {

					// Continuing the example: skip 100 gives 250 > 200, so the next skip is 200.
					// Skip 200 gives 250 > 300 false, so hasMore is "false".
					if (skip != null && totalRecords != null && top != null && ((Integer.parseInt(totalRecords) > (Integer.parseInt(skip) + Integer.parseInt(top))))) {

						// If number of records are greater than expected top/ skip, thereby increase number of skip and set hasmore to true
						$internal.put(HAS_MORE, TRUE);

						$internal.put(SKIP, String.valueOf((Integer.parseInt(skip) + Integer.parseInt(top))));
					}

					else {

						// The $internal written below then carries no skip.
						$internal.put(HAS_MORE, FALSE);
					}

				}

				// Put final values in $internal document
				ValuesEmulator.put(pipeline, INTERNAL, $internal.getIData());
			}
		}

	}

	/**
	 * Builds the query requestBody. Only values that are present go in: top from config/control,
	 * skip from $internal, and filter, search and orderby from the body.
	 */
	public static final void queryU2C(IData pipeline) throws ServiceException {

		// Input Data Mapped to IDataMap
		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		// Getting u2cInput Document in IDataMap
		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(U2CINPUT);

		// Declaration of variables for $top/$skip values
		String top = null;

		String skip = null;

		// Declaration for variables to be applied if us_filter is used
		String filter = null;

		String orderby = null;

		String sortOrder = null;

		String search = null;

		// Declaration for variable for actual request body
		IDataMap requestBody = new IDataMap();

		if (c2uInputIDataMap != null) {

			// Extract $top value from config / control section
			IDataMap configMap = c2uInputIDataMap.getAsIDataMap(CONFIG);

			if (configMap != null) {

				IDataMap controlMap = configMap.getAsIDataMap(CONTROL);

				if (controlMap != null) {

					top = controlMap.getAsString(TOP);
				}
			}

			// Extract filter related variables if us_filter is used
			IDataMap bodyIDataMap = c2uInputIDataMap.getAsIDataMap(BODY);

			if (bodyIDataMap != null) {

				filter = bodyIDataMap.getAsString(FILTER);

				orderby = bodyIDataMap.getAsString(ORDER_BY);

				sortOrder = bodyIDataMap.getAsString(SORT_ORDER);

				search = bodyIDataMap.getAsString(SEARCH);
			}

		}

		// Extract $internal value from pipeline
		IDataMap internalIDataMap = pipelineIDataMap.getAsIDataMap(INTERNAL);

		// Extraction of $skip value
		if (internalIDataMap != null)
			skip = internalIDataMap.getAsString(SKIP);

		// The skip comes from the $internal left by the previous queryC2U call and drives the next
		// page.
		if (skip != null)
			requestBody.put(SKIP, skip);

		// Extraction of $top value
		if (top != null)
			requestBody.put(TOP, top);

		// Extraction of filter / $filter value
		if (filter != null)
			requestBody.put(FILTER, filter);

		// Extraction of search / $search value
		if (search != null)
			requestBody.put(SEARCH, search);

		// Extraction of $orderby value and it's sortby parameter
		if (orderby != null) {

			if (sortOrder != null) {

				// For example, orderby "Name" with sortOrder "desc" becomes "Name desc".
				orderby += " " + sortOrder;

				requestBody.put(ORDER_BY, orderby);
			} else {

				requestBody.put(ORDER_BY, orderby);
			}

		}

		// Put request body in u2cOutput variable Document
		IDataMap output = new IDataMap();

		output.put(REQUEST_BODY, requestBody);

		// Final putting of body operation data on pipeline
		ValuesEmulator.put(pipeline, U2COUTPUT, output.getIData());
	}

	/**
	 * Wraps the u2cInput body as requestBody. Throws EXCEPTION_2 when u2cInput or its body is
	 * missing or empty.
	 */
	public static final void u2c(IData pipeline) throws ServiceException {

		// Input Data Mapped to IDataMap
		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		// Getting u2cInput Document in IDataMap
		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(U2CINPUT);

		// Java service Input specification validation
		if (c2uInputIDataMap == null || c2uInputIDataMap.size() <= 0)

			throw new ServiceException(EXCEPTION_2);

		// Getting $request / record in IDataMap
		
		IDataMap resultIDataMap = c2uInputIDataMap.getAsIDataMap(BODY);

		// Input Data quality check
		if (resultIDataMap == null || resultIDataMap.size() <= 0)
			throw new ServiceException(EXCEPTION_2);

		// Map generated output in request body
		IDataMap requestBody = new IDataMap();

		requestBody.put(REQUEST_BODY, resultIDataMap.getIData());

		// Final putting of body operation data on pipeline
		ValuesEmulator.put(pipeline, U2COUTPUT, requestBody.getIData());
	}

	/**
	 * Expects c2uInput. Follows the same rules as deleteC2U: a fault wins over an error, and on
	 * success the body holds only {result: {status}}.
	 */
	public static final void updateOrPatchC2U(IData pipeline) throws ServiceException {

		// Input Data Mapped to IDataMap

		IDataMap pipelineIDataMap = new IDataMap(pipeline);

		// Input "c2uInput" Data Mapped to IDataMap

		IDataMap c2uInputIDataMap = pipelineIDataMap.getAsIDataMap(C2UINPUT);

		// Declarations
		
		IDataMap c2uOutputIDataMap = new IDataMap();

		IDataMap status = new IDataMap();

		IDataMap result = new IDataMap();

		IDataMap responseResult = new IDataMap();

		IDataMap errorMsg = null;

		// Getting $result / record in IDataMap
		
		IDataMap resultIDataMap = c2uInputIDataMap.getAsIDataMap(RESPONSE_BODY);

		// Getting $fault in IDataMap
		
		IDataMap faultAsIDataMap = c2uInputIDataMap.getAsIDataMap(FAULT);
				
		if(resultIDataMap != null)
		{
			// Get Error Document
															
			errorMsg = resultIDataMap.getAsIDataMap(ERROR);
			
			String responseStatus = resultIDataMap.getAsString(STATUS);
			
			if (errorMsg == null && SUCCESS.equalsIgnoreCase(responseStatus)) {
				
				result.put(STATUS, responseStatus);
				
				responseResult.put(RESULT, result);
			}
		}
		
		// Check for fault and error content. error -> esb fault / fault -> connector fault
		
		if (faultAsIDataMap != null) {	
					
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(FAULT, faultAsIDataMap.getIData());
		}
		else if(errorMsg != null) { 
			
			status.put(IS_FAULT, TRUE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);
			
			c2uOutputIDataMap.put(ERROR, errorMsg.getIData());
		}
		else {
			
			// Success path
			
			status.put(IS_FAULT, FALSE);
			
			// Output generation
			
			c2uOutputIDataMap.put(STATUS, status);

			c2uOutputIDataMap.put(BODY, responseResult);
		}

		// Drop generated record on pipeline

		ValuesEmulator.put(pipeline, C2UOUTPUT, c2uOutputIDataMap.getIData());
	}

}
