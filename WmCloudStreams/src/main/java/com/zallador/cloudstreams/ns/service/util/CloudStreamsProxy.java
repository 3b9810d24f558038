/*
 * Static helpers that call CloudStreams lookup services through Service.doInvoke. Some build a
 * pipeline from plain arguments and return the raw result. Others forward the caller's pipeline
 * and return only the result's "records" array. listOperations uses the SOAP lookup folder,
 * listResources the REST one, the business-object helpers choose by connectorType, and
 * getSchemaObjects uses the common folder. The helpers keep no state and can be called in any
 * order.
 */
package com.zallador.cloudstreams.ns.service.util;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

public class CloudStreamsProxy {
	
	/**
	 * Packs the three arguments under the keys connectionAlias, serviceName and connectorID, so
	 * domainId travels as serviceName. The lookup result is returned unchanged, and any invoke
	 * failure propagates as thrown.
	 */
	public static IData listOperations(String connectionName, String domainId, String connectorID)
            throws Exception {
        IData pipeline = IDataFactory.create(new String[][]{
            {"connectionAlias", connectionName},
            {"serviceName", domainId},
            {"connectorID", connectorID}
        });
        IData idata = null;
        try {
            idata = Service.doInvoke("wm.cloudstreams.service.soap.lookup", "listOperations", pipeline);
        } catch (Exception ex) {
            throw ex;
        }
        return idata;
    }
	
	public static IData listResources(String connectionName, String domainId, String connectorID)
            throws Exception {
        IData pipeline = IDataFactory.create(new String[][]{
            {"connectionAlias", connectionName},
            {"serviceName", domainId},
            {"connectorID", connectorID}
        });
        IData idata = null;
        try {
            idata = Service.doInvoke("wm.cloudstreams.service.rest.lookup", "listResources", pipeline);
        } catch (Exception ex) {
            throw ex;
        }
        return idata;
    }
	
	 /**
	  * The caller's pipeline goes straight to boDescribe, so it must already hold that service's
	  * inputs. connectorType is matched case-sensitively: "rest", or any value other than REST and
	  * SOAP, invokes nothing and leaves idata null before the records lookup.
	  */
	 public static IData[] getBusinessObjectFields(IData pipeline, String connectorType) throws Exception{
        IData idata = null;
        try {
            if ("REST".equals(connectorType)) {
                idata = Service.doInvoke("wm.cloudstreams.service.rest.lookup", "boDescribe", pipeline);
            } else if ("SOAP".equals(connectorType)) {
                idata = Service.doInvoke("wm.cloudstreams.service.soap.lookup", "boDescribe", pipeline);
            }
        } catch (Exception ex) {
            throw ex;
        }
        IData[] fields = (IData[]) ValuesEmulator.get(idata, "records");

        return fields;
    }
	 
	 /**
	  * Forwards the pipeline untouched to soList in the common folder and returns only the records
	  * array from its result.
	  */
	 public static IData[] getSchemaObjects(IData pipeline) throws Exception {
	        IData idata = null;
	        try {
	            idata = Service.doInvoke("wm.cloudstreams.service.common", "soList", pipeline);
	        } catch (Exception ex) {
	            throw ex;
	        }
	        IData[] objects = (IData[]) ValuesEmulator.get(idata, "records");

	        return objects;
	    }
	 
	 /**
	  * Same dispatch as getBusinessObjectFields but calls boList, so the same case-sensitive
	  * REST/SOAP rule applies.
	  */
	 public static IData[] getBusinessObjects(IData pipeline, String connectorType) throws Exception {
	        IData idata = null;
	        try {
	            if ("REST".equals(connectorType)) {
	                idata = Service.doInvoke("wm.cloudstreams.service.rest.lookup", "boList", pipeline);
	            } else if ("SOAP".equals(connectorType)) {
	                idata = Service.doInvoke("wm.cloudstreams.service.soap.lookup", "boList", pipeline);
	            }
	        } catch (Exception ex) {
	            throw ex;
	        }
	        IData[] objects = (IData[]) ValuesEmulator.get(idata, "records");

	        return objects;
	    }
}
