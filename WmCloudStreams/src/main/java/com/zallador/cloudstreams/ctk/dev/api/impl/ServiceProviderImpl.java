/*
 * Exposes the toolkit's pipeline services, each taking one IData pipeline that carries both input
 * and output. Metadata, UI and utility calls are handed straight to MetadataManager, UIManager or
 * Utils. Every other method except listProviders follows one path for its resource kind: build a
 * ResourceContext from the pipeline, pick a ResolverFactory by ResourceType, ask it for a
 * ResourceResolver for one OperationsType, then run the matching ResourceOperationHandler call.
 * Those methods report through the pipeline rather than by throwing a ResourceException: a
 * per-type output key, "success" set to the text "true" or "false", and an "error" document on
 * failure.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl;

import com.zallador.cloudstreams.ctk.dev.api.ResourceData;
import com.zallador.cloudstreams.ctk.dev.api.ResourceException;
import com.zallador.cloudstreams.ctk.dev.api.ResourceResolver;
import com.zallador.cloudstreams.ctk.dev.api.ServiceProvider;
import com.zallador.cloudstreams.ctk.dev.api.Utils;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.ConnectionData;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionRESTResourceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.connection.interaction.ConnectionSOAPOperationData;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.Connector;
import com.zallador.cloudstreams.ctk.dev.api.impl.connector.ConnectorData;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.RESTResourceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.interaction.SOAPOperationData;
import com.zallador.cloudstreams.ctk.dev.api.impl.metadata.MetadataManager;
import com.zallador.cloudstreams.ctk.dev.api.impl.metadata.MetadataType;
import com.zallador.cloudstreams.ctk.dev.api.impl.provider.ProviderData;
import com.zallador.cloudstreams.ctk.dev.api.impl.service.ServiceData;
import com.zallador.cloudstreams.ctk.dev.api.impl.ui.UIManager;
import com.zallador.cloudstreams.ctk.dev.api.impl.util.ResourceUtil;
import com.zallador.cloudstreams.ctk.dev.api.impl.validation.ValidationException;
import com.zallador.cloudstreams.proxy.ISServiceProxy;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Iterator;
import java.util.List;

/**
 * Holds no fields, so no state is kept between calls; each method works only through its pipeline
 * argument and the static managers, factories and handlers it reaches.
 */
public class ServiceProviderImpl implements ServiceProvider {

    /**
     * Asks the COMMON metadata manager for API_VERSION metadata. The pipeline is passed in and
     * nothing is returned, so any result can reach the caller only through that pipeline. A
     * ServiceException from getMetadata propagates unchanged.
     */
    public void getSupportedApiLevels( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.COMMON );
        mm.getMetadata( MetadataType.API_VERSION, pipeline );
    }

    /**
     * Same delegation as getSupportedApiLevels, but with the SYSTEM_PARAM key on the COMMON
     * manager. The manager instance is chosen by the Type given to getInstance, and the
     * MetadataType picks the entry inside it.
     */
    public void getSystemParameters( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.COMMON );
        mm.getMetadata( MetadataType.SYSTEM_PARAM, pipeline );
    }

    /**
     * Reads SYSTEM_PROPERTIES from the COMMON manager. Like the other metadata calls, it adds no
     * handling of its own around getMetadata.
     */
    public void systemProperties( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.COMMON );
        mm.getMetadata( MetadataType.SYSTEM_PROPERTIES, pipeline );
    }

    /**
     * Switches to the CONNECTION manager for CONFIG_GROUPS. Passing the wrong Type to getInstance
     * would consult a different manager even with the same MetadataType key.
     */
    public void connectionConfigurationGroups( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.CONNECTION );
        mm.getMetadata( MetadataType.CONFIG_GROUPS, pipeline );
    }

    /**
     * Reads AUTH_GROUPS from the same CONNECTION manager used by connectionConfigurationGroups.
     */
    public void authenticationGroups( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.CONNECTION );
        mm.getMetadata( MetadataType.AUTH_GROUPS, pipeline );
    }

    /**
     * Only this method uses the MAPPING manager; it requests MAPPING_GROUPS.
     */
    public void mappingGroups( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.MAPPING );
        mm.getMetadata( MetadataType.MAPPING_GROUPS, pipeline );
    }

    /**
     * Asks the RESOURCE manager for CONTENT_TYPES; parameterStyles shares this manager but uses a
     * different key.
     */
    public void contentTypes( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.RESOURCE );
        mm.getMetadata( MetadataType.CONTENT_TYPES, pipeline );
    }

    /**
     * Reads PARAM_STYLES from the RESOURCE manager.
     */
    public void parameterStyles( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.RESOURCE );
        mm.getMetadata( MetadataType.PARAM_STYLES, pipeline );
    }

    /**
     * Reads ABSTRACT_OBJ from the SERVICE manager, the only metadata call here that uses that
     * Type.
     */
    public void abstractObjects( IData pipeline )
            throws ServiceException {
        MetadataManager mm = MetadataManager.getInstance( MetadataManager.Type.SERVICE );
        mm.getMetadata( MetadataType.ABSTRACT_OBJ, pipeline );
    }

    /**
     * Forwards the whole pipeline to the UIManager singleton. The UI methods below follow the same
     * pattern: no checks, and ServiceException passes through.
     */
    public void lookupsForSpec( IData pipeline )
            throws ServiceException {
        UIManager.getInstance().getLookupsForSpec( pipeline );
    }

    /**
     * Delegates to the UIManager method of the same name, spelling included; renaming either side
     * requires matching the other.
     */
    public void extractAbstractObjectDefintion( IData pipeline )
            throws ServiceException {
        UIManager.getInstance().extractAbstractObjectDefintion( pipeline );
    }

    /**
     * Passes the pipeline to UIManager.createLookupServices, which does all of the work.
     */
    public void createLookupServices( IData pipeline )
            throws ServiceException {
        UIManager.getInstance().createLookupServices( pipeline );
    }

    /**
     * The public name says Swagger, but the call goes to createConnectorFromOAS. Callers reach
     * OAS-based creation through this name, and the diff and update variants below map the same
     * way.
     */
    public void createConnectorFromSwagger( IData pipeline )
            throws ServiceException {
        UIManager.getInstance().createConnectorFromOAS( pipeline );
    }

    /**
     * Delegates to diffConnectorFromOAS; it is paired with the create and update Swagger entry
     * points above.
     */
    public void diffConnectorFromSwagger( IData pipeline )
            throws ServiceException {
        UIManager.getInstance().diffConnectorFromOAS( pipeline );
    }

    /**
     * Delegates to updateConnectorFromOAS; any ServiceException raised there reaches the caller
     * unchanged.
     */
    public void updateConnectorFromSwagger( IData pipeline )
            throws ServiceException {
        UIManager.getInstance().updateConnectorFromOAS( pipeline );
    }
    
    /**
     * Passes the pipeline to UIManager.createConnectorFromWSDL, the WSDL counterpart of
     * createConnectorFromSwagger.
     */
    public void createConnectorFromWSDL( IData pipeline )
            throws ServiceException {
        UIManager.getInstance().createConnectorFromWSDL( pipeline );
    }

    /**
     * Hands the pipeline to the static Utils.importReferences; a ServiceException from it
     * propagates.
     */
    public void importReferences( IData pipeline )
            throws ServiceException {
        Utils.importReferences( pipeline );
    }

    /**
     * Delegates to Utils.refactor with the same pipeline.
     */
    public void refactor( IData pipeline )
            throws ServiceException {
        Utils.refactor( pipeline );
    }
    
    /**
     * Declares no checked exception, unlike the neighbouring delegates, so Utils.updateReferences
     * can only raise unchecked ones through this path.
     */
    public void updateReferences( IData pipeline ) {
        Utils.updateReferences( pipeline );
    }
    
    /**
     * Creates a provider from the "providerInfo" document. Before any resolver work it checks that
     * the input is present and that no package with the same name exists. Every failure ends as
     * success "false" plus an error document, never as a thrown ResourceException.
     */
    public void createProvider(IData pipeline) {
        try {
            // The input is read directly from the pipeline, before any context is built, so the
            // presence check below runs first.
            IData providerInfoIData = (IData)ValuesEmulator.get(pipeline, 
                    "providerInfo");
            // A missing "providerInfo" is thrown inside the try, so the ResourceException catch
            // below turns it into an error document naming the missing input.
            if ( providerInfoIData == null ) {
                throw ResourceException
                .createMissingRequiredInputException( ResourceType.PROVIDER, 
                        "providerInfo" );
            }
            // The provider's "name" field is what the existence check below looks up as a package
            // name.
            String providerName = ValuesEmulator.getString( providerInfoIData, "name" );  
            boolean packageExists = false;
            try {
                // Any exception from the package lookup, checked or not, is replaced by an
                // internal-error exception tagged with operation "create". The original exception
                // e is not passed on.
                packageExists = ISServiceProxy.packageExists( providerName );
            } catch (Exception e) {
                throw ResourceException
                        .createResourceInternalErrorException( ResourceType.PROVIDER, 
                                providerName, "create" );
            }
            // If a package already carries this name, creation stops with an already-exists error
            // and no resolver or handler is called.
            if ( packageExists ) {
                throw ResourceException
                        .createResourceAlreadyExistsException( ResourceType.PROVIDER, providerName );
            }
            // The context is built only after both checks pass, so a rejected request never
            // reaches the resolver factories.
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.PROVIDER);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.CREATE);
            // ProviderData wraps the same providerInfo document that passed the null check; the
            // CREATE resolver and handler decide where and how it is stored.
            ResourceOperationHandler.createResource(resolver, new ProviderData(providerInfoIData));
            // Boolean.TRUE.toString() stores the text "true", not a Boolean object; every method
            // here reports success as one of these two strings.
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
            
        } catch (ValidationException valExp) {
            // Validation failures get their own error document from createValidationErrorDocument,
            // so they stay apart from the general resource errors handled in the next catch.
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            // Covers the missing-input, internal-error and already-exists cases raised above, as
            // well as any ResourceException from resolver lookup or creation.
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Lists all providers without building a context or resolver. listResources gets a null
     * resolver and only the PROVIDER type, so nothing in the pipeline influences the result.
     */
    public void listProviders(IData pipeline) {
        try {
            // Stays null unless the handler returns at least one entry.
            IData[] providerInfoIDataArray = null;
            List<ResourceData> listOfProviderData = ResourceOperationHandler
                    .listResources(null, ResourceType.PROVIDER);
            // A null list and an empty list both leave the array null, so "providerInfo" is
            // written as null rather than as an empty array. Callers must treat null as "no
            // providers".
            if (listOfProviderData != null && !listOfProviderData.isEmpty()) {
                // The array is sized to the list. With three providers it has length 3, and count
                // runs 0, 1, 2 and ends at 3, filling every slot in list order.
                providerInfoIDataArray = new IData[listOfProviderData.size()];
                int count = 0;
                Iterator<ResourceData> iterator = listOfProviderData.iterator();
                while(iterator.hasNext()) {
                    ResourceData resourceData = iterator.next();
                    providerInfoIDataArray[count++] = resourceData.getIData();
                }
            }
            // Written on both success paths, so after a successful call the key holds either the
            // array or null.
            ValuesEmulator
                    .put(pipeline, "providerInfo", providerInfoIDataArray);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Deletes one provider. Which provider is chosen comes from what the DELETE resolver reads out
     * of the context; this method passes no name itself.
     */
    public void removeProvider(IData pipeline) {
       try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.PROVIDER);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            // Nothing comes back from the delete; the caller sees only the success flag, or an
            // error document if the handler throws.
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Fetches one provider and writes it under "providerInfo", the same key createProvider and
     * updateProvider read. A retrieved document can therefore be edited and passed straight to an
     * update.
     */
    public void retrieveProvider(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.PROVIDER);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.RETRIEVE);
            // retrieveResource returns the generic ResourceData; getIData below turns it back into
            // the pipeline document form.
            ResourceData providerData = ResourceOperationHandler.retrieveResource(resolver);
            ValuesEmulator
                    .put(pipeline, "providerInfo", providerData.getIData());
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Updates a provider from "providerInfo". It does the same presence check as createProvider
     * but not the package-existence check; whether the target exists is decided in the UPDATE
     * resolver and handler.
     */
    public void updateProvider(IData pipeline) {
        try {
            // The context is built before the null check, so a missing input still builds a
            // context but skips the factory and resolver lookup.
            ResourceContext context = ResourceContext.create(pipeline);
            IData providerInfoIData = (IData) ValuesEmulator.get(pipeline,
                    "providerInfo");
            // A missing input is thrown as a ResourceException and reported through the generic
            // error document, not the validation one.
            if ( providerInfoIData == null ) {
                throw ResourceException
                        .createMissingRequiredInputException( ResourceType.PROVIDER, 
                                "providerInfo" );
            }
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.PROVIDER);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.UPDATE);
            // The new provider data is wrapped just before the call, so the resolver is already
            // chosen when ProviderData is constructed.
            ResourceOperationHandler.updateResource(resolver, 
                    new ProviderData(providerInfoIData));
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Creates a connector. Unlike createProvider, it reads "connectorInfo" through the context's
     * getProperty instead of straight from the pipeline, and does no presence check before
     * wrapping it.
     */
    public void createConnector(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            // This value comes from the context object built on the previous line, so it holds
            // whatever ResourceContext.create exposed under that name.
            IData connectorInfoIData = (IData) context
                    .getProperty("connectorInfo");
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTOR);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.CREATE);
            // ConnectorData is built inline from the value read above; the CREATE resolver decides
            // where the new connector goes.
            ResourceOperationHandler.createResource(resolver, new ConnectorData(connectorInfoIData));
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Describes a connector by its content rather than its summary. Instead of one connectorInfo
     * document it writes two keys, "model" and "manifest".
     */
    public void describeConnector(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTOR);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DESCRIBE);
            // Uses getResource, not retrieveResource, and casts the result to Connector. The cast
            // relies on the DESCRIBE resolver yielding a Connector; a ClassCastException is not
            // among the exceptions caught below.
            Connector connectorResource = (Connector) ResourceOperationHandler.getResource(resolver);
            // The model and manifest are written one after the other before "success", so a
            // failure in the second accessor can leave "model" in the pipeline without a success
            // flag.
            ValuesEmulator.put(pipeline, "model",
                    connectorResource.getModelContent());
            ValuesEmulator.put(pipeline, "manifest",
                    connectorResource.getManifestContent());
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Lists connectors through a LIST resolver built from the context. Unlike listProviders, the
     * pipeline contents reach listResources through that resolver.
     */
    public void listConnectors(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTOR);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.LIST);
            List<ResourceData> connectorDataList = ResourceOperationHandler.listResources(resolver,
                    ResourceType.CONNECTOR);
            // Remains null when nothing is found; the null-or-empty rule is the same as in
            // listProviders.
            IData[] connectorInfoIDataArray = null;
            int index = 0;
            if (connectorDataList != null && !connectorDataList.isEmpty()) {
                // Sized to match the list. For two connectors, index takes the values 0 and 1 and
                // ends at 2.
                connectorInfoIDataArray = new IData[connectorDataList.size()];
                Iterator<ResourceData> iterator = connectorDataList.iterator();
                while(iterator.hasNext()) {
                    ResourceData resourceData = iterator.next();
                    connectorInfoIDataArray[index++] = resourceData.getIData();
                }
            }
            // Reuses the "connectorInfo" key, which the single-connector methods also use, but
            // here it holds an array or null.
            ValuesEmulator.put(pipeline, "connectorInfo",
                    connectorInfoIDataArray);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Removes a connector chosen by the DELETE resolver from the context; like every remove here,
     * it writes only the success flag or an error.
     */
    public void removeConnector(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTOR);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Fetches one connector's summary document into "connectorInfo". describeConnector is the call
     * for the model and manifest contents.
     */
    public void retrieveConnector(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTOR);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.RETRIEVE);
            ResourceData connectorData = ResourceOperationHandler.retrieveResource(resolver);
            ValuesEmulator.put(pipeline, "connectorInfo",
                    connectorData.getIData());
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Updates a connector from "connectorInfo", read through the context like createConnector.
     */
    public void updateConnector(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            // The update data is wrapped before the resolver is obtained. updateConnection does
            // these two steps in the opposite order, but both finish before the handler call.
            ConnectorData connectorUpdateData = new ConnectorData((IData) context
                    .getProperty("connectorInfo"));
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTOR);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.UPDATE);
            // Only ValidationException and ResourceException are turned into result keys; anything
            // else escapes the method.
            ResourceOperationHandler.updateResource(resolver, connectorUpdateData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }
    
    /**
     * Creates a connection from "connectionInfo". The input is read from the pipeline before the
     * context is built, with no presence check of its own.
     */
    public void createConnection(IData pipeline) {
        try {
            IData connectionInfoIData = (IData) ValuesEmulator.get(pipeline, 
                    "connectionInfo");
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.CREATE);
            // ConnectionData wraps the raw input document; the CREATE resolver for CONNECTION is
            // obtained before this wrapping.
            ConnectionData connectionData = new ConnectionData( connectionInfoIData );
            ResourceOperationHandler.createResource(resolver, connectionData);
            ValuesEmulator.put( pipeline, "success",
                    Boolean.TRUE.toString() );
        } catch (ValidationException valExp) {
            // A validation failure is reported with the validation document, matching the other
            // create methods that take a data object.
            ValuesEmulator.put( pipeline, "success",
                    Boolean.FALSE.toString() );
            ValuesEmulator.put( pipeline, "error", ResourceUtil
                    .createValidationErrorDocument(valExp) );
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Deletes one connection chosen by the DELETE resolver for the CONNECTION type.
     */
    public void removeConnection(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Fetches one connection and writes its document to "connectionInfo", the key createConnection
     * and updateConnection read.
     */
    public void retrieveConnection(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.RETRIEVE);
            ResourceData connectionData = ResourceOperationHandler.retrieveResource(resolver);
            ValuesEmulator.put(pipeline, "connectionInfo",
                    connectionData.getIData());
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Updates a connection. The resolver is obtained first and the "connectionInfo" input is read
     * afterwards, directly from the pipeline rather than through the context.
     */
    public void updateConnection(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.UPDATE);
            IData connectionInfoIData = (IData) ValuesEmulator.get( pipeline,
                    "connectionInfo" );
            ConnectionData connectionData = new ConnectionData( connectionInfoIData );
            ResourceOperationHandler.updateResource(resolver, connectionData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }

    /**
     * Lists connections. It is the only list method in this class that also catches
     * ValidationException, so a validation failure while listing gets the validation document
     * rather than the generic one.
     */
    public void listConnections(IData pipeline) {
        try {
             ResourceContext context = ResourceContext.create(pipeline);
             ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION);
             ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.LIST);
             // Declared before the list call and left null when the list is null or empty.
             IData[] connectionInfoIDataArray = null;
             List<ResourceData> connectionsData = ResourceOperationHandler.listResources(resolver,
                     ResourceType.CONNECTION);
             if(connectionsData != null && !connectionsData.isEmpty()) {
                 // One slot per entry; with four connections, index ends at 4 after filling slots
                 // 0 to 3 in list order.
                 connectionInfoIDataArray = new IData[connectionsData.size()];
                 int index = 0;
                 Iterator<ResourceData> iterator = connectionsData.iterator();
                 while (iterator.hasNext()){
                     ResourceData resourceData = iterator.next();
                     connectionInfoIDataArray[index++] = resourceData.getIData();
                 }
             }
             // Holds an array of documents on success, or null if no connections came back.
             ValuesEmulator.put(pipeline, "connectionInfo", 
                     connectionInfoIDataArray);
             ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", ResourceUtil
                    .createErrorDocument(reEx));
        }
    }
    
    /**
     * Creates a resource under a connection. It reads "resourceInfo" like createResource but wraps
     * it as ConnectionRESTResourceData and uses the CONNECTION_RESOURCE resolver instead of
     * REST_RESOURCE.
     */
    public void createConnectionResource(IData pipeline) {
        try { 
            ResourceContext context = ResourceContext.create(pipeline);
            IData resourceInfoIData = (IData)ValuesEmulator.get(pipeline, 
                    "resourceInfo");
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.CREATE);
            // The data object is built after the resolver, so a failure in resolver lookup is
            // reported before the input is wrapped.
            ConnectionRESTResourceData restResourceData = 
                    new ConnectionRESTResourceData(resourceInfoIData);
            ResourceOperationHandler.createResource(resolver, restResourceData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error",
                    ResourceUtil.createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error",
                    ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Lists connection resources into "resourceInfo". This is the same output key listResources
     * uses for REST resources, so only the method called tells the two apart.
     */
    public void listConnectionResources(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.CONNECTION_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.LIST);
            List<ResourceData> restResourceDataList = ResourceOperationHandler
                    .listResources(resolver, ResourceType.CONNECTION_RESOURCE);
            // Left null when the handler returns a null or empty list.
            IData[] resourceInfosIData = null;
            if (restResourceDataList != null && !restResourceDataList.isEmpty()) {
                // Sized to the list and filled in list order; each slot receives that entry's
                // getIData document.
                resourceInfosIData = new IData[restResourceDataList.size()];
                int index = 0;
                Iterator<ResourceData> iterator = restResourceDataList.iterator();
                while (iterator.hasNext()) {
                    ResourceData resourceData = iterator.next();
                    resourceInfosIData[index++] = resourceData.getIData();
                }
            }
            ValuesEmulator.put(pipeline, "resourceInfo",
                    resourceInfosIData);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
       } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error", 
                   ResourceUtil.createErrorDocument(reEx));
       }
    }
    
    /**
     * Deletes one connection resource; the target comes entirely from the DELETE resolver's view
     * of the context.
     */
    public void removeConnectionResource(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error", 
                   ResourceUtil.createErrorDocument(reEx));
       }
    }
    
    /**
     * Fetches one connection resource and writes its document under "resourceInfo".
     */
    public void retrieveConnectionResource(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.CONNECTION_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.RETRIEVE);
            ResourceData restResourceData = ResourceOperationHandler.retrieveResource(resolver);
            ValuesEmulator.put(pipeline, "resourceInfo",
                    restResourceData.getIData());
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
       } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error", 
                   ResourceUtil.createErrorDocument(reEx));
       }
    }
    
    /**
     * Updates a connection resource. The resolver is fetched first, then "resourceInfo" is read
     * from the pipeline and wrapped as ConnectionRESTResourceData.
     */
    public void updateConnectionResource(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.CONNECTION_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.UPDATE);
            IData resourceInfoIData = (IData)ValuesEmulator
                    .get(pipeline, "resourceInfo");
            ConnectionRESTResourceData restResourceData = 
                    new ConnectionRESTResourceData(resourceInfoIData);
            ResourceOperationHandler.updateResource(resolver, restResourceData);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error",
                    ResourceUtil.createValidationErrorDocument(valExp));
         } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                   ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Creates an operation under a connection. Only ResourceException is handled here, so this
     * path has no validation-specific error document, unlike createConnectionResource.
     */
    public void createConnectionOperation(IData pipeline) {
       try {
           ResourceContext context = ResourceContext.create(pipeline);
           // The input is read through the context's getProperty, whereas
           // updateConnectionOperation reads the same key directly from the pipeline.
           IData operationInfoIData = (IData)context.getProperty(
                   "operationInfo");
           ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.CONNECTION_OPERATION);
           ResourceResolver resolver = resolverFactory.getResolver(context,
                   OperationsType.CREATE);
           // Besides the input document, the data object gets the provider name and connector id
           // from the same context the resolver was built from.
           ConnectionSOAPOperationData operationData = new ConnectionSOAPOperationData(
                   operationInfoIData, context.getProviderName(), context.getConnectorId());
           ResourceOperationHandler.createResource(resolver, operationData);
           ValuesEmulator.put(pipeline, "success",
                  Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                  Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error",
                  ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Lists connection operations into "operationInfo", the same key listOperations uses for SOAP
     * operations.
     */
    public void listConnectionOperations(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.CONNECTION_OPERATION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.LIST);
            List<ResourceData> operationDataList = ResourceOperationHandler.
                    listResources(resolver, ResourceType.CONNECTION_OPERATION);
            // Left null when nothing is returned, so callers see null rather than an empty array.
            IData[] operationInfosIData = null;
            if (operationDataList != null && !operationDataList.isEmpty()) {
               // One slot per operation; for five entries, index ends at 5 after filling slots 0
               // to 4.
               operationInfosIData = new IData[operationDataList.size()];
               int index = 0;
               Iterator<ResourceData> iterator = operationDataList.iterator();
               while (iterator.hasNext()) {
                    ResourceData resourceData = iterator.next();
                    operationInfosIData[index++] = resourceData.getIData();
               }
           }
           ValuesEmulator.put(pipeline, "operationInfo", 
                   operationInfosIData);
           ValuesEmulator.put(pipeline, "success",
                  Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
          ValuesEmulator.put(pipeline, "success",
                  Boolean.FALSE.toString());
          ValuesEmulator.put(pipeline, "error", 
                  ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Deletes one connection operation chosen by the DELETE resolver for CONNECTION_OPERATION.
     */
    public void removeConnectionOperation(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.CONNECTION_OPERATION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
       } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error", 
                   ResourceUtil.createErrorDocument(reEx));
       }
    }
    
    /**
     * Fetches one connection operation's document into "operationInfo".
     */
    public void retrieveConnectionOperation(IData pipeline) {
        try {
           ResourceContext context = ResourceContext.create(pipeline);
           ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.CONNECTION_OPERATION);
           ResourceResolver resolver = resolverFactory.getResolver(context,
                   OperationsType.RETRIEVE);
           ResourceData operationData = ResourceOperationHandler.retrieveResource(resolver);
           ValuesEmulator.put(pipeline, "operationInfo",
                   operationData.getIData());
           ValuesEmulator.put(pipeline, "success",
                  Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
          ValuesEmulator.put(pipeline, "success",
                  Boolean.FALSE.toString());
          ValuesEmulator.put(pipeline, "error", 
                  ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Updates a connection operation. Like createConnectionOperation, it passes the provider name
     * and connector id from the context, and it also catches only ResourceException.
     */
    public void updateConnectionOperation(IData pipeline) {
       try {
          ResourceContext context = ResourceContext.create(pipeline);
          ResolverFactory resolverFactory = ResolverFactoryProvider
                  .getResolverFactory(ResourceType.CONNECTION_OPERATION);
          ResourceResolver resolver = resolverFactory.getResolver(context,
                  OperationsType.UPDATE);
          // Read straight from the pipeline here, unlike the getProperty read in
          // createConnectionOperation.
          IData operationInfoIData = (IData)ValuesEmulator.get(pipeline, 
                  "operationInfo");
          ConnectionSOAPOperationData operationData = new ConnectionSOAPOperationData(
                  operationInfoIData, context.getProviderName(), context.getConnectorId());
          ResourceOperationHandler.updateResource(resolver, operationData);
          ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
       } catch (ResourceException reEx) {
          ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
          ValuesEmulator.put(pipeline, "error",
                   ResourceUtil.createErrorDocument(reEx));
       }
    }
   
    /**
     * Creates a service from "serviceInfo", wrapped as ServiceData, and reports validation and
     * resource failures separately.
     */
    public void createService(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            // Read after the context is built but before the resolver is fetched; no presence
            // check is done here.
            IData serviceInfoIData = (IData)ValuesEmulator.get(pipeline, 
                    "serviceInfo");
            ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.SERVICE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.CREATE);
            ServiceData serviceData = new ServiceData(serviceInfoIData);
            ResourceOperationHandler.createResource(resolver, serviceData);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
           ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error",
                   ResourceUtil.createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                  Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error", 
                  ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Lists services into "serviceInfo" as an array, or as null when none come back.
     */
    public void listServices(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.SERVICE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.LIST);
            // Declared before the list call and left null unless the handler returns entries.
            IData[] serviceInfoIDataArray = null;
            List<ResourceData> servicesData = ResourceOperationHandler
                    .listResources(resolver, ResourceType.SERVICE);
            if(servicesData != null && !servicesData.isEmpty()) {
                // Filled in list order; with two services, index goes 0, 1 and ends at 2.
                serviceInfoIDataArray = new IData[servicesData.size()];
                int index = 0;
                Iterator<ResourceData> iterator = servicesData.iterator();
                while (iterator.hasNext()) {
                    ResourceData resourceData = iterator.next();
                    serviceInfoIDataArray[index++] = resourceData.getIData();
                }
            }
            ValuesEmulator.put(pipeline, "serviceInfo", 
                    serviceInfoIDataArray);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Deletes one service chosen by the DELETE resolver for the SERVICE type.
     */
    public void removeService(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.SERVICE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
       } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error", 
                   ResourceUtil.createErrorDocument(reEx));
       }
    }
    
    /**
     * Fetches one service document into "serviceInfo", the key createService and updateService
     * read.
     */
    public void retrieveService(IData pipeline) {
        try {
           ResourceContext context = ResourceContext.create(pipeline);
           ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.SERVICE);
           ResourceResolver resolver = resolverFactory.getResolver(context,
                   OperationsType.RETRIEVE);
           ResourceData serviceData = ResourceOperationHandler.retrieveResource(resolver);
           ValuesEmulator.put(pipeline, "serviceInfo",
                   serviceData.getIData());
           ValuesEmulator.put(pipeline, "success",
                  Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
          ValuesEmulator.put(pipeline, "success",
                  Boolean.FALSE.toString());
          ValuesEmulator.put(pipeline, "error", 
                  ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Updates a service. The resolver is obtained before "serviceInfo" is read and wrapped as
     * ServiceData.
     */
    public void updateService(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                   .getResolverFactory(ResourceType.SERVICE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.UPDATE);
            IData serviceInfoIData = (IData)ValuesEmulator.get(pipeline, 
                    "serviceInfo");
            ServiceData serviceData = new ServiceData(serviceInfoIData);
            ResourceOperationHandler.updateResource(resolver, serviceData);
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
            ValuesEmulator.put(pipeline, "success",
                   Boolean.TRUE.toString());
       } catch (ValidationException valExp) {
          ValuesEmulator.put(pipeline, "success",
                  Boolean.FALSE.toString());
          ValuesEmulator.put(pipeline, "error",
                  ResourceUtil.createValidationErrorDocument(valExp));
       } catch (ResourceException reEx) {
           ValuesEmulator.put(pipeline, "success",
                   Boolean.FALSE.toString());
           ValuesEmulator.put(pipeline, "error", 
                   ResourceUtil.createErrorDocument(reEx));
       }
    }

    /**
     * Creates a REST resource from "resourceInfo", wrapped as RESTResourceData under the
     * REST_RESOURCE type.
     */
    public void createResource(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            IData resourceInfoIData = (IData)ValuesEmulator.get(pipeline, 
                    "resourceInfo");
            // The factory and resolver are both looked up inside the try, so a ResourceException
            // from either lookup reaches the same catch as one from the create call.
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.REST_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.CREATE);
            // RESTResourceData wraps the raw input; a null input is passed on as is.
            RESTResourceData restResourceData = new RESTResourceData(resourceInfoIData);
            ResourceOperationHandler.createResource(resolver, restResourceData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error",
                    ResourceUtil.createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Lists REST resources into "resourceInfo", the same key listConnectionResources writes.
     */
    public void listResources(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.REST_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.LIST);
            List<ResourceData> restResourceDataList = ResourceOperationHandler
                    .listResources(resolver, ResourceType.REST_RESOURCE);
            // Stays null on a null or empty result.
            IData[] resourceInfosIData = null;
            if (restResourceDataList != null && !restResourceDataList.isEmpty()) {
                // Filled one slot per entry in list order; the final index equals the list size.
                resourceInfosIData = new IData[restResourceDataList.size()];
                int index = 0;
                Iterator<ResourceData> iterator = restResourceDataList.iterator();
                while (iterator.hasNext()) {
                    ResourceData resourceData = iterator.next();
                    resourceInfosIData[index++] = resourceData.getIData();
                }
            }
            ValuesEmulator.put(pipeline, "resourceInfo",
                    resourceInfosIData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }

    /**
     * Deletes one REST resource chosen by the DELETE resolver.
     */
    public void removeResource(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.REST_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                        Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }

    /**
     * Fetches one REST resource document into "resourceInfo".
     */
    public void retrieveResource(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.REST_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.RETRIEVE);
            ResourceData restResourceData = ResourceOperationHandler.retrieveResource(resolver);
            ValuesEmulator.put(pipeline, "resourceInfo",
                    restResourceData.getIData());
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }

    /**
     * Updates a REST resource. Unlike updateConnectionResource, the input is read before the
     * resolver is obtained, which does not change the outcome since both steps finish before the
     * update call.
     */
    public void updateResource(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            IData resourceInfoIData = (IData)ValuesEmulator.get(pipeline, 
                    "resourceInfo");
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.REST_RESOURCE);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.UPDATE);
            RESTResourceData restResourceData = new RESTResourceData(resourceInfoIData);
            ResourceOperationHandler.updateResource(resolver, restResourceData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ValidationException valExp) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error",
                    ResourceUtil.createValidationErrorDocument(valExp));
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Creates a SOAP operation. SOAPOperationData is built from "operationInfo" alone, without the
     * provider name and connector id that the connection variant passes. Only ResourceException is
     * handled here.
     */
    public void createOperation(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            IData operationInfoIData = (IData)ValuesEmulator
                    .get(pipeline, "operationInfo");
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.SOAP_OPERATION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.CREATE);
            SOAPOperationData soapOperationData = new SOAPOperationData(operationInfoIData);
            ResourceOperationHandler.createResource(resolver, soapOperationData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }

    /**
     * Updates a SOAP operation from "operationInfo". Like createOperation, it has no validation
     * branch, so every handled failure uses the generic error document.
     */
    public void updateOperation(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            IData operationInfoIData = (IData)ValuesEmulator
                    .get(pipeline, "operationInfo");
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.SOAP_OPERATION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.UPDATE);
            SOAPOperationData operationData = new SOAPOperationData(operationInfoIData);
            ResourceOperationHandler.updateResource(resolver, operationData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }

    /**
     * Fetches one SOAP operation document into "operationInfo".
     */
    public void retrieveOperation(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.SOAP_OPERATION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.RETRIEVE);
            ResourceData soapOperationData = ResourceOperationHandler.retrieveResource(resolver);
            ValuesEmulator.put(pipeline, "operationInfo",
                    soapOperationData.getIData());
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }

    /**
     * Deletes one SOAP operation chosen by the DELETE resolver for SOAP_OPERATION.
     */
    public void removeOperation(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.SOAP_OPERATION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.DELETE);
            ResourceOperationHandler.deleteResource(resolver);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }

    /**
     * Lists SOAP operations into "operationInfo", as an array or as null when none are found.
     */
    public void listOperations(IData pipeline) {
        try {
            ResourceContext context = ResourceContext.create(pipeline);
            ResolverFactory resolverFactory = ResolverFactoryProvider
                    .getResolverFactory(ResourceType.SOAP_OPERATION);
            ResourceResolver resolver = resolverFactory.getResolver(context,
                    OperationsType.LIST);
            List<ResourceData> soapOperationDataList = ResourceOperationHandler
                    .listResources(resolver, ResourceType.SOAP_OPERATION);
            // Left null unless the handler returns at least one entry.
            IData[] operationInfosIData = null;
            if (soapOperationDataList != null && !soapOperationDataList.isEmpty()) {
               // Sized to the list; with three operations, index ends at 3 after filling slots 0
               // to 2.
               operationInfosIData = new IData[soapOperationDataList.size()];
               int index = 0;
               Iterator<ResourceData> iterator = soapOperationDataList.iterator();
               while (iterator.hasNext()) {
                   ResourceData resourceData = iterator.next();
                   operationInfosIData[index++] = resourceData.getIData();
               }
            }
            ValuesEmulator.put(pipeline, "operationInfo",
                    operationInfosIData);
            ValuesEmulator.put(pipeline, "success",
                    Boolean.TRUE.toString());
        } catch (ResourceException reEx) {
            ValuesEmulator.put(pipeline, "success",
                    Boolean.FALSE.toString());
            ValuesEmulator.put(pipeline, "error", 
                    ResourceUtil.createErrorDocument(reEx));
        }
    }
    
    /**
     * Copies a connector by handing the pipeline to Utils.copyConnector. It declares no checked
     * exception, so only unchecked ones can leave this method.
     */
    public void copyConnector( IData pipeline ) {
        Utils.copyConnector( pipeline );
    }
}
