/*
 * Turns a connector resource's service model into IData documents. getServicesInfo lists services,
 * and getServiceInteractions assembles one document holding global lookups, global mappings and
 * the interaction list under a root key chosen by the subclass. All data comes from the
 * ConnectorResourceType given at construction, and optional filters narrow the services,
 * relations, lookups and interactions. Interactions of type COMPLEX go through the subclass hook
 * populateComplexDefinition. Separately, populateAbstractDefinition walks a registered document
 * type recursively and records, as slash-separated paths, each field that references an abstract
 * object type.
 */
package com.zallador.cloudstreams.metadata.handler;

import com.zallador.cloudstreams.metadata.MetadataHandlerException;
import com.zallador.cloudstreams.metadata.handler.model.AbstractObjectType;
import com.zallador.cloudstreams.metadata.handler.model.InteractionType;
import com.zallador.cloudstreams.metadata.handler.model.LookupType;
import com.zallador.cloudstreams.metadata.model.CloudstreamsInteraction;
import com.zallador.cloudstreams.metadata.model.CloudstreamsRelation;
import com.zallador.cloudstreams.metadata.model.CloudstreamsService;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractMetadataModelExporter implements MetadataModelExporter {

    protected ConnectorResourceType connectorType;

    public AbstractMetadataModelExporter(ConnectorResourceType resourceType) {
        this.connectorType = resourceType;
    }

    /**
     * Given the reference name (of an abstract object, this method will find all fields in the record that have this type.
     * the path will have the xpath format
     *
     * @param documentType
     * @param direction
     */
    protected void populateAbstractDefinition(String documentType, ResourceContextInfo.Context direction, DocumentTypeInfo documentTypeInfo, List<IData> list) {
        // Null or empty document type names and a missing info leave the list untouched.
        if (documentType == null || documentType.isEmpty() || documentTypeInfo == null) {
            return;
        }

        // The name is resolved in the current namespace; a missing node or any node that is not an
        // NSRecord adds nothing.
        NSNode node = Namespace.current().getNode(documentType);

        if (node instanceof NSRecord) {
            NSRecord nsRecord = (NSRecord) node;
            for (AbstractObjectType objectType : documentTypeInfo.getAbstractObjectTypes()) {
                // Target names are qualified with the doctypes namespace and a colon, so namespace
                // "a.b" and object "Item" give "a.b:Item", which is compared with record reference
                // targets. A default value is qualified the same way.
                String objectTypeName = documentTypeInfo.getDoctypesNamespace() + ":" + objectType.getName();
                StringBuffer recordPath = new StringBuffer();
                String defaultValue = objectType.getDefaultValue();
                if (defaultValue != null) {
                    defaultValue = documentTypeInfo.getDoctypesNamespace() + ":" + defaultValue;
                } else if (objectType.isFixed()) {
                    objectType.setFixed(false);
                }

                // Each object type starts with a fresh set, so references visited for an earlier
                // type do not suppress matches for a later one.
                collectRecordPath(nsRecord, objectTypeName, direction, objectType.getType(), recordPath, list, defaultValue, objectType.isFixed(), new HashSet<>());

            }
        }
    }

    /**
     * Collect a list of absolute paths of the record that has the specified type. The type is the name of a document type that defines an abstract object.
     *
     * @param parent
     * @param referenceName : the object type name
     * @param direction     : context direction
     * @param objectType    : object type
     * @param prefix        : parent path
     * @param list          : list of IData holding (path, type)
     */
    private void collectRecordPath(NSRecord parent, String referenceName, ResourceContextInfo.Context direction, String objectType, StringBuffer prefix, List<IData> list, String defaultValue, boolean isFixed, Set<NSName> recordNameSet) {
        // Depth-first walk over the fields. Each field gets its own copy of the prefix, so sibling
        // names never leak into each other's paths.
        NSField[] fields = parent.getFields();

        if (fields != null && fields.length > 0) {

            for (int i = 0; i < fields.length; i++) {
                StringBuffer localPrefix = new StringBuffer(prefix);
                if (fields[i] instanceof NSRecordRef) {
                    NSRecordRef childRecord = (NSRecordRef) fields[i];
                    NSName childNsName = childRecord.getTargetName();
                    // Why? when the input record here has a document reference (childRecord)
                    // which is exactly the same as a document reference on the parent(record)
                    // then ignore it. that's assuming ref[refChild[ref]] only.
                    if (childNsName != null) {
                        // The set holds reference targets already on the current chain, so a
                        // document that refers back to itself or an ancestor is not followed again
                        // and the recursion ends.
                        if (recordNameSet.contains(childNsName)) {
                            continue;
                        }
                        recordNameSet.add(childNsName);
                    }

                    NSName targetName = childRecord.getTargetName();
                    String value = targetName.getValue();

                    // A match is recorded with the direction, object type, default and fixed flag.
                    // For example, prefix "order" and field "item" give the path "order/item".
                    if (value.equals(referenceName)) {
                        if (localPrefix.length() > 0) {
                            localPrefix.append("/");
                        }
                        localPrefix.append(childRecord.getName());

                        ResourceContextInfo definitionInfo = new ResourceContextInfo(localPrefix.toString(), referenceName, direction, objectType, defaultValue, isFixed);
                        list.add(definitionInfo.toIData());
                    }

                    // The walk continues into every referenced record, matched or not, so
                    // references nested deeper are found too.
                    if (localPrefix.length() > 0) {
                        localPrefix.append("/");
                    }
                    localPrefix.append(childRecord.getName());
                    // pass a copy of the set, to avoid losing previous references once returns from recursion.
                    collectRecordPath(childRecord.getNSRecord(), referenceName, direction, objectType, localPrefix, list, defaultValue, isFixed, new HashSet<>(recordNameSet));

                    // remove the current record name, when we comeback to thiscall from recursion, the record is available to
                    // be explored with other brothers
                    recordNameSet.remove(childNsName);
                } else if (fields[i] instanceof NSRecord) {
                    // Inline records extend the path but add nothing to the set; only reference
                    // targets are guarded against cycles.
                    if (localPrefix.length() > 0) {
                        localPrefix.append("/");
                    }
                    localPrefix.append(fields[i].getName());

                    collectRecordPath((NSRecord) fields[i], referenceName, direction, objectType, localPrefix, list, defaultValue, isFixed, new HashSet<>(recordNameSet));
                }
            }
        }

    }

    /**
     * Returns null when the service is unknown or has no global mappings; otherwise it converts
     * the filtered relations, which can give an empty array.
     */
    protected IData[] buildGlobalMappings(String serviceName, InteractionTypeFilter filter) throws MetadataHandlerException {
        CloudstreamsService serviceType = connectorType.getService(serviceName);
        if (serviceType == null || serviceType.getGlobalMappings() == null) {
            return null;
        }
        List<IData> mapTypeIDataList = new ArrayList<>();

        for (CloudstreamsRelation mapType : filter.filterRelations(serviceType.getGlobalMappings())) {
            IData mapTypeIData = mapType.toIData();

            mapTypeIDataList.add(mapTypeIData);
        }

        return mapTypeIDataList.toArray(new IData[0]);
    }

    protected IData[] buildGlobalLookups(String serviceName, InteractionTypeFilter filter) throws MetadataHandlerException {
        CloudstreamsService serviceType = connectorType.getService(serviceName);

        // Unlike mappings, lookups also give null when the filter leaves none.
        if (serviceType == null || serviceType.getGlobalLookups() == null) {
            return null;
        }

        Collection<LookupType> globalLookups = filter.filterLookups(serviceType.getGlobalLookups());
        if (globalLookups == null || globalLookups.size() <= 0) {
            return null;
        }

        List<IData> lookupTypeIDataList = new ArrayList<>();
        for (LookupType lookupType : globalLookups) {
            lookupTypeIDataList.add(lookupType.toIData());
        }

        return lookupTypeIDataList.toArray(new IData[0]);
    }

    @Override
    public IData getServiceInteractions(String serviceName) throws MetadataHandlerException {
        // Uses a default InteractionTypeFilter.
        return getServiceInteractions(serviceName, new InteractionTypeFilter());
    }

    @Override
    public IData getServiceInteractions(String serviceName, InteractionTypeFilter filter) throws MetadataHandlerException {
        // The "lookups" and "mappings" keys are present only when their builders return non-null;
        // the interaction root key is always set.
        IData document = IDataFactory.create();

        // add lookups
        IData[] lookups = buildGlobalLookups(serviceName, filter);
        if (lookups != null) {
            ValuesEmulator.put(document, "lookups", lookups);
        }
        // add mappings
        IData[] mappings = buildGlobalMappings(serviceName, filter);
        if (mappings != null) {
            ValuesEmulator.put(document, "mappings", mappings);
        }

        // add the rest of interaction definitions
        ValuesEmulator.put(document, getInteractionRootName(), buildInteractions(serviceName, filter));

        return document;
    }

    private IData[] buildInteractions(String serviceName, InteractionTypeFilter filter) throws MetadataHandlerException {
        // For an unknown service getInteractions returns an empty list, which yields an empty
        // array.
        Collection<CloudstreamsInteraction> interactions = connectorType.getInteractions(serviceName);

        List<IData> interactionsIDataList = new ArrayList<>(interactions.size());

        for (CloudstreamsInteraction interactionType : interactions) {
            // A null filter accepts every interaction.
            if (filter != null && !filter.accept(interactionType)) {
                continue;
            }
            IData iData = interactionType.toIData();

            // Only the exact string "COMPLEX" triggers the hook, and the cast requires the model
            // object to be an InteractionType.
            if ("COMPLEX".equals(interactionType.getType())) {
                populateComplexDefinition(serviceName, (InteractionType) interactionType, iData);
            }

            interactionsIDataList.add(iData);
        }
        return interactionsIDataList.toArray(new IData[0]);
    }

    @Override
    public IData[] getServicesInfo() throws MetadataHandlerException {
        // A null filter means every service is listed.
        return getServicesInfo(null);
    }

    @Override
    public IData[] getServicesInfo(ServiceTypeFilter filter) throws MetadataHandlerException {
        List<IData> servicesInfo = new ArrayList<>();

        for (CloudstreamsService service : connectorType.getServices()) {
            if (filter != null && !filter.accept(service)) {
                continue;
            }

            // no need of filter at this level, it has already been applied at
            // interactions level
            servicesInfo.add(service.toIData());
        }
        return servicesInfo.toArray(new IData[servicesInfo.size()]);
    }

    /**
     * Subclass-chosen key under which the interaction array is stored in the result document.
     */
    protected abstract String getInteractionRootName();

    /**
     * Subclass hook that adds extra content to the IData of a COMPLEX interaction after toIData
     * has filled it.
     */
    protected abstract void populateComplexDefinition(String serviceName, InteractionType interactionType, IData iData);
}
