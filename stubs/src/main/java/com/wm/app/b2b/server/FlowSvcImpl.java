/* Stand-in for the host integration server's API: a flow service (read from its flow.xml, written back to it when saved; runs INVOKE steps with the set, copy and delete entries of their input and output maps). */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.Values;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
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
     * Runs the steps in order on the pipeline: an INVOKE step first runs the entries of its input map (MAPSET sets a
     * field, MAPCOPY copies one path to another, MAPDELETE drops a field), then invokes its service, whose output joins
     * the pipeline, then runs the entries of its output map. Any other step cannot run in this server.
     */
    @Override public Values baseInvoke(Values pipeline) throws Exception {
        if (flowRoot == null) throw new ServiceException("Flow service " + getNSName() + " has no steps");
        for (FlowElement step : flowRoot.getNodes()) {
            if (!(step instanceof FlowInvoke)) throw new ServiceException("Flow step " + step.getFlowType() + " of " + getNSName() + " cannot run in this server");
            FlowInvoke invoke = (FlowInvoke) step;
            map(invoke.getInputMap(), pipeline);
            IData out = Service.doInvoke(invoke.getService(), pipeline);
            if (out != null && out != pipeline) IDataUtil.merge(out, pipeline);
            map(invoke.getOutputMap(), pipeline);
        }
        return pipeline;
    }

    private void map(FlowMap map, Values pipeline) throws ServiceException {
        for (FlowElement e : map == null ? new FlowElement[0] : map.getNodes()) {
            if (e instanceof FlowMapSet) IDataWmPathProcessor.putNode(pipeline, ((FlowMapSet) e).getInput(), ((FlowMapSet) e).getField());
            else if (e instanceof FlowMapCopy) {
                Object value = IDataWmPathProcessor.getNode(pipeline, ((FlowMapCopy) e).getMapFrom());
                if (value != null) IDataWmPathProcessor.putNode(pipeline, value, ((FlowMapCopy) e).getMapTo());
            } else if (e instanceof FlowMapDelete) {
                String field = ((FlowMapDelete) e).getField();
                Object parent = IDataWmPathProcessor.getNode(pipeline, field.substring(0, Math.max(0, field.lastIndexOf('/'))));
                if (parent instanceof IData) IDataUtil.remove(((IData) parent).getCursor(), WmPathItem.parse(field.substring(field.lastIndexOf('/') + 1)).getName());
            } else throw new ServiceException("Map entry " + e.getFlowType() + " of " + getNSName() + " cannot run in this server");
        }
    }

    /**
     * Reads a flow.xml: FLOW holding INVOKE SERVICE="..." steps (with a NAME="..." if named), each with a MAP MODE="INPUT" and
     * a MAP MODE="OUTPUT" of MAPSET FIELD="..." (DATA: Values with "xml"), MAPCOPY FROM="..." TO="..." and MAPDELETE FIELD="..." entries.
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
            if (step.hasAttribute("NAME")) v.put("name", step.getAttribute("NAME"));
            FlowElement e = step.getNodeName().equals("INVOKE") ? new FlowInvoke(v) : new FlowElement(step.getNodeName(), v);
            for (Node m = step.getFirstChild(); m != null; m = m.getNextSibling()) {
                if (!(m instanceof Element) || !((Element) m).getAttribute("MODE").matches("INPUT|OUTPUT")) continue;
                FlowMap in = new FlowMap(new Values());
                for (Node s = m.getFirstChild(); s != null; s = s.getNextSibling()) {
                    if (!(s instanceof Element)) continue;
                    Values sv = new Values();
                    for (String a : new String[] {"field", "from", "to"}) sv.put(a, ((Element) s).getAttribute(a.toUpperCase()));
                    Node value = ((Element) s).getElementsByTagName("value").item(0);
                    if (value != null) sv.put("input", value.getTextContent());
                    String type = s.getNodeName();
                    in.addNode(type.equals("MAPSET") ? new FlowMapSet(sv) : type.equals("MAPCOPY") ? new FlowMapCopy(sv)
                            : type.equals("MAPDELETE") ? new FlowMapDelete(sv) : new FlowElement(type, sv));
                }
                if (((Element) m).getAttribute("MODE").equals("INPUT")) e.setInputMap(in); else e.setOutputMap(in);
            }
            root.addNode(e);
        }
        return root;
    }

    /** Writes the steps into a flow.xml in the form that read reads. */
    public static void write(FlowRoot root, File flowXml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element flow = (Element) doc.appendChild(doc.createElement("FLOW"));
        flow.setAttribute("VERSION", "3.0");
        for (FlowElement step : root.getNodes()) {
            Element e = (Element) flow.appendChild(doc.createElement(step.getFlowType()));
            if (step instanceof FlowInvoke && ((FlowInvoke) step).getService() != null) e.setAttribute("SERVICE", ((FlowInvoke) step).getService().getFullName());
            if (step.getName() != null) e.setAttribute("NAME", step.getName());
            for (FlowMap map : new FlowMap[] {step.getInputMap(), step.getOutputMap()}) {
                if (map == null) continue;
                Element m = (Element) e.appendChild(doc.createElement("MAP"));
                m.setAttribute("MODE", map == step.getInputMap() ? "INPUT" : "OUTPUT");
                for (FlowElement entry : map.getNodes()) {
                    Element x = (Element) m.appendChild(doc.createElement(entry.getFlowType()));
                    if (entry instanceof FlowMapCopy) { x.setAttribute("FROM", ((FlowMapCopy) entry).getMapFrom()); x.setAttribute("TO", ((FlowMapCopy) entry).getMapTo()); }
                    if (entry instanceof FlowMapDelete) x.setAttribute("FIELD", ((FlowMapDelete) entry).getField());
                    if (entry instanceof FlowMapSet) {
                        x.setAttribute("FIELD", ((FlowMapSet) entry).getField());
                        Element value = (Element) x.appendChild(doc.createElement("DATA")).appendChild(doc.createElement("Values")).appendChild(doc.createElement("value"));
                        value.setAttribute("name", "xml");
                        value.setTextContent(String.valueOf(((FlowMapSet) entry).getInput()));
                    }
                }
            }
        }
        flowXml.getParentFile().mkdirs();
        javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(flowXml));
    }
}
