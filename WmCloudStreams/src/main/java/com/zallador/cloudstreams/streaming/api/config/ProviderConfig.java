/*
 * Carries one streaming provider's settings as plain fields with getters and setters, and no value
 * is checked when it is set. Identity rests on the name alone, so two configs with the same name
 * but different endpoints or settings collapse into one entry in a set or map.
 */
package com.zallador.cloudstreams.streaming.api.config;

import com.zallador.cloudstreams.streaming.api.ClientType;

import java.util.Objects;

import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A streaming provider: its name (the XML ID that subscribers refer to), client type, API version,
 * endpoint, connection and TLS settings, and whether meta events are reported. Two provider
 * configs are equal when their names are equal.
 */
@XmlRootElement(name = "provider")
@XmlType(name = "ProviderConfigType")
public class ProviderConfig {
    /**
     * JAXB resolves ID references against this value, so each provider within one document needs a
     * distinct name.
     */
    @XmlID
    String name;
    ClientType type;
    String apiVersion;
    String endpoint;
    /**
     * Being a primitive, it reads as false whenever it is never set.
     */
    boolean notifyMetaEvents;
    /**
     * This and sslConfig stay null unless set, and their getters then return null.
     */
    ConnectionConfig connectionConfig;
    SSLConfig sslConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ClientType getType() {
        return type;
    }

    public void setType(ClientType type) {
        this.type = type;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public boolean isNotifyMetaEvents() {
        return notifyMetaEvents;
    }

    public void setNotifyMetaEvents(boolean notifyMetaEvents) {
        this.notifyMetaEvents = notifyMetaEvents;
    }

    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    public void setConnectionConfig(ConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    public SSLConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SSLConfig sslConfig) {
        this.sslConfig = sslConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProviderConfig)) return false;
        // A null name makes a config equal only to itself, even though hashCode gives the same
        // value for every null name. Renaming a config already stored in a HashSet or HashMap
        // leaves it under its old hash.
        return name != null && name.equals(((ProviderConfig) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
