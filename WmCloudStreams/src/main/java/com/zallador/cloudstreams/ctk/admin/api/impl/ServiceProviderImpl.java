/*
 * Exposes provider administration operations as pipeline services: publish, install, deploy,
 * undeploy, upload, download, export, inspect and import. Each one reads its inputs from the given
 * IData, hands the work to a DeploymentHandler or to the import handlers, and writes the results
 * back into the same IData. Every operation sets "success" to true only after its delegate
 * returns. On a caught exception it writes false and adds an "error" document with an operation
 * code and a message, so failures are reported in the pipeline rather than thrown. A
 * ServiceException reaches the caller only from the missing-archive checks that run before a try
 * block. Import runs an inspection first, because the inspection result supplies the provider
 * name, package type and connector list that the import step needs.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl;

import com.zallador.cloudstreams.ctk.admin.api.ServiceProvider;
import com.zallador.cloudstreams.ctk.admin.api.impl.importimpl.AbstractImportHandler;
import com.zallador.cloudstreams.ctk.admin.api.impl.importimpl.InspectHandler;
import com.zallador.cloudstreams.ctk.admin.api.impl.importimpl.InspectResult;
import com.zallador.cloudstreams.ctk.admin.api.impl.importimpl.PackageImportFactory;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;

/**
 * Holds no fields, so calls share nothing but the pipeline passed to each method, and each call
 * builds its own handler.
 */
public class ServiceProviderImpl implements ServiceProvider{
 
    public void publish(IData idata) throws ServiceException {
        String providerName = (String) ValuesEmulator.get(idata, "providerName");
        String publisherName = (String) ValuesEmulator.get(idata,"publisherName");
        String description = (String) ValuesEmulator.get(idata,"description");
        String project = (String) ValuesEmulator.get(idata,"project");
        String[] connectors = (String[]) ValuesEmulator.get(idata,"connectorId");
        String publishAs = (String) ValuesEmulator.get(idata,"publishAs");  
        // Starts false and is set true only after the publish call returns, so the catch block can
        // write it unchanged.
        boolean success = false;
        try {
            ICloudStreamsLogger.ctkLogger.debug("0550.0091", new Object[]{providerName});
            DeploymentHandler dH = new DeploymentHandler(providerName,publisherName, description, true);
            // When publishAs is given, it replaces providerName as the name argument to
            // publishProvider. providerName still goes to the DeploymentHandler constructor and to
            // the log messages either way.
            if(publishAs!=null){
                dH.publishProvider(connectors,publishAs,project);
            }
            else{
                dH.publishProvider(connectors,providerName,project);
            }
            success = true;
            ValuesEmulator.put(idata, "success", success);
            ICloudStreamsLogger.ctkLogger.debug("0550.0092", new Object[]{providerName});
        } catch (Exception e){
            ICloudStreamsLogger.ctkLogger.error("0550.0086", new Object[]{providerName},e);
            ValuesEmulator.put(idata, "success", success);
            // A failed publish leaves success=false plus an error document whose code is "PUBLISH"
            // and whose message is the exception's message.
            putDataIntoPipeline(idata, e, "PUBLISH");
        }
    }

    public void install(IData idata) throws ServiceException {
        String packageName = (String) ValuesEmulator.get(idata, "providerName");
        // Both flags are read as strings and passed on without parsing, so a missing key reaches
        // installProvider as null.
        String activateOnInstall = (String) ValuesEmulator.get(idata, "activateOnInstall");
        String archiveOnInstall = (String) ValuesEmulator.get(idata, "archiveOnInstall");
        boolean success = false;
        try {
            ICloudStreamsLogger.ctkLogger.debug("0550.0093", new Object[]{packageName});
            // Install needs only the provider name; no archive is read from the pipeline here.
            DeploymentHandler dH = new DeploymentHandler(packageName,false);
            dH.installProvider(activateOnInstall, archiveOnInstall);
            success = true;
            ValuesEmulator.put(idata, "success", success);
            ICloudStreamsLogger.ctkLogger.debug("0550.0094", new Object[]{packageName});
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0087", new Object[]{packageName},e);
            ValuesEmulator.put(idata, "success", success);
            putDataIntoPipeline(idata, e, "INSTALL");
        }
        
    }

    public void deploy(IData idata) throws ServiceException {
        boolean success = false;
      // All inputs are read through a single cursor, which is destroyed before the try block; the
      // values are already held in locals by then, and the later writes use ValuesEmulator, not
      // the cursor.
      IDataCursor cursor = idata.getCursor();
      
      String providerName = IDataUtil.getString(cursor, "providerName");
      String[] connectors=  IDataUtil.getStringArray(cursor,"connectorId");
      String tenantId = IDataUtil.getString(cursor,"tenantId");
      String stageId = IDataUtil.getString(cursor,"stageId");
      String project = IDataUtil.getString(cursor,"project");
      cursor.destroy();
        try {
            // Arrays.toString renders a null array as "null", so the log calls here and in the
            // catch still work when connectorId is absent.
            ICloudStreamsLogger.ctkLogger.debug("0550.0134", new Object[]{Arrays.toString(connectors)});
            DeploymentHandler dH = new DeploymentHandler(providerName, true);
            dH.deployConnectors(connectors, tenantId, stageId, project);
            success = true;
            ValuesEmulator.put(idata, "success", success);
            ICloudStreamsLogger.ctkLogger.debug("0550.0135", new Object[]{Arrays.toString(connectors)});
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0136", new Object[]{Arrays.toString(connectors)},e);
            ValuesEmulator.put(idata, "success", success);
            putDataIntoPipeline(idata, e, "DEPLOY");
        }
    }

	public void unDeploy(IData idata) throws ServiceException {
		boolean success = false;
		IDataCursor cursor = idata.getCursor();

		String providerName = IDataUtil.getString(cursor, "providerName");
		String[] connectors = IDataUtil.getStringArray(cursor, "connectorId");
		String tenantId = IDataUtil.getString(cursor, "tenantId");
		String stageId = IDataUtil.getString(cursor, "stageId");
		String project = IDataUtil.getString(cursor, "project");
		// Destroyed before the work starts, as in deploy, so nothing inside the try depends on the
		// cursor.
		cursor.destroy();
		try {
			ICloudStreamsLogger.ctkLogger.debug("0550.0137", new Object[] { Arrays.toString(connectors) });
			DeploymentHandler dH = new DeploymentHandler(providerName, false);
			dH.unDeploy(connectors, tenantId, stageId, project);
			success = true;
			ValuesEmulator.put(idata, "success", success);
			ICloudStreamsLogger.ctkLogger.debug("0550.0138", new Object[] { Arrays.toString(connectors) });
		} catch (Exception e) {
			ICloudStreamsLogger.ctkLogger.error("0550.0139", new Object[] { Arrays.toString(connectors) }, e);
			ValuesEmulator.put(idata, "success", success);
			putDataIntoPipeline(idata, e, "UNDEPLOY");
		}
	}
    
    public void upload(IData idata) throws ServiceException {
        boolean success = false;
        String providerName = (String) ValuesEmulator.get(idata, "providerName");
        byte[] providerZip = (byte[]) ValuesEmulator.get(idata, "providerZip");
        // Checked before the try, so a missing archive throws a ServiceException to the caller
        // instead of being reported as an UPLOAD error in the pipeline.
        if(providerZip==null){
            LocalizedMessage message = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0143", new Object[]{providerName});
            throw new ServiceException(message.getMessage());
        }
        
        try {
            ICloudStreamsLogger.ctkLogger.debug("0550.0140", new Object[]{providerName});
            DeploymentHandler dH = new DeploymentHandler(providerName, false);
            dH.uploadProvider(providerZip);
            success = true;
            ValuesEmulator.put(idata, "success", success);
            ICloudStreamsLogger.ctkLogger.debug("0550.0141", new Object[]{providerName});
        } catch (Exception e){
            ICloudStreamsLogger.ctkLogger.error("0550.0142", new Object[]{providerName}, e);
            ValuesEmulator.put(idata, "success", success);
            putDataIntoPipeline(idata, e, "UPLOAD");
        }
    }

    public void download(IData idata) throws ServiceException {
        boolean success = false;
        String providerName = (String) ValuesEmulator.get(idata, "providerName");
        try {
        	ICloudStreamsLogger.ctkLogger.debug("0550.0144", new Object[]{providerName});
            DeploymentHandler dH = new DeploymentHandler(providerName, false);
            byte[] providerZip = dH.downloadProvider();
            // providerZip is written only on success; after a failure the key keeps whatever the
            // caller sent.
            ValuesEmulator.put(idata,"providerZip", providerZip);
            success = true;
            ValuesEmulator.put(idata, "success", success);
            ICloudStreamsLogger.ctkLogger.debug("0550.0145", new Object[]{providerName});
        } catch (Exception e) {            
            ICloudStreamsLogger.ctkLogger.error("0550.0146", new Object[]{providerName},e);
            ValuesEmulator.put(idata, "success", success);
            putDataIntoPipeline(idata, e, "DOWNLOAD");
        }
    }
    
    
    
    public void exportProvider(IData idata) throws ServiceException {       
        boolean success = false;
        String providerName = (String) ValuesEmulator.get(idata, "providerName");
        String project = (String) ValuesEmulator.get(idata,"project");       
        String[] connectors = (String[]) ValuesEmulator.get(idata,"connectorId");
        String newPkgName = (String) ValuesEmulator.get(idata,"exportAs");
        
        try {
        	
            ICloudStreamsLogger.ctkLogger.debug("0550.0182", new Object[]{Arrays.toString(connectors),providerName});
            DeploymentHandler dH = new DeploymentHandler(providerName , true);
            byte[] providerZip;
            // exportAs works like publishAs: when present, it names the exported package,
            // otherwise providerName is used.
            if(newPkgName!=null){
                providerZip = dH.exportProvider(connectors,newPkgName,project);
            }
            else{
                providerZip = dH.exportProvider(connectors,providerName,project);
            }
            // The exported archive goes back to the caller under the same "providerZip" key that
            // upload and import read.
            ValuesEmulator.put(idata, "providerZip", providerZip);
            success = true;
            ValuesEmulator.put(idata, "success", success);
            ICloudStreamsLogger.ctkLogger.debug("0550.0183", new Object[]{Arrays.toString(connectors),providerName});           
        } catch (Exception e){
            ICloudStreamsLogger.ctkLogger.error("0550.0184", new Object[]{Arrays.toString(connectors),providerName},e);
            ValuesEmulator.put(idata, "success", success);
            putDataIntoPipeline(idata, e, "EXPORT");
        }
    }
    
    /**
     * Builds a new error document for the plain operations. For example, a failed deploy ends with
     * error = {code "DEPLOY", message e.getMessage()}, next to success=false.
     */
    private static void putDataIntoPipeline(IData idata, Exception e, String code){
       IData errorIData = IDataFactory.create();
       ValuesEmulator.put(errorIData,"code",code);
       ValuesEmulator.put(errorIData,"message",e.getMessage());
       ValuesEmulator.put(idata,"error",errorIData);
    }
    
    /**
     * Unlike putDataIntoPipeline, the message is the localized text for messageID with the
     * exception's message as its only argument, so the cause appears inside that resource text.
     * Both callers pass the same message ID and differ only in code.
     */
    private static void putDataIntoPipelineForImportArchive(IData idata, Exception e,String messageID,String code){
        IData errorIData = IDataFactory.create();
        ValuesEmulator.put(errorIData,"code",code);
        ValuesEmulator.put(errorIData,"message",ICloudStreamsLogger.CTK_LOG_RES.newMessage(messageID, new Object[] { e.getMessage() }).getMessage());
        ValuesEmulator.put(idata,"error",errorIData);
     }
    
    public void inspectArchive(IData idata) throws ServiceException {
        boolean success = false;
        byte[] providerZip = (byte[])ValuesEmulator.get(idata, "providerZip");
        ICloudStreamsLogger.ctkLogger.debug("0550.0248");
        // Thrown before the try so it reaches the caller, not the pipeline; the missing key name
        // "providerZip" is passed into the message.
        if(providerZip==null){
            throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0238", new Object[] {"providerZip"}).getMessage());
        }
        try{
            // Inspection runs under this fixed placeholder name, since this service takes no
            // provider name; the name found in the archive is read back from the result for the
            // log.
            String providerName = "TempProvider";
            InspectHandler inspectHandler = new InspectHandler(providerName);
            InspectResult inspectionResult = inspectHandler.handle(providerZip);
            success = true;
            ValuesEmulator.put(idata, "success", success);
            // Copies the inspection output into the caller's pipeline next to "success"; nothing
            // is copied when handle throws.
            IDataUtil.copy(inspectionResult.getIdata(), idata);
            ICloudStreamsLogger.ctkLogger.debug("0550.0249",new Object[]{inspectionResult.getProviderName()});
        } 
        catch (Exception e){
        	// This failure is logged at debug level without the exception object, so the cause
        	// reaches the caller only through the INSPECT error message.
        	ICloudStreamsLogger.ctkLogger.debug("0550.0250");
            ValuesEmulator.put(idata, "success", success);
            putDataIntoPipelineForImportArchive(idata, e,"0550.0281","INSPECT");
        } 
    }

    public void importArchive(IData idata) throws ServiceException {
        // installing records whether importPackage has been reached; the catch block uses it to
        // decide on rollback.
        boolean success = false, installing = false;
        String providerName = (String) ValuesEmulator.get(idata, "providerName");
        byte[] providerZip = (byte[]) ValuesEmulator.get(idata, "providerZip");
        IData[] connectors =  (IData[]) ValuesEmulator.get(idata, "connectors");
        if(providerZip == null){
            throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0238", new Object[] {"providerZip"}).getMessage());
        }
		// Inspection needs some name even when none is given: null or "" becomes "TempProvider",
		// while "MyProv" is used as it is.
		String providerTempName = (providerName!=null && !providerName.isEmpty())?providerName:"TempProvider";
        try{           
        	ICloudStreamsLogger.ctkLogger.debug("0550.0185", new Object[]{providerName});        	
            InspectHandler inspectHandler = new InspectHandler(providerTempName);
            InspectResult inspectResult = inspectHandler.handle(providerZip);
            
            // A name must come from the input or from the archive. With input null and archive
            // name "", this throws; with input null and archive name "Acme", import goes on as
            // "Acme".
            if((providerName==null || providerName.isEmpty()) && (inspectResult.getProviderName()==null|| inspectResult.getProviderName().isEmpty())){
                throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0238", new Object[] {"providerName"}).getMessage());
            }
        	
        	// Whenever the archive carries a name, it overrides the caller's providerName for the
        	// rest of the import, including the rollback and the logs.
        	if(inspectResult.getProviderName()!=null){
        		providerName = inspectResult.getProviderName(); 
        	}
        	
        	// This and the throw above are ServiceExceptions, but the catch below still absorbs
        	// them. They end up as an IMPORT error in the pipeline, so they never reach the caller.
        	if(inspectResult.getConnectorInspectResult().isEmpty()){
        		throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0236", new Object[]{providerName}).getMessage());
        	}
        		
        		
            if(inspectResult.getProviderName()!=null){
                providerName = inspectResult.getProviderName();
            }
            // The handler is picked from the package type found by inspection, not from anything
            // the caller supplies.
            AbstractImportHandler importHandler = PackageImportFactory.getHandler(inspectResult.getPackageType(), providerName);
            IDataMap map = new IDataMap();
            // With no "connectors" input the map stays empty, so updateInputPackage receives an
            // empty key set.
            if(connectors!=null){
                map = importHandler.idataToMap(connectors);
            }
            // The archive is replaced by the updated one, so importPackage installs this rewritten
            // archive rather than the bytes the caller sent.
            providerZip = importHandler.updateInputPackage(inspectResult, map.keySet(), providerZip);           
            // Set just before importPackage, so a failure inside importPackage or in the warning
            // and logging steps after it also triggers removal of the provider.
            installing = true;
            importHandler.importPackage(providerZip);
            success = true;  
            ValuesEmulator.put(idata, "success", success);
            // Warnings are added only when inspection reported some; the pipeline receives them in
            // their IData form under "warning".
            if(inspectResult.getWarnings()!=null){
                IData  warningsIData = inspectResult.getWarningsIData();
                ValuesEmulator.put(idata, "warning", warningsIData);
            }
            ICloudStreamsLogger.ctkLogger.debug("0550.0186", new Object[]{providerName});         
        }
        catch(Exception e)  { 
            // Rolls back only the package that this import installed under providerName. A failure
            // before importPackage made none, and a package of that name is an installed one.
            if(installing){
                AdminUtils.removeProvider(providerName);
            }
            ICloudStreamsLogger.ctkLogger.error("0550.0187", new Object[]{providerName},e);
            ValuesEmulator.put(idata, "success", success);
            // Import errors use the localized wrapper, with code "IMPORT", as inspection does with
            // "INSPECT".
            putDataIntoPipelineForImportArchive(idata, e,"0550.0281","IMPORT");
        }                
    }
}
