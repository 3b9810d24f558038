/*
 * Validates one loaded connector model and records the outcome on its inspection result. Errors
 * mark problems that block import, and warnings mark problems the user can accept. It also records
 * the set of namespaces its services' documents live in. Header fields are checked first, then
 * every service's document model, and the three collections replace whatever the result held
 * before.
 */
package com.zallador.cloudstreams.ctk.admin.api.impl.importimpl;

import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.CloudStreamsConnectorType;
import com.zallador.cloudstreams.metadata.handler.model.ServiceType;

import java.util.HashSet;
import java.util.Set;

public class ConnectorTypeInspector extends Inspector {

    public void inspect(ConnectorInspectResult connectorInspectResult, String providerName) {
        Set<ErrorInfo> errors = new HashSet<ErrorInfo>();
        Set<ErrorInfo> warnings = new HashSet<ErrorInfo>();
        Set<String> namespaces = new HashSet<String>();

        CloudStreamsConnectorType connectorType = connectorInspectResult.getConnectorModel();

        // Connectors that failed to load have no model, so they keep the load error set by
        // ConnectorLoader and get no namespaces.
        if (connectorType == null) {
            return;
        }

        String id = connectorType.getId();
        String name = connectorType.getName();
        String displayName = connectorType.getDisplayName();

        // Only the first failing header field is reported, in the order id, name, displayName. A
        // missing display name is only a warning because getDisplayName falls back to the name.
        if (nullAndEmptyCheck(id)) {
            String msg = ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0240", new Object[] {"id", name})
                    .getMessage();
            ErrorInfo error = new ErrorInfo(msg);
            errors.add(error);
        } else if (nullAndEmptyCheck(name)) {
            String msg = ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0240", new Object[] {"name", id})
                    .getMessage();
            ErrorInfo error = new ErrorInfo(msg);
            errors.add(error);
        } else if (nullAndEmptyCheck(displayName)) {
            String msg = ICloudStreamsLogger.CTK_LOG_RES
                    .newMessage("0550.0240", new Object[] {"displayName", id})
                    .getMessage();
            ErrorInfo error = new ErrorInfo(msg);
            warnings.add(error);
        }

        // Each service goes down one chain of rules, and only the first rule it breaks is
        // recorded.
        for (ServiceType service : connectorType.getServices()) {
            if (nullAndEmptyCheck(service.getName())) {
                String msg = ICloudStreamsLogger.CTK_LOG_RES
                        .newMessage("0550.0251", new Object[] {"serviceName", id})
                        .getMessage();
                ErrorInfo error = new ErrorInfo(msg);
                errors.add(error);
            } else {
                if (service.getDocumentModel() == null) {
                    String msg = ICloudStreamsLogger.CTK_LOG_RES
                            .newMessage("0550.0255", new Object[] {connectorInspectResult.getName()})
                            .getMessage();
                    ErrorInfo error = new ErrorInfo(msg);
                    errors.add(error);
                } else {
                    // SOAP connectors need inline document models, while other types skip this
                    // rule. A document model from another package is then rejected unless its
                    // package is "." or no provider name was given.
                    if (connectorInspectResult.getType().equals("SOAP")
                            && !service.getDocumentModel().isUseInlineModel()) {
                        String msg = ICloudStreamsLogger.CTK_LOG_RES
                                .newMessage("0550.0253",
                                        new Object[] {connectorInspectResult.getId(), service.getName()})
                                .getMessage();
                        ErrorInfo error = new ErrorInfo(msg);
                        errors.add(error);
                    } else if (providerName != null && service.getDocumentModel().getPackageName() != null
                            && !service.getDocumentModel().getPackageName().equals(providerName)
                            && !service.getDocumentModel().getPackageName().equals(".")) {
                        String msg = ICloudStreamsLogger.CTK_LOG_RES
                                .newMessage("0550.0241",
                                        new Object[] {service.getDocumentModel().getPackageName(), providerName})
                                .getMessage();
                        ErrorInfo error = new ErrorInfo(msg);
                        errors.add(error);
                    } else {

                        // A trailing ".doctypes" is dropped, so "a.b.doctypes" is recorded as
                        // "a.b"; the prefix check below still uses the full name.
                        String ns = service.getDocumentModel().getNsName();
                        if (ns != null) {
                            if (ns.endsWith(".doctypes")) {
                                ns = ns.substring(0, ns.lastIndexOf(".doctypes"));
                            }

                            namespaces.add(ns);

                            // A document whose namespace does not start with the connector id gets
                            // a warning tagged with the refactor action rather than an error.
                            if (service.getDocumentModel().getNsName() != null && id != null
                                    && !service.getDocumentModel().getNsName().startsWith(id)) {
                                String msg = ICloudStreamsLogger.CTK_LOG_RES
                                        .newMessage("0550.0242", new Object[] {service.getName()})
                                        .getMessage();
                                ErrorInfo error = new ErrorInfo(msg);
                                error.setAction("refactor");
                                warnings.add(error);
                            }
                        } else {
                            // A document model with no namespace leaves nothing to record for the
                            // connector, so it is an error.
                            String msg = ICloudStreamsLogger.CTK_LOG_RES
                                    .newMessage("0550.0254", new Object[] {connectorInspectResult.getName()})
                                    .getMessage();
                            ErrorInfo error = new ErrorInfo(msg);
                            errors.add(error);
                        }
                    }
                }
            }
        }
        // Overwrites any collections set earlier on this result.
        connectorInspectResult.setError(errors);
        connectorInspectResult.setWarnings(warnings);
        connectorInspectResult.setNamespaces(namespaces);
    }
}
