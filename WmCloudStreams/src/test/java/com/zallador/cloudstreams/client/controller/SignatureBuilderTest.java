/*
 * Tests how a connector service's signature is built. A CloudStreamsServiceNode gets a model and
 * REST or SOAP interaction metadata. ServiceManager.update() writes the signature onto the node,
 * and build() extracts the record named after the node plus Input or Output. Document types
 * registered in the namespace at startup are referenced by name from the metadata. Further tests
 * check the SOAP action and header mappings, that a Record parameter leaves its document type
 * untouched, and that a null node is rejected.
 */
package com.zallador.cloudstreams.client.controller;

import static com.zallador.cloudstreams.CoreStart.map;
import static org.junit.Assert.*;

import com.zallador.cloudstreams.client.common.CustomHeader;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MappingsModel;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.SOAPInteractionMetadata;
import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.zallador.cloudstreams.client.ns.CloudStreamsServiceNode;
import com.wm.app.b2b.client.ns.ContextWrapper;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The signature builders: a connector service's input and output records from its interaction and the user's options. */
public class SignatureBuilderTest {

    /**
     * The documents are registered after the server starts because they go into
     * Namespace.current().
     */
    @BeforeClass public static void start() {
        Server.start(Server.findPackageHome());
        document("crmconn.docs:Lead", "Name", "Email");
        document("crmconn.docs:SessionHeader", "sessionId");
    }

    @AfterClass public static void stop() { Server.stop(); }

    /**
     * Creates a document type in the current namespace with the given fields, in order. Metadata
     * and parameters can then refer to it by name.
     */
    private static void document(String name, String... fields) {
        NSRecord doc = new NSRecord(Namespace.current());
        doc.setNSName(NSName.create(name));
        for (String f : fields) doc.addField(f, 1, 0);
        Namespace.current().putNode(doc);
    }

    /**
     * A CloudService node in the WmCloudStreams package whose subtype, REST or SOAP, selects the
     * kind of service.
     */
    private static CloudStreamsServiceNode node(String name, String subtype) {
        return new CloudStreamsServiceNode(Namespace.current(), PackageManager.getPackage("WmCloudStreams"),
                NSName.create(name), NSServiceType.create("CloudService", subtype), null);
    }

    private static List<String> names(NSField r) {
        List<String> out = new ArrayList<>();
        for (NSField f : ((NSRecord) r).getFields()) out.add(f.getName());
        return out;
    }

    private static NSRecord build(CloudStreamsServiceNode node, InteractionMetadata metadata, boolean input) throws Exception {
        // Creates the manager with no client context and calls update(), which writes the
        // signature onto the node. The wanted record is named after the node; for createLead it is
        // createLeadInput or createLeadOutput.
        ServiceManager.createServiceManager((ContextWrapper) null, null, node, metadata).update();
        NSRecord rec = input ? node.getSignature().getInput() : node.getSignature().getOutput();
        return (NSRecord) rec.getFieldByName(node.getNSName().getNodeName() + (input ? "Input" : "Output"));
    }

    @Test public void restServiceSignatureFromInteractionAndOptions() throws Exception {
        CloudStreamsServiceNode node = node("crmconn.services:createLead", "REST");
        ServiceNodeModel model = node.getServiceNodeModel();
        model.setServiceName("LeadService");
        // owner is both required and active. fields is neither, so it is left out of the
        // signature.
        CustomParameter owner = new CustomParameter("owner", "String", "QUERY", null, "owner id");
        owner.setRequired(true);
        owner.setActive(true);
        CustomParameter unused = new CustomParameter("fields", "String", "QUERY", null, "field list");
        model.setCustomParameters(new CustomParameter[] {owner, unused});
        model.setCustomInputHeaders(new CustomHeader[] {new CustomHeader("X-Trace", true, false, "1")});
        IData json = map("name", "lead", "documentRef", "crmconn.docs:Lead", "builderType", "application/json",
                "messageFormatterType", "application/json").getIData();
        RESTInteractionMetaData metadata = new RESTInteractionMetaData(map("name", "createLead", "method", "POST", "path", "/leads",
                "request", json, "responses", new IData[] {json}).getIData(), new ArrayList<>(), null);

        NSRecord in = build(node, metadata, true);
        // The input record's sections come in the order parameters, requestHeaders, requestBody.
        assertEquals(Arrays.asList("parameters", "requestHeaders", "requestBody"), names(in));
        assertEquals(Arrays.asList("owner"), names(in.getFieldByName("parameters")));   // inactive parameters stay out
        // A required parameter becomes a mandatory field.
        assertFalse(((NSRecord) in.getFieldByName("parameters")).getFieldByName("owner").isOptional());
        // The X-Trace header, built with the arguments shown, ends up as an optional field.
        assertTrue(((NSRecord) in.getFieldByName("requestHeaders")).getFieldByName("X-Trace").isOptional());
        // The request body holds an entry named after the JSON entry, lead, which carries the Lead
        // document's fields.
        assertEquals(Arrays.asList("Name", "Email"), names(((NSRecord) in.getFieldByName("requestBody")).getFieldByName("lead")));
        // $connectionAlias sits at the top of the input, beside createLeadInput rather than inside
        // it.
        assertNotNull(node.getSignature().getInput().getFieldByName("$connectionAlias"));

        NSRecord out = build(node, metadata, false);
        // Only the first two output fields are checked: status, then statusMessage.
        assertEquals(Arrays.asList("status", "statusMessage"), names(out).subList(0, 2));
        assertEquals(Arrays.asList("Name", "Email"), names(((NSRecord) out.getFieldByName("responseBody")).getFieldByName("lead")));
    }

    @Test public void soapServiceSignatureFromBodyAndHeaderDocuments() throws Exception {
        CloudStreamsServiceNode node = node("crmconn.soap:upsertLead", "SOAP");
        SOAPInteractionMetadata metadata = new SOAPInteractionMetadata(map("name", "upsertLead", "signature", map(
                "input", map("bodyDocType", "crmconn.docs:Lead", "headerDocTypes", new String[] {"crmconn.docs:SessionHeader"}),
                "output", map("bodyDocType", "crmconn.docs:Lead"))).getIData(), new ArrayList<>(), null);
        // The custom input header is named by the header document it stands for.
        node.getServiceNodeModel().setCustomInputHeaders(new CustomHeader[] {new CustomHeader("crmconn.docs:SessionHeader", true, true, null)});

        NSRecord in = build(node, metadata, true);
        // In SOAP, the request body holds the body document's fields directly, without the named
        // entry used in REST.
        assertEquals(Arrays.asList("Name", "Email"), names(in.getFieldByName("requestBody")));
        assertEquals(Arrays.asList("sessionId"), names(in.getFieldByName("requestHeaders")));
        NSRecord out = build(node, metadata, false);
        // The response body field is optional.
        assertTrue(out.getFieldByName("responseBody").isOptional());
        assertEquals(Arrays.asList("Name", "Email"), names(out.getFieldByName("responseBody")));
    }

    @Test public void oneWaySoapOperationKeepsItsActionAndHeaderMappings() {
        // A required IN mapping whose target is the SessionHeader document, read as a SOAP
        // mapping.
        MappingsModel required = new MappingsModel(map("context", "IN", "isRequired", "true",
                "target", map("documentRef", "crmconn.docs:SessionHeader"), "source", map()).getIData(), MappingsModel.SOURCE.SOAP);
        SOAPInteractionMetadata metadata = new SOAPInteractionMetadata(map("name", "notifyLead", "signature", map("soapAction", "urn:notifyLead",
                "input", map("bodyDocType", "crmconn.docs:Lead", "headerDocTypes", new String[] {"crmconn.docs:SessionHeader"}))).getIData(),
                new ArrayList<>(Arrays.asList(required)), null);
        assertEquals("urn:notifyLead", metadata.getSoapAction());
        // Because of the required mapping, the first input header is mandatory.
        assertTrue(metadata.getInputHeaders().iterator().next().isMandatory());
    }

    /** A Record parameter, with references allowed in the signature, gets a copy of the document type's first field. */
    @Test public void recordParameterLeavesItsDocumentTypeAsItWas() throws Exception {
        document("crmconn.docs:Owner", "ownerId");
        CloudStreamsServiceNode node = node("crmconn.services:listLeads", "REST");
        CustomParameter owner = new CustomParameter("owner", "Record", "QUERY", null, "owner");
        owner.setDocumentRef("crmconn.docs:Owner");
        owner.setActive(true);
        node.getServiceNodeModel().setCustomParameters(new CustomParameter[] {owner});
        RESTInteractionMetaData metadata = new RESTInteractionMetaData(map("name", "listLeads", "method", "GET", "path", "/leads").getIData(),
                new ArrayList<>(), null);
        // References are allowed in the signature, which is the case this test covers.
        metadata.getConfiguration().setAllowNSReferenceInSignature(true);

        // In the signature, ownerId is optional.
        assertTrue(((NSRecord) build(node, metadata, true).getFieldByName("parameters")).getFieldByName("ownerId").isOptional());
        NSRecord doc = (NSRecord) Namespace.current().getNode(NSName.create("crmconn.docs:Owner"));
        // The registered document's own field is still mandatory and still belongs to that
        // document. The signature therefore changed a copy, not the document.
        assertFalse(doc.getFieldByName("ownerId").isOptional());
        assertSame(doc, doc.getFieldByName("ownerId").getParentRecord());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aNodeWithoutModelHasNoSignatureBuilder() throws Exception {
        // Passing a null node makes createServiceManager throw IllegalArgumentException.
        ServiceManager.createServiceManager((ContextWrapper) null, null, null, null);
    }
}
