package com.zallador.cloudstreams.deployment.model;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * 
 *         XML Deployment Message specification
 *         
 *         <p>This WSDL file describes the message structure and contract for a Deployment Engine.
 *         
 */
@WebService(targetNamespace = "http://deployment.cloudstreams.zallador.com", name = "DeploymentPortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class})
public interface DeploymentPortType {

    /**
     * 
     * @param ping
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.PingResponse
     */
    @WebMethod(action = "urn:ping")
    @WebResult(name = "pingResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public PingResponse ping(
        @WebParam(partName = "part", name = "ping", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        PingRequest ping
    );

    /**
     * 
     *         Requests information about the services which are currently deployed on the given deployment engine.
     *         
     * 
     * @param getServices
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.GetServicesResponse
     * @throws ServerRuntimeFault
     * @throws InvalidRequestFault
     */
    @WebMethod(action = "urn:getServices")
    @WebResult(name = "getServicesResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public GetServicesResponse getServices(
        @WebParam(partName = "part", name = "getServices", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        GetServicesRequest getServices
    ) throws InvalidRequestFault, ServerRuntimeFault;

    /**
     * 
     *         Bundles a single service into a deployable jar files, installs it on the deployment engine and activates it.
     *         
     *         If required, the deployment engine may also create a deployment package for the bundle.
     *         
     *         
     * 
     * @param deployService
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.DeployServiceResponse
     * @throws DeployServiceFault
     * @throws ServerRuntimeFault
     * @throws PackageAlreadyExistsFault
     * @throws PackageCreationFault
     * @throws InvalidRequestFault
     */
    @WebMethod(action = "urn:deployService")
    @WebResult(name = "deployServiceResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public DeployServiceResponse deployService(
        @WebParam(partName = "part", name = "deployService", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        DeployServiceRequest deployService
    ) throws DeployServiceFault, InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;

    /**
     * 
     *         Bundles multiple services into a deployable jar files, installs it on the deployment engine and activates them.
     *         
     *         If required, the deployment engine may also create a deployment package to bundle the services.
     *         
     *         
     * 
     * @param deployServices
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.DeployServicesResponse
     * @throws ServerRuntimeFault
     * @throws PackageAlreadyExistsFault
     * @throws PackageCreationFault
     * @throws InvalidRequestFault
     */
    @WebMethod(action = "urn:deployServices")
    @WebResult(name = "deployServicesResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public DeployServicesResponse deployServices(
        @WebParam(partName = "part", name = "deployServices", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        DeployServicesRequest deployServices
    ) throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;

    /**
     * 
     *         Deactivates and uninstalls a given service from a deployment engine.
     *         
     *         If required, the deployment engine may also delete the deployable jar file from the deployer.
     *         
     * 
     * @param undeployService
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.UndeployServiceResponse
     * @throws InvalidRequestFault
     * @throws ServerRuntimeFault
     * @throws UndeployServiceFault
     */
    @WebMethod(action = "urn:undeployService")
    @WebResult(name = "undeployServiceResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public UndeployServiceResponse undeployService(
        @WebParam(partName = "part", name = "undeployService", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        UndeployServiceRequest undeployService
    ) throws InvalidRequestFault, ServerRuntimeFault, UndeployServiceFault;

    /**
     * 
     *         Deactivates and uninstalls multiple services from a deployment engine.
     *         
     *         If required, the deployment engine may also delete the related jar files from the deployer.
     *         
     * 
     * @param undeployServices
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.UndeployServicesResponse
     * @throws InvalidRequestFault
     * @throws ServerRuntimeFault
     */
    @WebMethod(action = "urn:undeployServices")
    @WebResult(name = "undeployServicesResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public UndeployServicesResponse undeployServices(
        @WebParam(partName = "part", name = "undeployServices", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        UndeployServicesRequest undeployServices
    ) throws InvalidRequestFault, ServerRuntimeFault;

    /**
     * 
     *         Deploys and activates all service in the project.  Project policies already attached to service in the project
     *         will be attached to the services.
     *         
     * 
     * @param deployProject
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.DeployProjectResponse
     * @throws ServerRuntimeFault
     * @throws PackageAlreadyExistsFault
     * @throws PackageCreationFault
     * @throws InvalidRequestFault
     */
    @WebMethod(action = "urn:deployProject")
    @WebResult(name = "deployProjectResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public DeployProjectResponse deployProject(
        @WebParam(partName = "part", name = "deployProject", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        DeployProjectRequest deployProject
    ) throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;

    /**
     * 
     *         Undeploys all service in the project.
     *         
     * 
     * @param deleteProject
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.DeleteProjectResponse
     * @throws ServerRuntimeFault
     * @throws InvalidRequestFault
     * @throws PackageStopFault
     * @throws PackageDeleteFault
     */
    @WebMethod(action = "urn:deleteProject")
    @WebResult(name = "deleteProjectResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public DeleteProjectResponse deleteProject(
        @WebParam(partName = "part", name = "deleteProject", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        DeleteProjectRequest deleteProject
    ) throws InvalidRequestFault, PackageDeleteFault, PackageStopFault, ServerRuntimeFault;

    /**
     * 
     *         Attaches a policy to a service.
     *         
     * 
     * @param addPolicy
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.PolicyResponseStatus
     * @throws InvalidRequestFault
     * @throws ServerRuntimeFault
     * @throws PolicyAttachmentFault
     */
    @WebMethod(action = "urn:attachPolicy")
    @WebResult(name = "addPolicyResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public PolicyResponseStatus attachPolicy(
        @WebParam(partName = "part", name = "addPolicy", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        AddPolicyRequest addPolicy
    ) throws InvalidRequestFault, PolicyAttachmentFault, ServerRuntimeFault;

    /**
     * 
     *         Detaches a policy from a service.
     *         
     * 
     * @param removePolicy
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.PolicyResponseStatus
     * @throws InvalidRequestFault
     * @throws ServerRuntimeFault
     * @throws PolicyDetachmentFault
     */
    @WebMethod(action = "urn:detachPolicy")
    @WebResult(name = "removePolicyResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public PolicyResponseStatus detachPolicy(
        @WebParam(partName = "part", name = "removePolicy", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        RemovePolicyRequest removePolicy
    ) throws InvalidRequestFault, PolicyDetachmentFault, ServerRuntimeFault;

    /**
     * 
     * @param deployConnectors
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.DeployConnectorsResponse
     * @throws ServerRuntimeFault
     * @throws PackageAlreadyExistsFault
     * @throws PackageCreationFault
     * @throws InvalidRequestFault
     */
    @WebMethod(action = "urn:deployConnectors")
    @WebResult(name = "deployConnectorsResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public DeployConnectorsResponse deployConnectors(
        @WebParam(partName = "part", name = "deployConnectors", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        DeployConnectorsRequest deployConnectors
    ) throws InvalidRequestFault, PackageAlreadyExistsFault, PackageCreationFault, ServerRuntimeFault;

    /**
     * 
     * @param undeployConnectors
     * @return
     *     returns com.zallador.cloudstreams.deployment.model.UndeployConnectorsResponse
     * @throws InvalidRequestFault
     * @throws ServerRuntimeFault
     */
    @WebMethod(action = "urn:undeployConnectors")
    @WebResult(name = "undeployConnectorsResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public UndeployConnectorsResponse undeployConnectors(
        @WebParam(partName = "part", name = "undeployConnectors", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        UndeployConnectorsRequest undeployConnectors
    ) throws InvalidRequestFault, ServerRuntimeFault;

    // The binding is BARE, so each operation's single parameter is the whole request element and
    // the return value is the whole response element. The element names in WebParam and WebResult,
    // not the Java method names, are what go on the wire. For example, attachPolicy sends
    // addPolicy and expects addPolicyResponse. Here the request element is deleteProvider in the
    // deployment namespace, and the SOAP action is urn:deleteProvider. Renaming an element name,
    // namespace or action breaks the match with the WSDL even though the Java code still compiles.
    // This operation declares the same four faults as deleteProject. Every fault is a checked
    // exception, so each caller has to handle or rethrow it.
    @WebMethod(action = "urn:deleteProvider")
    @WebResult(name = "deleteProviderResponse", targetNamespace = "http://deployment.cloudstreams.zallador.com", partName = "part")
    public DeleteProviderResponse deleteProvider(
        @WebParam(partName = "part", name = "deleteProvider", targetNamespace = "http://deployment.cloudstreams.zallador.com")
        DeleteProviderRequest deleteProvider
    ) throws InvalidRequestFault, PackageDeleteFault, PackageStopFault, ServerRuntimeFault;
}
