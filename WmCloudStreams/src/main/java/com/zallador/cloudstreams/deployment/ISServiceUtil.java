/*
 * Pipeline helpers that convert between XML and webMethods documents, working in place on an IData
 * pipeline: each method reads its input from the pipeline and writes its result back under a fixed
 * key. An existing entry under that key is overwritten; otherwise a new entry is appended at the
 * end. xmlStringToXMLNode parses bytes, a stream or a string into a node under "node", which
 * xmlNodeToDocument then binds into an IData under "document". documentToXMLString passes the
 * pipeline to RecordToDocumentService and stores the returned string under "xmldata". Any
 * exception is rethrown as a ServiceException.
 */
package com.zallador.cloudstreams.deployment;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.app.b2b.services.RecordToDocumentService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.util.EncodingNames;
import com.wm.util.JournalLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ISServiceUtil  
{
	public static final void xmlStringToXMLNode(IData pipeline) throws ServiceException
	{
		IDataCursor id = null;
		try
        {
			String xmldata = null;
			InputStream xmlstream = null;
			
			id = pipeline.getCursor();
			// Inputs are checked in the order $filedata, $filestream, xmldata, and only the first
			// one found is used; if both $filedata and xmldata are present, the bytes are parsed
			// and xmldata is ignored.
			if(id.first("$filedata"))
			{
				byte[] xmlbytes = (byte[])id.getValue();
				xmlstream = new ByteArrayInputStream(xmlbytes);
			}
			else if(id.first("$filestream"))
			{
			    xmlstream = (InputStream)id.getValue();
			}
			else if(id.first("xmldata"))
			{
			    xmldata = IDataUtil.getString(id); 
			}
			
			if(xmldata == null && xmlstream == null)
			{
			    // This RuntimeException does not reach the caller directly; the catch block below
			    // wraps it in a ServiceException.
			    throw new RuntimeException("Parameters {0}, '$filestream' and '$filedata' are all missing.  One of these must not be null.");
			}
			
			String encoding = null;
			if(id.first("encoding"))
			    encoding = IDataUtil.getString(id);
			
			// A missing or empty encoding becomes "AutoDetect", while an explicit "AutoDetect" in
			// any letter case becomes null; either value, like any other name, then goes through
			// EncodingNames.getJavaName.
			if(encoding == null || encoding.length() == 0)		
			    encoding = "AutoDetect";
			else if (encoding != null && encoding.equalsIgnoreCase("AutoDetect"))
                encoding = null;			
			encoding = EncodingNames.getJavaName(encoding);
						
			String expandDTD = null;
			if(id.first("expandDTD"))
			    expandDTD = IDataUtil.getString(id);
			
			String isXML = null;
			if(id.first("isXML"))
			    isXML = IDataUtil.getString(id);
			
			String encodedURL = null;
			if(id.first("encodedURL"))
			    encodedURL = IDataUtil.getString(id);
			
			String expandGeneralEntities = null;
			if(id.first("expandGeneralEntities"))
			    expandGeneralEntities = IDataUtil.getString(id);

			// Only the exact lowercase string "true" enables DTD expansion, so "TRUE" or "yes"
			// leave it off.
			boolean bExpandDTD = expandDTD != null && expandDTD.equals("true");
			Document node;
			// When isXML is given and is not AutoDetect, the constructor also receives a flag that
			// is true only for the exact string "true"; for example, "True" gives false. Otherwise
			// the constructor without that flag is used.
			if (isXML != null && !isXML.equalsIgnoreCase("AutoDetect")) {
			
							
			  if (xmldata != null)
			    {
			      node =
			        new Document(
			          xmldata,
			          encodedURL,
			          encoding,
			          bExpandDTD,
			          expandGeneralEntities,
			          isXML.equals("true"));
			    } else {
			      node =
			        new Document(
			          xmlstream,
			          encodedURL,
			          encoding,
			          bExpandDTD,
			          expandGeneralEntities,
			          isXML.equals("true"));
			    }
			
		      } // end if "isXML"

		else 			

		      if (xmldata != null)
			  {
			    node =
			      new Document(
			        xmldata,
			        encodedURL,
			        encoding,
			        bExpandDTD,
			        expandGeneralEntities);
			  } else {
			    node =
			      new Document(
			        xmlstream,
			        encodedURL,
			        encoding,
			        bExpandDTD,
			        expandGeneralEntities);
			  }// end if "isXML"
			
			// Reusing an existing "node" entry keeps the pipeline from holding two values under
			// the same key.
			if(id.first("node"))
			    id.setValue(node);
			else
			{
			    id.last();
			    id.insertAfter("node", node);
			}
       }
       catch(Exception e)
       {
           throw new ServiceException(e);
       }
       finally
       {
           // The cursor is released on both success and failure; id stays null only if getCursor
           // itself threw.
           if (id != null)
               id.destroy();
       }
	}
	 
	/**
	 * Converts an XML node (com.wm.lang.xml.Node) found under "node" in the pipeline into a document (IData)
	 * and stores it under "document".
	 * 
	 * It is really just a wrapper around the com.wm.app.b2b.services.DocumentToRecordService class.
	 * @param in
	 * @throws ServiceException
	 */
    public static final void xmlNodeToDocument(IData in) throws ServiceException
    {
        // construct and set up the default document service
        try
        {
            DocumentToRecordService dtrs = new DocumentToRecordService(in, false);
            dtrs.setIsXTD(true);
            IDataCursor cursor = in.getCursor();
            cursor.first("node");
            Object val = cursor.getValue();

            Object ret;
            ret = dtrs.bind((Node) val);
            // The bind result is stored only when it is an IData; for any other result the
            // pipeline is left unchanged.
            if (ret instanceof IData) {
                if(cursor.first("document"))
                    cursor.setValue(ret);
                else
                {
                    cursor.last();
                    cursor.insertAfter("document", ret);
                }
            }

            cursor.destroy();
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }
    

	/**
	 * Converts a document (IData) to an XML String and stores it under "xmldata" in the pipeline.
	 * It is really just a wrapper around the com.wm.app.b2b.services.RecordToDocumentService class.
	 * @param in
	 * @throws ServiceException
	 */
    public static final void documentToXMLString(IData in) throws ServiceException
    {

        IData out = in;
        try {
            String xmldata = RecordToDocumentService.getDocument(in, false); 
            JournalLogger.logDebugPlus(6, 35, 62, xmldata);
            IDataCursor item = out.getCursor();
            // Follows the same write-back rule as the other methods: append at the end when
            // "xmldata" is absent, otherwise replace the value in place.
            if (!item.first("xmldata")) {
            	item.last();
                item.insertAfter("xmldata", xmldata);
            }
            else{
                
                item.setValue(xmldata);
            	}
            
            item.destroy();
        }// end try		
        catch (Exception e) {
            throw new ServiceException(e);
        }
	    }
}
