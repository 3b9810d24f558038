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
		Object docType = IDataUtil.get(c, "documentTypeName");
		boolean typeNs = IDataUtil.getBoolean(c, "useNamespacesOfDocumentType", false);
		c.destroy();
		if (typeNs && docType instanceof com.wm.lang.ns.NSRecord) {
			// the prefixes of the document type's fields bound to their XML namespaces
			if (nsDecls == null) nsDecls = com.wm.data.IDataFactory.create();
			declare((com.wm.lang.ns.NSRecord) docType, nsDecls);
		}
		String xml = XmlRecords.toXml(doc, nsDecls, false);
		OMFactory f = OMAbstractFactory.getOMFactory();
		OMDocument om = f.createOMDocument();
		if (!xml.isEmpty()) om.addChild(XmlRecords.toOM(f, xml));
		return om;
	}

	static void declare(com.wm.lang.ns.NSRecord rec, IData nsDecls) {
		for (com.wm.lang.ns.NSField f : rec.getFields()) {
			String n = f.getName();
			if (n != null && n.indexOf(':') > 0 && f.getXmlNamespace() != null && IDataUtil.getString(nsDecls.getCursor(), n.substring(0, n.indexOf(':'))) == null)
				IDataUtil.put(nsDecls.getCursor(), n.substring(0, n.indexOf(':')), f.getXmlNamespace().toString());
			if (f instanceof com.wm.lang.ns.NSRecord) declare((com.wm.lang.ns.NSRecord) f, nsDecls);
		}
	}
}
