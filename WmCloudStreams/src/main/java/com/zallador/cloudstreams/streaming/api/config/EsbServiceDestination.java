/*
 * An ESB destination naming a service and a run-as user, with the user defaulting to Default.
 */
package com.zallador.cloudstreams.streaming.api.config;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "esbService")
public class EsbServiceDestination extends Destination
{

    String serviceName;
    String runAs = "Default";

    public EsbServiceDestination()
    {
        setType(DestinationType.ESB);
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRunAs()
    {
        return runAs;
    }

    public void setRunAs(String runAs)
    {
        // Trims the value, and null or blank gives Default, so "  admin " becomes admin.
        this.runAs = ((runAs != null && !runAs.trim().isEmpty()) ? runAs.trim() : "Default");
    }
}
