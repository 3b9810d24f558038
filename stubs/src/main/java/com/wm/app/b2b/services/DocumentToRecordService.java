/* Stand-in for the host integration server's API: reads XML into a document (IData). */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

public class DocumentToRecordService {
	private final IData pipeline;
	private boolean isXTD;

	public DocumentToRecordService(IData pipeline, boolean deprecated) {
		this.pipeline = pipeline;
	}

	public DocumentToRecordService(IData pipeline, boolean deprecated, boolean fromWSCoder, boolean fromProviderSideWSCoder,
			boolean forWSDLFirstProvider) {
		this(pipeline, deprecated);
	}

	public void setIsXTD(boolean isXTD) { this.isXTD = isXTD; }

	public boolean isXTD() { return isXTD; }

	private IData nsDecls() {
		return pipeline == null ? null : IDataUtil.getIData(pipeline.getCursor(), "nsDecls");
	}

	/** The document of a parsed XML node, element names prefixed as the pipeline's "nsDecls" say. */
	public Object bind(com.wm.lang.xml.Node node) {
		return node == null ? null : XmlRecords.fromNode(node.getDomNode(), nsDecls());
	}

	/**
	 * The document of the envelope's content (header and body), element names prefixed as "nsDecls" and, with
	 * "useNamespacesOfDocumentType", as the envelope document type "documentTypeName" says.
	 */
	public Object bind(SOAPEnvelope env) throws Exception {
		IData ns = com.wm.data.IDataFactory.create();
		if (nsDecls() != null) IDataUtil.merge(nsDecls(), ns);
		Object docType = pipeline == null ? null : IDataUtil.get(pipeline.getCursor(), "documentTypeName");
		if (docType instanceof com.wm.lang.ns.NSRecord && IDataUtil.getBoolean(pipeline.getCursor(), "useNamespacesOfDocumentType", false)) {
			com.wm.lang.ns.NSRecord rec = new com.wm.lang.ns.NSRecord(null);
			rec.addField((com.wm.lang.ns.NSField) ((com.wm.lang.ns.NSRecord) docType).clone());
			RecordToDocumentService.declare(rec, ns);
		}
		IDataCursor c = XmlRecords.fromNode(XmlRecords.parse(env.toString()), ns).getCursor();
		Object content = c.first() ? c.getValue() : null;
		return content instanceof IData ? content : com.wm.data.IDataFactory.create();
	}
}
