package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.client.common.util.StringUtil;
import com.zallador.cloudstreams.conn.api.ConnectionType;
import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.metadata.handler.model.GroupType;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.cloudstreams.plm.ProviderFactory;
import com.zallador.pg.axis2.PGAxisOperationClient;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;
import com.zallador.util.IDataMap;
import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.jca.WmConnectionManager;
import com.wm.app.b2b.server.ns.HasPersistedFiles;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;

@SuppressWarnings("java:S1192")
public class CloudstreamConnectionDataNode extends CloudstreamNSNode implements HasPersistedFiles {

	public static final int ACTION_FROM_UNKNOWN = 0;

	public static final int ACTION_FROM_SERVER = 1;

	public static final int ACTION_FROM_IRT = 2;

	static final String KEY_PROVIDER_NAME = "providerName";

	static final String KEY_CONNECTOR_ID = "connectorID";

	static final String KEY_CONNECTION_GROUP_PROPERTIES = "connectionGroupProperties";

	static final String KEY_PASSMAN_HANDLES = "passmanHandles";

	static final String KEY_CONNECTION_MANAGER_PROPERTIES = "connectionManagerProperties";

	static final String KEY_PROVIDER_CONNECTION_TYPE = "providerConnectionType";

	static final String KEY_ENABLED = "connectionEnabled";

	static final String VERSION_KEY = "connectionNodeVersion";

	static final String NSTYPENAME = "CloudConnectionNode";

	static final NSType NODE_STYPE_CONNECTION_DATA = NSType.create(NSTYPENAME);

	public static final String CONNECTION_DEFERRED_ENABLING = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0531").getMessage();

	public static final String CONNECTION_DISABLED = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0532").getMessage();

	public static final String CONNECTION_TRANSITIONING_TO_ENABLED = ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0533").getMessage();

	private ConnectionNodeType connectionNodeType;
	public ConnectionNodeType getConnectionNodeType() {
		return connectionNodeType;
	}
	public void setConnectionNodeType(ConnectionNodeType connectionNodeType) {
		this.connectionNodeType = connectionNodeType;
	}

	protected String connectorID = null;

	protected String providerName = null;

	private String connectionType = null;

	private IData connectionGroupProperties = null;

	private String[] passmanHandles = null;

	private IData connectionManagerProperties = null;

	private boolean resourceEnabled = false;

	private boolean connectionEnabled = false;
	private ConnectionRuntimeState runtimeState = initRuntimeState();


	/**
	 * This method initialises the current connection state. The initial state is always SUSPEND.
	 * @return the initial runtime state
	 */
	private ConnectionRuntimeState initRuntimeState(){

		// Runs as a field initializer after the superclass constructor, so getNSName works but
		// nodeName is still null at this point.
		ConnectionRuntimeState runtimeState;
		ICloudStreamsLogger.connectionLogger.trace("0502.0229", new String[] {
		"Init " + this.getNSName() + " connection with SUSPEND "});
		runtimeState = new ConnectionRuntimeState(ConnectionRuntimeState.State.SUSPEND);

		return runtimeState;
	}
	public boolean isConnectionEnabled() {
		return connectionEnabled;
	}
	public void setConnectionEnabled(boolean connectionEnabled) {
		this.connectionEnabled = connectionEnabled;
	}

	private int actionSource = ACTION_FROM_UNKNOWN;

	protected String nodeName;

	private String packageName;

	static {
		// Runs once when the class loads, before any node is built.
		ProductUtils.setProduct(ProductType.CLS);
	}

	public static final int VERSION_VALUE = 1;

	protected CloudstreamManagedConnectionFactory mcf = null;

	WmConnectionManager connectionManager = null;

	/**
	 * Holds secrets in memory only. It is cleared on disable and excluded from serialization.
	 */
	private final transient Map<String, WmSecureString> transientTokenStore = new ConcurrentHashMap<>();

	/**
	 * Defaults to an empty set so isFormattableField works before any properties are loaded.
	 */
	private Set<String> formattableFields = Collections.emptySet();

	public WmConnectionManager getConnectionManager() {
		if(mcf != null)
			return mcf.getISConnectionManager();

		return null;
	}

	/**
	 * Method to retrieve identification for IRT services, used when converting between implementation to spec types
	 */
	@Override
	public NSType getIRTNodeType() {
		return NODE_STYPE_CONNECTION_DATA;
	}

	public CloudstreamConnectionDataNode(Namespace ns, NSPackage pkg, NSName nsName) {
		super(ns, pkg, nsName);

		nodeName = getNSName().toString();
		// pkg must be non-null; its name is kept for password store calls.
		packageName = pkg.getName();
		connectionNodeType = ConnectionNodeType.standard;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getProviderName() {
		return providerName;
	}

	protected void setProviderName(String name) {
		providerName = name;
	}

	public String getConnectorID() {
		return connectorID;
	}

	protected void setConnectorID(String name) {
		connectorID = name;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public ManagedConnectionFactory getManagedConnectionFactory() {
		return mcf;
	}

	public IData getConnectionGroupProperties() {
		return connectionGroupProperties;
	}

	public void setConnectionGroupProperties(IData connectionGroupProperties) {
		this.connectionGroupProperties = connectionGroupProperties;
	}

	public String[] getPassmanHandles(){
		return passmanHandles;
	}
	public void setPassmanHandles(String[] handles){
		passmanHandles = handles;
	}

	public IData getConnectionManagerProperties() {
		// Returns null when nothing was loaded. Otherwise a missing timeoutType is filled in as
		// "none" before the same IData is returned.
		if (connectionManagerProperties == null) {
			return connectionManagerProperties;
		}

		IDataMap connPropertyMap = new IDataMap(connectionManagerProperties);
		//defaults to none if no timeout type provided in a ConnectionManager object
		Object sessionTimeoutType = connPropertyMap.putIfAbsent("timeoutType", "none");
		if (sessionTimeoutType == null) {
			ICloudStreamsLogger.connectionLogger.trace("0502.0229", new String[] {"No entry found for 'timeoutType' key in connection manager properties. "
					+ "Defaulted Session timeout type to 'none'  for following connection alias: " + this.getNodeName()});
		}

		return connectionManagerProperties;
	}

	public void setConnectionManagerProperties(IData properties) {
		connectionManagerProperties = properties;
	}

	@Override
	protected void setNodePropertiesFromIData(IData data) {
		// A null map clears only these three fields; every other property keeps its previous
		// value.
		if (data == null) {
			providerName = null;
			connectionType = null;
			connectionGroupProperties = null;

		} else {
			IDataCursor c = data.getCursor();
			if (c.first()) {
				do {
					String key = c.getKey();
					if (key.equals(KEY_PROVIDER_NAME)) {
						providerName = (String) c.getValue();
					}
					// This check starts a new chain, separate from the providerName check above,
					// so every key is still matched against the remaining keys.
					if (key.equals(KEY_CONNECTOR_ID)) {
						connectorID = (String) c.getValue();
					} else if (key.equals(KEY_PROVIDER_CONNECTION_TYPE)) {
						connectionType = (String) c.getValue();
					} else if (key.equals(KEY_CONNECTION_GROUP_PROPERTIES)) {
						connectionGroupProperties = (IData) c.getValue();
					} else if (key.equals(KEY_PASSMAN_HANDLES)) {
						passmanHandles = (String[]) c.getValue();
					} else if (key.equals(KEY_CONNECTION_MANAGER_PROPERTIES)) {
						connectionManagerProperties = (IData) c.getValue();
					} else if (key.equals(KEY_ENABLED)) {
						try {
							// Boolean.valueOf maps a null or non-"true" string to false. A
							// non-String value throws on the cast, is swallowed, and leaves the
							// previous flag in place.
							Boolean b = Boolean.valueOf((String) c.getValue());
							resourceEnabled = b.booleanValue();
						} catch (Throwable e) {
							// ignore
						}
					}else if (key.equals("formattableFields")) {
						// Set.of throws on duplicate or null entries, and that exception is not
						// caught here.
						formattableFields =Set.of((String[]) c.getValue());
					}
				} while (c.next());
			}
			c.destroy();
		}

	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	protected IData nodePropertiesToIData() {
		// The keys mirror those read in setNodePropertiesFromIData. The enabled flag is written as
		// a string because the reader parses it from one.
		return IDataFactory.create(new Object[][] {
			{ VERSION_KEY, new Integer(VERSION_VALUE) },
			{ KEY_CONNECTOR_ID, connectorID },
			{ KEY_PROVIDER_NAME, providerName },
			{ KEY_PROVIDER_CONNECTION_TYPE, connectionType },
			{ KEY_CONNECTION_GROUP_PROPERTIES, connectionGroupProperties },
			{ KEY_PASSMAN_HANDLES, passmanHandles },
			{ KEY_CONNECTION_MANAGER_PROPERTIES, connectionManagerProperties },
			{ "formattableFields", formattableFields.toArray(new String[0])},
			{ KEY_ENABLED, String.valueOf(resourceEnabled) }
		});
	}

	public boolean register() {
		ICloudStreamsLogger.connectionLogger.trace("0502.0002", nodeName == null ? "<???>" : nodeName);

		// The action source applies to this registration only: it is read once and reset, so a
		// later register without setActionSource is treated as unknown.
		int currentActionSource = actionSource;
		actionSource = ACTION_FROM_UNKNOWN;

		boolean success = true;
		try {
			CloudstreamConnectionDataNodeManager.getInstance().cacheNode(this);
			String providerTypeName = getProviderName();


			// A server-driven registration with no provider stays cached but is never enabled, and
			// still reports success.
			if (currentActionSource == ACTION_FROM_SERVER) {
				if (providerTypeName == null) {
					ICloudStreamsLogger.connectionLogger.trace("0502.0003", nodeName == null ? "<???>" : nodeName);
					return success;
				}
			}

			 // Enabling is done under the node lock, the same lock unregister takes to disable, so
			 // the two cannot interleave on one node.
			 synchronized (this) {
	            		if (isEnabled() && ConfigUtil.getInstance().isContextLoaded()) {
	                		ICloudStreamsLogger.connectionLogger.trace("0502.0229","Going to check and enable '"+nodeName+"' connection while connection register process");
							checkAndEnable();
	            		}
	        	}
		} catch (DetailedException de) {
			success = false;
			setError(de);
			ServerAPI.logError(de);
			ICloudStreamsLogger.connectionLogger.error("0502.0004", nodeName == null ? "<???>" : nodeName, de);
		} catch (Throwable t) {
			success = false;
			setError(t);
			ServerAPI.logError(t);
			ICloudStreamsLogger.connectionLogger.error("0502.0004", nodeName == null ? "<???>" : nodeName, t);
		}

		return success;
	}

	/**
	 * This method checks if connection can be enabled while registering itself on the server based on current lazyload status.
	 * In case of lazy load ON and a suspended runtime state, the connection is not actually enabled during registration;
	 * only its connection-enabled flag is set and the real enabling is deferred.
	 *
	 * Otherwise the connection is enabled and its runtime state is activated.
	 * @throws DetailedException
	 */
	public void checkAndEnable() throws DetailedException {
		// With lazy loading on and the runtime state still SUSPEND, only the flag is set and the
		// deferral detail is recorded. The connectionEnabled check keeps a repeated registration
		// from adding that detail twice.
		if(PGAxisOperationClient.isLazyAssetLoadingEnabled() && runtimeState.state == ConnectionRuntimeState.State.SUSPEND){
			if (!this.isConnectionEnabled()) {//No need to repeat enabling & setup from **startConnection** state if connection is enabled
				setConnectionEnabled(true);//Connection will be enabled during the first IRT where its first time enabling.
				runtimeState.addState(ZonedDateTime.now(), null, CONNECTION_DEFERRED_ENABLING);
				ICloudStreamsLogger.connectionLogger.trace("0502.0229", new String[] {nodeName+CONNECTION_DEFERRED_ENABLING});

			}
		} else {
			ICloudStreamsLogger.connectionLogger.trace("0502.0229", new String[] {"Enabling " + nodeName + " while registering"});
			ICloudStreamsLogger.connectionLogger.trace("0502.0229", new String[] {
			nodeName + " has runtime state as " + runtimeState.state
			+ " and lazyload is " + PGAxisOperationClient.isLazyAssetLoadingEnabled()});
			enable();//enables the connection and make connection enabled and digest status as **startconnection** for the first time
			activateConnection(CONNECTION_TRANSITIONING_TO_ENABLED);
		}
	}
	public boolean unregister() {
		ICloudStreamsLogger.connectionLogger.trace("0502.0005", nodeName == null ? "<???>" : nodeName);

		// PURPOSE: on server shutdown or even node deletion, clean up resources
		// (e.g., connection pool threads)
		actionSource = ACTION_FROM_UNKNOWN;

		final NSService CurrentService 	= InvokeState.getCurrentService();
		boolean connectionNodeDelete  	= false;
		if (CurrentService !=null ){
			final String callingService = CurrentService.getNSName().getFullName();
			// Password handles are removed only when one of these two services is running the
			// unregister, never on a package reload.
			connectionNodeDelete = "wm.server.nsimpl:deleteNodes".equals(callingService) || "wm.server.packages:packageDelete".equals(callingService);
		}
		try {
			// The node is uncached first. Enabled listeners that depend on it are disabled before
			// the connection itself.
			CloudstreamConnectionDataNodeManager.getInstance().uncacheNode(this);
			List<String> enabledDependentListeners = CloudstreamConnectionDataNodeManager.getEnabledDependentListeners(this);
			if(!enabledDependentListeners.isEmpty()) {
				CloudStreamsListenerNodeManager.disableListeners(enabledDependentListeners);
			}
			 synchronized (this) {
	             if(isEnabled()){
	            	 this.disable(false);
	            	 	if (connectionNodeDelete){
	            	 		 //call this only when connection asset itself is being deleted
	            	 		 //we do not call this when connection's package is reloaded
	            	 		 //we don't want to clear passman handlers on package reload
	            	 		cleanPassmanHandles();

	            	 	}
	             }
	        }
		} catch (Throwable t) {
			setError(t);
			ICloudStreamsLogger.connectionLogger.error("0502.0006", nodeName == null ? "<???>" : nodeName);
		}
		// Always true; errors during cleanup are only recorded on the node.
		return true;
	}

	/**
	 * Cleans passmanHandles associated with connection asset
	 * @throws PasswordManagerException
	 */
	public void cleanPassmanHandles() throws PasswordManagerException {
		// Expects handles to have been set; each one is removed under the same prefix used when
		// retrieving passwords.
		String[] passmanHandles = getPassmanHandles();
		for (String passmandHandle: passmanHandles) {
			OutboundPasswordManager.removePassword(packageName, "com.zallador.cloudstream." + passmandHandle);
		}
	}


	/**
	 * Method to update enable, validation of this state will happen during
	 * invocation
	 *
	 * @param flag
	 */
	public void setEnabled(boolean flag) {
		resourceEnabled = flag;
	}

	public boolean isEnabled() {
		return resourceEnabled;
	}

	public void setActionSource(int value) {
		actionSource = value;
	}

	/**
	 * Creates a CloudstreamManagedConnectionFactory connection pool for this connection node
	 *
	 * @throws DetailedException
	 */
	protected void enable() throws DetailedException {

		// This guard makes enable a no-op once the connection is both flagged enabled and ACTIVE,
		// so repeated calls do not rebuild the pool.
		if(isConnectionEnabled() && getRuntimeState().state == ConnectionRuntimeState.State.ACTIVE) return;//if connection is connection enabled and active , no need to enable it further

		boolean isConnectorAvailable;
		ICloudStreamsLogger.connectionLogger.debug("0502.0039", new String[] {nodeName});
		// Check if connector is available in the provider for the connection node
		CloudStreamsProviderManager cloudStreamsProviderManager = CloudStreamsProviderManager.getInstance();
		// The project lookup is evaluated before the availability check, so it runs even when the
		// connector turns out to be missing.
		isConnectorAvailable = cloudStreamsProviderManager.isConnectorAvailable(providerName, connectorID, ProviderFactory.getConnectionProjectInfo(providerName, connectorID,this.getNSName().toString()).getProject());
		if (isConnectorAvailable) { // Enable the connection only if the connector is available in the provider and continue.
			// Each successful enable builds a fresh factory and pool, replacing any earlier mcf
			// reference.
			mcf = new CloudstreamManagedConnectionFactory(nodeName);
			mcf.createConnectionPool();

			setEnabled(true);
			//connectionEnability will be set to true after successful enability
			setConnectionEnabled(true);

			CloudstreamNodeUtil.saveNode(this);
			ICloudStreamsLogger.connectionLogger.debug("0502.0040", new String[] {nodeName});
		}else {//If connector is not available for this connectionNode, disable the connection and record the error trail
			//connection will be disabled in the event of error
			setConnectionEnabled(false);
			CloudstreamNodeUtil.saveNode(this);
			ICloudStreamsLogger.connectionLogger.debug("0502.0070", new String[] {connectorID,nodeName});
		}
	}

	protected void shutdown() throws DetailedException {
	}

	/**
	 * Destroy the CloudstreamManagedConnectionFactory connection pool for this
	 * connection node
	 *
	 * @throws DetailedException
	 */
	protected void disable(boolean needToPersistCloudConnectionState) throws DetailedException {

		// Disabling a node whose two flags are both false is reported as an error, not ignored.
		if(!isEnabled() && !isConnectionEnabled()){
			// no need to disable if connection is already not enabled
			throw new DetailedException(
					ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage("0502.0022", new String[] {getNodeName()}).getMessage(InvokeState.getCurrentLocale()));
		}
		try {

			// The pool is destroyed before the flags change. Cached tokens are then dropped so
			// later lookups go back to the factory or the password store.
			if (mcf != null) {
				mcf.destroyConnectionPool();
			}
			setEnabled(false);//disable the Connection node

			setConnectionEnabled(false);//Disable the connection // Runtime state will also be **suspended** when the connection is disabled
			suspendConnection(CONNECTION_DISABLED);//Suspend the connection
			clearTransientTokens();
			// Persisting is optional because unregister disables during shutdown or deletion
			// without rewriting the node.
			if(needToPersistCloudConnectionState)
				CloudstreamNodeUtil.saveNode(this);
		} catch (ResourceException e) {
			throw new DetailedException(e);
		}
	}

	/**
	 * Uses the live pool when one exists; otherwise a temporary factory built from this node runs
	 * the test.
	 */
	public void test() throws DetailedException {
		if (mcf != null) {
			mcf.testConnection();
		} else {
			new CloudstreamManagedConnectionFactory(this).testConnection();
		}
	}

	public Object deepClone() {
		try {

			// super.clone is shallow. The property maps are deep-copied only when
			// connectionManagerProperties is non-null; if copying fails, the clone keeps shared
			// references.
			Object obj = super.clone();
			CloudstreamConnectionDataNode newNode = (CloudstreamConnectionDataNode) obj;
			newNode.actionSource = ACTION_FROM_UNKNOWN;

			if (connectionManagerProperties != null) {
				try {
					newNode.connectionManagerProperties = IDataUtil.deepClone(connectionManagerProperties);
					newNode.connectionGroupProperties = IDataUtil.deepClone(connectionGroupProperties);
				} catch (Throwable t) {
					ICloudStreamsLogger.CONNECTION_LOG_RES.logger().error("0502.0007", nodeName, t);
				}
			}

			return newNode;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Rethrows any throwable, checked ones included, without wrapping; the declared return
		// type only lets callers write "throw".
		throw (T) thrown;
	}

	/**
	 * Without a connection manager the state comes from the flags alone, and lastErrorTime stays
	 * 0.
	 */
	public IData queryConnectionState() throws DetailedException {
		String connectionState = "unknown";
		boolean hasError = false;
		long lastErrorTime = 0;
		WmConnectionManager connectionManager = getConnectionManager();

		if(connectionManager == null){//if connection manager is null, either connection has been disabled or lazy load is on and we haven't build a connction manager corresponding to this connection

			if(PGAxisOperationClient.isLazyAssetLoadingEnabled()){//if lazy load is on
				if(this.isConnectionEnabled()){
					//if lazy load is on and connection manager is not build, we will check if connection is enabled or not
					ICloudStreamsLogger.connectionLogger.trace("0502.0229", "With lazy load on, for " + this.getNSName() + " queryConnection will return enable connection state ");
					connectionState = "enabled";
				}else{//if lazy load is on and connection is not enabled , it means its connection will be enabled only when the first execution of operation node happen
					connectionState = "disabled";
					ICloudStreamsLogger.connectionLogger.trace("0502.0229", "With lazy load on, for " + this.getNSName() + " queryConnection will return disable connection state ");
				}
			}else{
				connectionState = "disabled";//if lazy load is off and Connection manager is null, it means connection is disabled
			}

		}else{//if connectionManager is not null, fetch the state and append it to the state detail

			switch (connectionManager.getState()) {
			case 0:
				connectionState = "pendingEnabled";
				break;
			case 1:
				connectionState ="enabled";
				break;
			case 2:
				connectionState = "shuttingdown";
				break;
			case 3:
				connectionState = "disabled";
				break;
			// State 4 is reported as enabled but carries hasError=true.
			case 4:
				connectionState = "enabled";
				hasError = true;
				break;
			default:
				connectionState = "unknown";
				break;
			}


			lastErrorTime = connectionManager.getLastErrorTime();
		}
		IData result = IDataFactory.create(new Object[][] { { "connectionState", connectionState },
				{ "hasError", Boolean.valueOf(hasError) }, { "lastErrorTime", new Long(lastErrorTime) } });

		return result;

	}

	@Override
	public List<File> getPersistedFiles() {
		List<File> files = new ArrayList<File>();
		// The file lives at <packages dir>/<package>/config/txnPassStore.dat and is listed only if
		// it exists, so the result may be empty.
		File file = getFile();
		if (file != null && file.exists()) {
			files.add(file);
		}
		return files;
	}

	private File getFile() {
		String pkgName = getPackage().getName();
		File dir = new File(PackageManager.getPackageDir(),
				pkgName + File.separator + "config");
		File file = new File(dir, "txnPassStore.dat");
		return file;
	}

	public boolean oauthDetailsConfigured() {
		boolean configured = false;
		// A non-String value here would fail the cast.
		Object oauthAccessToken = ValuesEmulator.get(connectionGroupProperties,"oauth.accessToken");
		if (oauthAccessToken != null) {
			String tokenValue = (String) oauthAccessToken;
			if (tokenValue != null && !tokenValue.isEmpty()) {
				configured = true;
			}
		}
		return configured;
	}

	/**
	 * Checks if the connection has refresh token and is enabled in openapi connection set up
	 * @return true if openapi connection setup has refresh token and it is enabled.
	 */
	public boolean isOauthRefreshTokenConfigured() {
		var configured=false;

		try {
			// Refresh is only considered when a non-empty access token is stored.
			if (oauthDetailsConfigured()) {

				if (isJWTOAuthConnnection()) {
					String keystoreAlias = ValuesEmulator.getString(connectionGroupProperties, "jwt.keystoreAlias");
					String keyAlias = ValuesEmulator.getString(connectionGroupProperties, "jwt.keystoreAlias");
					var oauthRefreshAccessToken = false;


					String authScheme = getAuthenticationScheme();
					var isOauthV20Jwt = authScheme.equals("oauth_v20_jwt");
					var isOauthV20JwtClientAssertion = authScheme.equals("oauth_v20_jwt_client_assertion");

					var grantTypeClientCredentials=false;
					var grantTypeAuthorizationCode=false;

					IDataMap connectionGroupMap = new IDataMap(connectionGroupProperties);

					// Any key ending with this suffix counts as the grant type being present,
					// though the value is then read from the exact key.
					boolean isJWTClientAssertionGrantType =connectionGroupMap.keySet().stream()
							.filter(key-> key.endsWith("jwt.client.assertion.grant_type")).findAny().isPresent();

					if(isJWTClientAssertionGrantType){
							// A value that "authorization_code" ends with, including the full
							// string, selects authorization code; every other value selects client
							// credentials.
							if("authorization_code"
									.endsWith(connectionGroupMap.getAsString("jwt.client.assertion.grant_type")))
								grantTypeAuthorizationCode=true;
							else
								grantTypeClientCredentials=true;
					}


					// Plain JWT and client-credentials assertion both need session management
					// enabled to count as refreshable.
					if (isOauthV20Jwt || grantTypeClientCredentials) {
							if(isSessionManagementEnabled()){
								oauthRefreshAccessToken = true;
							}
					}else if (isOauthV20JwtClientAssertion && grantTypeAuthorizationCode){
						oauthRefreshAccessToken=ValuesEmulator.getBoolean(connectionGroupProperties,"oauth_v20.refreshAccessToken") &&
							Objects.nonNull(ValuesEmulator.getString(connectionGroupProperties,"oauth_v20.refreshToken"));

					}
					if (!(StringUtil.isNullEmptyOrBlankString(keystoreAlias) || StringUtil.isNullEmptyOrBlankString(keyAlias)) && oauthRefreshAccessToken) {
						configured = true;
					}

				} else if (ConnectionType.sagcloud_oauth_v21.name().equals(connectionType)) {
					configured = ValuesEmulator.getBoolean(connectionGroupProperties, "oauth_v21.refreshAccessToken");

				} else {
					configured = ValuesEmulator.getBoolean(connectionGroupProperties, "oauth_v20.refreshAccessToken");

				}
			}
		} catch (Exception e) {
			ICloudStreamsLogger.connectionLogger.debug("0502.0229", "Caught exception while resolving OAuth token refresh configuration.", e);
		}

		return configured;
	}

	/**
	 * Checks if the OpenApi connection uses JWT (JSON Web Token) authentication for OAuth 2.0
	 *
	 * @return  true if oauth connection uses JWT authentication
	 */
	public boolean isJWTOAuthConnnection()
	{
		String issuer = ValuesEmulator.getString(connectionGroupProperties, "oauth_v20.iss");
		return !(StringUtil.isNullEmptyOrBlankString(issuer));
	}

	// method to return oauth alias to be used in hub connector
	// returns null if oauth details are not configured in connection asset
	public String getOAuthAlias()
	{
		String oauthAlias = null;
		oauthAlias = ValuesEmulator.getString(connectionGroupProperties,"oa.alias_key") ;
		// An explicit oa.alias_key always wins. The node name is used only when refresh is
		// configured, and null otherwise.
		if(oauthAlias==null && isOauthRefreshTokenConfigured()) {
			oauthAlias = nodeName;
		}
		return oauthAlias ;
	}

	/**
	 * Checks if OpenApi connection has session management enabled
	 * @return true if session management is enabled else false
	 */
	public boolean isSessionManagementEnabled()
	{
		boolean isEnabled = false;
		String sessionManagementTimeOutType = ValuesEmulator.getString(connectionManagerProperties,"timeoutType");

		// Only the literal "none" disables session management; a missing timeoutType counts as
		// enabled here.
		if(!"none".equals(sessionManagementTimeOutType))
		{
			isEnabled = true;
		}
		return isEnabled;
	}


	public ConnectionRuntimeState getRuntimeState() {
		return runtimeState;
	}
	public void setRuntimeState(ConnectionRuntimeState runtimeState) {
		this.runtimeState = runtimeState;
	}

	public void suspendConnection(String reason){
		ConnectionRuntimeState newRuntimeState ;
		// A new state object is created only on the ACTIVE to SUSPEND transition. Otherwise the
		// reason is appended to the current state's details.
		if(runtimeState.state == ConnectionRuntimeState.State.ACTIVE){
			ICloudStreamsLogger.connectionLogger.error("0502.0229", "Transitioning runtime state of connection: "+this.getNSName()+" from "+runtimeState.getState().toString()+"  to SUSPEND due to "+reason);
			newRuntimeState = new ConnectionRuntimeState(ConnectionRuntimeState.State.SUSPEND);
			newRuntimeState.addState(ZonedDateTime.now(),null,reason);
			setRuntimeState(newRuntimeState);
		}else{
			ICloudStreamsLogger.connectionLogger.trace("0502.0229", "Adding state detail "+reason+" to existing runtime state "
														+runtimeState.getState().toString()+" for connection"+" with alias: " +this.getNSName()+reason);
			runtimeState.addState(ZonedDateTime.now(),null,reason);
			setRuntimeState(runtimeState);
		}

	}


	public void activateConnection(String reason){
		ConnectionRuntimeState newRuntimeState ;
		// Mirrors suspendConnection: only SUSPEND to ACTIVE replaces the state object, and any
		// other state just gains a detail entry.
		if(runtimeState.state == ConnectionRuntimeState.State.SUSPEND){
			newRuntimeState = new ConnectionRuntimeState(ConnectionRuntimeState.State.ACTIVE);
			ICloudStreamsLogger.connectionLogger.trace("0502.0229", "Transitioning runtime state of connection: "+this.getNSName()+" from "+runtimeState.getState().toString()+" to ACTIVE due to "+reason);
			newRuntimeState.addState(ZonedDateTime.now(),null,reason);
			setRuntimeState(newRuntimeState);
		}else{
			ICloudStreamsLogger.connectionLogger.error("0502.0229", "Adding state detail "+reason+" to existing runtime state for connection"+" with alias: "
					+this.getNSName()+reason);
			runtimeState.addState(ZonedDateTime.now(),null,reason);
			setRuntimeState(runtimeState);
		}
	}

	/**
	 * Connection nodes depend on KeyStore and TrustStore assets.
	 */
	@Override
	public NSReference[] getDependencies() {

		List<NSReference> refList = new ArrayList<>();
		IData connectionGroup = getConnectionGroupProperties();
		IDataMap connectionGroupMap = new IDataMap(connectionGroup);
		String keyStoreAlias = connectionGroupMap.getAsString("cn.keystoreAlias");

		// Empty aliases are skipped. For example, keystore alias "ks1" becomes the reference
		// "WSS_KS:ks1".
		if( keyStoreAlias != null && ! keyStoreAlias.equals("")) {
			var ref = new NSReference(NSName.create("WSS_KS" + ":" + keyStoreAlias), null);
			refList.add(ref);
		}

		String trustStoreAlias = connectionGroupMap.getAsString("cn.truststoreAlias");

		if( trustStoreAlias != null && ! trustStoreAlias.equals("")) {
			var ref = new NSReference(NSName.create("WSS_TS" + ":" + trustStoreAlias), null);
			refList.add(ref);
		}

		// keystore used for JWT based OAuth
		String jwtKeyStore	= connectionGroupMap.getAsString("jwt.keystoreAlias");
		// Unlike the two aliases above, only null is skipped here.
		if( jwtKeyStore != null) {
			var ref = new NSReference(NSName.create("WSS_KS"  + ":" + jwtKeyStore), null);
			refList.add(ref);
		}

		if(ICloudStreamsLogger.connectionLogger.isDebugEnabled()) {
			List<String> pathList = refList.stream().map(n -> n.getPath()).collect(Collectors.toList());
			ICloudStreamsLogger.connectionLogger.debug("0502.0229", "This connection :"+this.getNodeName() +" Depends on: " + pathList);
		}

		return refList.toArray(new NSReference[0]);
	}

	/**
	 * Retrieve the transient node's secure token and keeps reference for fast retrieval.
	 */
	public WmSecureString getTransientToken(String handle) {
       // Values are cached per handle until the connection is disabled. ConcurrentHashMap stores
       // no null result, so a handle that resolves to nothing is looked up again on the next call.
       // The lookup goes through mcf, so a factory must exist.
       return transientTokenStore.computeIfAbsent(handle, key->retrieveTransientSecureToken(key));
	}

	/**
	 * Update the transient node's secure token and it will be reflected on next retrieval.
	 */
	public void updateTransientToken(String handle, WmSecureString secret) {
		ICloudStreamsLogger.connectionLogger.debug("0502.0229","Updating secret to node for handle "+handle);
		if(Objects.nonNull(handle) && Objects.nonNull(secret)){
			transientTokenStore.put(handle, secret);
		}
	}

	/**
	 * Cleanup the secure token cache
	 */
	private void clearTransientTokens() {
		transientTokenStore.clear();
	}

	private WmSecureString retrieveTransientSecureToken(String handle) {
		// The factory is asked first. The package password store is the fallback, under the same
		// "com.zallador.cloudstream." prefix that cleanPassmanHandles removes. Any failure there
		// is logged and yields null.
		WmSecureString secureString = mcf.retrieveTransientSecureToken(handle);
		if(Objects.isNull(secureString)){
			try{
				final String passManHandle = "com.zallador.cloudstream." + handle;
				ICloudStreamsLogger.connectionLogger.debug("0502.0229","Retrieving secret from node PassMan for handle "+passManHandle);
				com.wm.util.security.WmSecureString wmSecureString = OutboundPasswordManager.retrievePassword(packageName, passManHandle);
				if(Objects.nonNull(wmSecureString)){
					secureString = new WmSecureString(wmSecureString.toString());
				}
			}catch (Throwable t){
				ICloudStreamsLogger.connectionLogger.warn("0502.0117",new String[] {handle}, t);
			}
		}
		return secureString;
	}
	
	public Set<String> getFormattableFields() {
		return formattableFields;
	}
	public void setFormattableFields(Set<String> formattableFields) {
		this.formattableFields = formattableFields;
	}
	public boolean isFormattableField(String key) {
		return this.formattableFields.contains(key);
	}
	
	public String getAuthenticationScheme() {
		List<GroupType> groups = mcf.getConnectionMetadataService().getConnection().getGroups();
		
       // Requires mcf. get() throws NoSuchElementException when no group has one of these three
       // OAuth types. With several matches, the parallel findAny may return any of them.
       return groups.parallelStream()
        .filter(group -> (group.getType()
                .equals("oauth_v20_jwt")||group.getType().equals("oauth_v20_jwt_client_assertion")||group.getType().equals("oauth_v20")))
        .findAny().get().getType();
	}
}
