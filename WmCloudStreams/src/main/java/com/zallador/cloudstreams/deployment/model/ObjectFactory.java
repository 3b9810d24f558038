package com.zallador.cloudstreams.deployment.model;

import java.util.Calendar;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.zallador.cloudstreams.deployment.model package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _DeleteProjectResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deleteProjectResponse");
    private final static QName _GetServices_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "getServices");
    private final static QName _RemovePolicy_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "removePolicy");
    private final static QName _Ping_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "ping");
    private final static QName _UndeployConnectorsResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "undeployConnectorsResponse");
    private final static QName _UndeployConnectors_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "undeployConnectors");
    private final static QName _AddPolicy_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "addPolicy");
    private final static QName _Timestamp_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "timestamp");
    private final static QName _UndeployServices_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "undeployServices");
    private final static QName _CreatePackage_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "createPackage");
    private final static QName _ServiceName_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "serviceName");
    private final static QName _RemovePolicyResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "removePolicyResponse");
    private final static QName _DeleteProvider_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deleteProvider");
    private final static QName _DeleteProject_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deleteProject");
    private final static QName _DeployProjectResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployProjectResponse");
    private final static QName _PackageCreated_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "packageCreated");
    private final static QName _DeployConnectors_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployConnectors");
    private final static QName _TargetName_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "targetName");
    private final static QName _PackageName_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "packageName");
    private final static QName _ConnectorID_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "connectorID");
    private final static QName _DeployServices_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployServices");
    private final static QName _DeployServiceResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployServiceResponse");
    private final static QName _ForceDelete_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "forceDelete");
    private final static QName _AddPolicyResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "addPolicyResponse");
    private final static QName _DeployConnectorsResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployConnectorsResponse");
    private final static QName _UndeployServiceResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "undeployServiceResponse");
    private final static QName _DeployServicesResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployServicesResponse");
    private final static QName _GetServicesResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "getServicesResponse");
    private final static QName _PolicyName_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "policyName");
    private final static QName _DeployProject_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployProject");
    private final static QName _PingResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "pingResponse");
    private final static QName _Status_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "status");
    private final static QName _UndeployServicesResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "undeployServicesResponse");
    private final static QName _UndeployService_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "undeployService");
    private final static QName _DeleteProviderResponse_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deleteProviderResponse");
    private final static QName _DeployService_QNAME = new QName("http://deployment.cloudstreams.zallador.com", "deployService");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.zallador.cloudstreams.deployment.model
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DeployProjectRequest }
     * 
     */
    public DeployProjectRequest createDeployProjectRequest() {
        return new DeployProjectRequest();
    }

    /**
     * Create an instance of {@link Status.Endpoints }
     * 
     */
    public Status.Endpoints createStatusEndpoints() {
        // Nested types such as Status.Endpoints get their own factory methods. A JAXBContext built
        // from this @XmlRegistry binds the classes these methods return, so removing one can leave
        // a type unbound if nothing else refers to it.
        return new Status.Endpoints();
    }

    /**
     * Create an instance of {@link UndeployServiceResponse }
     * 
     */
    public UndeployServiceResponse createUndeployServiceResponse() {
        return new UndeployServiceResponse();
    }

    /**
     * Create an instance of {@link DeployServicesRequest.Services }
     * 
     */
    public DeployServicesRequest.Services createDeployServicesRequestServices() {
        return new DeployServicesRequest.Services();
    }

    /**
     * Create an instance of {@link PackageCreationError }
     * 
     */
    public PackageCreationError createPackageCreationError() {
        return new PackageCreationError();
    }

    /**
     * Create an instance of {@link DeleteProjectResponse }
     * 
     */
    public DeleteProjectResponse createDeleteProjectResponse() {
        return new DeleteProjectResponse();
    }

    /**
     * Create an instance of {@link DeployProjectResponse.Policies }
     * 
     */
    public DeployProjectResponse.Policies createDeployProjectResponsePolicies() {
        return new DeployProjectResponse.Policies();
    }

    /**
     * Create an instance of {@link DeployProjectResponse }
     * 
     */
    public DeployProjectResponse createDeployProjectResponse() {
        return new DeployProjectResponse();
    }

    /**
     * Create an instance of {@link DeployServiceError }
     * 
     */
    public DeployServiceError createDeployServiceError() {
        return new DeployServiceError();
    }

    /**
     * Create an instance of {@link UndeployConnectorsRequest.Connectors }
     * 
     */
    public UndeployConnectorsRequest.Connectors createUndeployConnectorsRequestConnectors() {
        return new UndeployConnectorsRequest.Connectors();
    }

    /**
     * Create an instance of {@link ConnectorInfo }
     * 
     */
    public ConnectorInfo createConnectorInfo() {
        return new ConnectorInfo();
    }

    /**
     * Create an instance of {@link PingRequest }
     * 
     */
    public PingRequest createPingRequest() {
        return new PingRequest();
    }

    /**
     * Create an instance of {@link PingResponse }
     * 
     */
    public PingResponse createPingResponse() {
        return new PingResponse();
    }

    /**
     * Create an instance of {@link RemovePolicyRequest }
     * 
     */
    public RemovePolicyRequest createRemovePolicyRequest() {
        return new RemovePolicyRequest();
    }

    /**
     * Create an instance of {@link UndeployServiceRequest }
     * 
     */
    public UndeployServiceRequest createUndeployServiceRequest() {
        return new UndeployServiceRequest();
    }

    /**
     * Create an instance of {@link DeployProjectResponse.Policies.Policy }
     * 
     */
    public DeployProjectResponse.Policies.Policy createDeployProjectResponsePoliciesPolicy() {
        // This is a class nested two levels deep inside DeployProjectResponse. Its factory name
        // joins the outer names in order, so renaming an outer class also changes the method name
        // that callers use.
        return new DeployProjectResponse.Policies.Policy();
    }

    /**
     * Create an instance of {@link DeleteProviderRequest }
     * 
     */
    public DeleteProviderRequest createDeleteProviderRequest() {
        return new DeleteProviderRequest();
    }

    /**
     * Create an instance of {@link RemovePolicyError }
     * 
     */
    public RemovePolicyError createRemovePolicyError() {
        return new RemovePolicyError();
    }

    /**
     * Create an instance of {@link PackageAlreadyExistsError }
     * 
     */
    public PackageAlreadyExistsError createPackageAlreadyExistsError() {
        return new PackageAlreadyExistsError();
    }

    /**
     * Create an instance of {@link DeployServicesRequest }
     * 
     */
    public DeployServicesRequest createDeployServicesRequest() {
        return new DeployServicesRequest();
    }

    /**
     * Create an instance of {@link UndeployServiceError }
     * 
     */
    public UndeployServiceError createUndeployServiceError() {
        return new UndeployServiceError();
    }

    /**
     * Create an instance of {@link AbstractResponse }
     * 
     */
    public AbstractResponse createAbstractResponse() {
        return new AbstractResponse();
    }

    /**
     * Create an instance of {@link DeployServicesResponse }
     * 
     */
    public DeployServicesResponse createDeployServicesResponse() {
        return new DeployServicesResponse();
    }

    /**
     * Create an instance of {@link ConnectorsStatus.ConnectorStatusGroup }
     * 
     */
    public ConnectorsStatus.ConnectorStatusGroup createConnectorsStatusConnectorStatusGroup() {
        return new ConnectorsStatus.ConnectorStatusGroup();
    }

    /**
     * Create an instance of {@link GetServicesResponse.Services.Service }
     * 
     */
    public GetServicesResponse.Services.Service createGetServicesResponseServicesService() {
        return new GetServicesResponse.Services.Service();
    }

    /**
     * Create an instance of {@link PackageDeleteError }
     * 
     */
    public PackageDeleteError createPackageDeleteError() {
        return new PackageDeleteError();
    }

    /**
     * Create an instance of {@link PolicyInfo.Policy }
     * 
     */
    public PolicyInfo.Policy createPolicyInfoPolicy() {
        return new PolicyInfo.Policy();
    }

    /**
     * Create an instance of {@link PolicyResponseStatus }
     * 
     */
    public PolicyResponseStatus createPolicyResponseStatus() {
        // This one bean type serves two different response elements. Code that holds it without
        // its JAXBElement cannot tell an add reply from a remove reply.
        return new PolicyResponseStatus();
    }

    /**
     * Create an instance of {@link DeployConnectorsRequest.Connectors }
     * 
     */
    public DeployConnectorsRequest.Connectors createDeployConnectorsRequestConnectors() {
        return new DeployConnectorsRequest.Connectors();
    }

    /**
     * Create an instance of {@link ServiceInfo }
     * 
     */
    public ServiceInfo createServiceInfo() {
        return new ServiceInfo();
    }

    /**
     * Create an instance of {@link ServicesStatus.Service }
     * 
     */
    public ServicesStatus.Service createServicesStatusService() {
        return new ServicesStatus.Service();
    }

    /**
     * Create an instance of {@link InvalidRequestError }
     * 
     */
    public InvalidRequestError createInvalidRequestError() {
        return new InvalidRequestError();
    }

    /**
     * Create an instance of {@link ServiceRef }
     * 
     */
    public ServiceRef createServiceRef() {
        return new ServiceRef();
    }

    /**
     * Create an instance of {@link GetServicesResponse }
     * 
     */
    public GetServicesResponse createGetServicesResponse() {
        return new GetServicesResponse();
    }

    /**
     * Create an instance of {@link DeleteProjectRequest }
     * 
     */
    public DeleteProjectRequest createDeleteProjectRequest() {
        return new DeleteProjectRequest();
    }

    /**
     * Create an instance of {@link AddPolicyError }
     * 
     */
    public AddPolicyError createAddPolicyError() {
        return new AddPolicyError();
    }

    /**
     * Create an instance of {@link PolicyInfo }
     * 
     */
    public PolicyInfo createPolicyInfo() {
        return new PolicyInfo();
    }

    /**
     * Create an instance of {@link UndeployConnectorsRequest }
     * 
     */
    public UndeployConnectorsRequest createUndeployConnectorsRequest() {
        return new UndeployConnectorsRequest();
    }

    /**
     * Create an instance of {@link UndeployConnectorsResponse }
     * 
     */
    public UndeployConnectorsResponse createUndeployConnectorsResponse() {
        return new UndeployConnectorsResponse();
    }

    /**
     * Create an instance of {@link Status }
     * 
     */
    public Status createStatus() {
        return new Status();
    }

    /**
     * Create an instance of {@link DeployProjectRequest.Policies }
     * 
     */
    public DeployProjectRequest.Policies createDeployProjectRequestPolicies() {
        return new DeployProjectRequest.Policies();
    }

    /**
     * Create an instance of {@link UndeployServicesRequest.Services }
     * 
     */
    public UndeployServicesRequest.Services createUndeployServicesRequestServices() {
        return new UndeployServicesRequest.Services();
    }

    /**
     * Create an instance of {@link DeployConnectorsRequest }
     * 
     */
    public DeployConnectorsRequest createDeployConnectorsRequest() {
        return new DeployConnectorsRequest();
    }

    /**
     * Create an instance of {@link GetServicesRequest }
     * 
     */
    public GetServicesRequest createGetServicesRequest() {
        return new GetServicesRequest();
    }

    /**
     * Create an instance of {@link PackageStopError }
     * 
     */
    public PackageStopError createPackageStopError() {
        return new PackageStopError();
    }

    /**
     * Create an instance of {@link ConnectorsStatus }
     * 
     */
    public ConnectorsStatus createConnectorsStatus() {
        return new ConnectorsStatus();
    }

    /**
     * Create an instance of {@link UndeployServicesRequest }
     * 
     */
    public UndeployServicesRequest createUndeployServicesRequest() {
        return new UndeployServicesRequest();
    }

    /**
     * Create an instance of {@link DeployConnectorsResponse }
     * 
     */
    public DeployConnectorsResponse createDeployConnectorsResponse() {
        return new DeployConnectorsResponse();
    }

    /**
     * Create an instance of {@link UndeployServicesResponse }
     * 
     */
    public UndeployServicesResponse createUndeployServicesResponse() {
        return new UndeployServicesResponse();
    }

    /**
     * Create an instance of {@link DeleteProviderResponse }
     * 
     */
    public DeleteProviderResponse createDeleteProviderResponse() {
        return new DeleteProviderResponse();
    }

    /**
     * Create an instance of {@link ServicesStatus }
     * 
     */
    public ServicesStatus createServicesStatus() {
        return new ServicesStatus();
    }

    /**
     * Create an instance of {@link ServerRuntimeError }
     * 
     */
    public ServerRuntimeError createServerRuntimeError() {
        return new ServerRuntimeError();
    }

    /**
     * Create an instance of {@link AddPolicyRequest }
     * 
     */
    public AddPolicyRequest createAddPolicyRequest() {
        return new AddPolicyRequest();
    }

    /**
     * Create an instance of {@link DeployServiceResponse }
     * 
     */
    public DeployServiceResponse createDeployServiceResponse() {
        return new DeployServiceResponse();
    }

    /**
     * Create an instance of {@link DeployServiceRequest }
     * 
     */
    public DeployServiceRequest createDeployServiceRequest() {
        return new DeployServiceRequest();
    }

    /**
     * Create an instance of {@link ResponseWithStatus }
     * 
     */
    public ResponseWithStatus createResponseWithStatus() {
        return new ResponseWithStatus();
    }

    /**
     * Create an instance of {@link GetServicesResponse.Services }
     * 
     */
    public GetServicesResponse.Services createGetServicesResponseServices() {
        return new GetServicesResponse.Services();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteProjectResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "deleteProjectResponse")
    public JAXBElement<DeleteProjectResponse> createDeleteProjectResponse(DeleteProjectResponse value) {
        // The null scope marks this as a global element declaration; JAXBElement treats a null
        // scope as GlobalScope, so the element is not tied to one enclosing type. The no-arg
        // createDeleteProjectResponse above returns only the bean, and this overload wraps that
        // bean under its element name.
        return new JAXBElement<DeleteProjectResponse>(_DeleteProjectResponse_QNAME,
                                                      DeleteProjectResponse.class,
                                                      null,
                                                      value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServicesRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "getServices")
    public JAXBElement<GetServicesRequest> createGetServices(GetServicesRequest value) {
        // The element is getServices but the bean is GetServicesRequest. When you map messages to
        // types, search by the element name given in the annotation.
        return new JAXBElement<GetServicesRequest>(_GetServices_QNAME,
                                                   GetServicesRequest.class,
                                                   null,
                                                   value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemovePolicyRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "removePolicy")
    public JAXBElement<RemovePolicyRequest> createRemovePolicy(RemovePolicyRequest value) {
        return new JAXBElement<RemovePolicyRequest>(_RemovePolicy_QNAME,
                                                    RemovePolicyRequest.class,
                                                    null,
                                                    value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PingRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "ping")
    public JAXBElement<PingRequest> createPing(PingRequest value) {
        // The element name, not the Java class name, is what appears on the wire: a PingRequest is
        // written as a ping element, and its reply as pingResponse.
        return new JAXBElement<PingRequest>(_Ping_QNAME, PingRequest.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UndeployConnectorsResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "undeployConnectorsResponse")
    public JAXBElement<UndeployConnectorsResponse> createUndeployConnectorsResponse(UndeployConnectorsResponse value) {
        return new JAXBElement<UndeployConnectorsResponse>(_UndeployConnectorsResponse_QNAME,
                                                           UndeployConnectorsResponse.class,
                                                           null,
                                                           value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UndeployConnectorsRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "undeployConnectors")
    public JAXBElement<UndeployConnectorsRequest> createUndeployConnectors(UndeployConnectorsRequest value) {
        return new JAXBElement<UndeployConnectorsRequest>(_UndeployConnectors_QNAME,
                                                          UndeployConnectorsRequest.class,
                                                          null,
                                                          value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AddPolicyRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "addPolicy")
    public JAXBElement<AddPolicyRequest> createAddPolicy(AddPolicyRequest value) {
        return new JAXBElement<AddPolicyRequest>(_AddPolicy_QNAME,
                                                 AddPolicyRequest.class,
                                                 null,
                                                 value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link java.util.Calendar }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "timestamp")
    @XmlJavaTypeAdapter(Adapter1 .class)
    public JAXBElement<Calendar> createTimestamp(Calendar value) {
        // The element is typed as java.util.Calendar, but reading and writing go through Adapter1,
        // named on this method. The lexical form in the XML is therefore whatever that adapter
        // produces and accepts, not the default Calendar mapping.
        return new JAXBElement<Calendar>(_Timestamp_QNAME, Calendar.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UndeployServicesRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "undeployServices")
    public JAXBElement<UndeployServicesRequest> createUndeployServices(UndeployServicesRequest value) {
        return new JAXBElement<UndeployServicesRequest>(_UndeployServices_QNAME,
                                                        UndeployServicesRequest.class,
                                                        null,
                                                        value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "createPackage",
                    defaultValue = "false")
    public JAXBElement<Boolean> createCreatePackage(Boolean value) {
        // The declared default is false. Under XML Schema rules, an element default applies to an
        // element that is present but empty, not to one that is absent. The same false default is
        // declared for packageCreated and forceDelete, so changes to one should be weighed against
        // the others and the schema.
        return new JAXBElement<Boolean>(_CreatePackage_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "serviceName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createServiceName(String value) {
        // CollapsedStringAdapter trims leading and trailing whitespace and turns each inner run of
        // spaces, tabs or line breaks into one space. For example, "  my \t service " is read as
        // "my service". Code that looks up services by this name sees only the collapsed form.
        return new JAXBElement<String>(_ServiceName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PolicyResponseStatus }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "removePolicyResponse")
    public JAXBElement<PolicyResponseStatus> createRemovePolicyResponse(PolicyResponseStatus value) {
        // PolicyResponseStatus backs both removePolicyResponse and addPolicyResponse, so the bean
        // alone cannot say which reply it is. The QName in the wrapper decides which element is
        // written. After unmarshalling, getName() on the JAXBElement is the only way to tell the
        // two replies apart.
        return new JAXBElement<PolicyResponseStatus>(_RemovePolicyResponse_QNAME,
                                                     PolicyResponseStatus.class,
                                                     null,
                                                     value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteProviderRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deleteProvider")
    public JAXBElement<DeleteProviderRequest> createDeleteProvider(DeleteProviderRequest value) {
        return new JAXBElement<DeleteProviderRequest>(_DeleteProvider_QNAME,
                                                      DeleteProviderRequest.class,
                                                      null,
                                                      value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteProjectRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deleteProject")
    public JAXBElement<DeleteProjectRequest> createDeleteProject(DeleteProjectRequest value) {
        return new JAXBElement<DeleteProjectRequest>(_DeleteProject_QNAME,
                                                     DeleteProjectRequest.class,
                                                     null,
                                                     value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployProjectResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployProjectResponse")
    public JAXBElement<DeployProjectResponse> createDeployProjectResponse(DeployProjectResponse value) {
        return new JAXBElement<DeployProjectResponse>(_DeployProjectResponse_QNAME,
                                                      DeployProjectResponse.class,
                                                      null,
                                                      value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "packageCreated",
                    defaultValue = "false")
    public JAXBElement<Boolean> createPackageCreated(Boolean value) {
        // This has the same false default as createPackage. An empty packageCreated element stands
        // for false.
        return new JAXBElement<Boolean>(_PackageCreated_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployConnectorsRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployConnectors")
    public JAXBElement<DeployConnectorsRequest> createDeployConnectors(DeployConnectorsRequest value) {
        return new JAXBElement<DeployConnectorsRequest>(_DeployConnectors_QNAME,
                                                        DeployConnectorsRequest.class,
                                                        null,
                                                        value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "targetName")
    public JAXBElement<String> createTargetName(String value) {
        // Unlike serviceName, packageName, connectorID and policyName, targetName has no
        // CollapsedStringAdapter, so its whitespace is kept exactly as sent. A target name
        // compared against a collapsed name can fail to match when only the padding differs.
        return new JAXBElement<String>(_TargetName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "packageName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createPackageName(String value) {
        // This is collapsed like serviceName, so " pkg  one " is read as "pkg one".
        return new JAXBElement<String>(_PackageName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "connectorID")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createConnectorID(String value) {
        // This is collapsed on read, so IDs that differ only in surrounding or repeated whitespace
        // arrive as the same value.
        return new JAXBElement<String>(_ConnectorID_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployServicesRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployServices")
    public JAXBElement<DeployServicesRequest> createDeployServices(DeployServicesRequest value) {
        return new JAXBElement<DeployServicesRequest>(_DeployServices_QNAME,
                                                      DeployServicesRequest.class,
                                                      null,
                                                      value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployServiceResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployServiceResponse")
    public JAXBElement<DeployServiceResponse> createDeployServiceResponse(DeployServiceResponse value) {
        return new JAXBElement<DeployServiceResponse>(_DeployServiceResponse_QNAME,
                                                      DeployServiceResponse.class,
                                                      null,
                                                      value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "forceDelete",
                    defaultValue = "false")
    public JAXBElement<Boolean> createForceDelete(Boolean value) {
        // The declared default is false, so an empty forceDelete element stands for a delete that
        // is not forced.
        return new JAXBElement<Boolean>(_ForceDelete_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PolicyResponseStatus }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "addPolicyResponse")
    public JAXBElement<PolicyResponseStatus> createAddPolicyResponse(PolicyResponseStatus value) {
        // This uses the same value type as createRemovePolicyResponse, so only
        // _AddPolicyResponse_QNAME marks this as the add reply on the wire.
        return new JAXBElement<PolicyResponseStatus>(_AddPolicyResponse_QNAME,
                                                     PolicyResponseStatus.class,
                                                     null,
                                                     value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployConnectorsResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployConnectorsResponse")
    public JAXBElement<DeployConnectorsResponse> createDeployConnectorsResponse(DeployConnectorsResponse value) {
        return new JAXBElement<DeployConnectorsResponse>(_DeployConnectorsResponse_QNAME,
                                                         DeployConnectorsResponse.class,
                                                         null,
                                                         value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UndeployServiceResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "undeployServiceResponse")
    public JAXBElement<UndeployServiceResponse> createUndeployServiceResponse(UndeployServiceResponse value) {
        return new JAXBElement<UndeployServiceResponse>(_UndeployServiceResponse_QNAME,
                                                        UndeployServiceResponse.class,
                                                        null,
                                                        value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployServicesResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployServicesResponse")
    public JAXBElement<DeployServicesResponse> createDeployServicesResponse(DeployServicesResponse value) {
        return new JAXBElement<DeployServicesResponse>(_DeployServicesResponse_QNAME,
                                                       DeployServicesResponse.class,
                                                       null,
                                                       value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetServicesResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "getServicesResponse")
    public JAXBElement<GetServicesResponse> createGetServicesResponse(GetServicesResponse value) {
        return new JAXBElement<GetServicesResponse>(_GetServicesResponse_QNAME,
                                                    GetServicesResponse.class,
                                                    null,
                                                    value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "policyName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createPolicyName(String value) {
        // This is collapsed on read, so a policy name with a trailing newline is read the same as
        // one without it.
        return new JAXBElement<String>(_PolicyName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployProjectRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployProject")
    public JAXBElement<DeployProjectRequest> createDeployProject(DeployProjectRequest value) {
        return new JAXBElement<DeployProjectRequest>(_DeployProject_QNAME,
                                                     DeployProjectRequest.class,
                                                     null,
                                                     value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PingResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "pingResponse")
    public JAXBElement<PingResponse> createPingResponse(PingResponse value) {
        return new JAXBElement<PingResponse>(_PingResponse_QNAME, PingResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Status }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com", name = "status")
    public JAXBElement<Status> createStatus(Status value) {
        // This overloads the no-arg createStatus above. The no-arg form returns only the bean, and
        // this one wraps it so it is written as the global status element with _Status_QNAME.
        return new JAXBElement<Status>(_Status_QNAME, Status.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UndeployServicesResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "undeployServicesResponse")
    public JAXBElement<UndeployServicesResponse> createUndeployServicesResponse(UndeployServicesResponse value) {
        return new JAXBElement<UndeployServicesResponse>(_UndeployServicesResponse_QNAME,
                                                         UndeployServicesResponse.class,
                                                         null,
                                                         value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link UndeployServiceRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "undeployService")
    public JAXBElement<UndeployServiceRequest> createUndeployService(UndeployServiceRequest value) {
        return new JAXBElement<UndeployServiceRequest>(_UndeployService_QNAME,
                                                       UndeployServiceRequest.class,
                                                       null,
                                                       value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeleteProviderResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deleteProviderResponse")
    public JAXBElement<DeleteProviderResponse> createDeleteProviderResponse(DeleteProviderResponse value) {
        return new JAXBElement<DeleteProviderResponse>(_DeleteProviderResponse_QNAME,
                                                       DeleteProviderResponse.class,
                                                       null,
                                                       value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DeployServiceRequest }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://deployment.cloudstreams.zallador.com",
                    name = "deployService")
    public JAXBElement<DeployServiceRequest> createDeployService(DeployServiceRequest value) {
        return new JAXBElement<DeployServiceRequest>(_DeployService_QNAME,
                                                     DeployServiceRequest.class,
                                                     null,
                                                     value);
    }

}
