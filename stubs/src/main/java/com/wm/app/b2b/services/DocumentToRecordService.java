/* Stand-in for the host integration server's API: reads XML into a document (IData). */
package com.wm.app.b2b.services;

import com.wm.data.IData;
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

	/** The document of the SOAP body's elements. */
	public Object bind(SOAPEnvelope env) throws Exception {
		IData out = com.wm.data.IDataFactory.create();
		SOAPBody body = env.getBody();
		if (body == null) return out;
		for (Iterator<?> it = body.getChildElements(); it.hasNext();) {
			IData one = XmlRecords.fromNode(XmlRecords.parse(((OMElement) it.next()).toString()), nsDecls());
			IDataUtil.merge(one, out);
		}
		return out;
	}
}
