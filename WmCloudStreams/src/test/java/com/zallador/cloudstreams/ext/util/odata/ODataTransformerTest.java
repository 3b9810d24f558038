/*
 * Starts the program once for the class, registers two REST connector service nodes whose business
 * object is Accounts, and then invokes the OData v2 and v4 transformer services by their full
 * names. C2U services turn a back-end response under c2uInput into c2uOutput. U2C services turn
 * u2cInput into a request under u2cOutput. Each test builds a pipeline of nested maps, runs it
 * through one service, and reads single values back by slash paths. Paging state travels between
 * calls only inside the pipeline, under $internal, so the paging tests feed one call's output into
 * the next.
 */
package com.zallador.cloudstreams.ext.util.odata;

import static com.zallador.cloudstreams.CoreStart.map;
import static org.junit.Assert.*;

import com.zallador.cloudstreams.client.common.BusinessObject;
import com.zallador.cloudstreams.client.common.RESTServiceNodeModel;
import com.zallador.cloudstreams.client.ns.CloudStreamsServiceNode;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import java.util.ArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The OData v2/v4 transformer services, invoked by name after the program's start. */
public class ODataTransformerTest {
    /**
     * Service-name prefixes: the transformer service name goes after the colon, so V4 + "queryC2U"
     * names the queryC2U service of the v4 class.
     */
    private static final String V2 = "com.zallador.cloudstreams.ext.util.odata.v2.CRUDTransformer:";
    private static final String V4 = "com.zallador.cloudstreams.ext.util.odata.v4.CRUDTransformer:";

    /**
     * The server must run before the nodes are made, because connectorService puts them into
     * Namespace.current(). The query node backs the paging tests, and the upsert node backs the
     * batch-split test.
     */
    @BeforeClass public static void start() {
        Server.start(Server.findPackageHome());
        connectorService("odatatest.crm:queryAccounts", "Accounts", "Query");
        connectorService("odatatest.crm:upsertAccounts", "Accounts", "BatchUpsert");
    }

    @AfterClass public static void stop() { Server.stop(); }

    /** A REST connector service node, as the runtime keeps it, whose business object the transformers read. */
    private static void connectorService(String name, String bo, String interaction) {
        // The node is typed as a REST cloud service, and the next line relies on its model being a
        // RESTServiceNodeModel.
        CloudStreamsServiceNode node = new CloudStreamsServiceNode(Namespace.current(), PackageManager.getPackage("WmCloudStreams"),
                NSName.create(name), NSServiceType.create("CloudService", "REST"), null);
        RESTServiceNodeModel model = (RESTServiceNodeModel) node.getServiceNodeModel();
        // The business object has an empty field list. Only its name, Accounts, shows up again in
        // the tests, as the key of the records under c2uOutput/body.
        model.setBusinessObject(new BusinessObject(bo, new ArrayList<>()));
        model.setInteractionName(interaction);
        // Once the node is in the namespace, its name can be given in $internalParams for the
        // transformers to find it.
        Namespace.current().putNode(node);
    }

    private static IData invoke(String service, IData pipeline) throws Exception { return Server.invoke(service, pipeline); }

    /**
     * Builds n separate records named a0 to a(n-1). For example, records(201) gives 201 records,
     * one more than a v4 batch holds.
     */
    private static IData[] records(int n) {
        IData[] r = new IData[n];
        for (int i = 0; i < n; i++) r[i] = map("Name", "a" + i).getIData();
        return r;
    }

    /**
     * Reads a value by a slash path such as c2uOutput/status/isFault. The assertNull checks rely
     * on it giving null when a step is missing.
     */
    private static Object at(IData data, String path) { return IDataWmPathProcessor.getNode(data, path); }

    /**
     * The $internalParams map names the connector service whose registered node the transformer
     * looks up.
     */
    private static IDataMap params(String service) { return map(OData_Constant.CLOUD_CONNECTOR_SERVICE, service); }

    @Test public void v4QueryPagesThroughNextLink() throws Exception {
        // The first page carries two records and a nextLink, so queryC2U must report more pages
        // and keep the link for the next request.
        IData pipe = map("c2uInput", map("$internalParams", params("odatatest.crm:queryAccounts"),
                "body", map("Accounts", records(2), "@odata.nextLink", "http://127.0.0.1/Accounts?$skiptoken=2"))).getIData();
        pipe = invoke(V4 + "queryC2U", pipe);
        assertEquals(2, ((IData[]) at(pipe, "c2uOutput/body/Accounts")).length);
        assertEquals("true", at(pipe, "$internal/hasMore"));
        assertEquals("false", at(pipe, "c2uOutput/status/isFault"));

        // The output pipeline still holds the $internal written by queryC2U. A u2cInput is added
        // to that same pipeline, so queryU2C sees both.
        new IDataMap(pipe).put("u2cInput", map("config", map("control", map("maxPageSize", "2")),
                "body", map("filter", "Name eq 'a'", "orderby", "Name", "sortOrder", "desc")));
        pipe = invoke(V4 + "queryU2C", pipe);
        // maxPageSize 2 arrives as odata.maxpagesize. orderby Name and sortOrder desc are joined
        // into one value, "Name desc".
        assertEquals("2", at(pipe, "u2cOutput/requestBody/odata.maxpagesize"));
        assertEquals("http://127.0.0.1/Accounts?$skiptoken=2", at(pipe, "u2cOutput/requestBody/@odata.nextLink"));
        assertEquals("Name eq 'a'", at(pipe, "u2cOutput/requestBody/filter"));
        assertEquals("Name desc", at(pipe, "u2cOutput/requestBody/orderby"));

        // the last page has no nextLink: no more pages, and an error response leaves no $internal behind
        pipe = invoke(V4 + "queryC2U", map("c2uInput", map("$internalParams", params("odatatest.crm:queryAccounts"),
                "body", map("Accounts", records(1)))).getIData());
        assertEquals("false", at(pipe, "$internal/hasMore"));
        // The $internal given here already holds a nextLink. After an error body, the output must
        // hold no $internal at all, not just hasMore false.
        pipe = invoke(V4 + "queryC2U", map("$internal", map("nextLink", "x"), "c2uInput", map("$internalParams", params("odatatest.crm:queryAccounts"),
                "body", map("error", map("code", "400")))).getIData());
        assertEquals("400", at(pipe, "c2uOutput/error/code"));
        assertNull(at(pipe, "$internal"));
    }

    /**
     * Pages of two records are checked against totalRecords 5 with top 2. The expected skip is 2
     * after the first page and 4 after the second. After the third page, which would reach 6 and
     * so pass 5, hasMore is false and skip is gone.
     */
    @Test public void v2QueryPagesBySkipAndTop() throws Exception {
        // The pipeline starts with the top setting only. Each pass puts a fresh c2uInput into the
        // pipeline returned by the previous call, so $internal and top carry over.
        IDataMap pipe = map("Input", map("config", map("control", map("top", "2"))));
        String[] expect = {"true:2", "true:4", "false:null"};
        for (String e : expect) {
            pipe.put("c2uInput", map("$internalParams", params("odatatest.crm:queryAccounts"),
                    "body", map("totalRecords", "5", "results", records(2))));
            pipe = new IDataMap(invoke(V2 + "queryC2U", pipe.getIData()));
            assertEquals("false", at(pipe.getIData(), "c2uOutput/status/isFault"));
            assertEquals(2, ((IData[]) at(pipe.getIData(), "c2uOutput/body/Accounts")).length);
            // hasMore and skip are compared as one "hasMore:skip" string, and a missing skip
            // prints as "null".
            assertEquals(e, at(pipe.getIData(), "$internal/hasMore") + ":" + at(pipe.getIData(), "$internal/skip"));
            if (e.startsWith("true")) {
                // A next request is built only while more pages remain, and queryU2C must turn the
                // stored skip into requestBody/skip.
                pipe.put("u2cInput", map("config", map("control", map("top", "2")), "body", map("search", "acme", "orderby", "Name")));
                // out is not written back to pipe, so the next C2U call sees only the $internal of
                // the previous C2U output.
                IData out = invoke(V2 + "queryU2C", pipe.getIData());
                // substring(5) drops the five characters "true:", which leaves "2" or "4", the
                // skip the request must carry.
                assertEquals(e.substring(5), at(out, "u2cOutput/requestBody/skip"));
                assertEquals("2", at(out, "u2cOutput/requestBody/top"));
                assertEquals("acme", at(out, "u2cOutput/requestBody/search"));
                assertEquals("Name", at(out, "u2cOutput/requestBody/orderby"));
            }
        }
    }

    @Test public void v2MultipleResponsesMergeWithSuccessLevel() throws Exception {
        // Only the second result carries an error. Together with the SUCCESS status, that makes
        // the level partial without a fault.
        IData[] results = {map("id", "1").getIData(), map("id", "2", "error", map("message", "dup")).getIData()};
        // For c2uMultiple, c2uInput is an array of responses, not a single map.
        IData pipe = map("c2uInput", new IData[] {
                map("responseBody", map("status", "SUCCESS", "results", results)).getIData()}).getIData();
        pipe = invoke(V2 + "c2uMultiple", pipe);
        assertEquals("partial", at(pipe, "c2uOutput/status/successLevel"));
        assertEquals("false", at(pipe, "c2uOutput/status/isFault"));
        assertEquals(2, ((IData[]) at(pipe, "c2uOutput/body/results")).length);

        // A response holding only a fault gives the level fail and copies the fault's reason to
        // the output.
        pipe = invoke(V2 + "c2uMultiple", map("c2uInput", new IData[] {map("fault", map("reason", "timeout")).getIData()}).getIData());
        assertEquals("fail", at(pipe, "c2uOutput/status/successLevel"));
        assertEquals("timeout", at(pipe, "c2uOutput/fault/reason"));
    }

    @Test public void v2FaultWinsOverErrorAndSuccessKeepsOnlyStatus() throws Exception {
        // Both a fault and an error body are given, and only the fault may come out.
        IData pipe = invoke(V2 + "deleteC2U", map("c2uInput", map("fault", map("reason", "down"),
                "responseBody", map("status", "failure", "error", map("code", "1")))).getIData());
        assertEquals("down", at(pipe, "c2uOutput/fault/reason"));
        assertNull(at(pipe, "c2uOutput/error"));
        // updateOrPatchC2U reduces a success reply to its status under body/result and drops the
        // id. createC2U below keeps the id.
        pipe = invoke(V2 + "updateOrPatchC2U", map("c2uInput", map("responseBody", map("status", "success", "id", "7"))).getIData());
        assertEquals("success", at(pipe, "c2uOutput/body/result/status"));
        assertNull(at(pipe, "c2uOutput/body/id"));
        pipe = invoke(V2 + "createC2U", map("c2uInput", map("responseBody", map("status", "success", "id", "7"))).getIData());
        assertEquals("7", at(pipe, "c2uOutput/body/id"));
        assertEquals("false", at(pipe, "c2uOutput/status/isFault"));
    }

    @Test public void v2MissingBodyIsRejected() throws Exception {
        // Both u2c and u2cGet must throw the EXCEPTION_2 message when u2cInput has config but no
        // body.
        for (String svc : new String[] {"u2c", "u2cGet"}) {
            try {
                invoke(V2 + svc, map("u2cInput", map("config", map())).getIData());
                // fail throws an AssertionError, which the ServiceException catch does not take,
                // so an accepted request fails the test.
                fail(svc + " accepted a request without body");
            } catch (ServiceException e) {
                assertEquals(OData_Constant.EXCEPTION_2, e.getMessage());
            }
        }
        // With a body present, u2c passes the body's fields through unchanged into requestBody.
        IData pipe = invoke(V2 + "u2c", map("u2cInput", map("body", map("Name", "x"))).getIData());
        assertEquals("x", at(pipe, "u2cOutput/requestBody/Name"));
    }

    @Test public void v4BatchUpsertSplitsIntoBatchesUnderEntities() throws Exception {
        // continueOnError is given under config/business and must reach every batch's request
        // body.
        IDataMap u2cInput = map("$internalParams", params("odatatest.crm:upsertAccounts"),
                "config", map("business", map("continueOnError", "true")), "body", map("Accounts", records(201)));
        IData pipe = invoke(V4 + "batchCRUDU2C", map("u2cInput", u2cInput).getIData());
        IData[] out = (IData[]) at(pipe, "u2cOutput");
        // 201 records come out as two requests of 200 and 1, as the lengths show. Each request
        // body holds its share under entities.
        assertEquals(2, out.length);
        assertEquals(200, ((IData[]) at(out[0], "requestBody/entities")).length);
        assertEquals(1, ((IData[]) at(out[1], "requestBody/entities")).length);
        assertEquals("true", at(out[1], "requestBody/continueOnError"));

        try {
            // A u2cInput without body is refused with the EXCEPTION_1 message, which differs from
            // the message the v2 services use.
            invoke(V4 + "batchCRUDU2C", map("u2cInput", map("config", map())).getIData());
            fail("empty body accepted");
        } catch (ServiceException e) {
            assertEquals(OData_Constant.EXCEPTION_1, e.getMessage());
        }
    }

    @Test public void v4StatusSetterReportsFailureAsFault() throws Exception {
        // A reply with status failure becomes a fault. Its error is copied, and no body is left.
        IData pipe = invoke(V4 + "statusSetterC2U", map("c2uInput", map("responseBody",
                map("status", "failure", "error", map("message", "bad key"))) ).getIData());
        assertEquals("true", at(pipe, "c2uOutput/status/isFault"));
        assertEquals("bad key", at(pipe, "c2uOutput/error/message"));
        assertNull(at(pipe, "c2uOutput/body"));
    }

    @Test public void batchLevelCountsTheRecordsOfEveryResponse() throws Exception {
        // ok is a success response with three clean records. bad has the same status, but every
        // record carries an error.
        IData ok = map("responseBody", map("status", "success", "Accounts", records(3))).getIData();
        IData[] failed = records(3);
        for (IData r : failed) new IDataMap(r).put("error", map("code", "1"));
        IData bad = map("responseBody", map("status", "success", "Accounts", failed)).getIData();
        // The same ok object is passed twice. Two clean responses give full in both the v2 and the
        // v4 merge.
        assertEquals("full", at(invoke(V2 + "c2uMultiple", map("c2uInput", new IData[] {ok, ok}).getIData()), "c2uOutput/status/successLevel"));
        assertEquals("full", at(invoke(V4 + "batchCRUDC2U", map("c2uInput", new IData[] {ok, ok}).getIData()), "c2uOutput/status/successLevel"));
        // One response whose records all carry errors makes the v4 merge partial even though its
        // status is success, so the records count as well as the status.
        assertEquals("partial", at(invoke(V4 + "batchCRUDC2U", map("c2uInput", new IData[] {ok, bad}).getIData()), "c2uOutput/status/successLevel"));
    }

    @Test public void responsesWithoutStatusAreTransformed() throws Exception {
        // Replies without a status are taken as no fault by the single-response transformers.
        for (String svc : new String[] {"updateOrPatchC2U", "deleteC2U", "createC2U"})
            assertEquals("false", at(invoke(V2 + svc, map("c2uInput", map("responseBody", map("id", "7"))).getIData()), "c2uOutput/status/isFault"));
        assertEquals("false", at(invoke(V4 + "statusSetterC2U", map("c2uInput", map("responseBody", map("id", "7"))).getIData()), "c2uOutput/status/isFault"));
        // c2uMultiple with an error body and no status reports a fault and copies the error's
        // code.
        IData pipe = invoke(V2 + "c2uMultiple", map("c2uInput", new IData[] {map("responseBody", map("error", map("code", "1"))).getIData()}).getIData());
        assertEquals("true", at(pipe, "c2uOutput/status/isFault"));
        assertEquals("1", at(pipe, "c2uOutput/error/code"));
    }

    @Test public void v2QueryWithoutTopHasNoMorePages() throws Exception {
        // No Input/config/control/top is in the pipeline, so hasMore is false even though
        // totalRecords 5 is more than the 2 records returned.
        IData pipe = invoke(V2 + "queryC2U", map("c2uInput", map("$internalParams", params("odatatest.crm:queryAccounts"),
                "body", map("totalRecords", "5", "results", records(2)))).getIData());
        assertEquals(2, ((IData[]) at(pipe, "c2uOutput/body/Accounts")).length);
        assertEquals("false", at(pipe, "$internal/hasMore"));
    }
}
