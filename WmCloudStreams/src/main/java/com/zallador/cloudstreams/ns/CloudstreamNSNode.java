/*
 * Base class for the plugin's namespace nodes. The node type is supplied by each subclass through
 * getIRTNodeType. getValues adds the type, a format version and the subclass's own properties
 * under "cloudNodeProperties", and setValues passes that record back to the subclass. The class
 * also records the last error and when it was set.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.ns.CloudstreamNodeUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

public abstract class CloudstreamNSNode extends NSNode
{
    // Version written with the node data
    public static final int CURRENT_VERSION = 1;

	public CloudstreamNSNode(Namespace ns, Values v) {
		super(ns, v);
	}

	public CloudstreamNSNode(Namespace ns, NSPackage pkg, NSName nsName) {
		super(ns, pkg, nsName, null);
	}
	
	public CloudstreamNSNode(Namespace ns, NSPackage pkg, NSName nsName, NSType nodeType) {
		super(ns, pkg, nsName, nodeType);
	}

	@Override
	public NSType getNodeTypeObj()
	{
		return getIRTNodeType();
	}

	public abstract NSType getIRTNodeType();
	
	
	public IData getAsData()
	{
		return getValues();
	}
	
	public void setFromData(IData values)
	{
		// The converted Values goes through setValues, so the subclass properties are reloaded as
		// well.
		setValues(CloudstreamNodeUtils.iDataToValues(values));
	}

	@Override
	public void setValues(Values v) {
		super.setValues(v);

		IDataCursor cursor = v.getCursor();
		// If the values hold no "cloudNodeProperties" entry, this is null and the subclass
		// receives null.
		IData nodeProperties = IDataUtil.getIData(cursor, "cloudNodeProperties");
		cursor.destroy();
		setNodePropertiesFromIData(nodeProperties);//this is defined in each IS node class
		
	}

	@Override
	public Values getValues() {
		Values v = super.getValues();
		IDataCursor c = v.getCursor();
		
		IDataUtil.put(c, "node_type", getIRTNodeType().getType());
		IDataUtil.put(c, "cloudNodeVersion", String.valueOf(CURRENT_VERSION));   
		IDataUtil.put(c, "cloudNodeProperties", nodePropertiesToIData());

		c.destroy();
		return v;
	}
	
	protected abstract void setNodePropertiesFromIData(IData properties );//this is defined in each IS node class
	
	protected abstract IData nodePropertiesToIData();


	// Error handling data
	private Throwable error = null;
	private long lastErrorTime = 0;
	
	/**
	 * Passing null clears the error and resets the timestamp to 0, the same as a node that never
	 * had an error.
	 */
	public void setError(Throwable err) {
		error = err;
		if (err != null) {
			lastErrorTime = System.currentTimeMillis();
		} else {
			lastErrorTime = 0L;
		}
	}
	
	public Throwable getError() {
		return error;
	}
	
	public long getLastErrorTime() {
		return lastErrorTime;
	}
}
