package com.zallador.cloudstreams.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.zallador.cloudstreams.init.StartedPackage;
import org.junit.Test;

/** J40: the XML helpers, a document to XML and back. */
public class ISServiceUtilTest extends StartedPackage {

	@Test
	public void documentSurvivesTheRoundTripThroughXml() throws Exception {
		IData doc = IDataFactory.create(), order = IDataFactory.create();
		IDataUtil.put(order.getCursor(), "id", "42");
		IDataUtil.put(order.getCursor(), "item", "pen");
		IDataUtil.put(doc.getCursor(), "order", order);
		IData xml = invoke("cloudstreams.xml:documentToXMLString", "document", doc);
		String text = str(xml, "xmldata");
		assertTrue(text, text.contains("<order>") && text.contains("<id>42</id>"));

		IData node = invoke("cloudstreams.xml:xmlStringToXMLNode", "xmldata", text);
		IData back = invoke("cloudstreams.xml:xmlNodeToDocument", "node", IDataUtil.get(node.getCursor(), "node"));
		IData backOrder = IDataUtil.getIData(IDataUtil.getIData(back.getCursor(), "document").getCursor(), "order");
		assertEquals("42", str(backOrder, "id"));
		assertEquals("pen", str(backOrder, "item"));
	}
}
