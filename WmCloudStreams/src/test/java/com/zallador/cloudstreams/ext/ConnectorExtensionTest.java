/*
 * Builds wrapper flow services around a connector service from an extension's template and checks
 * them in the host namespace. start registers three flow services in WmCloudStreams: the connector
 * service, which copies the request body's name to its result, and two templates that invoke a
 * placeholder step named $REPLACE$, one with an input copy and one without. The shared extension
 * maps the create interaction of LeadService to the first template. Each wrapper test makes a
 * model through model, asks ConnectorExtensionUtils for the wrapper, rewrites its steps, then
 * calls unlock and cleanup in that order. The last two tests cover building a business-object
 * record and setting a model's data twice.
 */
package com.zallador.cloudstreams.ext;

import static com.zallador.cloudstreams.CoreStart.map;
import static com.zallador.cloudstreams.CoreStart.restart;
import static org.junit.Assert.*;

import com.zallador.cloudstreams.ext.model.rest.MetadataCallbackModel;
import com.zallador.cloudstreams.ext.model.soap.BusinessObject;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapper flow services around connector services, built from an extension's template through the host namespace. */
public class ConnectorExtensionTest {
    /**
     * The wrapper's path is built from this name, crmconn.services.createLead:createLead, so
     * cleanup removes that folder and must leave this service in place.
     */
    private static final String CONNECTOR_SERVICE = "crmconn.services:createLead";
    private static final String TEMPLATE = "crmext.templates:leadTemplate";
    /**
     * Shared by the tests; only the create interaction of LeadService has a template, so any other
     * operation gets no wrapper.
     */
    private static ConnectorExtensionMetadata extension;

    @BeforeClass public static void start() {
        Server.start(Server.findPackageHome());
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage("WmCloudStreams");
        // Registered in memory only; the first test saves it to the package store before
        // restarting, and stop deletes that saved description again.
        new FlowSvcImpl(pkg, NSName.create(CONNECTOR_SERVICE), connector()).register();
        new FlowSvcImpl(pkg, NSName.create(TEMPLATE), template(true)).register();
        new FlowSvcImpl(pkg, NSName.create(TEMPLATE + "NoInput"), template(false)).register();
        extension = new ConnectorExtensionMetadata();
        extension.setExtInteractions("LeadService", Arrays.asList(new ConnectorExtensionInteraction("create", NSName.create(TEMPLATE))));
    }

    @AfterClass public static void stop() {
        // Removes the connector service the first test saved, so the package home does not keep it
        // for the next run.
        PackageManager.getPackage("WmCloudStreams").getStore().deleteDescription(NSName.create(CONNECTOR_SERVICE));
        Server.stop();
    }

    /** The connector service: answers the name of its request body as its result (one step whose input map does the work). */
    private static FlowRoot connector() {
        FlowInvoke call = new FlowInvoke(Values.use(map("service", "wm.server.nsimpl:unlockNodes").getIData()));
        FlowMap in = new FlowMap(new Values());
        // The paths are pipeline paths: the body's name becomes createLeadOutput/result, which the
        // wrapper's output map later reads.
        in.addNode(new FlowMapCopy(Values.use(map("from", "/createLeadInput/body/name", "to", "/createLeadOutput/result").getIData())));
        call.setInputMap(in);
        FlowRoot root = new FlowRoot(new Values());
        root.addNode(call);
        return root;
    }

    /** The extension's template: one step that invokes the placeholder $REPLACE$ with its input and output mappings. */
    private static FlowRoot template(boolean inputCopy) {
        // The input copy targets placeholderInput/body and the output copy reads
        // placeholderOutput/result, the paths the wrapper rewrites to the connector's own input
        // and output.
        FlowInvoke call = new FlowInvoke(Values.use(map("name", "$REPLACE$", "service", "crmext.templates:placeholder").getIData()));
        FlowMap in = new FlowMap(new Values());
        // Without the copy the input map is empty; this is the case the NoInput template covers.
        if (inputCopy) in.addNode(new FlowMapCopy(Values.use(map("from", "/lead", "to", "/placeholderInput/body").getIData())));
        call.setInputMap(in);
        FlowMap out = new FlowMap(new Values());
        out.addNode(new FlowMapCopy(Values.use(map("from", "/placeholderOutput/result", "to", "/leadId").getIData())));
        call.setOutputMap(out);
        FlowRoot root = new FlowRoot(new Values());
        root.addNode(call);
        return root;
    }

    /**
     * The connector service and service name are fixed; only the operation varies, and only create
     * matches the extension.
     */
    private static MetadataCallbackModel model(String operation) {
        MetadataCallbackModel m = new MetadataCallbackModel();
        m.setCloudConnectorServiceName(CONNECTOR_SERVICE);
        m.setServiceName("LeadService");
        m.setInteractionName(operation);
        return m;
    }

    @Test public void wrapperServiceIsCopiedFromTheTemplateAndPointedAtTheConnectorService() throws Exception {
        MetadataCallbackModel model = model("create");
        // An inline connection field $connection of type record is given, and the wrapper's input
        // signature must get a field with that name.
        model.setInlineConnection(map("field_name", "$connection", "field_type", "record", "field_dim", "0").getIData());
        FlowSvcImpl wrapper = ConnectorExtensionUtils.getWrapperService(model, extension);
        // The connector's full name becomes a folder with the service name as the last part:
        // crmconn.services:createLead gives crmconn.services.createLead:createLead.
        assertEquals("crmconn.services.createLead:createLead", wrapper.getNSName().getFullName());
        assertEquals("WmCloudStreams", wrapper.getPackageName());
        assertNotNull(wrapper.getSignature().getInput().getFieldByName("$connection"));

        ConnectorExtensionUtils.updateServiceStepsAndMappings(model, wrapper, extension);
        // The step is read from the namespace, not from the returned object, so the checks see
        // what updateServiceStepsAndMappings stored.
        FlowInvoke call = (FlowInvoke) ((FlowSvcImpl) Namespace.current().getNode(wrapper.getNSName())).getFlowRoot().getNodes()[0];
        assertEquals(CONNECTOR_SERVICE, call.getService().getFullName());
        // The placeholder name $REPLACE$ is cleared once the step points at the connector service.
        assertNull(call.getName());
        // The template's /placeholderInput/body is now /createLeadInput/body, and
        // /placeholderOutput/result is now /createLeadOutput/result.
        assertEquals("/createLeadInput/body", call.getInputMap().getCopyMaps()[0].getMapTo());
        assertEquals("/createLeadOutput/result", call.getOutputMap().getCopyMaps()[0].getMapFrom());
        assertEquals(3, call.getOutputMap().getNodes().length);   // the copy and the two drops

        // with the connector service kept in the package's ns folder, the wrapper beside it runs after a restart
        PackageManager.getPackage("WmCloudStreams").getStore().saveNode(Namespace.current().getNode(NSName.create(CONNECTOR_SERVICE)));
        // restart returns one output per service called; the name Ada goes into the body, comes
        // back as result and lands in leadId.
        IData out = restart(Server.findPackageHome(), wrapper.getNSName().getFullName(), map("lead", map("name", "Ada").getIData()).getIData())[0];
        assertEquals("Ada", ValuesEmulator.getString(out, "leadId"));
        // The connector's input document is not left in the wrapper's output.
        assertNull(ValuesEmulator.get(out, "createLeadInput"));

        // the template keeps its placeholder, so the wrapper can be made again (the old one is replaced)
        FlowElement templateStep = ((FlowSvcImpl) Namespace.current().getNode(TEMPLATE)).getFlowRoot().getNodes()[0];
        assertEquals("$REPLACE$", templateStep.getName());
        // Made a second time from the same template: its step is still named $REPLACE$, so
        // rewriting the first wrapper did not change the template.
        FlowSvcImpl again = ConnectorExtensionUtils.getWrapperService(model("create"), extension);
        assertEquals("$REPLACE$", again.getFlowRoot().getNodes()[0].getName());

        // unlock comes before cleanup, which deletes the wrapper and its folder.
        ConnectorExtensionUtils.unlock(model);
        ConnectorExtensionUtils.cleanup(model);
        assertFalse(Namespace.current().nodeExists(NSName.create("crmconn.services.createLead")));
        assertFalse(Namespace.current().nodeExists(wrapper.getNSName()));
        // The connector service shares the path crmconn.services but is not inside the deleted
        // folder, so it stays.
        assertTrue(Namespace.current().nodeExists(NSName.create(CONNECTOR_SERVICE)));
        // the wrapper's folder is gone after a restart; the connector service of the same path still answers
        IData[] after = restart(Server.findPackageHome(), "wm.server.ns:nodeExists", map("service", "crmconn.services.createLead").getIData(),
                CONNECTOR_SERVICE, map("createLeadInput", map("body", map("name", "Bob").getIData()).getIData()).getIData());
        // after[0] is the answer of nodeExists for the removed folder, status false; after[1] is
        // the connector service's output with Bob as result.
        assertEquals("false", ValuesEmulator.getString(after[0], "status"));
        assertEquals("Bob", ValuesEmulator.getString((IData) ValuesEmulator.get(after[1], "createLeadOutput"), "result"));
    }

    @Test public void noWrapperWithoutATemplateForTheOperation() throws Exception {
        // delete has no interaction in the extension, and a null extension has none at all; both
        // give null rather than an error.
        assertNull(ConnectorExtensionUtils.getWrapperService(model("delete"), extension));
        assertNull(ConnectorExtensionUtils.getWrapperService(model("create"), null));
        MetadataCallbackModel unknown = model("create");
        unknown.setCloudConnectorServiceName("crmconn.services:missing");
        try {
            // A missing connector service is an error instead, and the ServiceException message
            // names the operation.
            ConnectorExtensionUtils.getWrapperService(unknown, extension);
            fail("a wrapper for a missing connector service was made");
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("operation name : 'create'"));
        }
    }

    @Test public void businessObjectRecordFollowsRelationshipsAndSchemaTypes() throws Exception {
        BusinessObject bo = new BusinessObject();
        // Three fields: Name, required and typed by soapType; Addr, a list with a relationship
        // named addresses and a City child; Score, with a Java wrapper type.
        bo.setIData(map("boName", "Lead", "boDisplayName", "Lead", "businessParams", new IData[] {
                map("fieldName", "Name", "isRequired", "true", "soapType", "xsd:string").getIData(),
                map("fieldName", "Addr", "fieldDimension", "1", "relationship", map("name", "addresses"),
                        "recordList", new IData[] {map("fieldName", "City").getIData()}).getIData(),
                map("fieldName", "Score", "wrapperType", "java.lang.Integer").getIData()}).getIData());
        NSRecord record = ConnectorExtensionUtils.createBusinessObjectRecord(bo, true);
        assertEquals("Lead", record.getName());
        NSField name = record.getFieldByName("Name");
        assertFalse(name.isOptional());
        // The related record is named after its relationship, addresses, not after the field Addr,
        // and keeps the dimension 1.
        NSRecord addresses = (NSRecord) record.getFieldByName("addresses");
        assertEquals(1, addresses.getDimensions());
        assertNotNull(addresses.getFieldByName("City"));
        assertEquals(NSField.FIELD_OBJECT, record.getFieldByName("Score").getType());
        // With false, Score's wrapper type is ignored and the field is a plain string.
        assertEquals(NSField.FIELD_STRING, ConnectorExtensionUtils.createBusinessObjectRecord(bo, false).getFieldByName("Score").getType());
    }

    @Test public void templateStepWithoutInputCopiesIsPointedAtTheConnectorService() throws Exception {
        ConnectorExtensionMetadata ext = new ConnectorExtensionMetadata();
        // The extension points create at the template without input copies, so the rewrite has no
        // input mapping to change and must still repoint the step.
        ext.setExtInteractions("LeadService", Arrays.asList(new ConnectorExtensionInteraction("create", NSName.create(TEMPLATE + "NoInput"))));
        MetadataCallbackModel model = model("create");
        FlowSvcImpl wrapper = ConnectorExtensionUtils.getWrapperService(model, ext);
        ConnectorExtensionUtils.updateServiceStepsAndMappings(model, wrapper, ext);
        FlowInvoke call = (FlowInvoke) ((FlowSvcImpl) Namespace.current().getNode(wrapper.getNSName())).getFlowRoot().getNodes()[0];
        assertEquals(CONNECTOR_SERVICE, call.getService().getFullName());
        ConnectorExtensionUtils.unlock(model);
        ConnectorExtensionUtils.cleanup(model);
    }

    @Test public void modelKeepsItsBusinessObjectWhenSetAgainWithoutOne() throws Exception {
        Object[] fields = {"cloudConnectorServiceName", CONNECTOR_SERVICE, "serviceName", "LeadService", "interactionName", "create", "virtualServiceName", "leads",
                "metadata", map("name", "create", "method", "POST", "response", new IData[0])};
        IDataMap withBo = map(fields);
        withBo.put("businessObject", map("boName", "Lead", "boDisplayName", "Lead", "businessParams", new IData[] {map("fieldName", "Name").getIData()}));
        MetadataCallbackModel model = new MetadataCallbackModel();
        model.setIData(withBo.getIData());
        // The second setIData carries no businessObject and must not clear the one set by the
        // first, so getBusinessObject still answers Lead.
        model.setIData(map(fields).getIData());
        assertEquals("Lead", model.getBusinessObject().getBoName());
    }
}
