package com.zallador.cloudstreams.client.ns;

import com.zallador.cloudstreams.client.common.ListenerNodeModel;
import com.wm.app.b2b.client.ns.ContextWrapper;
import com.wm.app.b2b.client.ns.NSQuery;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * CloudStreamsListenerNode
 * Representation of an OOTB Cloud Streams listener node
 */
public class CloudStreamsListenerNode extends NSNode {

    public final int CURRENT_VERSION = 1;
    public static final String VERSION_KEY = "connectionNodeVersion";
    public static final int VERSION_VALUE = 1;
    protected ListenerNodeModel listenerNodeModel;
    protected ContextWrapper context;

    /**
     * CloudStreamsListenerNode
     * @param ns namespace
     * @param vals values
     * @param aContextWrapper context wrapper
     */
    public CloudStreamsListenerNode(Namespace ns, Values vals, ContextWrapper aContextWrapper) {
        super(ns, vals);

        context = aContextWrapper;
    }

    /**
     * getlistenerNodeModel
     * @return listener node model
     */
    public ListenerNodeModel getlistenerNodeModel() {
        return listenerNodeModel;
    }

    /**
     * setListenerNodeModel
     * @param listenerNodeModel metadata representation
     * @wm.requires $param listenerNodeModel != null
     */
    public void setListenerNodeModel(ListenerNodeModel listenerNodeModel) {
        this.listenerNodeModel = listenerNodeModel;
    }

    @Override
    public IData getAsData() {
    	// Returns the full getValues() output, including the cloudstreams keys, so setFromData can
    	// feed it back through setValues.
    	return getValues();
    }

    public void setFromData(IData values) {
    	setValues(CloudstreamNodeUtils.iDataToValues(values));
    }

    @Override
    public void setValues(Values v) {
        // Base node fields are applied first. The model is then rebuilt from cloudNodeProperties,
        // replacing any model set earlier.
        super.setValues(v);
        IDataCursor cursor = v.getCursor();

        // get node properties
        IData properties = IDataUtil.getIData(cursor, "cloudNodeProperties");

        // create listenerNodeModel
        listenerNodeModel = ListenerNodeModel.create();
        // Must follow model creation because it reads the event namespace from the properties just
        // set on the new model.
        initializeListenerNodeModel(properties);
        cursor.destroy();
    }

    /**
     * initializeListenerNodeModel
     * Set up listenerNodeModel with transient fields
     *
     * @param properties node properties
     */
    private void initializeListenerNodeModel(IData properties) {
        // initialize listenerNodeModel with idata
        listenerNodeModel.setModelIData(properties);

        // getEventNamespace
        NSNode namespaceNode = getEventDocRefNode(listenerNodeModel.getEventNamespace());
        listenerNodeModel.initializeEventDocRef(namespaceNode);
    }

    /**
     * getEventDocRefNode
     * @param eventNamespace event namespace string
     * @return namespace node
     */
    public NSNode getEventDocRefNode(String eventNamespace) {
        NSNode namespaceNode = null;

        // A null or empty namespace skips the lookup, so the event doc ref is initialized with a
        // null node.
        if (eventNamespace != null && !eventNamespace.isEmpty()) {
            // if server classes are available, we are server-hosted
            Class<?> cls = null;
            try {
                // Whether this server class loads decides between server-side and client-side
                // lookup. A missing class means client-hosted.
                cls = Class.forName("com.wm.app.b2b.server.ns.Namespace");
            } catch (ClassNotFoundException e) {
                // ignored
            }

            // obtain the namespace node
            NSName nodeNSName = NSName.create(eventNamespace);
            if (cls != null) {
                // server
                com.wm.app.b2b.server.ns.Namespace serverNS = com.wm.app.b2b.server.ns.Namespace.current();
                namespaceNode = serverNS.getNode(eventNamespace);
            } else
               if (this.getNamespace() != null) {
                // client
                namespaceNode = ((NSQuery) (Object) this.getNamespace()).serverGetNode(nodeNSName);
            }
        }

        return namespaceNode;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();

        // add listener-specific info
        populateCloudStreamsListenerNodeValues(v);
        return v;
    }

    /**
     * populateCloudStreamsListenerNodeValues
     * Prepare a values with cloudstreams-specific info
     *
     * @param v values
     */
    private void populateCloudStreamsListenerNodeValues(Values v)  {
        IDataCursor c = v.getCursor();

        // add cloudstreams-specific info
        IDataUtil.put(c, "node_type", getNodeTypeObj().getType());
        // The top-level version is stored as a string, unlike VERSION_KEY inside the properties,
        // which is an int.
        IDataUtil.put(c, "cloudNodeVersion", String.valueOf(CURRENT_VERSION));

        // add the version to the properties from listenerNodeModel
        IData listenerProperties = listenerNodeModel.getModelIData();
        // Without model properties the cloudNodeProperties key is left out, and setValues later
        // reads it as null.
        if (listenerProperties != null) {
            IDataCursor prop = listenerProperties.getCursor();
            IDataUtil.put(prop, VERSION_KEY, VERSION_VALUE);
            prop.destroy();

            // store the properties as values
            IDataUtil.put(c, "cloudNodeProperties", CloudstreamNodeUtils.iDataToValues(listenerProperties));
        }

        c.destroy();
    }

    /**
     * create
     * @param aNamespace namespace node
     * @param aValues values
     * @param aContext context wrapper
     * @return NSNode
     */
    public static NSNode create(Namespace aNamespace, Values aValues, ContextWrapper aContext) {
        return new CloudStreamsListenerNode(aNamespace, aValues, aContext);
    }
}
