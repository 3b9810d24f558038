package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.exception.ConnectionMetadataException;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.exception.DetailedServiceException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.CloudStreamsListenerConnectionMetadataService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Plugin factory for CloudStreamsListener nodes, used both when node definitions are loaded and by
 * admin services. Every node it creates is also cached in CloudStreamsListenerNodeManager.
 */
public class CloudStreamsListenerNodeFactory implements NSPluginNodeFactory {

	// The key space consists of names which have prefixes 'CPROP' in each, in the listener
	// configuration page.
	private static final String CONNECTION_PROP = "CPROP";

	public CloudStreamsListenerNodeFactory() {
		// The display keys are set here; their field initializers leave them null.
		initListenerKeys();
	} // END CloudStreamsListenerNodeFactory

	/**
	 * Factory method.
	 * 
	 * @param pkg
	 *            The package this node is being created in
	 * @param nsname
	 *            The node name
	 * @param data
	 *            The node properties
	 * @return a NSNode for this node definition, or null if it could not be created
	 */
	@Override
	public NSNode createFromNodeDef(com.wm.app.b2b.server.Package pkg, NSName nsname, Values data) {
		// Any Throwable is logged and turned into a null return, so callers never get an exception
		// from this method.
		try {
			CloudStreamsListenerNode listenerNode = new CloudStreamsListenerNode(Namespace.current(), pkg, nsname);
			listenerNode.setValues(data);
			listenerNode.setNSName(nsname);
			listenerNode.setPackage(pkg);
			// The node is cached only after its name and package are set, because the manager keys
			// the cache by that name.
			CloudStreamsListenerNodeManager.getManager().cacheNode(listenerNode);
			return listenerNode;
		} // end try
		catch (Throwable t) {
			ICloudStreamsLogger.listenerLogger.error("0504.0014",
					new Object[] { nsname == null ? "<???>" : nsname.getFullName() });
			return null;
		} // end catch

	} // End public NSNode createFromNodeDef()

	/**
	 * Creates a node from the properties in the pipeline and inserts it into the IS node tree. This method gets invoked by
	 * administration services.
	 * 
	 * @param pipeline
	 *            - Contains node properties
	 * @throws DetailedServiceException
	 */
	public static void createListener(IData pipeline) throws DetailedServiceException {

		IDataCursor cursor = pipeline.getCursor();
		// fetch locale for error internationalization
		Locale locale = InvokeState.getCurrentLocale();

		// Declared outside the try so that the catch can log it. It is still null if reading it
		// failed.
		String listenerAlias = null;
		try {
			// Read in listener node properties.
			String packageName = IDataUtil.getString(cursor, "packageName");
			ListenerNodeUtil.checkForNullOrEmpty(packageName, "packageName", locale);

			listenerAlias = IDataUtil.getString(cursor, "listenerAlias");
			ListenerNodeUtil.checkForNullOrEmpty(listenerAlias, "listenerAlias", locale);

			String connectionAlias = IDataUtil.getString(cursor, "connectionAlias");
			ListenerNodeUtil.checkForNullOrEmpty(connectionAlias, "connectionAlias", locale);

			String listenerName = IDataUtil.getString(cursor, "listenerName");
			ListenerNodeUtil.checkForNullOrEmpty(listenerName, "listenerName", locale);

			String listenerConnectionType = IDataUtil.getString(cursor, "listenerConnectionType");
			ListenerNodeUtil.checkForNullOrEmpty(listenerConnectionType, "listenerConnectionType", locale);

			// Look up specified package
			com.wm.app.b2b.server.Package pkg = null;
			pkg = PackageManager.getPackage(packageName);
			if (pkg == null) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0003", new String[] { packageName }).getMessage());
			} // end if

			// Check for valid listener alias as quick name in NSNode. This quick name is used to uniquely identify node
			String error = NSName.validateName(listenerAlias);
			// The alias must be a valid namespace name and must contain ':'. For example,
			// "myFolder:myListener" passes and "myListener" fails.
			if ((error != null) || (listenerAlias.indexOf(":") < 0)) {
				throw new DetailedServiceException(
						ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0004", new String[] { listenerAlias }).getMessage());
			} // end if

			NSName listenerNSName = NSName.create(listenerAlias);
			// A duplicate alias in the package is rejected before any connection lookup or node
			// creation.
			if (ListenerNodeUtil.nodeExists(pkg, listenerNSName)) {
				throw new DetailedException(
						ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0005", new String[] { listenerAlias }).getMessage());
			} // end if

			// Load connection node for which listener is getting created.
			CloudstreamConnectionDataNode connectionNode = CloudstreamConnectionDataNodeManager.getConnectionDataNode(connectionAlias);
			if (connectionNode == null) {
				throw new DetailedServiceException(ICloudStreamsLogger.LISTENER_LOG_RES
						.newMessage("0502.0014", new String[] { connectionAlias, "" }).getMessage());
			} // end if

			String connectorID = connectionNode.getConnectorID();
			String providerName = connectionNode.getProviderName();
			// Create listener node
			CloudStreamsListenerNode node = new CloudStreamsListenerNode(Namespace.current(), pkg, listenerNSName, providerName,
					connectorID, connectionAlias, listenerName, listenerConnectionType);

			// Initialize listener node with the default values of the provider's connection group properties.
			CloudStreamsListenerConnectionMetadataService connectionMetadataService =
					new CloudStreamsListenerConnectionMetadataService(providerName, connectorID, listenerName,
							listenerConnectionType);
			// Seeds every field of every group with its default value. A propertyKey that appears
			// in several groups keeps the default from the last group.
			IData listenerConnectionGroupProperties = IDataFactory.create();
			for (IData groupIData : connectionMetadataService.getConnectionGroupProperties(true, false)) {
				for (IData fieldIData : (IData[]) ValuesEmulator.get(groupIData, "fields")) {
					ValuesEmulator.put(listenerConnectionGroupProperties,
							ValuesEmulator.getString(fieldIData, "propertyKey"),
							ValuesEmulator.getString(fieldIData, "defaultValue"));
				} // end inner loop
			} // end outer loop
			node.setConnectionGroupProperties(listenerConnectionGroupProperties);
			// A new listener always starts disabled; enabling it is a separate step.
			node.setListenerEnabled(false);

			// Persist listener node.
			pkg.getStore().addToNode(listenerNSName, "node.ndf", node.getValues());
			// The node is written to node.ndf first, then registered in the namespace and the
			// cache. A failure while writing leaves the namespace and cache unchanged.
			Namespace.current().putNode(node, pkg);
			CloudStreamsListenerNodeManager.getManager().cacheNode(node);
		} // End try
		catch (Throwable t) {
			ServerAPI.logError(t);
			ICloudStreamsLogger.listenerLogger.error("0504.0011", new Object[] { listenerAlias, t });
			throw new DetailedServiceException(t);
		} // end catch
		finally {
			ICloudStreamsLogger.listenerLogger.debug("0504.0002");
			// The cursor is destroyed on every path, including after a failure.
			cursor.destroy();
		}
	} // end createListener()

	/**
	 * Extract connection properties from GUI and adds to dedicated key in cursor.
	 * 
	 * @param pipeline
	 * @throws ConnectionMetadataException
	 */
	public static void extractConnectionPropertiesFromGUI(IData pipeline) throws ConnectionMetadataException {

		// Collects each pipeline key starting with "CPROP" into connectionGroupProperties, keyed
		// by the text after the last '$' and with the value trimmed. For example,
		// "CPROP$group$user" = " bob " gives user = "bob".
		IDataCursor pipelineCursor = pipeline.getCursor();
		IData connectionGroupProperties = IDataFactory.create();
		while (pipelineCursor.next()) {
			String fullFieldName = pipelineCursor.getKey();
			String propertyValue = ValuesEmulator.getString(pipeline, fullFieldName);
			String propertyKey = null;
			if (fullFieldName.startsWith(CONNECTION_PROP)) {
				// Delimiters are not returned as tokens. A key with no '$' is used whole, and
				// "CPROP$" yields "CPROP".
				StringTokenizer tokenizer = new StringTokenizer(fullFieldName, "$", false);
				while (tokenizer.hasMoreTokens()) {
					propertyKey = tokenizer.nextToken();
				} // end while
				ValuesEmulator.put(connectionGroupProperties, propertyKey, propertyValue.trim());
			} // end if
		} // end while
		pipelineCursor.destroy();

		// The result is written back into the same pipeline under connectionGroupProperties.
		ValuesEmulator.put(pipeline, "connectionGroupProperties", connectionGroupProperties);
	} // end extractConnectionPropertiesFromGUI()

	/**
	 * Updates listener node with listener configuration specific properties.
	 * 
	 * @param listenerAlias
	 * @param listenerConnGroupProperties
	 * @throws DetailedException
	 */
	public static void updateNode(String listenerAlias, IData listenerConnGroupProperties)
			throws DetailedException {

		// get required node
		CloudStreamsListenerNode ln = CloudStreamsListenerNodeManager.getManager().getListenerNode(listenerAlias);

		// synch on the node
		synchronized (ln) {
			// An enabled listener cannot be reconfigured. The check and the update share the
			// node's lock, which setListenerState also takes around enable.
			if (ln.isListenerEnabled()) {
				throw new DetailedException(
						ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0024", new String[] { listenerAlias }).getMessage(
								InvokeState.getCurrentLocale()));
			} // end if
			// Update listener node with connection specific details captured from the GUI.
			ln.setConnectionGroupProperties(listenerConnGroupProperties);
			ListenerNodeUtil.saveNode(ln, true);
		} // end synchronized
	} // end updateNode()

	/**
	 * Updates listener node with listener configuration specific properties.
	 * 
	 * @param listenerAlias
	 * @param connectionAlias
	 * @param listenerConnGroupProperties
	 * @param subscriberData
	 * @param eventdata
	 * @throws DetailedException
	 */
	public static void updateNode(String listenerAlias, String connectionAlias, String enabled,
			IData listenerConnGroupProperties, IData subscriberData, IData eventdata) throws DetailedException {

		// get required node
		CloudStreamsListenerNode ln = CloudStreamsListenerNodeManager.getManager().getListenerNode(listenerAlias);

		// synch on the node
		synchronized (ln) {
			if (ln.isListenerEnabled()) {
				throw new DetailedException(
						ICloudStreamsLogger.LISTENER_LOG_RES.newMessage("0504.0024", new String[] { listenerAlias }).getMessage(
								InvokeState.getCurrentLocale()));
			} // end if

			// Unlike the two-argument form, this also replaces the default connection, subscriber
			// data and event data.
			ln.getListenerNodeModel().setDefaultConnectionName(connectionAlias);

			// Update listener node with connection specific details captured from the GUI.
			ln.setConnectionGroupProperties(listenerConnGroupProperties);
			// Update listener node with subscriber/event data captured from the GUI.
			ln.setSubscriberData(subscriberData);
			ln.setEventData(eventdata);
			ListenerNodeUtil.saveNode(ln, true);

		} // end synchronized
	} // end updateNode()

	/**
	 * Return the node type associated with this factory.
	 * 
	 * @return the node type associated with this factory.
	 */
	@Override
	public String getNSType() {
		// Node type name; it also serves as the prefix of the display keys.
		return "CloudStreamsListener";
	}

	// //
	// //
	// N L S
	// management

	/**
	 * The key into the resources properties for this Adapters's entry in the Localized Node Manager
	 */
	private String displayNameKey = null;
	private String displayInfoKey = null;

	/**
	 * Initialize the keys for the Localized Node Manager
	 */
	protected void initListenerKeys() {

		// For example, "CloudStreamsListener.displayName".
		displayNameKey = getNSType() + ".displayName";
		displayInfoKey = getNSType() + ".displayInfo";

	}

	/**
	 * Return the display name in the current locale.
	 */
	@Override
	public String getDisplayName(Locale l) {
		// Returns the key itself; the locale argument is not used.
		return (displayNameKey);
	}

	/**
	 * Return the display info in the current locale.
	 */
	@Override
	public String getDisplayInfo(Locale l) {
		return (displayInfoKey);
	}

}
