package com.zallador.pg.config;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.Server;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J21: a virtual service deployed from its definition mediates a call to its native service (a local HTTP server). */
public class VirtualServiceMediationTest {
    private static HttpServer nativeService;
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass public static void start() throws Exception {
        nativeService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nativeService.createContext("/quote", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            received.add(body.toString("UTF-8"));
            byte[] resp = ("<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body>"
                    + "<q:quote xmlns:q='urn:quotes'><q:price>42.5</q:price></q:quote></soapenv:Body></soapenv:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, resp.length);
            ex.getResponseBody().write(resp);
            ex.close();
        });
        nativeService.start();
        Server.start(Server.findPackageHome());
    }

    @AfterClass public static void stop() {
        Server.stop();
        nativeService.stop(0);
    }

    static String vsd(String name, int port) {
        return "<service xmlns='http://ws.apache.org/ns/synapse' name='" + name + "'>"
            + "<resources><wsdl>"
            + "<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
            + " xmlns:q='urn:quotes' xmlns:xsd='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:quotes'>"
            + "<wsdl:types><xsd:schema targetNamespace='urn:quotes' elementFormDefault='qualified'>"
            + "<xsd:element name='getQuote'><xsd:complexType><xsd:sequence><xsd:element name='symbol' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
            + "<xsd:element name='quote'><xsd:complexType><xsd:sequence><xsd:element name='price' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:element>"
            + "</xsd:schema></wsdl:types>"
            + "<wsdl:message name='getQuoteIn'><wsdl:part name='p' element='q:getQuote'/></wsdl:message>"
            + "<wsdl:message name='getQuoteOut'><wsdl:part name='p' element='q:quote'/></wsdl:message>"
            + "<wsdl:portType name='QuotePT'><wsdl:operation name='getQuote'><wsdl:input message='q:getQuoteIn'/><wsdl:output message='q:getQuoteOut'/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name='QuoteB' type='q:QuotePT'><soap:binding transport='http://schemas.xmlsoap.org/soap/http' style='document'/>"
            + "<wsdl:operation name='getQuote'><soap:operation soapAction='urn:getQuote'/><wsdl:input><soap:body use='literal'/></wsdl:input><wsdl:output><soap:body use='literal'/></wsdl:output></wsdl:operation></wsdl:binding>"
            + "<wsdl:service name='QuoteService'><wsdl:port name='QuotePort' binding='q:QuoteB'><soap:address location='http://127.0.0.1:" + port + "/quote'/></wsdl:port></wsdl:service>"
            + "</wsdl:definitions></wsdl></resources>"
            + "<definition>"
            + "<inSequence/>"
            + "<outSequence><send/></outSequence>"
            + "<endpoint><address uri='http://127.0.0.1:" + port + "/quote'/></endpoint>"
            + "</definition></service>";
    }

    @Test public void callIsMediatedToTheNativeService() throws Exception {
        PGServiceFactory factory = (PGServiceFactory) ConfigUtil.getInstance().getBean("pgServiceFactory");
        PGService svc = factory.createService(vsd("QuoteVS", nativeService.getAddress().getPort()));
        PolicyGateway.getPGConfiguration().deployService(svc, false);

        ConfigurationContext cfgCtx = ((IConfigurationContextSupplier) ConfigUtil.getInstance().getBean("configurationcontextsupplier")).getConfigurationContext();
        ServiceClient client = new ServiceClient(cfgCtx, null);
        Options opts = new Options();
        opts.setTo(new EndpointReference("local://" + cfgCtx.getServiceContextPath() + "/QuoteVS"));
        opts.setAction("urn:getQuote");
        client.setOptions(opts);
        OMElement resp = client.sendReceive(AXIOMUtil.stringToOM("<q:getQuote xmlns:q='urn:quotes'><q:symbol>ZAL</q:symbol></q:getQuote>"));
        assertTrue(received.toString(), received.get(0).contains("ZAL"));
        assertTrue(resp.toString(), resp.toString().contains("42.5"));
    }
}
