/* Stand-in for the host integration server's API: a flow service (read from its flow.xml; runs INVOKE steps whose input map sets fixed values). */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlowSvcImpl extends BaseService {
    private FlowRoot flowRoot;

    public FlowSvcImpl(Package pkg, NSName name, FlowRoot root) {
        super(pkg, name, NSServiceType.create("flow", "default"));
        this.flowRoot = root;
    }

    public FlowRoot getFlowRoot() { return flowRoot; }
    public void setFlowRoot(FlowRoot root) { this.flowRoot = root; }

    /**
     * Runs the steps in order on the pipeline: an INVOKE step first sets the fields of its input map's MAPSET entries,
     * then invokes its service, whose output joins the pipeline. Any other step cannot run in this server.
     */
    @Override public Values baseInvoke(Values pipeline) throws Exception {
        if (flowRoot == null) throw new ServiceException("Flow service " + getNSName() + " has no steps");
        for (FlowElement step : flowRoot.getNodes()) {
            if (!(step instanceof FlowInvoke)) throw new ServiceException("Flow step " + step.getFlowType() + " of " + getNSName() + " cannot run in this server");
            FlowInvoke invoke = (FlowInvoke) step;
            FlowMap in = invoke.getInputMap();
            for (FlowElement e : in == null ? new FlowElement[0] : in.getNodes()) {
                if (!(e instanceof FlowMapSet)) throw new ServiceException("Map entry " + e.getFlowType() + " of " + getNSName() + " cannot run in this server");
                String field = ((FlowMapSet) e).getField();
                pipeline.put(field.substring(field.startsWith("/") ? 1 : 0, field.indexOf(';') > 0 ? field.indexOf(';') : field.length()), ((FlowMapSet) e).getInput());
            }
            IData out = Service.doInvoke(invoke.getService(), pipeline);
            if (out != null && out != pipeline) IDataUtil.merge(out, pipeline);
        }
        return pipeline;
    }

    /**
     * Reads a flow.xml: FLOW holding INVOKE SERVICE="..." steps, each with a MAP MODE="INPUT" of MAPSET FIELD="..." entries (DATA: Values with "xml").
     * A flow service made through the namespace has no flow.xml: no steps.
     */
    public static FlowRoot read(File flowXml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        FlowRoot root = new FlowRoot(new Values());
        if (!flowXml.isFile()) return root;
        for (Node n = f.newDocumentBuilder().parse(flowXml).getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || n.getNodeName().equals("COMMENT")) continue;
            Element step = (Element) n;
            Values v = new Values();
            v.put("service", step.getAttribute("SERVICE"));
            FlowElement e = step.getNodeName().equals("INVOKE") ? new FlowInvoke(v) : new FlowElement(step.getNodeName(), v);
            for (Node m = step.getFirstChild(); m != null; m = m.getNextSibling()) {
                if (!(m instanceof Element) || !"INPUT".equals(((Element) m).getAttribute("MODE"))) continue;
                FlowMap in = new FlowMap(new Values());
                for (Node s = m.getFirstChild(); s != null; s = s.getNextSibling()) {
                    if (!(s instanceof Element)) continue;
                    Values sv = new Values();
                    sv.put("field", ((Element) s).getAttribute("FIELD"));
                    Node value = ((Element) s).getElementsByTagName("value").item(0);
                    if (value != null) sv.put("input", value.getTextContent());
                    in.addNode(s.getNodeName().equals("MAPSET") ? new FlowMapSet(sv) : new FlowElement(s.getNodeName(), sv));
                }
                e.setInputMap(in);
            }
            root.addNode(e);
        }
        return root;
    }
}
