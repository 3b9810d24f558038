/* Stand-in for the host integration server's API: a step of a flow service (type, name, child steps, input and output maps). */
package com.wm.lang.flow;

import com.wm.util.Values;
import java.util.ArrayList;
import java.util.List;

public class FlowElement implements Cloneable {
    protected String flowType;
    protected String name;
    protected List<FlowElement> nodes = new ArrayList<>();
    protected FlowMap inputMap;
    protected FlowMap outputMap;
    protected Values values;

    public FlowElement(String flowType, Values values) {
        this.flowType = flowType;
        this.values = values;
        if (values != null) this.name = values.getString("name");
    }

    public String getFlowType() { return flowType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public FlowElement[] getNodes() { return nodes.toArray(new FlowElement[0]); }
    public void addNode(FlowElement e) { if (e != null) nodes.add(e); }
    public FlowMap getInputMap() { return inputMap; }
    public void setInputMap(FlowMap m) { this.inputMap = m; }
    public FlowMap getOutputMap() { return outputMap; }
    public void setOutputMap(FlowMap m) { this.outputMap = m; }

    /** A copy of this step with copies of its child steps and maps (what copying a flow service copies). */
    public FlowElement deepClone() {
        try {
            FlowElement c = (FlowElement) super.clone();
            c.nodes = new ArrayList<>();
            for (FlowElement e : nodes) c.nodes.add(e.deepClone());
            if (inputMap != null) c.inputMap = (FlowMap) inputMap.deepClone();
            if (outputMap != null) c.outputMap = (FlowMap) outputMap.deepClone();
            return c;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }
}
