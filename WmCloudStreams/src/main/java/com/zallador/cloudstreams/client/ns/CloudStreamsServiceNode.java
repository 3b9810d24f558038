package com.zallador.cloudstreams.client.ns;

import com.zallador.cloudstreams.client.common.ServiceNodeModel;
import com.wm.app.b2b.client.ns.ContextWrapper;
import com.wm.app.b2b.client.ns.NSRuntimeException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

/**
 * CloudStreamsServiceNode
 * Representation of a OOTB Cloud Streams service node
 */
public class CloudStreamsServiceNode extends NSService {

    public static final int CURRENT_VERSION = 1; // current version number
    protected ServiceNodeModel serviceNodeModel;
    protected ContextWrapper context;

    /**
     * CloudStreamsServiceNode
     * @param ns namespace
     * @param vals values
     * @param aContextWrapper context wrapper
     */
    public CloudStreamsServiceNode(Namespace ns, Values vals, ContextWrapper aContextWrapper) {
        super(ns, vals);

        context = aContextWrapper;
    }

    /**
     * CloudStreamsServiceNode
     * @param ns namespace
     * @param pkg package
     * @param name node name
     * @param svcType service type
     * @param aContextWrapper context wrapper
     */
    @SuppressWarnings("deprecation")
	public CloudStreamsServiceNode(Namespace ns, NSPackage pkg, NSName name, NSServiceType svcType, ContextWrapper aContextWrapper){
        super(ns, pkg, name, svcType);

        context = aContextWrapper;

        // Gives this constructor an empty model of the given type, so getValues can run before any
        // setValues.
        serviceNodeModel = ServiceNodeModel.create(svcType);
    }

    /**
     * getServiceNodeModel
     * @return the model
     */
    public ServiceNodeModel getServiceNodeModel() {
        return serviceNodeModel;
    }

    /**
     * setServiceNodeModel
     * @param serviceNodeModel model
     * @wm.requires $param serviceNodeModel != null
     */
    public void setServiceNodeModel(ServiceNodeModel serviceNodeModel) {
        this.serviceNodeModel = serviceNodeModel;
    }

    @SuppressWarnings("deprecation")
	public Values invoke(Values input) throws Exception {
        // Specs are rejected before the context is reached.
        if (getServiceType().isSpecService()) {
            // Do not allow invoke for service specs.
            throw new Exception("Service Specifications cannot be invoked");
        }
        try {
            // Invocation is delegated to the context by the node's full name, and the result is
            // wrapped as Values.
            return Values.use(context.invoke(this.getNSName().getFullName(), null, input.getIData()));
        } catch (NSRuntimeException e) {
            // Rethrows the exception carried inside NSRuntimeException, so callers see the
            // underlying error.
            throw e.se;
        }
    }

    public IData invoke(IData input) throws Exception {
        // Wraps the IData and takes the same path, including the spec check.
        return invoke(Values.use(input));
    }

    public IData getAsData() {
    	return getValues();
    }

    public void setFromData(IData values) {
    	setValues(CloudstreamNodeUtils.iDataToValues(values));
    }

    @Override
    public void setValues(Values v) {
        super.setValues(v);
        IDataCursor cursor = v.getCursor();

        // get node properties
        IData properties = IDataUtil.getIData(cursor, "cloudNodeProperties");

        // initialize serviceNodeModel with node properties
        String type = IDataUtil.getString(cursor, "svc_type");
        String subType = IDataUtil.getString(cursor, "svc_subtype");
        cursor.destroy();
        // The model type comes from svc_type and svc_subtype in the incoming values, so it always
        // matches the stored service type.
        serviceNodeModel = ServiceNodeModel.create(NSServiceType.create(type, subType));
        // Properties are null when cloudNodeProperties is absent from the values.
        serviceNodeModel.setModelIData(properties);
        cursor.destroy();
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        // Runs after super.getValues(), so node_type and cloudNodeVersion replace any values the
        // base put under those keys.
        populateCloudStreamNodeValues(v);
        return v;
    }

    /**
     * populateCloudStreamNodeValues
     * @param v Values
     */
    private void populateCloudStreamNodeValues(Values v)  {
        IDataCursor c = v.getCursor();

        // add cloudstreams-specific info
        IDataUtil.put(c, "node_type", getNodeTypeObj().getType());
        IDataUtil.put(c, "cloudNodeVersion", String.valueOf(CURRENT_VERSION));

    	// the cloudstreams-specific fields from serviceNodeModel
        IData cloudStreamsProperties = serviceNodeModel.getModelIData();

        // store the properties as values
        if (cloudStreamsProperties != null)
            IDataUtil.put(c, "cloudNodeProperties", CloudstreamNodeUtils.iDataToValues(cloudStreamsProperties));

        c.destroy();
    }

    /**
     * create
     * @param aNamespace ns
     * @param aValues values
     * @param aContext context
     * @return NSService
     */
    public static NSService create(Namespace aNamespace, Values aValues, ContextWrapper aContext) {
        return new CloudStreamsServiceNode(aNamespace, aValues, aContext);
    }

    /**
     * create
     * @param ns ns
     * @param pkg pkg
     * @param name name
     * @param svcType svc type
     * @param aContext context
     * @return NSService
     */
    public static NSService create(Namespace ns, NSPackage pkg, NSName name, NSServiceType svcType, ContextWrapper aContext) {
        return new CloudStreamsServiceNode(ns, pkg, name, svcType, aContext);
    }

    public String getInputSignatureName(){
        // For example, a node named "getUser" yields "getUserInput" and "getUserOutput".
        return getNSName().getNodeName() + "Input";
    }

    public String getOutputSignatureName(){
        return getNSName().getNodeName() + "Output";
    }
}
