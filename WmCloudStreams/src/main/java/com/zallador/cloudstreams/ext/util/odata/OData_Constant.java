/*
 * Holds the pipeline key names, status strings, error messages and batch size shared by the OData
 * transformers, which import them statically. Keys name documents or fields inside IData
 * pipelines, so changing a value changes the structure that both sides of a mapping expect.
 */
package com.zallador.cloudstreams.ext.util.odata;

public class OData_Constant {

	public static final String BODY = "body";
	
	public static final String C2UINPUT = "c2uInput";
	
	public static final String FAULT = "fault";
	
	public static final String RESPONSE_BODY = "responseBody";
	
	public static final String STATUS = "status";
	
	public static final String ERROR = "error";
	
	public static final String SUCCESS = "success";
	
	/**
	 * Status documents store isFault as the text TRUE or FALSE rather than a boolean; createC2U
	 * produces the same text through String.valueOf.
	 */
	public static final String IS_FAULT = "isFault";
	
	/**
	 * Set to FAIL, FULL or PARTIAL; with 3 results where 2 carry no error document, c2uMultiple
	 * records partial.
	 */
	public static final String SUCCESS_LEVEL = "successLevel";
	
	public static final String FAIL = "fail";
	
	public static final String FULL = "full";
	
	public static final String TRUE = "true";
	
	public static final String FALSE = "false";
	
	public static final String U2CINPUT = "u2cInput";
	
	public static final String EXCEPTION_1 = "Found empty body. Please specify valid input.";

	/**
	 * Carries cloudConnectorService inside u2cInput or c2uInput, whereas INTERNAL is a top-level
	 * pipeline document that carries skip and hasMore between query calls.
	 */
	public static final String INTERNAL_PARAMS = "$internalParams";

	public static final String CLOUD_CONNECTOR_SERVICE = "cloudConnectorService";
	
	public static final String CLOUD_NODE_PROPERTIES = "cloudNodeProperties";
	
	public static final String REQUEST_BODY = "requestBody";
	
	public static final String U2COUTPUT = "u2cOutput";
	
	public static final String C2UOUTPUT = "c2uOutput";
	
	public static final String EXCEPTION_2 = "Mandatory input is not provided.";
	
	public static final String TOP = "top";
	
	public static final String CONFIG = "config";
	
	public static final String INTERNAL = "$internal";
	
	public static final String SKIP = "skip";
	
	public static final String TOTAL_RECORDS = "totalRecords";
	
	public static final String HAS_MORE = "hasMore";
	
	public static final String CONTROL = "control";
	
	public static final String RESULT = "result";
	
	/**
	 * queryU2C appends the sort order after a space, so orderby "name" with sortOrder "desc" is
	 * sent as "name desc".
	 */
	public static final String ORDER_BY = "orderby";
	
	public static final String SEARCH = "search";
	
	public static final String FILTER = "filter";
	
	public static final String SORT_ORDER = "sortOrder";
	
	public static final String INPUT = "Input";
	
	public static final String FAILURE = "failure";
	
	public static final String PARTIAL = "partial";
	
	/**
	 * The only int constant here; u2cMultiple receives its batch size as a parameter instead of
	 * reading this field.
	 */
	public static final int BATCH_SIZE = 200;

	public static final String CONTINUE_ON_ERROR = "continueOnError";
	
	public static final String BATCH_UPSERT = "BatchUpsert";
	
	public static final String ENTITIES = "entities";
	
	public static final String CONTINUE_ON_ERROR_PATH = "u2cInput/config/business/continueOnError";
	
	public static final String REQUEST = "request";
	
	public static final String ODATA_NEXT_LINK = "@odata.nextLink";
	
	public static final String NEXT_LINK = "nextLink";
	
	public static final String MAX_PAGE_SIZE = "maxPageSize";
	
	public static final String ODATA_MAX_PAGE_SIZE = "odata.maxpagesize";
	
}
