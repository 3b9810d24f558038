package com.zallador.cloudstreams.util;

import com.zallador.cloudstreams.annotation.service.ServiceMetadataType;
import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.ns.CloudstreamServiceManager;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of helper functions for use with services.
 */
public final class ServiceUtils {

    /**
     * A function to delete a cloud streams service node from the namespace.
     * <p>
     * This function deletes only cloud streams services; for any other service name an exception is thrown.
     *
     * @param pipeline This is the service pipeline, holding the name of the service to delete in cloudServiceName.
     * @throws DetailedServiceException If the service to delete cannot be found or deleted.
     */
    public static void deleteCloudstreamServiceNode(IData pipeline) throws DetailedServiceException
    {
        String svcName = (String) ValuesEmulator.get(pipeline, "cloudServiceName");
        CloudstreamServiceManager mgr;
        try
        {
            mgr = CloudstreamServiceManager.getInstance();
            CloudstreamServiceNode cloudServiceNode = mgr.getCloudstreamServiceNode(svcName);
            if (cloudServiceNode == null)
            {
                // This exception is caught below and rethrown with the same message.
                throw new DetailedServiceException("Unable to delete the cloudstream service");
            }
            Namespace.current().deleteNode(cloudServiceNode);
        }
        catch (Throwable t)
        {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new DetailedServiceException(t.getMessage());
        }
    }

    /**
     * Check if a service with this fullname is a NSService.
     * @param nsName Fully qualified path
     * @return True if this is a service node, otherwise false.
     */
    public static boolean isServiceNode(String nsName){
        NSNode node = Namespace.current().getNode( nsName );
        // A name with no node gives false.
        return node instanceof NSService;
    }

    public static BaseService asServiceNode(String name) throws DetailedServiceException{
        // check
        String validate = NSName.validateName(name);
        // validateName returns an error text for an invalid name and null for a valid one.
        if ( validate != null )
            throw new DetailedServiceException( validate );

        // get the service
        return Namespace.getService(NSName.create(name));
    }

    /**
     * Check if a service is of a particular spec type.
     * @param nsName Fully qualified path
     * @param specificationType Spec type to check for
     * @return True if the given service indeed has a spec type of specificationType, otherwise false.
     */
    public static boolean isServiceSpecCompliant(String nsName, String specificationType){
        if(nsName == null || specificationType == null) { return false; }
        NSNode node = Namespace.current().getNode( nsName );
        if ( node instanceof NSService ) {
            NSService serviceNode = ( NSService ) node;
            NSName serviceSpec = serviceNode.getSpecification();
            String serviceSpecName = (serviceSpec != null) ? serviceSpec.getFullName() : null;
            // The full specification name must match exactly.
            if(serviceSpecName != null && specificationType.equals(serviceSpecName)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Extract metadata annotated in Java code and return IData.
     * @param sagPackageName Package whose classes are searched when the class cannot be loaded otherwise
     * @param className Java Class Name
     * @param methodName Java Method Name
     * @return IData
     */
    public static IData processServiceMetadata(String sagPackageName, String className, String methodName) {

        IData data = IDataFactory.create();
        // validation scenario: if className or method Name is null then return empty data.
        if(className == null || className.trim().isEmpty()) { return data; }
        if(methodName == null || methodName.trim().isEmpty()) { return data; }

        // 1. get the threadContextClassLoader
        ClassLoader threadContextCL = Thread.currentThread().getContextClassLoader();
        if (threadContextCL == null) { return data; }

        Class<?> serviceClass = null;
        URLClassLoader urlCL = null;
        try {
            // The thread context class loader is tried first; the package's classes directory is
            // tried only when it fails.
            serviceClass = threadContextCL.loadClass(className);
        }
        catch (ClassNotFoundException cnfe) {
            // 2. when original thread not able to load the class, then try to load from additional paths.
            if (sagPackageName != null && !sagPackageName.trim().isEmpty()){
                try {
                    com.wm.app.b2b.server.Package sagPackage = PackageManager.getPackage(sagPackageName);
                    if (sagPackage != null) {
                        String sagPackageURI = sagPackage.getPackageDir().toURI().toString();
                        URL url = new URL(sagPackageURI + "/code/classes/");
                        // Let the threadContextCL take precedence over urlCL.
                        urlCL = new URLClassLoader(new URL[]{url}, threadContextCL);
                        serviceClass = urlCL.loadClass(className);
                    }
                } catch (Exception exception) {
                    // the class stays unresolved and empty data is returned
                }
            }
        }

        try {
            if(serviceClass != null) {
                // getDeclaredMethod needs the exact (IData) signature and ignores inherited
                // methods. When there is no match it throws, and the catch below returns empty
                // data.
                Method method = serviceClass.getDeclaredMethod(methodName, IData.class);
                if(method == null) { return data; }
                method.setAccessible(true);
                Annotation annotation = method.getAnnotation(ServiceMetadataType.class);
                if(annotation instanceof ServiceMetadataType) {
                    ServiceMetadataType serviceMetadata = (ServiceMetadataType) annotation;

                    IDataMap dataMap = new IDataMap(data);
                    dataMap.put("name", serviceMetadata.name());
                    dataMap.put("description", serviceMetadata.description());

                    ServiceMetadataType.Argument[] arguments = serviceMetadata.arguments();
                    // Each argument becomes its own IData holding name, description, type and
                    // required.
                    if(arguments != null) {
                        IData[] args = new IData[arguments.length];
                        for(int i=0; i<arguments.length; i++) {
                            ServiceMetadataType.Argument argument = arguments[i];
                            args[i] = IDataFactory.create();
                            IDataMap argMap = new IDataMap(args[i]);
                            argMap.put("name", argument.name());
                            argMap.put("description", argument.description());
                            argMap.put("type", argument.type());
                            argMap.put("required", argument.required());
                        }
                        // name and description are written first, so a failure while building the
                        // arguments leaves data holding them without "arguments".
                        dataMap.put("arguments", args);
                    }
                }
            }
        } catch (Exception exception) {
            // do nothing if exception occurrs while extracting metadata from orginal Java Class.
        } finally {
            // The loader stays open until the reflection above has resolved the class's types; it
            // is released on every path, including a failed load.
            try {
                if (urlCL != null) {
                    urlCL.close();
                }
            } catch (IOException e) {}
        }
        return data;
    }

    public static List<String> getVirtualServices(String type) throws DetailedServiceException {

        List<String> virtualServices = new ArrayList<String>();
        // A null, empty or blank type returns an empty list without invoking the service.
        if (!StringUtil.isNullEmptyOrBlankString(type)) {

            IDataMap listVirtualServicesInput = new IDataMap();
            listVirtualServicesInput.put("serviceType", type);

            IDataMap input = new IDataMap();
            input.put("listVirtualServicesInput", listVirtualServicesInput);

            IData output = IDataFactory.create();

            try {

                // A missing listVirtualServicesOutput or serviceInfo makes the code below fail,
                // and that failure is rethrown as DetailedServiceException.
                output = Service.doInvoke("cloudstreams.integration.collectionkey", "listVirtualServices",
                        input.getIData());

                IDataMap outputMap = new IDataMap(output);
                IDataMap listVirtualServicesOutputMap = new IDataMap(outputMap.getAsIData("listVirtualServicesOutput"));
                IData[] asIDataArray = listVirtualServicesOutputMap.getAsIDataArray("serviceInfo");

                for (IData serviceInfoIData : asIDataArray) {
                    String virtualService = ValuesEmulator.getString(serviceInfoIData, "name");
                    virtualServices.add(virtualService);
                }
            } catch (Exception e) {
                // The service must return only list of virtual services. if an exception occurred during fetching of
                // virtual services, we need to notify it to the user.
                throw new DetailedServiceException(e.getMessage());
            }
        }
        return virtualServices;
    }

    /**
     * Obtains the IData representation from the persisted CloudstreamServiceNode.
     *
     * @param nsName The fully qualified name of the CloudstreamServiceNode.
     * @return The IData representation from the persisted CloudstreamServiceNode.
     * @throws DetailedServiceException Thrown in case of any invalid input or the CloudstreamServiceNode could not be fetched.
     */
    public static IData getPersistedServiceData(String nsName) throws DetailedServiceException
    {
        // Blank names are rejected before the lookup; the name is trimmed before use.
        if(StringUtil.isNullEmptyOrBlankString(nsName))
        {
            throw new DetailedServiceException(
                    ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0234", new String[]{"nsName"}).getMessage());
        }

        //Cloud Service Name
        nsName = nsName.trim();

        //Get the persisted CloudstreamServiceNode
        NSNode nsNode = Namespace.current().getNode(nsName);

        //Invalid NSNode
        if(nsNode == null) throw new DetailedServiceException(
                ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0264", new String[]{nsName}).getMessage());

        //Not a CloudstreamServiceNode
        if(!(nsNode instanceof CloudstreamServiceNode))
        {
            throw new DetailedServiceException(
                    ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0265", new String[]{nsName}).getMessage());
        }

        //Get the CloudstreamServiceNode
        CloudstreamServiceNode csServiceNode = (CloudstreamServiceNode) nsNode;

        //Get the stored IData
        IData serviceData = PackageManager.getPackage(csServiceNode.getPackageName()).getStore().getFromNode(csServiceNode.getNSName(), "node.ndf");

        //Return
        return serviceData;
    }

    public static int getPersistedCloudNodeVersion(String nsName) {

        // -1 stands for no version: an invalid or unknown name, a node that is not a
        // CloudstreamServiceNode, no stored data, or no cloudNodeVersion field.
        int cloudNodeVersion = -1;

        //Get the IData
        try {
            IData serviceData = ServiceUtils.getPersistedServiceData(nsName);
            if(serviceData == null) return cloudNodeVersion;

            //Map
            IDataMap valuesMap = new IDataMap(serviceData);
            // Also -1 when the stored data has no cloudNodeVersion.
            return valuesMap.getAsInteger("cloudNodeVersion", -1);
        } catch (DetailedServiceException e) {
            // an unknown or invalid node has no version
        }
        return cloudNodeVersion;
    }

}
