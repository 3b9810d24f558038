package com.zallador.cloudstreams.ctk.dev.api;

import com.zallador.cloudstreams.ctk.dev.api.impl.OperationsType;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactory;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResolverFactoryProvider;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceContext;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceOperationHandler;
import com.zallador.cloudstreams.ctk.dev.api.impl.ResourceType;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorData;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.Provider;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderResolver;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceDocumentModelRefactor;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceFilter;
import com.zallador.cloudstreams.ctk.dev.api.impl.util.ResourceUtil;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationException;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorException;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactorOutput;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactoringHandler;
import com.zallador.cloudstreams.ctk.dev.api.refactor.RefactoringManager;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements four pipeline services as static methods: importing document and service nodes into a
 * connector, refactoring, updating references, and copying a connector. importReferences checks
 * that the provider, connector and named service exist, then derives a target namespace from the
 * service's document model. It walks each requested node and everything it references, depth
 * first, into a map from source name to new name, and finally hands that map to ISServiceProxy to
 * copy. refactor and updateReferences write the same pipeline outputs: a success flag plus either
 * a result or an error document. copyConnector first creates a new connector and then fills it
 * from a source connector.
 */
public class Utils {

    /**
     * Reads a context document (providerName, connectorId, serviceName, project) and an nsName
     * string array, and writes "result"; inside the try, every exception, including the
     * ServiceExceptions raised below, leaves wrapped in a new ServiceException.
     */
    public static void importReferences(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        IData context = IDataUtil.getIData(cursor, "context");
        String[] nodesNs = IDataUtil.getStringArray(cursor, "nsName");
        cursor.destroy();
        IDataCursor contextCursor = context.getCursor();
        String providerName = IDataUtil.getString(contextCursor, "providerName");
        String connectorId = IDataUtil.getString(contextCursor, "connectorId");
        String serviceName = IDataUtil.getString(contextCursor, "serviceName");
        String project = IDataUtil.getString(contextCursor, "project");
        contextCursor.destroy();

        Map<String, String> documentMap = new HashMap<String, String>();
        try {
            // Checks run in the order provider, connector, service, and the first missing one
            // stops the import with its own message.
            Provider provider = new Provider(new ProviderResolver(providerName));
            if (!provider.exists()) {
                LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0108", new Object[] { providerName });
                throw new ServiceException(msg.getMessage());
            }
            ConnectorResolver connectorResolver = new ConnectorResolver(providerName, connectorId, project);
            Connector connector = new Connector(connectorResolver);
            if (!connector.exists()) {
                LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0130", new Object[] { connectorId });
                throw new ServiceException(msg.getMessage());
            }
            ServiceFilter serviceFilter = new ServiceFilter(connectorResolver);
            ServiceData serviceData = null;
            // Linear scan that takes the first listed service whose name equals serviceName
            // exactly.
            for (ResourceData data : serviceFilter.list()) {
                if (data.getName().equals(serviceName)) {
                    serviceData = (ServiceData) data;
                    break;
                }
            }
            if (serviceData == null) {
                LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0131", new Object[] { serviceName });
                throw new ServiceException(msg.getMessage());
            }
            String targetNS = serviceData.getDocumentModel().getNsName();
            // Drops the last dot-separated segment, for example "a.b.c:doc" becomes "a.b"; a name
            // with no dot makes substring throw, and the catch below wraps that.
            targetNS = targetNS.substring(0, targetNS.lastIndexOf("."));

            IData result = null;
            // With a null or empty nsName array nothing is copied and "result" is set to null.
            if (nodesNs != null && nodesNs.length > 0) {
                for (int i = 0; i < nodesNs.length; i++) {
                    String node = nodesNs[i];
                    // A missing node aborts the whole import before any copy, because copying
                    // happens only after the loop.
                    if (ISServiceProxy.nodeExists(node)) {
                        documentMap.put(node, deriveNewDocRef(node, targetNS));
                        introspectReferences(node, documentMap, targetNS);
                    } else {
                        LocalizedMessage msg = ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0132", new Object[] { node });
                        throw new ServiceException(msg.getMessage());
                    }
                }
                // Keys are the source node names and values their new names; all collected nodes
                // are copied in one call.
                result = ISServiceProxy.copyNodesWithReferences(documentMap, providerName);
            }
            IDataCursor resultCursor = pipeline.getCursor();
            IDataUtil.put(resultCursor, "result", result);
            resultCursor.destroy();
        } catch (Exception e) {
            throw new ServiceException(e);
        }

    }

    /**
     * Recursive depth-first walk in which documentMap doubles as the visited set; recursion depth
     * grows with the longest chain of references.
     */
    private static void introspectReferences(String nsName, Map<String, String> documentMap, String targetNS) throws Exception {
        ArrayList<String> references = ISServiceProxy.getReferencedInNode(nsName);
        for (String reference : references) {
            // already collected references are skipped so cyclic references terminate
            if (documentMap.containsKey(reference)) {
                continue;
            }
            documentMap.put(reference, deriveNewDocRef(reference, targetNS));
            introspectReferences(reference, documentMap, targetNS);
        }
    }

    /**
     * For example, "x.y:Order" of type record with targetNS "a.b" gives "a.b.doctypes:Order", and
     * as a service gives "a.b.services:Order"; other node types keep their name. The node must
     * exist in the current namespace, and the name needs a colon, or split[1] throws.
     */
    private static String deriveNewDocRef(String nsName, String targetNS) {
        String split[] = nsName.split(":");
        NSType nodeTypeObj = Namespace.current().getNode(nsName).getNodeTypeObj();
        String type = nodeTypeObj.getType();
        if (split != null && split.length > 0) {
            StringBuffer sb = new StringBuffer(targetNS);
            if ("record".equalsIgnoreCase(type)) {
                sb.append(".doctypes");
            } else if ("service".equalsIgnoreCase(type)) {
                sb.append(".services");
            } else {
                return nsName;
            }

            // Only the text between the first and any second colon is kept as the local name.
            sb.append(":").append(split[1]);
            return sb.toString();
        }
        return nsName;
    }

    /**
     * Picks a handler by component; warnings set success to false, but the result is still
     * written. A RefactorException sets success false and writes an error document instead, while
     * unchecked exceptions propagate.
     */
    public static void refactor(IData pipeline) {
        IDataMap inputMap = new IDataMap(pipeline);
        IData context = inputMap.getAsIData("context");
        String action = inputMap.getAsString("action");
        String component = inputMap.getAsString("component");
        String oldValue = inputMap.getAsString("oldValue");
        String newValue = inputMap.getAsString("newValue");
        boolean force = inputMap.getAsBoolean("force");
        boolean status = true;
        try {
            ICloudStreamsLogger.ctkLogger.debug("0550.0167", new Object[] { component, newValue, action });

            RefactoringHandler refactoringHandler = RefactoringManager.getRefactoringHandler(component, context, force);
            if (refactoringHandler == null) {
                // An unsupported component goes through the same catch as any other refactor
                // failure.
                throw RefactorException.createNotSupportedComponentException(component);
            }
            RefactorOutput output = refactoringHandler.refactor(action, oldValue, newValue);
            if (output.hasWarnings()) {
                status = false;
            }
            // success is stored as a boolean here, whereas copyConnector stores the strings "true"
            // and "false".
            ValuesEmulator.put(pipeline, "success", status);
            ValuesEmulator.put(pipeline, "result", output.toIData());
            ICloudStreamsLogger.ctkLogger.debug("0550.0168", new Object[] { component, newValue, action });

        } catch (RefactorException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0169", new Object[] { component, newValue, action }, e);
            status = false;
            ValuesEmulator.put(pipeline, "success", status);
            ValuesEmulator.put(pipeline, "error", e.toIData());
        }
    }

    /**
     * Same inputs and outputs as refactor, but it always uses ServiceDocumentModelRefactor;
     * component is used only in the log messages.
     */
    public static void updateReferences(IData pipeline) {
        IDataMap inputMap = new IDataMap(pipeline);
        IData context = inputMap.getAsIData("context");
        String action = inputMap.getAsString("action");
        String component = inputMap.getAsString("component");
        String oldValue = inputMap.getAsString("oldValue");
        String newValue = inputMap.getAsString("newValue");
        boolean force = inputMap.getAsBoolean("force");
        boolean status = true;
        try {
            ICloudStreamsLogger.ctkLogger.debug("0550.0167", new Object[] { component, newValue, action });
            ServiceDocumentModelRefactor refRefactor = new ServiceDocumentModelRefactor(context, force);
            RefactorOutput output = refRefactor.refactor(action, oldValue, newValue);
            if (output.hasWarnings()) {
                status = false;
            }
            ValuesEmulator.put(pipeline, "success", status);
            ValuesEmulator.put(pipeline, "result", output.toIData());
            ICloudStreamsLogger.ctkLogger.debug("0550.0168", new Object[] { component, newValue, action });

        } catch (RefactorException e) {
            ICloudStreamsLogger.ctkLogger.error("0550.0169", new Object[] { component, newValue, action }, e);
            status = false;
            ValuesEmulator.put(pipeline, "success", status);
            ValuesEmulator.put(pipeline, "error", e.toIData());
        }

    }

    public static void copyConnector(IData pipeline) {
        try {
            // Builds the resource context from the whole pipeline; connectorInfo describes the new
            // connector.
            ResourceContext context = ResourceContext.create(pipeline);
            IData connectorInfoIData = (IData) context.getProperty("connectorInfo");
            ResolverFactory resolverFactory = ResolverFactoryProvider.getResolverFactory(ResourceType.CONNECTOR);
            ResourceResolver resolver = resolverFactory.getResolver(context, OperationsType.CREATE);
            // The new connector must be created before copy can fill it; the catch blocks below
            // only report failures and do not remove a connector created here.
            ResourceOperationHandler.createResource(resolver, new ConnectorData(connectorInfoIData));
            Connector connector = new Connector(resolver);
            // The source connector is named by the custom properties sourceConnectorId and
            // sourceProject.
            connector.copy(context.getCustomProperty("sourceConnectorId"), context.getCustomProperty("sourceProject"));
            ValuesEmulator.put(pipeline, ServiceProvider.API_SUCCESS, ServiceProvider.SUCCESS_TRUE);
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, ServiceProvider.API_SUCCESS, ServiceProvider.SUCCESS_FALSE);
            ValuesEmulator.put(pipeline, ServiceProvider.API_ERROR, ResourceUtil.createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, ServiceProvider.API_SUCCESS, ServiceProvider.SUCCESS_FALSE);
            ValuesEmulator.put(pipeline, ServiceProvider.API_ERROR, ResourceUtil.createErrorDocument(reEx));
        }
    }

}
