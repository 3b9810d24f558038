package com.zallador.cloudstreams.vs.api;

import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Request data, metadata and flags for one call, handed to createServiceDispatcher. Response
 * metadata is kept per ResponseCodeRange; the setters and getters that take no range use the range
 * built from "200".
 */
public class IDataDetails
{
	/**
	 * Static and shared by every instance. The no-range getters and setters find their entry only
	 * through map key equality with this range.
	 */
	private static ResponseCodeRange DEFAULT_SUCCESS_RESPONSE_CODE = new ResponseCodeRange("200");
	IData requestBody = null;
	IData requestSoapHeaders = null;
	NSField[] requestBodyMetadata = null;
	NSRecord requestSoapHeadersMetadata = null; // Soap headers always have a single record.
	Map<ResponseCodeRange, NSField[]> responseBodyMetadataMap = null;
	NSRecord responseSoapHeadersMetadata = null; // SOAP headers always have a single record.
	NSRecord[] faultResponseDetailMetadata = null;
	IData requestTransportHeaders = null;
	InputStream requestInputStream = null;
	InputStream responseInputStream = null;
	boolean validate = false; // Whether to validate IData input/output against intended metadata.
	boolean includeXsiNillAttr = false; // Never send xsi:nil attribute with input message.
	boolean generateRequiredTags = false; // Default is to ignore optional tags and send only what has been mapped.

	/**
	 * Constructor should be used if any of the response metadata fields, status code and response parameter metadata, is
	 * created.
	 */
	public IDataDetails()
	{
		// Created here so the success-code setters and getters can use the map at once.
		responseBodyMetadataMap = new HashMap<ResponseCodeRange, NSField[]>();
	}

	/**
	 * @return the validate
	 */
	public boolean isValidate()
	{
		return validate;
	}

	/**
	 * @param validate
	 *            the validate to set
	 */
	public void setValidate(boolean validate)
	{
		this.validate = validate;
	}

	/**
	 * @return the includeXsiNillAttr
	 */
	public boolean isIncludeXsiNillAttr()
	{
		return includeXsiNillAttr;
	}

	/**
	 * @param includeXsiNillAttr
	 *            the includeXsiNillAttr to set
	 */
	public void setIncludeXsiNillAttr(boolean includeXsiNillAttr)
	{
		this.includeXsiNillAttr = includeXsiNillAttr;
	}

	/**
	 * @return the generateRequiredTags
	 */
	public boolean isGenerateRequiredTags()
	{
		return generateRequiredTags;
	}

	/**
	 * @param generateRequiredTags
	 *            the generateRequiredTags to set
	 */
	public void setGenerateRequiredTags(boolean generateRequiredTags)
	{
		this.generateRequiredTags = generateRequiredTags;
	}

	public IData getRequestBody()
	{
		return requestBody;
	}

	public void setRequestBody(IData requestBody)
	{
		this.requestBody = requestBody;
	}

	public IData getRequestSoapHeaders()
	{
		return requestSoapHeaders;
	}

	public void setRequestSoapHeaders(IData requestSoapHeaders)
	{
		this.requestSoapHeaders = requestSoapHeaders;
	}

	public NSField[] getRequestBodyMetadata()
	{
		return requestBodyMetadata;
	}

	public void setRequestBodyMetadata(NSField[] requestBodyMetadata)
	{
		this.requestBodyMetadata = requestBodyMetadata;
	}

	/**
	 * @param requestBodyMetadata
	 *            the requestBodyMetadata to set
	 */
	@Deprecated
	public void setRequestBodyMetadata(NSRecord requestBodyMetadata)
	{
		// NSRecord is assignable to NSField, so one record becomes a one-element array, the same
		// shape the array setter stores.
		NSField[] requestBodyMetadataArray = new NSField[1];

		requestBodyMetadataArray[0] = requestBodyMetadata;
		this.requestBodyMetadata = requestBodyMetadataArray;
	}

	public NSRecord getRequestSoapHeadersMetadata()
	{
		return requestSoapHeadersMetadata;
	}

	public void setRequestSoapHeadersMetadata(NSRecord requestSoapHeadersMetadata)
	{
		this.requestSoapHeadersMetadata = requestSoapHeadersMetadata;
	}

	/**
	 * Convenience method for getting response metadata for success response cases.
	 * 
	 * @return Returns an NSField[]
	 */
	public NSField[] getResponseBodyMetadata()
	{
		// Null if nothing was stored under the "200" range, even when another stored range covers
		// 200.
		return responseBodyMetadataMap.get(DEFAULT_SUCCESS_RESPONSE_CODE);
	}

	/**
	 * Primary method for response metadata so that callers can have better control over mapping the metadata array
	 * according to the logic of error handling.
	 * 
	 * @param method
	 *            The HttpMethod to match
	 * @param responseCode
	 *            The response code to use when finding the ResponseCodeRange for the mapping
	 * @return Returns an NSField[]
	 */
	public NSField[] getResponseBodyMetadata(HttpMethods method, int responseCode)
	{
		// When no range matches, range is null and the lookup returns null unless a null key was
		// stored.
		ResponseCodeRange range = findResponseCodeRange(method, responseCode);
		NSField[] result = responseBodyMetadataMap.get(range);

		return result;
	}

	public void setResponseBodyMetadata(NSField[] responseBodyMetadata)
	{
		responseBodyMetadataMap.put(DEFAULT_SUCCESS_RESPONSE_CODE, responseBodyMetadata);
	}

	public void setResponseBodyMetadataMap(Map<ResponseCodeRange, NSField[]> responseBodyMetadataMap)
	{
		// Replaces the whole map, so entries set earlier through other setters are dropped. Later
		// setters write into the map passed here.
		this.responseBodyMetadataMap = responseBodyMetadataMap;
	}

	/**
	 * @param responseBodyMetadata
	 *            the responseBodyMetadata to set
	 */
	@Deprecated
	public void setResponseBodyMetadata(NSRecord responseBodyMetadata)
	{
		// Overwrites any array already stored under the "200" range.
		responseBodyMetadataMap.put(DEFAULT_SUCCESS_RESPONSE_CODE, new NSField[]
		{ responseBodyMetadata });
	}

	public boolean isResponseCodeRangeMapped(HttpMethods method, int responseCode)
	{
		ResponseCodeRange range = findResponseCodeRange(method, responseCode);
		// True when some key covers the code, even if the array stored under it is null.
		return range != null;
	}

	/**
	 * put replaces any array already stored under an equal range.
	 */
	public void setResponseBodyMetadata(ResponseCodeRange responseCodeRange, NSField[] responseBodyMetadata)
	{
		// TODO: Should we do some sanity checking here to ensure this range is not previously in the map? I think we
		// need
		// to log it.
		responseBodyMetadataMap.put(responseCodeRange, responseBodyMetadata);
	}

	public void setResponseBodyMetadata(ResponseCodeRange responseCodeRange, NSRecord responseBodyMetadata)
	{
		// TODO: Should we do some sanity checking here to ensure this range is not previously in the map? I think we
		// need
		// to log it.
		NSField[] responseBodyMetadataArray = new NSField[1];

		responseBodyMetadataArray[0] = responseBodyMetadata;
		responseBodyMetadataMap.put(responseCodeRange, responseBodyMetadataArray);
	}

	public IData getRequestTransportHeaders()
	{
		return requestTransportHeaders;
	}

	public void setRequestTransportHeaders(IData requestHeaders)
	{
		this.requestTransportHeaders = requestHeaders;
	}

	/**
	 * @return the responseSoapHeadersMetadata
	 */
	public NSRecord getResponseSoapHeadersMetadata()
	{
		return responseSoapHeadersMetadata;
	}

	/**
	 * @param responseSoapHeadersMetadata
	 *            the responseSoapHeadersMetadata to set
	 */
	public void setResponseSoapHeadersMetadata(NSRecord responseSoapHeadersMetadata)
	{
		this.responseSoapHeadersMetadata = responseSoapHeadersMetadata;
	}

	/**
	 * @return the faultResponseDetailMetadata
	 */
	public NSRecord[] getFaultResponseDetailMetadata()
	{
		return faultResponseDetailMetadata;
	}

	/**
	 * @param faultResponseDetailMetadata
	 *            the faultResponseDetailMetadata to set
	 */
	public void setFaultResponseDetailMetadata(NSRecord[] faultResponseDetailMetadata)
	{
		this.faultResponseDetailMetadata = faultResponseDetailMetadata;
	}

	/**
	 * @return the requestInputStream
	 */
	public InputStream getRequestInputStream()
	{
		return requestInputStream;
	}

	/**
	 * @param requestInputStream
	 *            the requestInputStream to set
	 */
	public void setRequestInputStream(InputStream requestInputStream)
	{
		this.requestInputStream = requestInputStream;
	}

	/**
	 * @return the responseInputStream
	 */
	public InputStream getResponseInputStream()
	{
		return responseInputStream;
	}

	/**
	 * @param responseInputStream
	 *            the responseInputStream to set
	 */
	public void setResponseInputStream(InputStream responseInputStream)
	{
		this.responseInputStream = responseInputStream;
	}

	/**
	 * Utility method to map a method and response code to a ResponseCodeRange.
	 * 
	 * @param method
	 *            The HttpMethod
	 * @param responseCode
	 *            The response code
	 * @return Returns a ResponseCodeRange if one was found in the map that matches the method and response code.
	 */
	public ResponseCodeRange findResponseCodeRange(HttpMethods method, int responseCode)
	{
		// The first key whose range covers method and code wins. HashMap keys have no fixed order,
		// so with overlapping ranges the winner is not tied to insertion order.
		Iterator<ResponseCodeRange> iterator = responseBodyMetadataMap.keySet().iterator();
		ResponseCodeRange range = null;
		boolean foundIt = false;

		while (iterator.hasNext())
		{
			range = iterator.next();
			foundIt = range.isCodeInRange(method, responseCode);

			if (foundIt)
			{
				break;
			}
		}

		// Without this reset the last key visited would be returned even though it did not match.
		// An empty map also yields null.
		if (!foundIt)
		{
			range = null;
		}

		return range;
	}
}
