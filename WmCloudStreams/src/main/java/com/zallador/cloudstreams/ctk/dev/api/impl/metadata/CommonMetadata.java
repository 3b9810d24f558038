/*
 * Answers metadata requests by writing results into a webMethods IData pipeline. The dispatch
 * method picks one of three builders by metadata type: the API version listing, the system
 * parameters for a connector type, or the default configuration properties grouped by connector,
 * service and interaction. The last two read a "connectorType" string from the same pipeline, so
 * the caller must put it there first. Each builder turns model objects into IData records keyed by
 * fixed field names and stores the resulting array or document back under a fixed pipeline key.
 */
package com.zallador.cloudstreams.ctk.dev.api.impl.metadata;

import com.zallador.cloudstreams.client.common.ParameterProvider;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.common.SOAPServiceNodeModel;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.ctk.dev.api.VERSION;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.config.ConfigProperty;
import com.zallador.cloudstreams.metadata.handler.config.ConfigurationManager;
import com.zallador.cloudstreams.ns.ServiceRuntimeInfo;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * MetadataManager implementation for common usage.
 *
 */
public class CommonMetadata extends MetadataManager {

    @Override
    public void getMetadata(final MetadataType metadataType, final IData pipeline)
            throws ServiceException {

        // Metadata types other than these three fall through without writing anything to the
        // pipeline.
        switch (metadataType) {
            case API_VERSION:
                apiVersions(pipeline);
                break;
            case SYSTEM_PARAM:
                systemParameters(pipeline);
                break;
            case SYSTEM_PROPERTIES:
                systemProperties(pipeline);
                break;
        }
    }

    /**
     * Builds one record per VERSION constant, in declaration order, and stores the array under
     * "apiVersion". The level of VERSION.LATEST goes under "latestApiLevel".
     */
    public void apiVersions(final IData pipeline) throws ServiceException {

        IDataCursor masterCursor = pipeline.getCursor();
        IDataCursor versionCursor = null;
        List<IData> versionsData = new ArrayList<IData>();
        VERSION[] apiVersionVals = VERSION.values();

        for (VERSION version : apiVersionVals) {
            IData versionData = IDataFactory.create();
            versionCursor = versionData.getCursor();

            IDataUtil.put(versionCursor, "displayName", version.toString());
            IDataUtil.put(versionCursor, "apiLevel", version.getLevel());
            IDataUtil.put(versionCursor, "majorVersion", version.getMajorVersion());
            IDataUtil.put(versionCursor, "minorVersion", version.getMinorVersion());
            IDataUtil.put(versionCursor, "subMinorVersion", version.getSubMinorVersion());
            versionsData.add(versionData);
        }

        IDataUtil.put(masterCursor, "latestApiLevel", VERSION.LATEST.getLevel());
        IDataUtil.put(masterCursor, "apiVersion", versionsData.toArray(new IData[0]));

        versionCursor.destroy();
        masterCursor.destroy();
    }

    /**
     * Lists the system parameters available to a connector type as records with name, displayName,
     * type and dataType, stored under "systemParameters".
     */
    public void systemParameters(final IData pipeline) throws ServiceException {

        IDataCursor cursor = pipeline.getCursor();
        IDataCursor paramCursor = null;

        String connectorType = IDataUtil.getString(cursor, "connectorType");
        List<IData> paramDataList = new ArrayList<IData>();

        ServiceNodeModel serviceNodeModel;
        // Matching ignores case, so "rest" and "Rest" both select the REST model. Any other value,
        // including null, raises a ServiceException built from a logged message that takes the
        // type as its argument.
        if ("REST".equalsIgnoreCase(connectorType)) {
            serviceNodeModel = new RESTServiceNodeModel();
        } else if ("SOAP".equalsIgnoreCase(connectorType)) {
            serviceNodeModel = new SOAPServiceNodeModel();
        } else {
            throw new ServiceException(ICloudStreamsLogger.CTK_LOG_RES.newMessage("0550.0102",
                    new Object[]{connectorType}).getMessage());
        }

        ServiceRuntimeInfo runtimeInfo = new ServiceRuntimeInfo();

        // A HashSet merges the parameters of the node model with those of the runtime info, so a
        // parameter equal to one already present appears only once. The output follows the set's
        // iteration order, which is not fixed.
        HashSet<ParameterProvider.SystemParameter> sysParams = new HashSet<ParameterProvider.SystemParameter>();
        sysParams.addAll(serviceNodeModel.getSystemParameters());
        sysParams.addAll(runtimeInfo.getSystemParameters());

        for (ParameterProvider.SystemParameter sysParam : sysParams) {
            IData paramData = IDataFactory.create();
            paramCursor = paramData.getCursor();

            IDataUtil.put(paramCursor, "name", sysParam.getName());
            IDataUtil.put(paramCursor, "displayName", sysParam.getDisplayName());
            IDataUtil.put(paramCursor, "type", sysParam.getType());
            IDataUtil.put(paramCursor, "dataType", sysParam.getDataType());
            paramDataList.add(paramData);
        }

        IDataUtil.put(cursor, "systemParameters", paramDataList.toArray(new IData[0]));

        paramCursor.destroy();
        cursor.destroy();
    }

    /**
     * Stores under "systemProperties" one document holding "connector", "service" and
     * "interaction" entries. Each entry has a "properties" array built from the default
     * configuration for the connector type.
     */
    public void systemProperties(final IData pipeline) throws ServiceException {

        IDataCursor cursor = pipeline.getCursor();

        String connectorType = IDataUtil.getString(cursor, "connectorType");

        IData propIData = IDataFactory.create();
        IData connectorProp = IDataFactory.create();
        IData serviceProp = IDataFactory.create();
        IData interactionProp = IDataFactory.create();

        try {
            // A type that is neither REST nor SOAP raises no exception. The three entries are
            // still added, but none of them holds a "properties" key.
            if ("REST".equalsIgnoreCase(connectorType)) {
                ValuesEmulator.put(connectorProp, "properties",
                        this.getPropertiesData(ConfigurationManager.getDefaultRESTConnectorConfig().getProperties()).toArray(
                                new IData[0]));
                ValuesEmulator.put(serviceProp, "properties",
                        this.getPropertiesData(ConfigurationManager.getDefaultRESTServiceConfig().getProperties()).toArray(
                                new IData[0]));
                ValuesEmulator.put(interactionProp, "properties",
                        this.getPropertiesData(ConfigurationManager.getDefaultRESTInteractionConfig().getProperties()).toArray(
                                new IData[0]));
            } else if ("SOAP".equalsIgnoreCase(connectorType)) {
                ValuesEmulator.put(connectorProp, "properties",
                        this.getPropertiesData(ConfigurationManager.getDefaultSOAPConnectorConfig().getProperties()).toArray(
                                new IData[0]));
                ValuesEmulator.put(serviceProp, "properties",
                        this.getPropertiesData(ConfigurationManager.getDefaultSOAPServiceConfig().getProperties()).toArray(
                                new IData[0]));
                ValuesEmulator.put(interactionProp, "properties",
                        this.getPropertiesData(ConfigurationManager.getDefaultSOAPInteractionConfig().getProperties()).toArray(
                                new IData[0]));
            }

            ValuesEmulator.put(propIData, "connector", connectorProp);
            ValuesEmulator.put(propIData, "service", serviceProp);
            ValuesEmulator.put(propIData, "interaction", interactionProp);
        } catch (Exception e) {
            cursor.destroy();
            throw new ServiceException(e);
        }

        IDataUtil.put(cursor, "systemProperties", propIData);
        cursor.destroy();
    }

    /**
     * Converts configuration properties to records, and a null collection yields an empty list.
     * Each record maps the key to "name", the current value to "defaultValue" and the declared
     * field type to "dataType", along with allowedValues.
     */
    private List<IData> getPropertiesData(Collection<ConfigProperty> collection) {

        List<IData> propIDataList = new ArrayList<IData>();
        if (collection != null) {
            for (ConfigProperty prop : collection) {
                IData propIData = IDataFactory.create();
                IDataCursor cursor = propIData.getCursor();

                IDataUtil.put(cursor, "name", prop.getKey());
                IDataUtil.put(cursor, "allowedValues", prop.allowedValues());
                IDataUtil.put(cursor, "dataType", prop.getDeclaredFieldType());
                IDataUtil.put(cursor, "defaultValue", prop.getValue());

                propIDataList.add(propIData);
            }
        }
        return propIDataList;
    }
}
