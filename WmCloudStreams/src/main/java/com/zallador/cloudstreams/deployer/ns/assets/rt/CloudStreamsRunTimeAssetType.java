/*
 * Names each CloudStreams runtime asset kind with a prefix, passed to the asset constructors as
 * the start of its component name, and an implementation type, which deployers use to select their
 * components from a composite.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

public enum CloudStreamsRunTimeAssetType {

    CLOUDSTREAMS_OAUTH_TOKENS("CloudStreams.OAuthTokens", "iscloudstreamsoauthtokens"), CLOUDSTREAMS_STREAMING_PROVIDERS(
        "CloudStreams.Streaming.Providers", "iscloudstreamsstreamingproviders"), CLOUDSTREAMS_STREAMING_SUBSCRIBERS(
        "CloudStreams.Streaming.Subscribers", "iscloudstreamsstreamingsubscribers"), CLOUDSTREAMS_DATABASE(
        "CloudStreams.Administration", "iscloudstreamsadmindatabaseconfig"), CLOUDSTREAMS_LARGEFILE(
        "CloudStreams.Administration.General", "iscloudstreamslargefileconfig");

    private String prefix;
    private String implementationType;

    private CloudStreamsRunTimeAssetType(String prefix, String implementationType) {
        this.prefix = prefix;
        this.implementationType = implementationType;
    }

    public String getImplementationType() {
        return this.implementationType;
    }

    public String getPrefix() {
        return this.prefix;
    }
}
