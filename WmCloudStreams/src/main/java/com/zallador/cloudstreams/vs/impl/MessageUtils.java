/*
 * Builds and reads the SOAP-shaped IData and NSRecord structures that surround message building
 * and formatting. The merge methods wrap a body, and optionally a header, under "soapenv:Body" and
 * "soapenv:Header" keys inside a single "soapenv:Envelope" key. getSoapBody and getSoapHeader look
 * up those same Body and Header keys through a caller's cursor. mergeMessageNSRecords builds the
 * matching record tree, namespaced by SOAP version. validateAgainstDocType checks data against a
 * document type and raises VirtualServiceRuntimeException on failure, while the builder and
 * formatter methods produce option documents whose "document" slot carries the payload.
 */
package com.zallador.cloudstreams.vs.impl;

import com.zallador.cloudstreams.axis2.idata.IDataMessageHolder;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.vs.api.IDataDetails;
import com.zallador.cloudstreams.vs.api.VirtualServiceRuntimeException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.Validator;
import com.wm.util.Name;
import com.wm.util.Values;

import javax.xml.XMLConstants;

import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;

/**
 * No field or static import declares msgTransLogger, so the name used in validateAgainstDocType
 * resolves through the ICloudStreamsLogger interface this class implements.
 */
public class MessageUtils implements ICloudStreamsLogger
{
	/**
	 * The key strings below hard-code the same "soapenv:" prefix, so changing this constant does
	 * not rename those keys.
	 */
	public static final String  SOAP_PREFIX = "soapenv";
	
	/**
	 * Result shape: {soapenv:Envelope: {soapenv:Header: headerBlocks, soapenv:Body: bodyPayload}}.
	 * When headerBlocks is null the Header key is omitted entirely. Header is put before Body so
	 * the keys follow envelope order.
	 */
	public static IData mergeSoapRequest(IData headerBlocks, IData bodyPayload)
	{
        // create the envelope
 		IData env              = IDataFactory.create();
 		// Create an IData with one slot, which will be the name of the XML element in the document.
 		IData rootDocument     = IDataFactory.create();
 		IDataCursor envCursor  = null;
 		IDataCursor rootDocumentCursor = null, headersCursor=null;
 	    try {
 	    	envCursor = env.getCursor();
 	    	if(headerBlocks != null)
 	    		IDataUtil.put(envCursor,"soapenv:Header", headerBlocks);
 	    	// All cursors are destroyed in the finally block, so no cursor outlives this method
 	    	// even if a put throws.
 	    	IDataUtil.put(envCursor,"soapenv:Body", bodyPayload);
 	    	rootDocumentCursor = rootDocument.getCursor();
 	    	// Create the top level record, the envelope
 	    	IDataUtil.put(rootDocumentCursor,"soapenv:Envelope",env);
		} finally {
			if(envCursor != null)
			   envCursor.destroy();
			if(rootDocumentCursor != null) 
			   rootDocumentCursor.destroy();
			if(headersCursor != null) 
			   headersCursor.destroy();
		}
		return rootDocument;
	}
	
	/**
	 * Gives a REST payload the same Envelope/Body wrapping as mergeSoapRequest, without a Header,
	 * so code reading "soapenv:Body" works for both message kinds.
	 */
	public static IData mergeRestRequest(IData bodyPayload)
	{
		// create the envelope
 		IData env              = IDataFactory.create();
 		// Create an IData with one slot, which will be the name of the XML element in the document.
 		IData rootDocument     = IDataFactory.create();
 		IDataCursor envCursor  = null;
 		IDataCursor rootDocumentCursor = null;
 		
 	    try {
 	    	envCursor = env.getCursor();
 	    	
 	    	IDataUtil.put(envCursor,"soapenv:Body", bodyPayload);
 	    	rootDocumentCursor = rootDocument.getCursor();
 	    	// Create the top level record, the envelope
 	    	IDataUtil.put(rootDocumentCursor,"soapenv:Envelope",env);
		} finally {
			if(envCursor != null)
			   envCursor.destroy();
			if(rootDocumentCursor != null) 
			   rootDocumentCursor.destroy();
		}
		return rootDocument;
	}
    
    /**
     * Builds the record tree that describes the envelope: Envelope, then an optional Header
     * holding copies of headerBlocks' fields, then Body holding the metadataRecord fields. Every
     * "soapenv" record gets the SOAP 1.1 or 1.2 envelope namespace chosen by isSoap11.
     */
    public static NSRecord mergeMessageNSRecords(boolean isSoap11, 
    		                                     NSRecord headerBlocks, 
    		                                     NSField[] metadataRecord)       
	{
        // create the envelope
        NSRecord envRecord = new NSRecord(null,"soapenv:Envelope",0);
        String soapUri = getSoapURI(isSoap11);
        envRecord.setXmlNamespace(Name.create(soapUri));
        // Create Body node
        NSRecord bodyRecord = new NSRecord(null,"soapenv:Body",0);
        bodyRecord.setXmlNamespace(Name.create(soapUri));
        if(metadataRecord != null) 
        {
        	for(NSField nsField : metadataRecord) 
        	   bodyRecord.addField(nsField);
        }
        
        // A null headerBlocks produces an envelope with only a Body child.
        if(headerBlocks != null)
        {
	        NSRecord headerRecord = new NSRecord(null,"soapenv:Header",0);
	        headerRecord.setXmlNamespace(Name.create(soapUri));

            NSField[] blocks = headerBlocks.getFields();
            // getFields may return null, which is treated as zero header fields rather than
            // failing in the loop.
            int sz      = (blocks==null)?0:blocks.length;
	        for(int idx=0; idx < sz; idx++)
	           headerRecord.addField(blocks[idx]);
	        // Add the header to the envelope
		    envRecord.addField(headerRecord);
        }
        // Body is added after any Header so the child order matches a SOAP envelope.
        envRecord.addField(bodyRecord);
	    return envRecord;
	}
		
	/**
	 * Creates a new factory instance on each call.
	 */
	static SOAPFactory getSoapFactory(boolean isSoap11)
	{
		SOAPFactory factory = null;
		if(isSoap11)
		   factory = new SOAP11Factory();
		else
		   factory = new SOAP12Factory();
		return factory;
	}
	
	static String getSoapURI(boolean isSoap11)
	{
		return isSoap11?SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI:SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI;
	}
	
	/**
	 * home() rewinds the cursor so the lookup does not depend on where the caller left it. The
	 * cast means a non-IData value under Body throws ClassCastException, unlike getSoapHeader,
	 * which returns null for a non-IData Header.
	 */
	public static IData getSoapBody(IDataCursor cursor)
	{
		IData body = null;
		if(cursor != null) {
		   cursor.home();
		   body = (IData)IDataUtil.get(cursor,"soapenv:Body");
		}
		return body;
	}	
	
	public static IData getSoapHeader(IDataCursor cursor)
	{
		IData headers = null;
		if(cursor != null) 
		{
		   cursor.home();
		   Object oHeaders = IDataUtil.get(cursor,"soapenv:Header");
		   if(oHeaders instanceof IData)
		   {
			   headers = (IData)oHeaders;
		   }
		}
		return headers;
	}
	
	/**
	 * Fails in three distinct ways, each logged and then thrown: 0301.0031 when no validator can
	 * be created, 0301.0032 when validation itself throws, and 0301.0033 when the data is reported
	 * invalid.
	 */
	public static void validateAgainstDocType(IData idata,
			                                  NSField docTypeMetadata)
			throws VirtualServiceRuntimeException {
		Validator validator = Validator.create(idata, docTypeMetadata);

		if (validator == null) 
		{
			msgTransLogger.trace("0301.0031", new Object[0]);
			throw new VirtualServiceRuntimeException("0301.0031", new Object[0],
					msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
		}

		validator.setNamespace(Namespace.current());
		validator.setIgnoreContent(false);
		validator.setMaximumErrors(-1);
	
		Values result = null;
		try {
			result = Values.use(validator.validate());
		} catch (Exception e) {
			msgTransLogger.trace("0301.0032", new Object[] { e.getMessage() }, e);
			throw new VirtualServiceRuntimeException("0301.0032", new Object[] { e.getMessage() }, e,
					msgTransLogger.getBundleName(), msgTransLogger.getResourceClassLoader());
		}

		// The comparison ignores case, and any isValid value other than "false" lets the method
		// return normally.
		String isValid = (String) result.get("isValid");
		if (isValid.equalsIgnoreCase("false")) 
		{
			String details = formatValidationErrors((Values[]) result.get("errors"));
			msgTransLogger.trace("0301.0033", new Object[] { details });
			throw new VirtualServiceRuntimeException("0301.0033", new Object[] { details },
					msgTransLogger.getBundleName(),
					msgTransLogger.getResourceClassLoader());
		}
	}

	
	/**
	 * Each error adds three tab-indented lines; one error with code E, path /a and message M gives
	 * "\n\terrorCode=E\n\tpathName=/a\n\terrorMessage=M\n".
	 */
	private static String formatValidationErrors(Values[] errors) 
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < errors.length; i++) 
		{
		   sb.append("\n\terrorCode=");
		   sb.append(errors[i].get("errorCode"));
		   sb.append("\n\tpathName=");
		   sb.append(errors[i].get("pathName"));
		   sb.append("\n\terrorMessage=");
		   sb.append(errors[i].get("errorMessage"));
		   sb.append("\n");
		}
		return sb.toString();
	}

	
	/**
	 * Produces the builder's option document: the payload goes under "document" and boolean
	 * options are passed as the strings "true" or "false".
	 */
	public static IData createBuilderMetadata(IDataDetails idataDetails, IData data, NSRecord docType)
	{
		String value=null;		
		IDataMessageHolder holder = new IDataMessageHolder();
		// Note : put the data under a 'document' name for the message builder
		holder.add("document", data);
		holder.add("addHeader","true");
		holder.add("encode","true");
		value=idataDetails.isGenerateRequiredTags()?"true":"false";
		holder.add("generateRequiredTags",value);

		value=idataDetails.isIncludeXsiNillAttr()?"true":"false";
		holder.add("generateNilTags",value);

		// The xsi prefix is declared only when nil attributes are requested, so generated xsi:nil
		// tags have a bound prefix.
		if(idataDetails.isIncludeXsiNillAttr()) 
		{
			IData nsDeclsObj = IDataFactory.create();
			IDataCursor nsDeclsObjCur = null;
			try {
				nsDeclsObjCur = nsDeclsObj.getCursor();
				IDataUtil.put(nsDeclsObjCur, "xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);	
				holder.add("nsDecls", nsDeclsObj);
			} finally {
				if(nsDeclsObjCur!=null)
					nsDeclsObjCur.destroy();
			}
		}

		holder.add("useNamespacesOfDocumentType", "true");

		if (docType != null) 
		{
			// A record reference is replaced by the record it points to, so the builder receives
			// the concrete document type.
			if(docType instanceof NSRecordRef)
			   holder.add("documentTypeName", ((NSRecordRef)docType).getNSRecord());
			else
			   holder.add("documentTypeName", docType);
		}
		return holder.getWrapper();
	}

	
	/**
	 * Reads back the "document" slot written by createBuilderMetadata; the cast fails if that slot
	 * holds something other than IData.
	 */
	public static IData getPayloadFromBuilderMetadata(IData metadata)
	{
		IDataCursor cursor = null;
		IData payload = null;
		try {
			cursor = metadata.getCursor();
			payload = (IData)IDataUtil.get(cursor, "document");
		} finally {
			if(cursor!= null)
			   cursor.destroy();
		}
		return payload;
	}

	/**
	 * Writes the payload under the same "document" key that getPayloadFromBuilderMetadata reads.
	 */
	public static void addPayloadToBuilderMetadata(IData metadata, IData payload)
	{
		IDataCursor cursor = null;
		try {
			cursor = metadata.getCursor();
			IDataUtil.put(cursor, "document",payload);
		} finally {
			if(cursor!= null)
			   cursor.destroy();
		}
	}
	
	
	/**
	 * makeArrays is "true" only when no document type is given and "false" when one is present.
	 * The details argument is not read.
	 */
	public static IData createFormatterMetadata(IDataDetails details, NSRecord docType) 
	{
		IDataMessageHolder holder = new IDataMessageHolder();
		holder.add("mixedModel","true"); 
		holder.add("treatXsiNilAsNull","true");
		if(docType != null) 
		{
			holder.add("documentTypeName",docType);
			holder.add("makeArrays", "false");
		} else 
			holder.add("makeArrays", "true");
    	holder.add("useNamespacesOfDocumentType", "true");
		return holder.getWrapper();
	}
	
}
