package com.zallador.cloudstreams.deployment.model;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * 
 *         XML Deployment Message specification
 *         
 *         <p>This WSDL file describes the message structure and contract for a Deployment Engine.
 *         
 */
@WebServiceClient(name = "DeploymentService", 
                  wsdlLocation = "file:/D:/Work/cloudstreams/mediator/is/resources/packages/WmCloudStreams/config/resources/deployment/deploy.wsdl",
                  targetNamespace = "http://deployment.cloudstreams.zallador.com") 
public class DeploymentService extends Service {

    /**
     * This is resolved once, when the class loads, and only the no-argument constructor uses it.
     */
    private final static URL DEPLOYMENTSERVICE_WSDL_LOCATION;

    static {
        // If the URL string is malformed, the exception is only printed and the location stays
        // null, so the no-argument constructor passes null on to Service.
        URL url = null;
        try {
            url = new URL("file:/D:/Work/cloudstreams/mediator/is/resources/packages/WmCloudStreams/config/resources/deployment/deploy.wsdl");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        DEPLOYMENTSERVICE_WSDL_LOCATION = url;
    }

    /**
     * Use this constructor to point the client at a different WSDL location or service name.
     */
    public DeploymentService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DeploymentService() {
        super(DEPLOYMENTSERVICE_WSDL_LOCATION,
                new QName("http://deployment.cloudstreams.zallador.com", "DeploymentService"));
    }

    /**
     * 
     * @return
     *     returns DeploymentPortType
     */
    @WebEndpoint(name = "DeploymentPort")
    public DeploymentPortType getDeploymentPort() {
        // The port QName must match the port name declared in the WSDL, or getPort cannot bind the
        // proxy.
        return super.getPort(new QName("http://deployment.cloudstreams.zallador.com", "DeploymentPort"),
                DeploymentPortType.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DeploymentPortType
     */
    @WebEndpoint(name = "DeploymentPort")
    public DeploymentPortType getDeploymentPort(WebServiceFeature... features) {
        // Any supported feature left out of features keeps its default value on the returned
        // proxy.
        return super.getPort(new QName("http://deployment.cloudstreams.zallador.com", "DeploymentPort"),
                DeploymentPortType.class, features);
    }

}
