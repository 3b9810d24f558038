package com.zallador.cloudstreams.ns.dispatcher.custom;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnection;
import com.zallador.cloudstreams.exception.CloudStreamsConnectorException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.ConnectorResourceType;
import com.zallador.cloudstreams.metadata.handler.config.InteractionConfiguration;
import com.zallador.cloudstreams.ns.CloudstreamConnectionDataNode;
import com.zallador.cloudstreams.ns.CloudstreamServiceNode;
import com.zallador.cloudstreams.ns.dispatcher.SOAPServiceDispatcher;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.vs.api.IVirtualServiceRuntime;
import com.zallador.cloudstreams.vs.impl.VirtualServiceDispatcher;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

/**
 * This subclass of {@link SOAPServiceDispatcher} is used when custom body transformers have been configured.
 *
 * Work with custom body transformers involves these points in the process:
 * <ul>
 * <li>When preparing, the configured body transformers are looked up, checked and cached.<br>
 * <em>Note</em>: This is done in {@link #prepare()}.</li>
 * <li>Before the service call - the request body is transformed by the input body transformer, and a new pipeline is
 * built from the request headers, the transformed request body and the parameters.<br>
 * <em>Note</em>: This calls {@link #getInputPipeline()}.</li>
 * <li>After the service call returns - the response body is transformed by the output body transformer.<br>
 * <em>Note</em>: This calls {@link #transformOutputResponseBody(IData)}.</li>
 * </ul>
 * If no transformer is configured for a direction, the base class handles it.
 *
 */
public class CustomSOAPServiceDispatcher extends SOAPServiceDispatcher {

    /**
     * Key under which the business object's metadata is passed to a body transformer, next to
     * "Input".
     */
    private static String BUSINESS_OBJECT_METADATA = "businessObjectMetadata";
    /**
     * Set by customPrepare() and null until prepare() runs. Every override below dereferences it
     * without a null check.
     */
    private CustomDetails customDetails = null;

    public CustomSOAPServiceDispatcher(IVirtualServiceRuntime vsRun, CloudstreamServiceNode serviceNode,
            CloudstreamConnectionDataNode cloudConnectionDataNode, CloudstreamManagedConnection managedConnection,
            IData pipeline) throws CloudStreamsConnectorException {
        super(vsRun, serviceNode, cloudConnectionDataNode, managedConnection, pipeline);
    }

    /*
     * Store custom body transformers
     */
    @Override
    public void prepare() throws CloudStreamsConnectorException, ServiceException {
        // Must run before super.prepare(). The overridden hooks read customDetails, so any of them
        // reached during the base preparation must find the transformers already resolved.
        customPrepare();
        super.prepare();
    }

    /**
     * Return the <strong>native</strong> NSRecord for the input of the service node, as body transformers
     * have been configured.
     * <p>
     * This method calls the {@link #getInputNSRecord()} method in the base class if no input transformer has been
     * configured.
     */
    @Override
    protected NSRecord getInputNSRecord() {

        // A null, empty or blank name means no input transformer is configured, so the base record
        // is used.
        if (StringUtil.isNullEmptyOrBlankString(customDetails.getInputBodyTransformer()))
            return super.getInputNSRecord();

        IData nativeInputSignature = serviceNode.getServiceNodeModel().getNativeInputSignature();
        // The native signature is wrapped in a record and its first field is returned, so the
        // signature must hold the service's input record as field 0.
        return (NSRecord) NSRecord.createRecord(Namespace.current(), nativeInputSignature).getField(0);
    }

    /**
     * Return the <strong>native</strong> NSRecord for the output of the service node, as body transformers
     * have been configured.
     * <p>
     * The method calls the {@link #getOutputNSRecord()} method in the base class if no output transformer has been
     * configured.
     */
    @Override
    protected NSRecord getOutputNSRecord() {

        if (StringUtil.isNullEmptyOrBlankString(customDetails.getOutputBodyTransformer()))
            return super.getOutputNSRecord();

        IData nativeOutputSignature = serviceNode.getServiceNodeModel().getNativeOutputSignature();
        return (NSRecord) NSRecord.createRecord(Namespace.current(), nativeOutputSignature).getField(0);
    }

    /**
     * Transform response body.
     * <p>
     * The method calls the {@link #getResponseBody(VirtualServiceDispatcher)} method in the base class if no output
     * transformer has been configured; if not, the logic in {@link #transformOutputResponseBody(IData)} is called.
     *
     * @param vsDispatch Dispatcher - to access the raw output
     * @return The transformed response body
     * @throws ServiceException if an error occurred during processing
     */
    @Override
    protected IData getResponseBody(VirtualServiceDispatcher vsDispatch) throws ServiceException {

        if (StringUtil.isNullEmptyOrBlankString(customDetails.getOutputBodyTransformer()))
            return super.getResponseBody(vsDispatch);

        try {
            // Any failure is logged together with its cause and rethrown as a ServiceException
            // with only the 0503.0298 message. This includes a transformer error or an Output that
            // is not a document.
            return transformOutputResponseBody(vsDispatch.getResponse());
        } catch (Exception e) {

            // Log error
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0298", new String[] {
                    customDetails.getOutputBodyTransformer(), serviceNode.getNSName().getFullName() }, e);
            String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES
                    .newMessage("0503.0298", new String[] { customDetails.getOutputBodyTransformer(),
                            serviceNode.getNSName().getFullName() })
                    .getMessage();
            throw new ServiceException(errMsg);

        }
    }

    /**
     * Prepare input pipeline.
     *
     * @return Pipeline to use in service call
     * @throws ServiceException Processing failed
     */
    @Override
    protected IData getInputPipeline() throws ServiceException {

        if (StringUtil.isNullEmptyOrBlankString(customDetails.getInputBodyTransformer()))
            return super.getInputPipeline();

        try {
            // Transforms the inherited inputPipeline field. Failures report the transformer name
            // and the cause's message, which may be null.
            return transformInputPipeline(inputPipeline);
        } catch (Exception e) {

            // Log error
            ICloudStreamsLogger.cloudServiceLogger.error("0503.0299",
                    new String[] { customDetails.getInputBodyTransformer(), e.getMessage() }, e);
            String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0299",
                    new String[] { customDetails.getInputBodyTransformer(), e.getMessage() }).getMessage();
            throw new ServiceException(errMsg);

        }
    }

    /*------------------------------------------------------------------------------
     * Private                                                                      -
     *-----------------------------------------------------------------------------*/

    /**
     * Get any custom body transformers, check that they exist, and cache them.
     */
    private void customPrepare() throws CloudStreamsConnectorException {

        // This call is outside the try, so a failure to find the connector's resource type
        // propagates as thrown.
        ConnectorResourceType connectorResourceType = CloudStreamsProviderManager.getInstance()
                .getConnectorResourceType(connectionDataNode.getConnectorID());

        // Get configured body transformers
        String inputBodyTransformer = null;
        String outputBodyTransformer = null;

        // Any failure reading the interaction configuration is logged and rethrown as a connector
        // exception with the 0503.0382 message.
        try {
            InteractionConfiguration config =
                    connectorResourceType.getConfigurationManager().getInteractionConfiguration(serviceNode
                            .getServiceName(), serviceNode.getInteractionName());
            inputBodyTransformer = config.getInputBodyTransformer();
            outputBodyTransformer = config.getOutputBodyTransformer();
        } catch (Exception e) {
            String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0382",
                    new String[] { e.getMessage() }).getMessage();
            ICloudStreamsLogger.cloudServiceLogger.error(errMsg);
            throw new CloudStreamsConnectorException(errMsg, e);
        }

        customDetails = new CustomDetails();

        // A null or blank name skips the check and is stored as is, which later sends this direction to
        // the base class. A configured name must already exist in the current namespace, so a bad
        // name fails at prepare time instead of on the first call.
        if (!StringUtil.isNullEmptyOrBlankString(inputBodyTransformer))
            if (!Namespace.current().nodeExists(NSName.create(inputBodyTransformer))) {
                String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0300",
                        new String[] { serviceNode.getNSName().getFullName(), inputBodyTransformer }).getMessage();
                throw new CloudStreamsConnectorException(errMsg);
            }
        customDetails.setInputBodyTransformer(inputBodyTransformer);

        if (!StringUtil.isNullEmptyOrBlankString(outputBodyTransformer))
            if (!Namespace.current().nodeExists(NSName.create(outputBodyTransformer))) {
                String errMsg = ICloudStreamsLogger.CLOUDSERVICE_LOG_RES.newMessage("0503.0300",
                        new String[] { serviceNode.getNSName().getFullName(), outputBodyTransformer }).getMessage();
                throw new CloudStreamsConnectorException(errMsg);
            }
        customDetails.setOutputBodyTransformer(outputBodyTransformer);
    }

    /**
     * Transform the response document by invoking the output body transformer.
     *
     * @param serviceOutputNameIData Response document
     *
     * @return The "Output" of the transformer, or null if it returned nothing
     */
    private IData transformOutputResponseBody(IData serviceOutputNameIData) throws Exception {

        // Transformer contract: the response goes in under "Input", and business object metadata
        // is added only when present. The result is read from "Output".
        IDataMap responseRawInput = new IDataMap();
        responseRawInput.put("Input", serviceOutputNameIData);
        if (serviceNode.getServiceNodeModel().getBusinessObject() != null)
            responseRawInput.put(BUSINESS_OBJECT_METADATA, serviceNode.getServiceNodeModel().getBusinessObject()
                    .getIData());

        serviceOutputNameIData = Service.doInvoke(NSName.create(customDetails.getOutputBodyTransformer()),
                responseRawInput.getIData());

        // A null pipeline from the transformer yields a null response body.
        if (serviceOutputNameIData != null)
            return (IData) IDataWmPathProcessor.getNode(serviceOutputNameIData, "Output");

        return null;

    }

    /**
     * Build a new pipeline from the request headers, the transformed request body and the parameters of the input
     * pipeline.
     *
     * @param pipeline Input pipeline
     *
     * @return Pipeline to use in the service call
     */
    private IData transformInputPipeline(IData pipeline) throws Exception {

        // Get the different parts
        IData requestHeader =
                (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName().toString()
                        + "Input/requestHeaders");
        // Paths are the node name plus "Input". For a node named createLead this reads
        // createLeadInput/requestBody.
        IData requestBody =
                (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName().toString()
                        + "Input/requestBody");
        IData parameters =
                (IData) IDataWmPathProcessor.getNode(pipeline, serviceNode.getNSName().getNodeName().toString()
                        + "Input/parameters");

        IData transformInputRequestBodyPipeline = transformInputRequestBodyPipeline(requestBody);

        // This builds a fresh pipeline that carries over only the headers, the transformed body
        // and the parameters. Any other entry of the input pipeline is dropped, and absent parts
        // are left out rather than stored as null.
        IData rawInputPipeline = IDataFactory.create();
        if (requestHeader != null)
            IDataWmPathProcessor.putNode(rawInputPipeline, requestHeader, serviceNode.getNSName().getNodeName()
                    .toString()
                    + "Input/requestHeaders");
        if (transformInputRequestBodyPipeline != null)
            IDataWmPathProcessor.putNode(rawInputPipeline, transformInputRequestBodyPipeline, serviceNode.getNSName()
                    .getNodeName().toString()
                    + "Input/requestBody");
        if (parameters != null)
            IDataWmPathProcessor.putNode(rawInputPipeline, parameters, serviceNode.getNSName().getNodeName().toString()
                    + "Input/parameters");
        return rawInputPipeline;

    }

    /**
     * Transform the request body by invoking the input body transformer.
     *
     * @param inputRequestBodyPipeline Request body from the input pipeline
     *
     * @return The "Output" of the transformer, or null if it returned nothing
     */
    private IData transformInputRequestBodyPipeline(IData inputRequestBodyPipeline) throws Exception {

        IData tranformedRequestBodyPipeline = null;
        // Same contract as the output transformer: the raw body goes under "Input" with optional
        // businessObjectMetadata, and the new body is read from "Output".
        IDataMap input = new IDataMap();
        input.put("Input", inputRequestBodyPipeline);
        if (serviceNode.getServiceNodeModel().getBusinessObject() != null)
            input.put(BUSINESS_OBJECT_METADATA, serviceNode.getServiceNodeModel().getBusinessObject().getIData());

        tranformedRequestBodyPipeline =
                Service.doInvoke(NSName.create(customDetails.getInputBodyTransformer()), input.getIData());

        // A null result leaves the request body out of the new pipeline.
        if (tranformedRequestBodyPipeline != null)
            return (IData) IDataWmPathProcessor.getNode(tranformedRequestBodyPipeline, "Output");

        return null;

    }

    /**
     * Copy the request headers and parameters from the input pipeline into the given pipeline, when they are present
     * and not empty.
     *
     * @param inPipeline Pipeline to update
     * @return The updated pipeline
     */
    @Override
    protected IData updatePipeline(IData inPipeline) throws CloudStreamsConnectorException {

        // Get service name from namespace entry
        String serviceName = serviceNode.getNSName().getNodeName().toString();

        // Sections are copied from the inherited inputPipeline, not from inPipeline. The request
        // body is not copied here.
        updateSpecific(serviceName, inPipeline, "requestHeaders");

        // Update parameters
        updateSpecific(serviceName, inPipeline, "parameters");

        // Return updated pipeline
        return inPipeline;

    }

    /**
     * Helper method - copies one section of the input pipeline into the given pipeline, if that section exists and is
     * not empty.
     *
     * @param serviceName - Name of service
     * @param inPipeline - Pipeline to update
     * @param section - Section to copy, e.g. requestHeaders or parameters
     *
     */
    private void updateSpecific(String serviceName, IData inPipeline, String section) {

        IData inputIData = (IData) IDataWmPathProcessor.getNode(inputPipeline, serviceName + "Input/" + section);
        // A section equal to a newly created empty document counts as empty and is skipped. That
        // way an empty section never overwrites what inPipeline already holds at that path.
        if (inputIData != null && !IDataUtil.equals(inputIData, IDataFactory.create())) {
            IDataWmPathProcessor.putNode(inPipeline, inputIData, serviceName + "Input/" + section);
        }

    }

}
