/*
 * Tests the kit's interaction handlers as the runtime uses them. Descriptors are written as IData
 * maps and turned into RESTInteractionMetaData. A handler is instantiated by class name through
 * load() and given an InteractionContext built from that metadata and the user options. Its input
 * and output signature records are then checked field by field, in order. Other tests cover
 * reading the output transformer setting, duplicate handling in MultiBusinessObject, and the
 * multipart handler's preExecute. The last test registers a Java service that runs the multipart
 * handler under Server.invoke, to check that signature defaults reach the dispatch parameters.
 */
package com.zallador.cloudstreams.cdk.api;

import static com.zallador.cloudstreams.CoreStart.map;
import static org.junit.Assert.*;

import com.zallador.cloudstreams.cdk.api.rest.RESTDispatcherMetadata;
import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.BusinessObjectWrapper;
import com.zallador.cloudstreams.client.common.BusinessParameterData;
import com.zallador.cloudstreams.client.common.CustomParameter;
import com.zallador.cloudstreams.client.common.InteractionConfiguration;
import com.zallador.cloudstreams.client.common.InteractionMetadata;
import com.zallador.cloudstreams.client.common.MultiBusinessObject;
import com.zallador.cloudstreams.client.common.Part;
import com.zallador.cloudstreams.client.common.PartContainer;
import com.zallador.cloudstreams.client.common.PartEntry;
import com.zallador.cloudstreams.client.common.RESTInteractionMetaData;
import com.zallador.cloudstreams.client.common.TextPart;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSRecord;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Interaction handlers written against the kit, loaded and asked for their signatures as the runtime does. */
public class InteractionHandlerTest {

    /** A connector author's handler: the kit builds its signatures from the interaction's business objects. */
    public static class AccountHandler extends DynamicInteractionHandler {
        /**
         * Both hooks return the pipeline unchanged, so the signature tests observe only what the
         * kit's base class builds.
         */
        @Override public Message<?> preExecute(Message<?> pipeline) { return pipeline; }
        @Override public Message<?> postExecute(Message<?> pipeline) { return pipeline; }
    }

    @BeforeClass public static void start() { Server.start(Server.findPackageHome()); }
    @AfterClass public static void stop() { Server.stop(); }

    /**
     * One name/value pair in the shape of an entry in a descriptor's settings array.
     */
    private static IData setting(String name, String value) { return map("name", name, "value", value).getIData(); }

    /**
     * Builds a wrapper holding business object bo, with one BusinessParameterData per field name,
     * each marked isRequired "true". The wrapper itself is created with an empty string.
     */
    private static BusinessObjectWrapper wrapper(String bo, String... fields) {
        List<BusinessParameterData> params = new ArrayList<>();
        for (String f : fields) params.add(new BusinessParameterData(map("fieldName", f, "isRequired", "true").getIData()));
        BusinessObjectWrapper w = new BusinessObjectWrapper("");
        w.setBusinessObject(new BusinessObject(bo, params));
        return w;
    }

    /** Loads the handler that the interaction names, as the runtime's Java handler does, and gives it the context. */
    private static InteractionHandler<?, ?> load(InteractionMetadata metadata, HandlersUserOptions options) throws Exception {
        // The class name is taken from the interaction handler's NSName, and the class needs a
        // no-argument constructor.
        InteractionHandler<?, ?> h = (InteractionHandler<?, ?>) Class.forName(metadata.getInteractionModelHandler().getNSName())
                .getDeclaredConstructor().newInstance();
        // The options passed here carry the business objects, parts and parameters that the tests
        // later expect in the built signatures.
        h.setInteractionContext(new InteractionContext(metadata, options, "crm.services:upsert", "crm", null));
        return h;
    }

    /**
     * Collects field names in record order, so the assertions check ordering as well as
     * membership.
     */
    private static List<String> names(NSRecord r) {
        List<String> out = new ArrayList<>();
        for (NSField f : r.getFields()) out.add(f.getName());
        return out;
    }

    @Test public void dynamicHandlerSignatureForSeveralBusinessObjects() throws Exception {
        // The descriptor allows several abstract objects and references two of them, Account and
        // Contact. Its handler is AccountHandler, of type java.
        IData descriptor = map("name", "upsert", "settings", new IData[] {setting("allowMutipleAbstractObjects", "true")},
                "handler", map("nsName", AccountHandler.class.getName(), "type", "java",
                        "references", new IData[] {map("name", "Account").getIData(), map("name", "Contact").getIData()})).getIData();
        RESTInteractionMetaData metadata = new RESTInteractionMetaData(descriptor, new ArrayList<>(), null);
        MultiBusinessObject objects = new MultiBusinessObject(metadata.getConfiguration());
        // Each object is added under its own name, with Account before Contact. That order appears
        // in the input record.
        objects.add("Account", -1, wrapper("Account", "Name", "Phone"));
        objects.add("Contact", -1, wrapper("Contact", "Email"));
        HandlersUserOptions options = new HandlersUserOptions();
        options.setMultiBusinessObject(objects);

        InteractionHandler<?, ?> handler = load(metadata, options);
        // With business objects present, the handler reports that it builds both the input and the
        // output signature.
        assertEquals("Both", handler.getSignatureHandlingType());
        NSRecord input = handler.getInput();
        assertEquals(Arrays.asList("Account", "Contact"), names(input));
        assertEquals(Arrays.asList("Name", "Phone"), names((NSRecord) input.getFieldByName("Account")));

        // output: status first, each object with its record error, then the common error document once
        NSRecord output = handler.getOutput();
        assertEquals(Arrays.asList("status", "Account", "Contact", "error"), names(output));
        // Each object's output record lists its own fields followed by its record error field. For
        // Contact that is Email, then error.
        assertEquals(Arrays.asList("Email", "error"), names((NSRecord) output.getFieldByName("Contact")));
    }

    @Test public void recordNumbersWrapEachObjectInItsReference() throws Exception {
        // Turns on record numbers and object collection for a single Account reference.
        IData descriptor = map("name", "upsert", "settings", new IData[] {setting("includeRecordNumbers", "true"), setting("allowObjectCollection", "true")},
                "handler", map("nsName", AccountHandler.class.getName(), "type", "java",
                        "references", new IData[] {map("name", "Account").getIData()})).getIData();
        RESTInteractionMetaData metadata = new RESTInteractionMetaData(descriptor, new ArrayList<>(), null);
        MultiBusinessObject objects = new MultiBusinessObject(metadata.getConfiguration());
        BusinessObjectWrapper first = wrapper("Account", "Name");
        // The first object has reference id r1, so its input entry is named r1. The second has
        // none and is named by its position, record2.
        first.setReferenceId("r1");
        objects.add("Account", -1, first);
        objects.add("Account", -1, wrapper("Account", "Name"));
        HandlersUserOptions options = new HandlersUserOptions();
        options.setMultiBusinessObject(objects);

        NSRecord input = load(metadata, options).getInput();
        assertEquals(Arrays.asList("r1", "record2"), names(input));
        // Each numbered entry wraps the object under its reference name.
        NSRecord account = (NSRecord) ((NSRecord) input.getFieldByName("r1")).getFieldByName("Account");
        // With object collection allowed, the wrapped Account field is an array, so it has one
        // dimension.
        assertEquals(1, account.getDimensions());
    }

    @Test public void outputTransformerSettingReachesTheConfiguration() throws Exception {
        // An IS handler with no business objects. The test only checks that the output.transformer
        // setting is copied into the configuration.
        IData descriptor = map("name", "get", "settings", new IData[] {setting("output.transformer", "crm.util:toOutput")},
                "handler", map("nsName", "crm.util:get", "type", "IS")).getIData();
        assertEquals("crm.util:toOutput", new RESTInteractionMetaData(descriptor, new ArrayList<>(), null).getConfiguration().getOutputTransformer());
    }

    @Test public void objectWithoutBusinessObjectIsNoDuplicate() throws Exception {
        MultiBusinessObject objects = new MultiBusinessObject(new InteractionConfiguration());
        // This wrapper has no business object. Adding a second Account that does have one is not
        // treated as a duplicate, so both entries are kept.
        objects.add("Account", -1, new BusinessObjectWrapper(""));
        objects.add("Account", -1, wrapper("Account", "Name"));
        assertEquals(2, objects.getList("Account").size());
    }

    @Test public void multipartInteractionGetsTheMultipartHandler() throws Exception {
        // No handler is named. The request's multipart/form-data formatter type alone leads load()
        // to a MultipartInteractionHandler.
        IData descriptor = map("name", "upload", "method", "POST", "path", "/files",
                "request", map("messageFormatterType", "multipart/form-data")).getIData();
        RESTInteractionMetaData metadata = new RESTInteractionMetaData(descriptor, new ArrayList<>(), null);
        PartContainer<PartEntry<? extends Part>> parts = new PartContainer<>();
        PartEntry<TextPart> note = new PartEntry<>(new TextPart("note", "hello"));
        note.setPartRoot("note");
        note.setActive(true);
        parts.add(note);
        CustomParameter folder = new CustomParameter("folder", "String", "QUERY", "inbox", "target folder");
        folder.setRequired(true);
        CustomParameter limit = new CustomParameter("limit", "int", "QUERY", "10", "page size");
        limit.setActive(true);
        HandlersUserOptions options = new HandlersUserOptions();
        options.setPartContainer(parts);
        options.setParameters(new CustomParameter[] {folder, limit});

        InteractionHandler<?, ?> handler = load(metadata, options);
        assertTrue(handler instanceof MultipartInteractionHandler);
        // The multipart handler builds only the input signature.
        assertEquals("InputOnly", handler.getSignatureHandlingType());
        NSRecord input = handler.getInput();
        assertEquals(Arrays.asList("parameters", "parts"), names(input));
        assertEquals(Arrays.asList("folder"), names((NSRecord) input.getFieldByName("parameters")));
        // The part appears under its part root, "note".
        assertNotNull(((NSRecord) input.getFieldByName("parts")).getFieldByName("note"));

        // run time, on the thread of the connector service: the parameters given in the request body go to the dispatcher
        InvokeState.setCurrentState(InvokeState.create());
        RESTDispatcherMetadata request = new RESTDispatcherMetadata();
        // The request body's parameters map gives folder the value "archive". preExecute copies it
        // into the dispatcher metadata's parameters.
        request.setRequestBody(map("parameters", map("folder", "archive")).getIData());
        @SuppressWarnings("unchecked")
        InteractionHandler<Message<?>, Message<?>> h = (InteractionHandler<Message<?>, Message<?>>) handler;
        Message<?> out = h.preExecute(new Message<>(request));
        assertEquals("archive", ((RESTDispatcherMetadata) out.get()).getParameters().get("folder"));

        try {
            // A request with no request body at all is rejected with an InteractionException about
            // missing part information.
            h.preExecute(new Message<>(new RESTDispatcherMetadata()));
            fail("a request without part information was accepted");
        } catch (InteractionException e) {
            assertTrue(e.getMessage().contains("part information is missing"));
        }
    }

    /** A multipart connector service: its request body goes through the kit's multipart handler before dispatch. */
    public static IData upload(IData pipeline) throws Exception {
        // Reads requestBody from the pipeline and runs the multipart handler on it. The resulting
        // dispatch parameters are written back as the dispatchParameters document.
        RESTDispatcherMetadata request = new RESTDispatcherMetadata();
        request.setRequestBody((IData) ValuesEmulator.get(pipeline, "requestBody"));
        Message<?> out = new MultipartInteractionHandler().preExecute(new Message<>(request));
        ValuesEmulator.put(pipeline, "dispatchParameters", new IDataMap(((RESTDispatcherMetadata) out.get()).getParameters()).getIData());
        return pipeline;
    }

    @Test public void multipartHandlerFillsTheServiceDefaultsAtRunTime() throws Exception {
        // Registers upload as the Java service crmconn.files:upload in the WmCloudStreams package,
        // so Server.invoke can run it with a signature.
        JavaService svc = new JavaService(PackageManager.getPackage("WmCloudStreams"), NSName.create("crmconn.files:upload"),
                InteractionHandlerTest.class.getMethod("upload", IData.class));
        NSRecord in = new NSRecord(null);
        // The signature nests parameters under uploadInput, then requestBody.
        NSRecord params = (NSRecord) ((NSRecord) ((NSRecord) in.addField("uploadInput", 2, 0)).addField("requestBody", 2, 0)).addField("parameters", 2, 0);
        // Only folder declares a default ("inbox"); owner has none.
        params.addField("folder", 1, 0).setDefaultValue("inbox");
        params.addField("owner", 1, 0);
        svc.setSignature(new NSSignature(in, new NSRecord(null)));
        svc.register();

        // Only owner is sent. folder is absent from the request, so its value in the dispatched
        // parameters must come from the default the service's signature declares.
        IData out = Server.invoke("crmconn.files:upload", map("requestBody", map("parameters", map("owner", "me"))).getIData());
        IDataMap dispatched = new IDataMap((IData) ValuesEmulator.get(out, "dispatchParameters"));
        assertEquals("inbox", dispatched.get("folder"));   // the default the service declares
        assertEquals("me", dispatched.get("owner"));
    }
}
