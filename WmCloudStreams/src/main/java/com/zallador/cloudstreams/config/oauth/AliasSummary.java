/*
 * Carries an alias's key, provider name and OAuth version as plain strings, built from separate
 * values or from OauthFileDetails, for passing out without any secrets. The version is kept as
 * text and turned back into an OauthVersion with valueOf only when getVersion is called.
 */
package com.zallador.cloudstreams.config.oauth;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * Simple public data type used to relay to the outside a bit of non-protected alias information:
 * the alias name, the provider name and the OAuth version.
 */

@SuppressWarnings({"ClassWithoutLogger"})
@XmlType(name = "")
public final class AliasSummary implements Serializable {
    private static final long serialVersionUID = 1L;
    String aliasKey;
    String providerName;
    String versionString;

    // A null version throws NullPointerException when toString is called on it.
    public AliasSummary(String inAliasName, String inProviderName, OauthVersion inVersion) {
        this(inAliasName, inProviderName, inVersion.toString());
    }


    public AliasSummary(final String inAliasName, final String inProviderName, final String inVersion) {
        this.aliasKey = inAliasName;
        this.providerName = inProviderName;
        this.versionString = inVersion;
    }

    // Null details throw NullPointerException; the details' version must also be non-null, since
    // toString is called on it.
    AliasSummary(OauthFileDetails inDetails) {
        if (inDetails == null) {
            throw new NullPointerException();
        }
        this.aliasKey = inDetails.getKey();
        this.providerName = inDetails.getProviderId();
        this.versionString = inDetails.getOauthVersion().toString();
    }

    public String getAliasName() {
        return aliasKey;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getVersionString() {
        return versionString;
    }

    public OauthVersion getVersion() {
        return OauthVersion.valueOf(versionString);
    }
}
