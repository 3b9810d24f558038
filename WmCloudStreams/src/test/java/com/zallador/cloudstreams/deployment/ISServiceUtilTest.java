/*
 * Checks the package's XML services, cloudstreams.xml:documentToXMLString, xmlStringToXMLNode and
 * xmlNodeToDocument, as a chain where each output feeds the next call. The first test runs the
 * chain in process: a nested document becomes an XML string, the string becomes a node, and the
 * node becomes a document again whose values must match. The second test drives the same services
 * from the program's start. Each call gets an input file encoded with IDataXMLCoder, and the
 * printed output of one call is written out as the input file of the next.
 */
package com.zallador.cloudstreams.deployment;

import static com.zallador.cloudstreams.CoreStart.map;
import static com.zallador.cloudstreams.CoreStart.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;
import com.zallador.cloudstreams.init.StartedPackage;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** The XML helpers, a document to XML and back. */
public class ISServiceUtilTest extends StartedPackage {

	@Test
	public void documentSurvivesTheRoundTripThroughXml() throws Exception {
		// The order is nested under the key order, so the round trip has to keep a document inside
		// a document, not just flat strings.
		IData doc = IDataFactory.create(), order = IDataFactory.create();
		IDataUtil.put(order.getCursor(), "id", "42");
		IDataUtil.put(order.getCursor(), "item", "pen");
		IDataUtil.put(doc.getCursor(), "order", order);
		IData xml = invoke("cloudstreams.xml:documentToXMLString", "document", doc);
		String text = str(xml, "xmldata");
		// The assertion message is the whole XML text, so a failure shows what was produced; the
		// nested key must become an order element holding an id element with 42.
		assertTrue(text, text.contains("<order>") && text.contains("<id>42</id>"));

		IData node = invoke("cloudstreams.xml:xmlStringToXMLNode", "xmldata", text);
		// The node goes on exactly as the previous call put it under node, unconverted, so
		// xmlNodeToDocument receives whatever object xmlStringToXMLNode made.
		IData back = invoke("cloudstreams.xml:xmlNodeToDocument", "node", IDataUtil.get(node.getCursor(), "node"));
		// The result nests twice: document holds order, and order holds id and item.
		IData backOrder = IDataUtil.getIData(IDataUtil.getIData(back.getCursor(), "document").getCursor(), "order");
		assertEquals("42", str(backOrder, "id"));
		assertEquals("pen", str(backOrder, "item"));
	}

	/** From the program's start: the node that xmlStringToXMLNode makes is printed as its XML, and read back from that output by xmlNodeToDocument. */
	@Test
	public void parsedNodePrintsAsItsXmlAndIsReadBack() throws Exception {
		Path in = Files.createTempFile("xmldata", ".xml"), printedNode = Files.createTempFile("node", ".xml");
		Files.write(in, new IDataXMLCoder().encodeToBytes(map("xmldata", "<order><id>42</id></order>").getIData()));
		IData out = printed("invoke", "cloudstreams.xml:xmlStringToXMLNode", in.toString());
		// String.valueOf turns the node object, or null, into text; the check passes only if that
		// text holds the original XML unchanged.
		String node = String.valueOf(IDataUtil.get(out.getCursor(), "node"));
		assertTrue(node, node.contains("<order><id>42</id></order>"));
		// The whole printed output, node key included, becomes the second call's input file, so
		// xmlNodeToDocument reads back what was printed and not an in-memory node.
		Files.write(printedNode, new IDataXMLCoder().encodeToBytes(out));
		IData doc = IDataUtil.getIData(printed("invoke", "cloudstreams.xml:xmlNodeToDocument", printedNode.toString()).getCursor(), "document");
		assertEquals("42", str(IDataUtil.getIData(doc.getCursor(), "order"), "id"));
	}
}
