/*
 * Registers the template for interaction "create" of "LeadService", names the connector service in
 * a callback model, fetches the wrapper flow service and fills its steps and mappings. The
 * wrapper's full name is then put into the pipeline under "wrapper".
 */
package crmext;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.zallador.cloudstreams.ext.ConnectorExtensionInteraction;
import com.zallador.cloudstreams.ext.ConnectorExtensionMetadata;
import com.zallador.cloudstreams.ext.ConnectorExtensionUtils;
import com.zallador.cloudstreams.ext.model.rest.MetadataCallbackModel;
import java.util.List;

/** crmext.wrappers:makeLeadWrapper: the wrapper of crmconn.services:createLead, made from the template crmext.templates:leadTemplate. */
public class LeadWrapper {
    public static IData make(IData pipeline) throws Exception {
        ConnectorExtensionMetadata ext = new ConnectorExtensionMetadata();
        ext.setExtInteractions("LeadService", List.of(new ConnectorExtensionInteraction("create", NSName.create("crmext.templates:leadTemplate"))));
        MetadataCallbackModel model = new MetadataCallbackModel();
        model.setCloudConnectorServiceName("crmconn.services:createLead");
        model.setServiceName("LeadService");
        // The service and interaction names are the same pair registered with the template in the
        // extension metadata above.
        model.setInteractionName("create");
        FlowSvcImpl wrapper = ConnectorExtensionUtils.getWrapperService(model, ext);
        // Runs after getWrapperService because it updates the wrapper that call returned.
        ConnectorExtensionUtils.updateServiceStepsAndMappings(model, wrapper, ext);
        ValuesEmulator.put(pipeline, "wrapper", wrapper.getNSName().getFullName());
        return pipeline;
    }
}
