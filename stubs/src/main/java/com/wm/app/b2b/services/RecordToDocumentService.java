/* Stand-in for the host integration server's API: writes a document (IData) as XML. */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.Namespace;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMFactory;

public class RecordToDocumentService {

	/**
	 * The XML of the pipeline's "document", with the namespaces of "nsDecls"; "addHeader"
	 * (default true) adds the XML declaration.
	 */
	public static String getDocument(IData pipeline, boolean deprecated) throws Exception {
		IDataCursor c = pipeline.getCursor();
		IData doc = IDataUtil.getIData(c, "document");
		IData nsDecls = IDataUtil.getIData(c, "nsDecls");
		boolean header = IDataUtil.getBoolean(c, "addHeader", true);
		c.destroy();
		return XmlRecords.toXml(doc, nsDecls, header);
	}

	/** The pipeline's "document" as an AXIOM document (it must have a single root element). */
	public static OMDocument getAxiomDocument(IData pipeline, boolean deprecated, boolean fromWSCoder,
			boolean fromProviderSideWSCoder, boolean forWSDLFirstProvider, String soapVersion, Namespace altNs) throws Exception {
		IDataCursor c = pipeline.getCursor();
		IData doc = IDataUtil.getIData(c, "document");
		IData nsDecls = IDataUtil.getIData(c, "nsDecls");
		c.destroy();
		String xml = XmlRecords.toXml(doc, nsDecls, false);
		OMFactory f = OMAbstractFactory.getOMFactory();
		OMDocument om = f.createOMDocument();
		if (!xml.isEmpty()) om.addChild(XmlRecords.toOM(f, xml));
		return om;
	}
}
