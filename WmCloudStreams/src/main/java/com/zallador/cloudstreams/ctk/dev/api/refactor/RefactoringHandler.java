package com.zallador.cloudstreams.ctk.dev.api.refactor;

import com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.CloudstreamsServicesProxy;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * This is an abstract class for Rename refactoring of any CTK component (Provider, Connector or Service).
 * Every implementation class extends this class and provide the implementation of logic needed to rename these CTK components.
 * 
 * This class represents the handler that takes care of refactoring of CTK components and assets like namespaces
 * and references. An instance of this implementation will be requested from 
 * com.zallador.cloudstreams.ctk.dev.api.refactor.RefactoringManager#getRefactoringHandler(String, IData, boolean).
 * 
 */
public abstract class RefactoringHandler {

    /**
     * A list to hold attributes names, those represent a reference in JAXB class.
     * It will useful while refactoring a reference.
     * 
     * Currently, it hold the value "documentRef", "nsName", "ref" and "service".
     * 
     */
    private List<String> refTypes = Arrays.asList("documentRef", "nsName", "ref", "service");
    
    /**
     * Each subclass renames one kind of component. What target and options hold depends on that
     * subclass; this class never inspects them.
     */
    public abstract <I, J> RefactorOutput refactor (String component, I target, J options) throws RefactorException;
    /**
     * Every RefactorException thrown by the helpers below is tagged with this value, so it must
     * not throw and must not return null.
     */
    public abstract RefactorType getType();
    
    /**
     * Checks whether the provider with given id exists in system or not.
     * 
     * <p>
     * This method invokes 
     * {@link com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy#providerExists(String) CTKServicesProxy#providerExists(String)} 
     * method in order to get the status of provider existence. If provider is not found
     * or if an exception (of any type) is thrown while invoking above method, 
     * this method will throw {@link RefactorException}.
     * </p>
     * 
     * @param providerId
     *       An identifier of provider
     * @throws RefactorException
     *       If provider is not found in system for given identifier
     *       or if an exception occurs while verifying the provider
     *       
     */
    protected void validateProvider (String providerId) throws RefactorException {
        // Starts as true only to be overwritten. A failed lookup leaves the method through the
        // catch, never through the not-found branch.
        boolean exists = true;
        LocalizedMessage errorMessage = null;
        ICloudStreamsLogger.ctkLogger.trace("0550.0170", providerId);
        try {
            // The provider id is also used as the package name by the namespace helpers below.
            exists = CTKServicesProxy.providerExists(providerId);
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0152", e);
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0152");
            // A lookup failure keeps the cause's localized message as the detail. The not-found
            // case below passes null instead, so callers can tell the two apart.
            throw RefactorException.createException(getType(), errorMessage.getMessage(), e.getLocalizedMessage());
        }
        if (!exists) {
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0153", new Object[] {providerId});
            throw RefactorException.createException(getType(), errorMessage.getMessage(), null);
        }
    }
    
    /**
     * Checks whether a connector with given id exists for given provider id.
     * 
     * <p>
     * This method invokes 
     * {@link com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy#connectorExists(String, String) CTKServicesProxy#connectorExists(String, String)} 
     * method in order to get the status of connector existence. If connector is not found
     * or if an exception (of any type) is thrown while invoking above method, 
     * this method will throw {@link RefactorException}.
     * </p>
     * 
     * @param connectorId
     *   An identifier of connector
     * @param providerId
     *   An identifier of provider
     * @throws RefactorException
     *   If connector is not found in system or if an exception occurs while verifying the connector
     *   
     */
    protected void validateConnector (String connectorId, String providerId) throws RefactorException {
        boolean exists = true;
        LocalizedMessage errorMessage = null;
        ICloudStreamsLogger.ctkLogger.trace("0550.0171", new Object[] {connectorId, providerId});
        try {
            // The proxy takes the provider id first, while this method takes the connector id
            // first. Keep the order when editing either side.
            exists = CTKServicesProxy.connectorExists(providerId, connectorId);
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0154", e);
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0154");
            throw RefactorException.createException(getType(), errorMessage.getMessage(), e.getLocalizedMessage());
        }
        if (!exists) {
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0155", new Object[] {connectorId});
            throw RefactorException.createException(getType(), errorMessage.getMessage(), null);
        }
    }
    
    /**
     * Checks whether a connector with given id exists for given provider id in given project.
     * 
     * <p>
     * This method invokes 
     * {@link com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy#connectorExists(String, String, String) 
     * CTKServicesProxy#connectorExists(String, String, String)} 
     * method in order to get the status of connector existence. If connector is not found
     * or if an exception (of any type) is thrown while invoking above method, 
     * this method will throw {@link RefactorException}.
     * </p>
     * 
     * @param connectorId
     *   An identifier of connector
     * @param providerId
     *   An identifier of provider
     * @throws RefactorException
     *   If connector is not found in system or if an exception occurs while verifying the connector
     *   
     */
    protected void validateConnector (String connectorId, String providerId, String project) throws RefactorException {
        boolean exists = true;
        LocalizedMessage errorMessage = null;
        ICloudStreamsLogger.ctkLogger.trace("0550.0171", new Object[] {connectorId, providerId});
        try {
            // Same reversed argument order as the two-argument overload, with the project appended
            // last.
            exists = CTKServicesProxy.connectorExists(providerId, connectorId, project);
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0154", e);
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0154");
            throw RefactorException.createException(getType(), errorMessage.getMessage(), e.getLocalizedMessage());
        }
        if (!exists) {
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0155", new Object[] {connectorId});
            throw RefactorException.createException(getType(), errorMessage.getMessage(), null);
        }
    }
    
    /**
     * Checks whether a connector with given id is deployed against given provider or not. 
     * If it is deployed, this method throws Exception related to it.
     * 
     * <p>
     * This method invokes 
     * {@link com.zallador.cloudstreams.proxy.CloudstreamsServicesProxy#listConnectors(String) CloudstreamsServicesProxy#listConnectors(String)} 
     * method in order to list down the connector ids. If a connector with given id found in list of connectors, 
     * this method will throw {@link RefactorException}, which states the description of 
     * deployment of connector against given provider.
     * If an exception (of any type) is thrown while invoking above method, 
     * this method will throw {@link RefactorException}.
     * </p>
     * 
     * @param providerId
     *   An identifier of provider
     * @param connectorId
     *   An identifier of connector
     * @throws RefactorException
     *   If connector is deployed against given provider or if an exception occurs while verifying the deployment of connector
     */
    protected void checkIfConnectordeployed (String providerId, String connectorId) throws RefactorException {
        IData[] connectors = null;
        LocalizedMessage errorMessage = null;
        ICloudStreamsLogger.ctkLogger.trace("0550.0172", new Object[] {connectorId, providerId});

        try {
            // This asks the runtime proxy for deployed connectors rather than the CTK proxy used
            // by the existence checks, so a connector can exist in CTK and still not be listed
            // here.
            connectors = CloudstreamsServicesProxy.listConnectors(providerId);
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0154", e);
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0154");
            throw RefactorException.createException(getType(), errorMessage.getMessage(), e.getLocalizedMessage());
        }

        // A null list counts as "nothing deployed" and the method returns normally.
        if (connectors != null) {
            for (IData connector : connectors) {
                IDataMap connectorMap = new IDataMap(connector);
                    // connectorId is the receiver of equals, so it must not be null. Entries
                    // without an "id" simply never match.
                    if (connectorId.equals(connectorMap.getAsString("id"))) {
                        errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0156", new Object[] {connectorId});
                        // Only this check passes the extra true flag to createException. The
                        // existence checks use the three-argument form.
                        throw RefactorException.createException(getType(), errorMessage.getMessage(), null, true);
                }
            }
        }
    }
    
    /**
     * Checks whether a namespace hierarchy exists for given connector id and provider id.
     * 
     * <p>
     * This method invokes 
     * {@link com.zallador.cloudstreams.proxy.ISServiceProxy#folderExistsInPackage(String, String) ISServiceProxy#folderExistsInPackage(String, String)} 
     * method in order to get the status of connector namespace.
     * </p>
     * 
     * @param connectorId
     *   An identifier of connector
     * @param providerId
     *   An identifier of provider
     * @return
     *    <code>true</code>, if namespace exists; otherwise <code>false</code>
     * @throws RefactorException
     * 
     * @see com.zallador.cloudstreams.proxy.ISServiceProxy#folderExistsInPackage(String, String) ISServiceProxy#folderExistsInPackage(String, String)
     *   For details regarding this method.
     */
    protected boolean validateConnectorNamespace (String connectorId, String providerId) throws RefactorException {
        ICloudStreamsLogger.ctkLogger.trace("0550.0173", new Object[] {connectorId, providerId});
        // The connector id is the folder name and the provider id is the package name. Absence is
        // reported through the return value, not an exception.
        return ISServiceProxy.folderExistsInPackage(connectorId, providerId);
    }
    
    /**
     * Checks whether a service namespace hierarchy exists for given connector id, service id and provider id.
     * 
     * <p>
     * This method invokes 
     * {@link com.zallador.cloudstreams.proxy.ISServiceProxy#folderExistsInPackage(String, String) ISServiceProxy#folderExistsInPackage(String, String)} 
     * method in order to get the status of service namespace.
     * </p>
     * 
     * @param connectorId
     *   An identifier of connector
     * @param serviceId
     *   An identifier of service
     * @param providerId
     *   An identifier of provider
     * @return
     *    <code>true</code>, if namespace exists; otherwise <code>false</code>
     * @throws RefactorException
     * 
     * @see com.zallador.cloudstreams.proxy.ISServiceProxy#folderExistsInPackage(String, String) ISServiceProxy#folderExistsInPackage(String, String)
     *   For details regarding this method.
     */
    protected boolean validateServiceNamespace (String connectorId, String serviceId, String providerId) throws RefactorException {
        ICloudStreamsLogger.ctkLogger.trace("0550.0174", new Object[] {serviceId, connectorId, providerId});
        // The service folder sits directly under the connector folder, e.g. connector "c1" and
        // service "s1" give "c1.s1".
        StringBuffer svcNs = new StringBuffer(connectorId).append(".").append(serviceId);
        return ISServiceProxy.folderExistsInPackage(svcNs.toString(), providerId);
    }
    
    /**
     * Checks whether a service with given service id and connector id exists in given provider or not. 
     * 
     * <p>
     * This method invokes
     * {@link com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy#serviceExists(String, String, String) CTKServicesProxy#serviceExists(String, String, String)} 
     * to check the existence of service.
     * If service was not found in given provider, this method will throw {@link RefactorException}. 
     * If an exception (of any type) occurs while invoking the above service, this method will throw {@link RefactorException}.
     * </p>
     * 
     * @param connectorId
     *   An identifier of connector
     * @param providerId
     *   An identifier of provider
     * @param serviceId
     *   An identifier of service
     * @throws RefactorException
     *    If service is not found or if an exception occurs while verifying the service
     */
    protected void validateService (String connectorId, String providerId, String serviceId) throws RefactorException {
        LocalizedMessage errorMessage = null;
        boolean serviceExists = true;
        ICloudStreamsLogger.ctkLogger.trace("0550.0175", new Object[] {serviceId, connectorId, providerId});
        try {
            // Argument order here is provider, connector, service, which differs from this
            // method's parameter order.
            serviceExists = CTKServicesProxy.serviceExists(providerId, connectorId, serviceId);
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0159", e);
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0159");
            throw RefactorException.createException(getType(),  errorMessage.getMessage(), e.getLocalizedMessage());
        }
        if (!serviceExists) {
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0160", new Object[] {serviceId});
            throw RefactorException.createException(getType(),  errorMessage.getMessage(), null);
         }
    }
    
    /**
     * Checks whether a service with given service id and connector id exists in given provider and project or not. 
     * 
     * <p>
     * This method invokes
     * {@link com.zallador.cloudstreams.ctk.dev.api.CTKServicesProxy#serviceExists(String, String, String, String) 
     * CTKServicesProxy#serviceExists(String, String, String, String)} 
     * to check the existence of service.
     * If service was not found in given provider, this method will throw {@link RefactorException}. 
     * If an exception (of any type) occurs while invoking the above service, this method will throw {@link RefactorException}.
     * </p>
     * 
     * @param connectorId
     *   An identifier of connector
     * @param providerId
     *   An identifier of provider
     * @param serviceId
     *   An identifier of service
     * @throws RefactorException
     *    If service is not found or if an exception occurs while verifying the service
     */
    protected void validateService (String connectorId, String providerId, String serviceId, String project) throws RefactorException {
        LocalizedMessage errorMessage = null;
        boolean serviceExists = true;
        ICloudStreamsLogger.ctkLogger.trace("0550.0175", new Object[] {serviceId, connectorId, providerId});
        try {
            // Same order as the three-argument overload, with the project appended last.
            serviceExists = CTKServicesProxy.serviceExists(providerId, connectorId, serviceId, project);
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0159", e);
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0159");
            throw RefactorException.createException(getType(),  errorMessage.getMessage(), e.getLocalizedMessage());
        }
        if (!serviceExists) {
            errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0160", new Object[] {serviceId});
            throw RefactorException.createException(getType(),  errorMessage.getMessage(), null);
         }
    }
    
    /**
     * Replaces the given sub string in present in contents with the newer sub string.
     *  
     * <p>
     * This method replaces the first occurrence of sub string with the new string,
     * if the string present it contents parameter, that starts with the sub string.
     * </p>
     * 
     * @param contents
     *   A string in which substitution will be done
     * @param oldSubStr
     *   A sub string to be find in contents
     * @param newSubStr
     *   A sub string to be replaced in new contents
     * @return
     *   A string represents the contents with new value; 
     *   if oldSubStr is not found in contents, it returns same value.
     */
    protected String replaceSubstring (String contents, String oldSubStr, String newSubStr) {
        StringBuffer oldNsNameBuff = new StringBuffer(contents);
        // The match may start anywhere in contents, not only at the start. Only the first
        // occurrence is replaced.
        int exists = oldNsNameBuff.indexOf(oldSubStr);
        if (exists != -1) {
            // Example: contents "/old_schema/old", oldSubStr "old", newSubStr "new" gives
            // "/new_schema/old".
            oldNsNameBuff.replace(exists, exists+oldSubStr.length(), newSubStr);
            return oldNsNameBuff.toString();
        }
        return contents;
    }
    
    /**
     * This method will refactor the namespace i.e. by replacing old name with the new name of namespace.
     * 
     * @param providerId
     *    An identifier of provider, under which the namespace will be refactor
     * @param oldNsName
     *    A string that represents the old namespace name
     * @param newNsName
     *    A string that represents the new namespace name
     * @param refOutput
     *    A carrary for all the operations performed during refactor operation
     * @throws RefactorException
     */
    @SuppressWarnings("unchecked")
    protected void refactorNamespace(String providerId, String oldNsName, String newNsName, RefactorOutput refOutput) throws RefactorException {
        ICloudStreamsLogger.ctkLogger.trace("0550.0176", new Object[] {oldNsName, newNsName});
        IData invokeOutput = null;
        List<IData> refactorData = null;
        try {
            // When the old folder does not exist, nothing is moved or deleted and refOutput is
            // left unchanged.
            if (ISServiceProxy.folderExistsInPackage(oldNsName, providerId)) {
                // The move list is built from the old folder's current nodes before any target
                // folders are created.
                refactorData = prepareDataForNsRefactor(oldNsName, newNsName, providerId);
                // Every parent folder of the new name must exist before moveNodes can place nodes
                // under it.
                createTargetNamespace(newNsName, providerId);
                // Move failures that do not throw are reported in the returned IData and checked
                // after the try block.
                invokeOutput = ISServiceProxy.moveNodes(refactorData);
                // This runs before the move result is inspected. It only removes folders that no
                // longer list any nodes, so folders still holding unmoved nodes stay.
                deleteNamespace(oldNsName, providerId);
            }
        } catch (Exception e) {
            ICloudStreamsLogger.ctkLogger.debug("0550.0161", new Object[] {oldNsName, newNsName}, e);
            LocalizedMessage errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0161", new Object[] {oldNsName, newNsName});
            throw RefactorException.createException(getType(),  errorMessage.getMessage(), e.getLocalizedMessage());
        }
        IDataMap invokeOutputMap = null;
        // Stays null when the old folder was missing, which skips both the error check and the
        // movedNodes update.
        if (invokeOutput != null) {
            invokeOutputMap = new IDataMap(invokeOutput);
            // A false flag turns the "errors" record into the exception detail.
            if (!invokeOutputMap.getAsBoolean("isSuccessful")) {
                IData error = invokeOutputMap.getAsIData("errors");
                IDataMap errorMap = new IDataMap(error);
                Set<String> keySet = errorMap.keySet();
                // The detail is built as "key:value,key:value". The final substring drops the
                // trailing comma, so errors a→x, b→y give "a:x,b:y".
                StringBuffer errorMsg = new StringBuffer();
                for (String key : keySet) {
                    errorMsg.append(key);
                    errorMsg.append(":");
                    errorMsg.append(errorMap.get(key));
                    errorMsg.append(",");
                }
                LocalizedMessage errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0161", new Object[] {oldNsName, newNsName});
                throw RefactorException.createException(getType(), errorMessage.getMessage(), errorMsg.substring(0, errorMsg.length()-1));
            }
            // Only nodes reported as successful are recorded as moved. Skipped connector nodes
            // never appear here.
            refOutput.getMovedNodes().addAll(Arrays.asList(invokeOutputMap.getAsStringArray("successfulNodes")));
        }
    }
    
    /**
     * Deletes the old namespaces recursively until it is found other nodes that doesn't belong to namespace hierarchy.
     * 
     * @param nsName
     *   Name of the namespace to be deleted
     * @param packageName
     *   Name of the package from which the namespace to be deleted
     */
    private void deleteNamespace (String nsName, String packageName) throws Exception {
        // Reached after the top-level segment, when getNextNode finds no more dots.
        if (nsName == null) {
            return;
        }
        // Each level is deleted only when it lists no nodes. A non-empty level is kept, but the
        // walk still continues upward.
        if (isDelete(nsName, packageName)) {
            deleteNode(nsName, packageName);
        }
        // For "a.b.c" the levels checked are "a.b.c", then "a.b", then "a". The recursion depth
        // equals the number of segments.
        deleteNamespace(getNextNode(nsName), packageName);
    }
    
    /**
     * Checks whether the given namespace is safe to delete from system or not.
     * This can avoid deleting old namespaces that has other assets in it.
     * 
     * @param nsName
     *   Name of the namespace to be checked
     * @param packageName
     *   Name of the package where the namespace is defined 
     * @return
     *   <code>true</code> if the namespace has no other assets; otherwise <code>false</code>
     * @throws Exception
     */
    private boolean isDelete (String nsName, String packageName) throws Exception {
        // Both a null list and an empty list mean the folder may be deleted.
        List<IData> nodeList = ISServiceProxy.getNodeList(nsName, packageName);
        if (nodeList != null && nodeList.size() > 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the next namespace node from the namespace hierarchy. If format is 
     * a1.b2.c3.d4, then 'a1.b2.c3' the immediate folder level will be returned as the next node.
     * 
     * @param nsName
     *   Namespace name
     * @return
     *   Immediate folder name node from nsName
     */
    private String getNextNode(String nsName) {
        // Checking whether can traverse back or not.
        if (nsName.indexOf(".") != -1) {
            // Example: "a1.b2.c3.d4" gives "a1.b2.c3". A name without a dot returns null, which
            // ends deleteNamespace.
            return nsName.substring(0, nsName.lastIndexOf("."));
        }
        return null; // if no other node exists.
    }
    
    /**
     * Deletes given node (node type will be interface always) from integration server.
     * If the node doesn't exists, it will not try to do anything.
     * 
     * @param nsName
     *   A string name of node to be deleted
     * @param packageName
     *   A string represents the package name, under which to be refactor
     * @throws Exception
     *   One of possible exceptions can be thrown by IS service
     */
    private void deleteNode (String nsName, String packageName) throws Exception {
        // The existence check keeps a folder already removed, or never present, from reaching the
        // server delete call.
        if (ISServiceProxy.folderExistsInPackage(nsName, packageName)) {
            IData in = IDataFactory.create();
            IDataUtil.put(in.getCursor(), "node_nsName", nsName);
            IDataUtil.put(in.getCursor(), "node_pkg", packageName);
            // Runs the server's own namespace delete service, with the node name and package in
            // the input pipeline.
            Service.doInvoke("wm.server.ns", "deleteNode", in);
        }
    }
    
    /**
     * Returns an instance of IData list by traversing to each node of old namespace.
     * 
     * <p>
     * This method can tracks the namespace hierarchy that has to be refactored, 
     * but assets that belongs to connectors will not be tracked.
     * If the node list of the namespace to be refactor is not found under given
     * package, then null will be returned.
     * </p>
     * 
     * @param oldNsName
     * @param newNsName
     * @param packageName
     * @return
     *   List of IData object represents the assets (namespace and its assets) to be refactor
     *   
     * @throws Exception
     */
    private List<IData> prepareDataForNsRefactor (String oldNsName, String newNsName, String packageName) throws Exception {
        List<IData> retDataList = new ArrayList<IData>();
        // Loaded first so that connector nodes can be left out of the move list.
        List<String> connectorIds = getExistingConnectorIds(packageName);
        List<IData> nodeList = ISServiceProxy.getNodeList(oldNsName, packageName);
        // A null node list makes the whole method return null rather than an empty list.
        if (nodeList == null) {
            return null;
        }
        for (IData nodeData : nodeList) {
            IDataMap nodeDataMap = new IDataMap(nodeData);
            String nodeName = nodeDataMap.getAsString("node_nsName");
            // The comparison is against the full node name, so only nodes whose name equals a
            // connector id are skipped.
            if (connectorIds.contains(nodeName)) {
                // it will skip only connectors from refactoring the namespace.
                continue;
            }
            IDataMap retDataMap = new IDataMap();
            StringBuffer newNameBuff = new StringBuffer();
            retDataMap.put("oldName", nodeName);
            newNameBuff.append(newNsName);
            // This assumes every node name starts with oldNsName. For example, old "a.b", new
            // "x.y" and node "a.b.c.svc" give "x.y.c.svc".
            newNameBuff.append(nodeName.substring(oldNsName.length()));
            retDataMap.put("newName", newNameBuff.toString());
            retDataMap.put("targetpkg", packageName);
            retDataMap.put("node_pkg", packageName);     
            retDataList.add(retDataMap.getIData());
        }
        return retDataList;
    }
    
    /**
     * Returns the list of existing connector ids under given package.
     * 
     * @param packageName
     *   Name of package under which the connectors existing
     * 
     * @return
     *    List of connector ids
     * @throws Exception
     */
    private List<String> getExistingConnectorIds (String packageName) throws Exception {
        List<String> connectorsList = new ArrayList<String>();
        IData[] connectors = CTKServicesProxy.listConnectors(packageName);
        for (IData connector : connectors) {
            IDataMap connectorDataMap = new IDataMap(connector);
            connectorsList.add(connectorDataMap.getAsString("id"));
        }
        return connectorsList;
    }
    
    /**
     * Creates a hierarchical folder structure for given name.
     * It will consider '.' (dot) as separator and create a nested folder structure.
     * 
     * @param newNsName
     *   String hold the new namespace name
     * @param packageName
     *   Name of the package where the structure to be created
     *   
     * @throws Exception
     */
    private void createTargetNamespace (String newNsName, String packageName) throws Exception {
        // String.split takes a regex, where an unquoted "." would match every character.
        String[] folderSplit = newNsName.split(Pattern.quote("."));
        StringBuffer folderName = new StringBuffer();
        IDataMap nodeDataMap = null;
        // Folders are created parent first. For example, "x.y.z" creates "x", then "x.y", then
        // "x.y.z".
        for (String folder : folderSplit) {
            folderName.append(folder);
            nodeDataMap = new IDataMap();
            nodeDataMap.put("node_nsName", folderName.toString());
            nodeDataMap.put("node_pkg", packageName);
            nodeDataMap.put("node_type", "interface");
            // Existing levels are left as they are, so calling this again for the same name
            // creates nothing new.
            if (!ISServiceProxy.folderExistsInPackage(folderName.toString(), packageName)) {
                ISServiceProxy.createNode(nodeDataMap.getIData());
            }
            // The separator is appended after every segment, so the next iteration builds the
            // following prefix.
            folderName.append(".");
        }
    }
    
    /**
     * Refactors the value in all the attributes, represents the reference in JAXB class, 
     * that has old sub string and change it with new sub string.
     * 
     * <p>
     * Example: documentRef="/<b>old</b>_schema/a/b" to documentRef="/<b>new</b>_schema/a/b".
     * </p>
     * 
     * @param object
     *    An object of JAXB class, where to looked for references
     * @param oldSubStr
     *    A sub string to be find in contents
     * @param newSubStr
     *    A sub string to be replaced in new contents
     * @param refOutput
     *    An object that contains the information of all the operations has been
     *    performed during entire refactor operation
     *    
     * @return
     *    An arrayList that hold all types of reference. This list is also used while traversing 
     *    the XML class to get the old sub string value. These types are hold by field "refTypes".
     */
    @SuppressWarnings("unchecked")
    protected List<String> refactorReferences (Object object, String oldSubStr, String newSubStr, RefactorOutput refOutput) throws RefactorException {
        ICloudStreamsLogger.ctkLogger.trace("0550.0177", newSubStr);
        List<String> changes = new ArrayList<String>();
        try {
            // The object graph is changed in place through its setters. Reflection and
            // introspection failures are all reported as one RefactorException.
            introspectEachType(object, oldSubStr, newSubStr, changes, refOutput);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | IntrospectionException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0162", e);
            LocalizedMessage errorMessage = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0162");
            throw RefactorException.createException(getType(), errorMessage.getMessage(), e.getLocalizedMessage());
        }
        // The shared refTypes list itself is returned, so any change a caller makes affects later
        // reference matching.
        return this.refTypes;
    }
    
    /**
     * A hierarchical introspection is done for each non-system type (check
     * {@link #isSystemClass(String)}) field, either a new type or a field.
     * <p>
     * For each non-system type, all its fields and the super class fields are
     * traversed and verifies whether field present in refTypes or not. If a
     * field name was found in refTypes list, then value is modified with new
     * sub string. If field is a non-system type, then the same process is done
     * recursively until all the types are been traversed.
     * </p>
     * <p>
     * This will helps to refactor any name in any level.
     * </p>
     * 
     * @param object
     *          An object to be traversed
     * @param oldSubStr 
     *          A sub string to be find in contents
     * @param newSubStr 
     *          A sub string to be replaced in new contents
     * @param changes 
     *          A string written for each field that is refactored
     *          
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws IntrospectionException
     */
    @SuppressWarnings("unchecked")
    private void introspectEachType (Object object, String oldSubStr, String newSubStr, List<String> changes, RefactorOutput refOutput) throws IllegalAccessException, 
                                 IllegalArgumentException, InvocationTargetException, IntrospectionException {
        // Collections are not introspected as beans. Each element is visited instead, and null
        // elements end their branch through the null checks.
        if (object != null && Collection.class.isAssignableFrom(object.getClass())) {
            Collection<?> coll = (Collection<?>) object;
            if (!coll.isEmpty()) {
                for (Iterator<?> iterator = coll.iterator(); iterator.hasNext();) {
                    Object next = iterator.next();
                    introspectEachType(next, oldSubStr, newSubStr, changes, refOutput); // recursively checking all the object's fields.
                }
            }
        } else if (object != null && object instanceof JAXBElement) {
            // JAXB wraps some values in JAXBElement, so the wrapped value is unwrapped and visited
            // in its place.
            object = ((JAXBElement<?>)object).getValue();
            introspectEachType(object, oldSubStr, newSubStr, changes, refOutput); // recursively checking all the object's fields.
        } else if (object != null && !isSystemClass(object.getClass().getName())) {
            // Matching uses the XmlAttribute name, not the Java field name, so only attributes
            // named in refTypes are rewritten.
            Field[] declaredFields = object.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                XmlAttribute xmlAttribute = field.getAnnotation(XmlAttribute.class);
                // Fields without XmlAttribute, or with a name outside refTypes, are reached only
                // through the getter walk below.
                if (xmlAttribute != null && refTypes.contains(xmlAttribute.name())) {
                    String result = setNewValue(object, field, oldSubStr, newSubStr, changes);
                    if (result != null) {
                        refOutput.addRefferenceResult(result);
                    }
                }
            }
            // Getters from this class and its non-system superclasses are invoked so nested JAXB
            // objects are visited as well.
            List<Method> getterMethods = getAllGetters(object.getClass());
            for (Method method : getterMethods) {
                Object invokeResult = method.invoke(object);
                if (invokeResult != null) {
                    // A collection returned by a getter is expanded here. The continue stops it
                    // from also being introspected as an object.
                    if (Collection.class.isAssignableFrom(invokeResult.getClass())) {
                        Collection<?> coll = (Collection<?>) invokeResult;
                        if (!coll.isEmpty()) {
                            for (Iterator<?> iterator = coll.iterator(); iterator.hasNext();) {
                                Object next = iterator.next();
                                introspectEachType(next, oldSubStr, newSubStr, changes, refOutput); // recursively checking objects each value fields.
                            }
                        }
                        continue;
                    }
                    // Values whose class name contains "java", such as String, end the recursion
                    // inside the next call.
                    introspectEachType(invokeResult, oldSubStr, newSubStr, changes, refOutput); // recursively checking objects each value fields.
                }
            }
        }
    }
    
    /**
     * Sets the new value to the field, if old sub string is found in the value of it. 
     * It uses the setter and getter methods to set the new value to that field.
     * 
     * @param object
     *          The object, to which the change has to be made
     * @param field
     *          A reflective field object to be get the property descriptor
     * @param oldSubStr
     *          Old sub string that has to be replaced
     * @param newSubStr
     *          New sub string that has to be replaced the old one
     * @param changes
     *          List of changes done
     *          
     * @throws IntrospectionException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     */
    private String setNewValue (Object object, Field field, String oldSubStr, String newSubStr, List<String> changes) 
        throws IntrospectionException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The value is read and written through bean accessors rather than the field itself, so a
        // field without a getter or setter is left unchanged.
        PropertyDescriptor propDesc = getPropertyDescriptor(getBeanInfo(object.getClass()), field.getName());
        String oldValue = null;
        StringBuffer result = null;
        if (propDesc != null) {
            Method readMethod = propDesc.getReadMethod();
            if (readMethod != null) {
                // The cast assumes every attribute listed in refTypes is declared as a String.
                oldValue = (String)readMethod.invoke(object);
            }
            if (oldValue != null) {
                result = new StringBuffer();
                String replacedVal = null;
                // replaceSubstring never returns null. An unmatched value comes back unchanged.
                replacedVal = replaceSubstring(oldValue, oldSubStr, newSubStr);
                Method writeMethod = propDesc.getWriteMethod();
                if (writeMethod != null && replacedVal != null && !replacedVal.equals(oldValue)) {
                    propDesc.getWriteMethod().invoke(object, replacedVal);
                    result.append("Reference '"+oldValue+"' updated to '"+replacedVal+"'");
                    return result.toString();
                }
            }
        }
        return null;
    }
    
    /**
     * Returns BeanInfo from given class type.
     * @param clazz
     *    A class type from which BeanInfo is to be extracted
     * @return
     *   BeanInfo of given class type
     * @throws IntrospectionException
     */
    private static BeanInfo getBeanInfo(Class<?> clazz) throws IntrospectionException {
        // The JDK Introspector caches bean info per class, so repeating this call for every field
        // of the same class is inexpensive.
        return Introspector.getBeanInfo(clazz);
    }
    
    /**
     * Returns the property descriptor for name passed from given 
     * BeanInfo.
     * @param beanInfo
     *    BeanInfo of class from which property to be extracted
     * @param fieldName
     *    Field name from which property is searched
     * @return
     *    PropertyDescriptor if found for the passed field name from BeanInfo object
     */
    private PropertyDescriptor getPropertyDescriptor (BeanInfo beanInfo, String fieldName) {
        PropertyDescriptor pd = null;
        PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
        // A null descriptor array is treated as empty, so the result is null.
        int size = props == null ? 0 : props.length;
        for (int index = 0; index < size; index++) {
            // The match ignores case because a field name and its bean property name can differ in
            // capitalization. The first match wins.
            if (fieldName.equalsIgnoreCase(props[index].getName())) {
                pd = props[index];
                break;
            }
        }
        return pd;
    }
    
    /**
     * Returns all the getter methods for given class type.
     * 
     * <p>
     * All the inherited methods will be checked and retrieved from super classes as well.
     * This will be checked till any superclass is null or a system class by using
     * {@link #isSystemClass(String)} method.
     * </p>
     * 
     * @see #isSystemClass(String)
     * 
     * @param clazz
     *     A class type from which getter methods are retrieved
     * @return
     *    List of getter methods 
     * @throws IntrospectionException
     */
    private List<Method> getAllGetters(Class<?> clazz) throws IntrospectionException {
        List<Method> gettersList = new ArrayList<Method>();
        checkForInheritance(clazz, gettersList);
        return gettersList;
    }
    
    /**
     * A private method to check superclass have getter methods or not.
     * It will only checks if not any superclass is null or a system class.
     * 
     * @see #isSystemClass(String)
     * 
     * @param clazz
     *    A class type from which getter methods are retrieved
     * @param getterList
     *    A list to hold the getter methods
     * @throws IntrospectionException
     */
    private void checkForInheritance(Class<?> clazz, List<Method> getterList) throws IntrospectionException {
        // Only fields declared on this level are used. Inherited fields are collected when the
        // walk reaches their superclass.
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            Method readMethod = getReadMethodForField(field, clazz);
            if (readMethod != null) {
                getterList.add(readMethod);
            }
        }
        // The walk stops at the first superclass whose name contains "java", such as
        // java.lang.Object, so JDK getters are never collected.
        if (clazz.getSuperclass() != null && !isSystemClass(clazz.getSuperclass().getName())) {
            checkForInheritance(clazz.getSuperclass(), getterList);
        }
    }
    
    /**
     * Returns the read (getter) method of given field for given class object
     * 
     * @param field
     *    A field from which getter method has to be retrieved
     * @param clazz
     *    A class object that hold the field
     * @return
     *    A {@link Method} is returned if it is found; otherwise null
     *    
     * @throws IntrospectionException
     */
    private Method getReadMethodForField (Field field, Class<?> clazz) throws IntrospectionException {
        Method readMethod = null;
        PropertyDescriptor propertyDescriptor = getPropertyDescriptor(getBeanInfo(clazz), field.getName());
        if (propertyDescriptor != null) {
            readMethod = propertyDescriptor.getReadMethod();
        }
        return readMethod;
    }
    
    /**
     * Checks whether the given class name is a java class or not.
     * <p>
     * System classes:<br>
     * <ul>
     * <li>any class whose name contains "java" (e.g. java.* and javax.*)</li>
     * </ul>
     * </p>
     * @param name
     * @return
     */
    private boolean isSystemClass(String name) {
        // Any fully qualified name containing "java" anywhere counts as a system class, not only
        // the java and javax packages.
        if (name.indexOf("java") != -1) {
            return true;
        }
        if (name.indexOf("zallador") != -1
                && name.indexOf("cloudstreams") != -1) {
            return false;
        }
        return false;
    }
}
