/*
 * Chooses the concrete runtime asset class for OAuth tokens, streaming providers or streaming
 * subscribers. Each of the three lookups builds that class from a different source: a deployed
 * component with its file handler, an XML element, or a bare asset name. Input that matches none
 * of the three yields null.
 */
package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import org.w3c.dom.Element;

public class CloudStreamsConfigAssetFactory {
	
	/**
	 * Matches the component's implementation type against the three runtime asset types. The
	 * database type is not among them; its deployer builds its asset directly.
	 */
	static CloudStreamsConfigAsset getAsset (ComponentConfig component, FileHandler fileHandler) throws CloudStreamsDeployerException {
		CloudStreamsConfigAsset xmlConfigAsset = null;
		if (CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getImplementationType().equals(component.getImplementationType())) {
			xmlConfigAsset = new CloudStreamsOAuthTokenAsset(component,fileHandler);
		}else if (CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getImplementationType().equals(component.getImplementationType())) {
			xmlConfigAsset = new CloudStreamsStreamingProviderAsset(component,fileHandler);
		}else if (CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_SUBSCRIBERS.getImplementationType().equals(component.getImplementationType())) {
			xmlConfigAsset = new CloudStreamsStreamingSubscriberAsset(component, fileHandler);
		}
		return xmlConfigAsset;
	}

	static CloudStreamsConfigAsset getAsset(Element assetElement) throws CloudStreamsDeployerException {
		CloudStreamsConfigAsset xmlConfigAsset = null;
		String assetNodeName = assetElement.getNodeName();
		// Element names are compared exactly, including the ns2 prefix, so the same element under
		// another prefix is not recognised.
		if ("cloudstreamsOauthDetails".equals(assetNodeName)) {
			xmlConfigAsset = new CloudStreamsOAuthTokenAsset(assetElement);
		}else if ("ns2:provider".equals(assetNodeName)) {
			xmlConfigAsset = new CloudStreamsStreamingProviderAsset(assetElement);
		}else if ("ns2:subscriber".equals(assetNodeName)) {
			xmlConfigAsset = new CloudStreamsStreamingSubscriberAsset(assetElement);
		}
		return xmlConfigAsset;
	};

	/**
	 * Used when deleting; it matches the type string the same way the component lookup does.
	 */
	static CloudStreamsConfigAsset getAsset(String assetName, String type) {
		CloudStreamsConfigAsset xmlConfigAsset = null;
		if (CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getImplementationType().equals(type)) {
			xmlConfigAsset = new CloudStreamsOAuthTokenAsset(assetName);
		}else if (CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getImplementationType().equals(type)) {
			xmlConfigAsset = new CloudStreamsStreamingProviderAsset(assetName);
		}else if (CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_SUBSCRIBERS.getImplementationType().equals(type)) {
			xmlConfigAsset = new CloudStreamsStreamingSubscriberAsset(assetName);
		}
		return xmlConfigAsset;
	};
}
