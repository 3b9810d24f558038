/*
 * Holds what is known about one connector in a package under import. That is either the read-only
 * model loaded from its descriptor or, when loading failed, only an id. It also holds the errors,
 * warnings and namespaces that inspection finds. getIdata turns it into the IData sent back to the
 * caller.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.HashSet;
import java.util.Set;

public class ConnectorInspectResult {

    private String type;
    private String id;
    /**
     * Null when the connector could not be loaded; getName and getDisplayName read it directly, so
     * they must not be called then.
     */
    private CloudStreamsConnectorType readOnlyModel;
    Set<ErrorInfo> warnings;
    Set<ErrorInfo> errors;
    Set<String> namespaces;

    public Set<String> getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(Set<String> namespaces) {
        this.namespaces = namespaces;
    }

    public String getName() {
        return readOnlyModel.getName();
    }

    /**
     * Falls back to the name when the model has no display name.
     */
    public String getDisplayName() {
        if (readOnlyModel.getDisplayName() == null) {
            return readOnlyModel.getName();
        }
        return readOnlyModel.getDisplayName();
    }

    /**
     * The model's id wins; the plain id field is only the fallback set for connectors that failed
     * to load.
     */
    public String getId() {
        if (readOnlyModel != null) {
            return readOnlyModel.getId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<ErrorInfo> getWarnings() {
        return warnings;
    }

    public void setWarnings(Set<ErrorInfo> warnings) {
        this.warnings = warnings;
    }

    public Set<ErrorInfo> getError() {
        return errors;
    }

    public void setError(Set<ErrorInfo> error) {
        this.errors = error;
    }

    /**
     * Creates the error set on first use, so a load failure can be recorded before inspection sets
     * any errors.
     */
    public void addError(ErrorInfo error) {
        if (errors == null) {
            errors = new HashSet<ErrorInfo>();
        }
        errors.add(error);
    }

    /**
     * A loaded connector reports id, name, displayName and type, while an unloaded one reports
     * only its id. The details record is always present, but its errors and warnings arrays appear
     * only when non-empty.
     */
    public IData getIdata() {
        IData connector = IDataFactory.create();
        if (readOnlyModel != null) {
            ValuesEmulator.put(connector, "id", getId());
            ValuesEmulator.put(connector, "name", getName());
            ValuesEmulator.put(connector, "displayName", getDisplayName());
            ValuesEmulator.put(connector, "type", type);
        } else {
            ValuesEmulator.put(connector, "id", id);
        }

        IData details = IDataFactory.create();

        if (errors != null && !errors.isEmpty()) {
            IData[] errorArray = getErrorInfo(errors);
            ValuesEmulator.put(details, "errors", errorArray);
        }
        if (warnings != null && !warnings.isEmpty()) {
            IData[] warningsArray = getErrorInfo(warnings);
            ValuesEmulator.put(details, "warnings", warningsArray);
        }
        ValuesEmulator.put(connector, "details", details);

        return connector;
    }

    /**
     * Array order follows the set's iteration order.
     */
    private IData[] getErrorInfo(Set<ErrorInfo> errors) {
        IData[] errorArray = new IData[errors.size()];
        int index = 0;
        for (ErrorInfo info : errors) {
            errorArray[index] = info.getIdata();
            index++;
        }
        return errorArray;
    }

    public void setConnectorModel(CloudStreamsConnectorType readOnlyModel) {
        this.readOnlyModel = readOnlyModel;
    }

    public CloudStreamsConnectorType getConnectorModel() {
        return readOnlyModel;
    }
}
