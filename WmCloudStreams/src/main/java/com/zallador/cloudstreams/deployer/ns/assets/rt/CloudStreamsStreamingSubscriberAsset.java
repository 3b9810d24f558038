package com.zallador.cloudstreams.deployer.ns.assets.rt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.zallador.cloudstreams.deployer.ns.assets.rt.utils.CloudStreamsConfigDataAccessor;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Representation of WmCloudStreams subscriber that extends from CloudStreamsConfigAsset.
 */
public class CloudStreamsStreamingSubscriberAsset extends CloudStreamsConfigAsset {

	/** The Constant STREAMING_SUB_DEST_LOG_LEVEL. */
	private final static String STREAMING_SUB_DEST_LOG_LEVEL = "streaming.sub.dest.log.level";

	/** The Constant STREAMING_SUB_DEST_ESB_RUNAS. */
	private final static String STREAMING_SUB_DEST_ESB_RUNAS = "streaming.sub.dest.esb.runas";

	/** The Constant STREAMING_SUB_DEST_ESB_SERVICE. */
	private final static String STREAMING_SUB_DEST_ESB_SERVICE = "streaming.sub.dest.esb.service";

	/** The Constant STREAMING_SUB_DEST_TYPE. */
	private final static String STREAMING_SUB_DEST_TYPE = "streaming.sub.dest.type";

	/** The Constant STREAMING_SUB_CHANNEL_METHOD. */
	private final static String STREAMING_SUB_CHANNEL_METHOD = "streaming.sub.channel.method";

	/** The Constant STREAMING_SUB_CHANNEL_ENTITY. */
	private final static String STREAMING_SUB_CHANNEL_ENTITY = "streaming.sub.channel.entity";

	/** The Constant STREAMING_SUB_CHANNEL_ENDPOINT. */
	private final static String STREAMING_SUB_CHANNEL_ENDPOINT = "streaming.sub.channel.endpoint";

	/** The Constant STREAMING_SUB_CHANNEL_CONTENT_TYPE. */
	private final static String STREAMING_SUB_CHANNEL_CONTENT_TYPE = "streaming.sub.channel.content.type";

	/** The Constant HEADER_VAL_LIST. */
	final static String HEADER_VAL_LIST = "headerValList";

	/** The Constant HEADER_NAME_LIST. */
	final static String HEADER_NAME_LIST = "headerNameList";

	/** The Constant STREAMING_SUB_PROV_NAME. */
	private final static String STREAMING_SUB_PROV_NAME = "streaming.sub.prov.name";

	/** The Constant STREAMING_SUB_NAME. */
	final static String STREAMING_SUB_NAME = "streaming.sub.name";

	/** The Constant STREAMING_SUB_ISENABLED. */
	private final static String STREAMING_SUB_ISENABLED = "streaming.sub.isenabled";

	/**
	 * Constructor to get the subscriber asset from existing service component.
	 *
	 * @param component
	 *            the component
	 * @param fileHandler
	 *            the file handler
	 * @throws CloudStreamsDeployerException
	 *             the cloud streams deployer exception
	 */
	CloudStreamsStreamingSubscriberAsset(ComponentConfig component, FileHandler fileHandler)
			throws CloudStreamsDeployerException {
		super(component, fileHandler);
	}

	/**
	 * Constructor to extract the subscriber asset from the xml.
	 *
	 * @param assetElement
	 *            the asset element
	 * @throws CloudStreamsDeployerException
	 *             the cloud streams deployer exception
	 */
	CloudStreamsStreamingSubscriberAsset(Element assetElement) throws CloudStreamsDeployerException {
		// The asset name is the text of the ns2:name child, the same value setAssetData later
		// stores as the subscriber name.
		super(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_SUBSCRIBERS.getPrefix(),
				CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:name"),
				CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_SUBSCRIBERS.getImplementationType());
		// setAssetData must run first: setPropertiesForVarSub and setAssetReferences read only
		// from assetData, so running them earlier would leave them reading nulls.
		setAssetData(assetElement);
		setPropertiesForVarSub();
		setAssetReferences();
	}

	/**
	 * Constructor to deploy the subscriber asset.
	 *
	 * @param assetName
	 *            the asset name
	 */
	CloudStreamsStreamingSubscriberAsset(String assetName) {
		super(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_SUBSCRIBERS.getPrefix(), assetName,
				CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_SUBSCRIBERS.getImplementationType());
	}

	/**
	 * Delete subscriber asset.
	 * 
	 * Input: name
	 * Example algorithm:
	 * 1.Take the subscriber name as the last segment of the asset name.
	 * 2.Create an instance of IData, say data, to use for service invocation.
	 * 3.Add the subscriber name to data.
	 * 4.Invoke the wM Cloud Streams service deleteSubscriber.
	 * 5.Throw an exception if the invocation reports an error.
	 *
	 * @throws CloudStreamsDeployerException
	 *             the cloud streams deployer exception
	 */
	@Override
	public void delete() throws CloudStreamsDeployerException {

		IData data = IDataFactory.create();
		// The service expects only the last dot-separated segment, e.g. "a.b.mySub" becomes
		// "mySub". With no dot, lastIndexOf gives -1 and the whole name is sent.
		ValuesEmulator.put(data, "name", this.name.substring(this.name.lastIndexOf(".") + 1));
		try {
			Service.doInvoke("cloudstreams.streaming", "deleteSubscriber", data);
			// The service reports failure through the "delete.error" output rather than by
			// throwing. Null or an empty string counts as success.
			String errorMessage = ValuesEmulator.getString(data, "delete.error");
			if (errorMessage != null && !errorMessage.isEmpty()) {
				throw new CloudStreamsDeployerException(errorMessage);
			}
		} catch (Exception ex) {
			throw new CloudStreamsDeployerException(ex);
		}

	}

	/**
	 * Sets the asset data for the subscriber asset by extracting the data
	 * from the asset element.
	 * 
	 * Input: assetData
	 * Example algorithm:
	 * 1.Get the subscriberName from the asset element.eg:
	 * String subscriberName = CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:name");
	 * 2.Add subscriberName to assetData.
	 * 3.Set isEnabled to true.
	 * 4.Get the provider name using CloudStreamsConfigDataAccessor.getChildElementValue().
	 * 5.Get the channel node from the asset element.
	 * 6.Get headers from the channel node.
	 * 7.Add header values, names in headers and contentype to assetdata.
	 * 8.Get the endpoint, entity and method from the channel node and add to assetData.
	 * 9.Get the esbService list from the destinations and add the destination type, EsbServicename and runas to assetData.
	 * 10.Check if journalLogs exist and add destination type, level to assetData.
	 *
	 * @param assetElement
	 *            the asset element
	 * @throws CloudStreamsDeployerException
	 *             the cloud streams deployer exception
	 */
	void setAssetData(Element assetElement) throws CloudStreamsDeployerException {

		String subscriberName = CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:name");
		// The name is stored under both "name" and STREAMING_SUB_NAME.
		ValuesEmulator.put(this.assetData, "name", subscriberName);
		// The subscriber is always marked enabled; no enabled flag is read from the XML.
		ValuesEmulator.put(this.assetData, STREAMING_SUB_ISENABLED, "true");
		ValuesEmulator.put(this.assetData, STREAMING_SUB_NAME, subscriberName);
		ValuesEmulator.put(this.assetData, STREAMING_SUB_PROV_NAME,
				CloudStreamsConfigDataAccessor.getChildElementValue(assetElement, "ns2:providerConfig"));

		// Only the first ns2:channel element is read; any further channels are ignored.
		Node channelNode = CloudStreamsConfigDataAccessor.getChildElementNodes(assetElement, "ns2:channel").item(0);

		NodeList channelHeadersNodes = CloudStreamsConfigDataAccessor.getChildElementNodes(channelNode, "headers");
		// Headers are optional. When there is no headers element or it has no header children, the
		// header list keys stay absent from assetData.
		if (channelHeadersNodes != null) {
			Node headersNode = channelHeadersNodes.item(0);
			NodeList headerNodes = CloudStreamsConfigDataAccessor.getChildElementNodes(headersNode, "header");
			if (headerNodes != null && headerNodes.getLength() > 0) {
				int headerCount = headerNodes.getLength();
				String[] headerNameList = new String[headerCount];
				String[] headerValList = new String[headerCount];
				// Names and values share index i so that setPropertiesForVarSub can pair them.
				// Both arrays always have headerCount entries.
				for (int i = 0; i < headerCount; i++) {
					Node headerNode = headerNodes.item(i);
					headerNameList[i] = CloudStreamsConfigDataAccessor.getChildElementValue(headerNode, "name");
					headerValList[i] = CloudStreamsConfigDataAccessor.getChildElementValue(headerNode, "value");
				}
				ValuesEmulator.put(this.assetData, HEADER_NAME_LIST, headerNameList);
				ValuesEmulator.put(this.assetData, HEADER_VAL_LIST, headerValList);
			}

		}
		ValuesEmulator.put(this.assetData, STREAMING_SUB_CHANNEL_CONTENT_TYPE,
				CloudStreamsConfigDataAccessor.getChildElementValue(channelNode, "contentType"));
		ValuesEmulator.put(this.assetData, STREAMING_SUB_CHANNEL_ENDPOINT,
				CloudStreamsConfigDataAccessor.getChildElementValue(channelNode, "endpoint"));
		ValuesEmulator.put(this.assetData, STREAMING_SUB_CHANNEL_ENTITY,
				CloudStreamsConfigDataAccessor.getChildElementValue(channelNode, "entity"));
		ValuesEmulator.put(this.assetData, STREAMING_SUB_CHANNEL_METHOD,
				CloudStreamsConfigDataAccessor.getChildElementValue(channelNode, "method"));

		Node destinationNode = CloudStreamsConfigDataAccessor
				.getChildElementNodes(assetElement, "ns2:destinations" ).item(0);

		NodeList esbServiceNodes = CloudStreamsConfigDataAccessor.getChildElementNodes(destinationNode,
				"ns2:esbService");
		NodeList journalLogNodes = CloudStreamsConfigDataAccessor.getChildElementNodes(destinationNode,
				"ns2:journalLog" );

		// If both an esbService and a journalLog are present, both write STREAMING_SUB_DEST_TYPE,
		// and the journal log, written second, wins.
		if (esbServiceNodes != null) {
			Node esbServiceNode = esbServiceNodes.item(0);
			// DOM getAttribute returns an empty string when "type" is absent, which matches
			// neither "ESB" nor "JOURNAL_LOG" later.
			ValuesEmulator.put(this.assetData, STREAMING_SUB_DEST_TYPE,
					((Element) esbServiceNode).getAttribute("type"));
			ValuesEmulator.put(this.assetData, STREAMING_SUB_DEST_ESB_SERVICE, CloudStreamsConfigDataAccessor
					.getChildElementValue(esbServiceNode, "ns2:serviceName"));
			ValuesEmulator.put(this.assetData, STREAMING_SUB_DEST_ESB_RUNAS,
					CloudStreamsConfigDataAccessor.getChildElementValue(esbServiceNode, "ns2:runAs"));
		}
		if (journalLogNodes != null) {
			Node journalLogNode = journalLogNodes.item(0);
			ValuesEmulator.put(this.assetData, STREAMING_SUB_DEST_TYPE,
					((Element) journalLogNode).getAttribute("type"));
			ValuesEmulator.put(this.assetData, STREAMING_SUB_DEST_LOG_LEVEL,
					CloudStreamsConfigDataAccessor.getChildElementValue(journalLogNode, "ns2:level"));
		}

	}

	/**
	 * Sets the asset references.
	 * Example algorithm:
	 * 1.If a provider name is set, set the provider asset reference.
	 * 2.If the destination type is ESB, set the esb service asset reference when a service name is set.
	 * 3.Set reference for esb service runAs user.
	 */
	@Override
	protected void setAssetReferences() {

		// 1. Set reference for Provider
		String subscriberProviderName = ValuesEmulator.getString(this.assetData, STREAMING_SUB_PROV_NAME);
		// The ESB references below are nested inside this check, so a subscriber with no provider
		// name gets no references at all.
		if (subscriberProviderName != null && !subscriberProviderName.isEmpty()) {
			String providerComponentName = DeployerUtils
					.formRuntimeComponentName(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getPrefix(),
							subscriberProviderName);
			this.assetReferences.add(new CloudStreamsAssetReference(providerComponentName, providerComponentName,
					providerComponentName,
					CloudStreamsRunTimeAssetType.CLOUDSTREAMS_STREAMING_PROVIDERS.getImplementationType(),
					CloudStreamsAssetType.RUN_TIME));
			String destinationType = ValuesEmulator.getString(this.assetData, STREAMING_SUB_DEST_TYPE);
			// 2 If the destination type is esb, set esb service and run as
			// reference
			if ("ESB".equals(destinationType)) {
				String destinationESBService = ValuesEmulator.getString(this.assetData, STREAMING_SUB_DEST_ESB_SERVICE);
				if (destinationESBService != null && !destinationESBService.isEmpty()) {
					// The ESB service is referenced as a design-time flow service by its plain
					// name, with the component name formed by DeployerUtils.
					this.assetReferences
							.add(new CloudStreamsAssetReference(destinationESBService,
									DeployerUtils.formComponentName(destinationESBService), destinationESBService,
									"isflowservice", CloudStreamsAssetType.DESIGN_TIME));

				}
				// Like the service reference, the runAs user reference is added only when runAs
				// is set.
				String destinationESBRunAs = ValuesEmulator.getString(this.assetData, STREAMING_SUB_DEST_ESB_RUNAS);
				if (destinationESBRunAs != null && !destinationESBRunAs.isEmpty()) {
					String name = DeployerUtils.formRuntimeComponentName("User", destinationESBRunAs);
					this.assetReferences.add(new CloudStreamsAssetReference(name, name, name, "isuser", CloudStreamsAssetType.RUN_TIME));
				}
			}
		}
	}

	/**
	 * Sets the properties for variable substitution.
	 * Example algorithm:
	 * 1.Create a propertyconfig instance for variable provider and add to propertiesForVarSub.
	 * 2.Create a propertyconfig instance for variable endpoint and add to propertiesForVarSub.
	 * 3.Create a propertyconfig instance for variable content type and add to propertiesForVarSub.
	 * 4.Create a propertyconfig instance for variable method and add to propertiesForVarSub.
	 * 5.Create a propertyconfig instance for variable entity and add to propertiesForVarSub.
	 * 6.Get header names and header values from assetData and add to propertiesForVarSub.
	 * 7.Get destinations type from assetData and check if it is esb type, if yes add esb service name, runas user to propertiesForVarSub.
	 * 8.Get destinations type from assetData and check if it is journal log type, if yes add log level to propertiesForVarSub.
	 *
	 * @throws CloudStreamsDeployerException
	 *             the cloud streams deployer exception
	 */
	@Override
	protected void setPropertiesForVarSub() throws CloudStreamsDeployerException {
		// Each property is added even when its value is null, so the set of substitutable
		// properties does not depend on which XML fields were present.
		PropertyConfig propProvider = new PropertyConfig(STREAMING_SUB_PROV_NAME,
				ValuesEmulator.getString(this.assetData, STREAMING_SUB_PROV_NAME));
		propProvider.setDisplayName("Provider Name");
		this.propertiesForVarSub.add(propProvider);

		PropertyConfig propChannelEndpoint = new PropertyConfig(STREAMING_SUB_CHANNEL_ENDPOINT,
				ValuesEmulator.getString(this.assetData, STREAMING_SUB_CHANNEL_ENDPOINT));
		propChannelEndpoint.setDisplayName("Channel Endpoint");
		this.propertiesForVarSub.add(propChannelEndpoint);

		PropertyConfig propContentType = new PropertyConfig(STREAMING_SUB_CHANNEL_CONTENT_TYPE,
				ValuesEmulator.getString(this.assetData, STREAMING_SUB_CHANNEL_CONTENT_TYPE));
		propContentType.setDisplayName("HTTP Content Type");
		this.propertiesForVarSub.add(propContentType);

		PropertyConfig propHTTPMethod = new PropertyConfig(STREAMING_SUB_CHANNEL_METHOD,
				ValuesEmulator.getString(this.assetData, STREAMING_SUB_CHANNEL_METHOD));
		propHTTPMethod.setDisplayName("HTTP Method");
		this.propertiesForVarSub.add(propHTTPMethod);

		PropertyConfig propChannelEntity = new PropertyConfig(STREAMING_SUB_CHANNEL_ENTITY,
				ValuesEmulator.getString(this.assetData, STREAMING_SUB_CHANNEL_ENTITY));
		propChannelEntity.setDisplayName("HTTP Request Body");
		this.propertiesForVarSub.add(propChannelEntity);

		String[] headerNameList = (String[]) ValuesEmulator.get(this.assetData, HEADER_NAME_LIST);
		String[] headerValueList = (String[]) ValuesEmulator.get(this.assetData, HEADER_VAL_LIST);
		// Each header becomes a property named after the header itself. The " Header Value"
		// display-name suffix is how getInputForVarSub in the deployer tells headers from other
		// properties, so the two must stay in step.
		if (headerNameList != null && headerNameList.length > 0) {
			int headerCount = headerNameList.length;
			for (int headerIndex = 0; headerIndex < headerCount; headerIndex++) {
				// Assumes headerValueList is at least as long as headerNameList, which holds when
				// both come from setAssetData.
				PropertyConfig propHeader = new PropertyConfig(headerNameList[headerIndex],
						headerValueList[headerIndex]);
				propHeader.setDisplayName(headerNameList[headerIndex] + " Header Value");
				this.propertiesForVarSub.add(propHeader);
			}
		}

		String destinationType = ValuesEmulator.getString(this.assetData, STREAMING_SUB_DEST_TYPE);
		// Only ESB and JOURNAL_LOG destinations contribute properties; any other type, or none,
		// adds nothing here.
		if ("ESB".equals(destinationType)) {
			PropertyConfig propESBServiceName = new PropertyConfig(STREAMING_SUB_DEST_ESB_SERVICE,
					ValuesEmulator.getString(this.assetData, STREAMING_SUB_DEST_ESB_SERVICE));
			propESBServiceName.setDisplayName("ESB Service Name");
			this.propertiesForVarSub.add(propESBServiceName);

			PropertyConfig propRunESBServiceAsUser = new PropertyConfig(STREAMING_SUB_DEST_ESB_RUNAS,
					ValuesEmulator.getString(this.assetData, STREAMING_SUB_DEST_ESB_RUNAS));
			propRunESBServiceAsUser.setDisplayName("Run ESB Service As User");
			this.propertiesForVarSub.add(propRunESBServiceAsUser);
		}
		if ("JOURNAL_LOG".equals(destinationType)) {
			PropertyConfig propJournalLogLevel = new PropertyConfig(STREAMING_SUB_DEST_LOG_LEVEL,
					ValuesEmulator.getString(this.assetData, STREAMING_SUB_DEST_LOG_LEVEL));
			propJournalLogLevel.setDisplayName("Journal Log Level");
			this.propertiesForVarSub.add(propJournalLogLevel);
		}
	}

}
