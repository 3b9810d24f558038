/*
 * Runs the analytics data service against a pool filled with known events and checks the XML
 * charts it answers with. Class setup points the pool "CloudStreams" at an in-memory database
 * built from the package's Oracle schema script, seeds rows, and starts the server on a temporary
 * copy of both packages. It then turns JDBC publishing on and only after that runs the analytics
 * start-up. Each test calls getData as Administrator and reads charts and records from the
 * response it set.
 */
package com.zallador.cloudstreams.analytics;

import static com.zallador.cloudstreams.CoreStart.copy;
import static com.zallador.cloudstreams.CoreStart.printed;
import static org.junit.Assert.*;

import com.wm.app.b2b.server.FlowResponseServices;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The analytics package (WmCloudStreamsAnalytics, loaded after WmCloudStreams) loads its query templates at its
 * start when JDBC publishing is on, and getData answers a dashboard tab with the results as XML. The pool
 * "CloudStreams" points (jdbc.CloudStreams.url) at the host's Oracle stand-in (H2 in Oracle mode) with the package's
 * schema config/db/oracle.sql, holding events the test writes and one that the program's event sender writes.
 * Both packages run from a copy of their folders.
 */
public class CloudStreamsAnalyticsTest {
    /**
     * Full name of the service under test; the class setup also uses it to skip every test when
     * the build lacks the analytics services.
     */
    private static final String GET_DATA = "wm.cloudstreams.analytics.service:getData";

    @BeforeClass public static void start() throws Exception {
        // the pool "CloudStreams" set at the Oracle stand-in, with the package's schema for Oracle
        File home = Server.findPackageHome();
        // Set before the pool is first opened, so the connection below reaches the database whose
        // INIT runs oracle.sql; backslashes become forward slashes for the quoted script path.
        System.setProperty("jdbc.CloudStreams.url", "jdbc:standin-oracle:mem:analytics;INIT=RUNSCRIPT FROM '"
                + new File(home, "config/db/oracle.sql").getAbsolutePath().replace('\\', '/') + "'");
        try (Connection c = JDBCConnectionManager.getConnection("CloudStreams"); Statement s = c.createStatement()) {
            // Four transaction rows: three stamped now (alice 'Success' 40, bob 'SUCCESS' 60, bob
            // failure 20) and one for 'old' 30 days back, so a 7-day period sees 3 events and all
            // time sees 4; the summary test counts both status spellings as successes.
            s.execute("INSERT INTO PG_EVT_TRANSACTION (SERVICE_NAME, TARGET_NAME, CONSUMER_NAME, STATUS, TOTAL_DATA_SIZE, TOTAL_TIME, PROVIDER_TIME,"
                    + " EVENT_CREATE_TS, CONNECTOR, PROVIDER) VALUES ('sf:query', 'sf', 'alice', 'Success', 100, 40, 30, CURRENT_TIMESTAMP, 'sfc', 'Salesforce'),"
                    + " ('sf:query', 'sf', 'bob', 'SUCCESS', 300, 60, 50, CURRENT_TIMESTAMP, 'sfc', 'Salesforce'),"
                    + " ('sf:create', 'sf', 'bob', 'Failure: INVALID_FIELD', 200, 20, 10, CURRENT_TIMESTAMP, 'sfc', 'Salesforce'),"
                    + " ('sf:query', 'sf', 'old', 'SUCCESS', 1, 1, 1, CURRENT_TIMESTAMP - 30, 'sfc', 'Salesforce')");
            // The one seeded error, INVALID_FIELD for sf:create, which the error view must list
            // beside the one the program writes.
            s.execute("INSERT INTO PG_EVT_ERROR (SERVICE_NAME, TARGET_NAME, CONSUMER_NAME, ERROR_SOURCE, ERROR_DESC, EVENT_CREATE_TS, CONNECTOR, PROVIDER)"
                    + " VALUES ('sf:create', 'sf', 'bob', 'provider', 'INVALID_FIELD', CURRENT_TIMESTAMP, 'sfc', 'Salesforce')");
        }
        // a copy of the two packages, as the settings service rewrites the package's settings file
        File packages = Files.createTempDirectory("analytics").toFile();
        // For each of the two packages only the config folder and manifest.v3 are copied, under
        // the same folder names as in the build.
        for (String pkg : new String[] {home.getName(), "WmCloudStreamsAnalytics"}) {
            copy(new File(home.getParentFile(), pkg).toPath().resolve("config"), new File(packages, pkg).toPath().resolve("config"));
            Files.copy(new File(home.getParentFile(), pkg + "/manifest.v3").toPath(), new File(packages, pkg + "/manifest.v3").toPath());
        }
        Server.start(new File(packages, home.getName()));
        // A failed assumption in class setup skips every test of the class instead of failing it,
        // which happens when either service is missing.
        Assume.assumeTrue("the analytics services and cloudstreams.db:* are in the build",
                registered(GET_DATA) && registered("cloudstreams.db:updateSettings"));
        // JDBC publishing on (the program's DB settings), then the analytics start-up reads the templates.
        dbSettings("true");
        // Its place after dbSettings matters: run before it, the start-up would not see publishing
        // on.
        Server.invoke("wm.cloudstreams.analytics.admin:startup", IDataFactory.create());
    }

    /**
     * Clearing the URL property keeps it from reaching test classes that run later in the same
     * JVM.
     */
    @AfterClass public static void stop() throws Exception {
        Server.stop();
        System.clearProperty("jdbc.CloudStreams.url");
    }

    private static boolean registered(String service) { return Namespace.current().getNode(NSName.create(service)) != null; }

    /**
     * Submits the DB settings form ('form-tag' db-config-edit); only pg.jdbc.active varies, while
     * publishing stays on, performance data off and the interval at 60.
     */
    private static void dbSettings(String active) throws Exception {
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "form-tag", "db-config-edit");
        ValuesEmulator.put(in, "pg.jdbc.active", active);
        ValuesEmulator.put(in, "pg.publish.events", "true");
        ValuesEmulator.put(in, "pg.PgMenConfiguration.perfDataEnabled", "false");
        ValuesEmulator.put(in, "pg.PgMenConfiguration.reportInterval", "60");
        Server.invoke("cloudstreams.db:updateSettings", in);
    }

    /** Calls getData as the host's HTTP side does and returns the response it set (code, content type, bytes). */
    private static IData getData(String... params) throws Exception {
        IData in = IDataFactory.create();
        for (int i = 0; i < params.length; i += 2) ValuesEmulator.put(in, params[i], params[i + 1]);
        // The service runs under a fresh invoke state for Administrator; the response is read
        // inside the try because the finally block puts the previous state back.
        InvokeState prev = InvokeState.getCurrentState(), state = new InvokeState();
        state.setUser(UserManager.getUser("Administrator"));
        InvokeState.setCurrentState(state);
        try {
            Service.doInvoke(NSName.create(GET_DATA), in);
            return FlowResponseServices.response();
        } finally {
            InvokeState.setCurrentState(prev);
        }
    }

    /**
     * Every answer must be HTTP 200 with text/xml before its bytes are parsed; charts come back in
     * document order.
     */
    private static Element[] charts(IData response) throws Exception {
        assertEquals("200", ValuesEmulator.getString(response, "responseCode"));
        assertEquals("text/xml", ValuesEmulator.getString(response, "contentType"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream((byte[]) ValuesEmulator.get(response, "responseBytes")));
        NodeList list = doc.getDocumentElement().getElementsByTagName("chart");
        Element[] out = new Element[list.getLength()];
        for (int i = 0; i < out.length; i++) out[i] = (Element) list.item(i);
        return out;
    }

    /**
     * Gives null once i passes the last record, as NodeList.item does out of range; the error-view
     * loop stops on that.
     */
    private static Element record(Element chart, int i) { return (Element) chart.getElementsByTagName("record").item(i); }

    private static final String[] ALL = {"provider", "All", "connector", "All", "servicename", "All", "target", "All"};

    /**
     * Puts the extra pairs after the eight of ALL; with("id", "1", "period", "7") gives twelve
     * strings, ending id, 1, period, 7.
     */
    private static String[] with(String... more) {
        String[] out = new String[ALL.length + more.length];
        System.arraycopy(ALL, 0, out, 0, ALL.length);
        System.arraycopy(more, 0, out, ALL.length, more.length);
        return out;
    }

    /**
     * The 7-day period drops the 30-day-old row: 3 events, 2 successes, 1 failure and AVG_TIME (40
     * + 60 + 20) / 3 = 40; the second chart gives all 3 to Salesforce.
     */
    @Test public void summaryTabCountsTheEventsOfThePeriod() throws Exception {
        Element[] charts = charts(getData(with("id", "1", "period", "7")));
        assertEquals(2, charts.length);
        Element totals = record(charts[0], 0);
        assertEquals("3", totals.getAttribute("TOTAL_CNT"));
        assertEquals("2", totals.getAttribute("SUCCESS_CNT"));
        assertEquals("1", totals.getAttribute("FAILURE_CNT"));
        assertEquals(40.0, Double.parseDouble(totals.getAttribute("AVG_TIME")), 0.001);
        assertEquals("Salesforce", record(charts[1], 0).getAttribute("PROVIDER_NAME"));
        assertEquals("3", record(charts[1], 0).getAttribute("PROVIDER_CNT"));
    }

    /**
     * Period -1 reaches all time, so the sf:query total counts alice, bob and the 30-day-old row:
     * 3.
     */
    @Test public void oneServiceOverAllTime() throws Exception {
        Element[] charts = charts(getData("id", "6", "provider", "Salesforce", "connector", "sfc", "servicename", "sf:query", "target", "All", "period", "-1"));
        assertEquals("sf:query", record(charts[0], 0).getAttribute("SERVICE_NAME"));
        assertEquals("3", record(charts[0], 0).getAttribute("TOTAL_CNT"));
    }

    @Test public void errorEventViewPagesTheErrorEventsWithOneThatTheProgramWrote() throws Exception {
        // a failed call, collected by the gateway: its error event goes through the event sender to the pool
        String service = "vsAnalytics";
        com.zallador.pg.pgmen.axis2.ServiceInvokeEvent sie = com.zallador.pg.pgmen.axis2.ServiceInvokeEventFactory.createVanillaSIE(service, true);
        sie.setClientDetails(new com.zallador.pg.config.ClientDetails("sfc", "Salesforce", service));
        com.zallador.pg.pgmen.processors.DataCollectionProcessor collect = new com.zallador.pg.pgmen.processors.DataCollectionProcessor(sie);
        collect.run();
        assertTrue(String.valueOf(collect.getThrownException()), collect.isSuccess());
        boolean stored = false;
        // The row may land after run() returns, so the table is polled up to 100 times, 100 ms
        // apart, about 10 seconds in all.
        for (int i = 0; i < 100 && !stored; i++) {
            try (Connection c = JDBCConnectionManager.getConnection("CloudStreams");
                 java.sql.PreparedStatement ps = c.prepareStatement("SELECT ERROR_DESC FROM PG_EVT_ERROR WHERE SERVICE_NAME = ?")) {
                ps.setString(1, service);
                try (java.sql.ResultSet rs = ps.executeQuery()) { stored = rs.next(); }
            }
            if (!stored) Thread.sleep(100);
        }
        assertTrue("no error event stored for " + service, stored);

        // Tab 7 asks for records 1 to 10 of the CLS_ERR_EVENT type; the first chart holds the page
        // count, the second the events.
        Element[] charts = charts(getData(with("id", "7", "eventtype", "CLS_ERR_EVENT", "period", "7", "pagestart", "1", "pageend", "10")));
        assertEquals("1", record(charts[0], 0).getAttribute("PAGES"));
        java.util.List<String> errors = new java.util.ArrayList<>();
        // Reads records until record() gives null; each must be an error event, and their
        // descriptions are gathered.
        for (int i = 0; record(charts[1], i) != null; i++) {
            assertEquals("CLS_ERR_EVENT", record(charts[1], i).getAttribute("EVENT_TYPE"));
            errors.add(record(charts[1], i).getAttribute("ERROR_DESC"));
        }
        assertTrue(errors.toString(), errors.contains("INVALID_FIELD"));
        assertTrue(errors.toString(), errors.contains(com.zallador.pg.pgmen.axis2.ServiceInvokeEventFactory.ERROR_MESSAGE));
    }

    @Test public void aTabWithoutEventsGivesDefaults() throws Exception {
        // No row has provider Nobody, so the first chart holds one default record: 'No Data Found'
        // and a count of 0.
        Element[] charts = charts(getData(with("id", "2", "provider", "Nobody", "period", "7")));
        assertEquals("No Data Found", record(charts[0], 0).getAttribute("CONNECTOR_NAME"));
        assertEquals("0", record(charts[0], 0).getAttribute("CONNECTOR_CNT"));
    }

    /** Over all time the queries keep no place for a to-date: it is left out, the tab still answers. */
    @Test public void aToDateOverAllTimeIsLeftOut() throws Exception {
        // All time with a to-date in 2099 still counts all 4 rows, the 30-day-old one included.
        Element[] charts = charts(getData(with("id", "1", "period", "-1", "todate", "12-31-2099 00:00")));
        assertEquals("4", record(charts[0], 0).getAttribute("TOTAL_CNT"));
    }

    /** The data service runs for developers, not for anonymous callers. */
    @Test public void theDataServiceIsNotOpenToAnonymousCallers() {
        assertEquals("Developers", com.wm.app.b2b.server.ACLManager.getAclGroup("wm.cloudstreams.analytics.getData"));
    }

    @Test public void anUnknownTabIsAServerError() throws Exception {
        // An unknown id comes back as a 500 response, not as an exception from doInvoke, since the
        // response is read after the call returns.
        IData response = getData(with("id", "99", "period", "7"));
        assertEquals("500", ValuesEmulator.getString(response, "responseCode"));
    }

    @Test public void anUnknownParameterIsAServerError() throws Exception {
        IData response = getData(with("id", "1", "period", "7", "color", "red"));
        assertEquals("500", ValuesEmulator.getString(response, "responseCode"));
    }

    /** From the program's start: invoke prints the answer that getData set as its response. */
    @Test public void invokePrintsTheAnswer() throws Exception {
        String[] params = with("id", "1", "period", "7");
        IData in = IDataFactory.create();
        for (int i = 0; i < params.length; i += 2) ValuesEmulator.put(in, params[i], params[i + 1]);
        File file = File.createTempFile("getData", ".xml");
        new IDataXMLCoder().writeToFile(file, in);
        // printed runs the command in this JVM and decodes what it printed; getData's response
        // sits under FlowResponseServices.RESPONSE.
        IData response = (IData) ValuesEmulator.get(printed("invoke", GET_DATA, file.getPath()), FlowResponseServices.RESPONSE);
        assertNotNull(response);
        assertEquals("200", ValuesEmulator.getString(response, "responseCode"));
        assertTrue(ValuesEmulator.getString(response, "responseString").contains("TOTAL_CNT=\"3\""));
    }
}
