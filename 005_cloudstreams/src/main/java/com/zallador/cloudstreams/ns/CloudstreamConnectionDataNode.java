/*
 * Holds the saved settings of one cloud connection as a namespace node and drives its connection
 * pool through register, enable, disable and unregister. Settings are read from an IData by
 * setNodePropertiesFromIData and written back by nodePropertiesToIData, which also adds a version
 * entry. register caches the node in the node manager and enables it when the saved enabled flag
 * is set and the config context is loaded. enable builds a connection factory and pool only if the
 * provider's connector is available. unregister uncaches the node and disables it, and deletes
 * stored passwords when the calling service is a node or package delete.
 */
package com.zallador.cloudstreams.ns;

import com.zallador.cloudstreams.connection.CloudstreamManagedConnectionFactory;
import com.zallador.cloudstreams.exception.DetailedException;
import com.zallador.cloudstreams.logging.ICloudStreamsLogger;
import com.zallador.cloudstreams.plm.CloudStreamsProviderManager;
import com.zallador.pg.config.ProductType;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.ProductUtils;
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
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionFactory;


/**
 * Implements HasPersistedFiles so the server can list the package's password store file as
 * belonging to this node.
 */
public class CloudstreamConnectionDataNode extends CloudstreamNSNode implements HasPersistedFiles {

	//***********************************************************************************
	/*
	 * Static fields
	 */

	public static final int ACTION_FROM_UNKNOWN = 0 ;
	/**
	 * When register runs with this source and the provider name is still null, it caches the node
	 * but skips enabling.
	 */
	public static final int ACTION_FROM_SERVER = 1 ;
	public static final int ACTION_FROM_IRT = 2 ;

	static final String KEY_PROVIDER_NAME       = "providerName" ;
	static final String KEY_CONNECTOR_ID        = "connectorID" ;

	static final String KEY_CONNECTION_GROUP_PROPERTIES         = "connectionGroupProperties" ;
	static final String KEY_PASSMAN_HANDLES             = "passmanHandles" ;
	static final String KEY_CONNECTION_MANAGER_PROPERTIES = "connectionManagerProperties" ;
	static final String KEY_PROVIDER_CONNECTION_TYPE = "providerConnectionType" ;
	/**
	 * Despite the key text, this entry loads and saves resourceEnabled, not the connectionEnabled
	 * field.
	 */
	static final String KEY_ENABLED = "connectionEnabled" ;

	/**
	 * Written by nodePropertiesToIData; setNodePropertiesFromIData has no branch for it, so the
	 * loop ignores it.
	 */
	static final String VERSION_KEY		= "connectionNodeVersion";

	static final String NSTYPENAME = "CloudConnectionNode" ;
	/**
	 * Created once when the class loads and returned by getIRTNodeType for every instance.
	 */
	static final NSType NODE_STYPE_CONNECTION_DATA = NSType.create( NSTYPENAME ) ;

	private ConnectionNodeType connectionNodeType;
	
	public ConnectionNodeType getConnectionNodeType() {
		return connectionNodeType;
	}

	public void setConnectionNodeType(ConnectionNodeType connectionNodeType) {
		this.connectionNodeType = connectionNodeType;
	}



	//***********************************************************************************


	/**
	 * Attributes
	 */
	protected String connectorID = null;
	protected String providerName = null ;
	private String connectionType = null;
	private IData connectionGroupProperties = null ;
	private String[] passmanHandles = null ;
	private IData connectionManagerProperties = null;

	/**
	 * The saved flag saying the user wants this connection active; it persists under KEY_ENABLED.
	 */
	private boolean resourceEnabled = false ;
	/**
	 * Kept only in memory; true only after enable has built the pool, and reset by disable.
	 */
	private boolean connectionEnabled = false ;
	
	

	public boolean isConnectionEnabled() {
		return connectionEnabled;
	}

	public void setConnectionEnabled(boolean connectionEnabled) {
		this.connectionEnabled = connectionEnabled;
	}



	/**
	 * Read and reset at the start of each register, so a value set by setActionSource affects only
	 * the next register call.
	 */
	private int actionSource = ACTION_FROM_UNKNOWN ;
	protected String nodeName ;

	private String packageName;
	//***********************************************************************************

	//the data version format
	public static final int VERSION_VALUE = 1;

	/**
	 * Null until enable finds the connector available; getConnectionManager and
	 * queryConnectionState treat null as "no pool".
	 */
	CloudstreamManagedConnectionFactory mcf = null;
	WmConnectionManager connectionManager = null;


	//Determine product type for ProductUtils
	static
	{
		// Runs once when the class loads, before any instance exists, so ProductUtils is set up
		// before any node is used.
		ProductUtils.setProduct(ProductType.CLS);
	}


	public WmConnectionManager getConnectionManager()
	{

		if(mcf!=null)
		{
			return mcf.getISConnectionManager();
		}

		return null;
	}


	//***********************************************************************************


	public NSType getIRTNodeType()
	{
		return NODE_STYPE_CONNECTION_DATA ;
	}


	///------------------------------------------------------------------------

	public CloudstreamConnectionDataNode( Namespace ns, NSPackage pkg, NSName nsName ) {
		super( ns, pkg, nsName ) ;
		// Cached at construction, so log messages and password cleanup use the name the node had
		// when it was built.
		this.nodeName = getNSName().toString() ;
		this.packageName = pkg.getName();

		//Default connection node type is standard
		this.connectionNodeType=ConnectionNodeType.standard;
	}



	///------------------------------------------------------------------------

	public String getNodeName() { return nodeName ; }


	public String getProviderName() { return providerName ; }
	void setProviderName( String providerName ) { this.providerName = providerName ; }

	public String getConnectorID()
	{
		return connectorID;
	}

	void setConnectorID(String connectorID)
	{
		this.connectorID = connectorID;
	}

	public String getConnectionType() {
		return connectionType;
	}

	void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public ManagedConnectionFactory getManagedConnectionFactory()
	{
		return mcf;
	}

	public IData getConnectionGroupProperties() { return connectionGroupProperties ; }
	public void setConnectionGroupProperties(IData properties) { connectionGroupProperties = properties ; }

	public String[] getPassmanHandles() { return passmanHandles ; }
	public void setPassmanHandles( String[] handles ) { passmanHandles = handles ; }

	public IData getConnectionManagerProperties() {return connectionManagerProperties;};
	public void setConnectionManagerProperties(IData idata) {connectionManagerProperties=idata;};

	/**
	 * A null map clears only provider name, connection type and group properties; other fields
	 * keep their values. A key absent from a non-null map also leaves its field unchanged.
	 */
	protected void setNodePropertiesFromIData(IData data) {
		if(data == null)
		{
			providerName = null;
			connectionType = null;
			connectionGroupProperties = null ;
		} else {
			IDataCursor c = data.getCursor() ;
			if ( c.first() ) {
				do {
					String key = c.getKey() ;

					// This is a separate if, not part of the else-if chain below, so the
					// provider-name key still falls through the chain, where no other branch
					// matches it.
					if(key.equals(KEY_PROVIDER_NAME))
					{
						providerName = (String)c.getValue();
					}

					if (key.equals(KEY_CONNECTOR_ID)) { connectorID = (String)c.getValue(); }
					else if (key.equals(KEY_PROVIDER_CONNECTION_TYPE)) { connectionType = (String)c.getValue(); }
					else if ( key.equals( KEY_CONNECTION_GROUP_PROPERTIES ) ) { connectionGroupProperties = (IData)c.getValue() ; }
					else if (key.equals(KEY_PASSMAN_HANDLES)){ passmanHandles = (String[]) ((String[])c.getValue()) ; }
					else if (key.equals(KEY_CONNECTION_MANAGER_PROPERTIES)){connectionManagerProperties = (IData)c.getValue();}
					else if (key.equals(KEY_ENABLED)) {
						// A string value is parsed without regard to case: "TRUE" gives true,
						// "yes" or null gives false. A non-string value throws ClassCastException,
						// which is swallowed, and resourceEnabled keeps its old value.
						try {
							Boolean b = Boolean.valueOf((String)c.getValue());
							resourceEnabled = b;
						} catch (Throwable t) {
							// no action needed
						}
					}
				} while ( c.next() ) ;
			}
			// The cursor is released only on normal exit; an exception from a bad cast in the
			// other branches skips this call.
			c.destroy() ;

		}
	}


	public String getPackageName() {
		return packageName;
	}


	/**
	 * The enabled flag is saved as the string "true" or "false", matching the string parse in
	 * setNodePropertiesFromIData.
	 */
	protected IData nodePropertiesToIData() {
		return IDataFactory.create(
				new Object[][] {
						{ VERSION_KEY, new Integer(VERSION_VALUE) },
						{ KEY_CONNECTOR_ID, connectorID },
						{ KEY_PROVIDER_NAME, providerName },
						{ KEY_PROVIDER_CONNECTION_TYPE, connectionType },
						{ KEY_CONNECTION_GROUP_PROPERTIES, connectionGroupProperties },
						{ KEY_PASSMAN_HANDLES, passmanHandles },
						{ KEY_CONNECTION_MANAGER_PROPERTIES, connectionManagerProperties},
						{ KEY_ENABLED, String.valueOf(resourceEnabled) }
				} ) ;
	}



	//***********************************************************************************



	public boolean register() {

		ICloudStreamsLogger.connectionLogger.trace("0502.0002", nodeName==null? "<???>" : nodeName );
	
		// The source is copied and reset before any work, so a failure below cannot leave a stale
		// source for a later register.
		int currentActionSource = actionSource ;
		actionSource = ACTION_FROM_UNKNOWN ;

		boolean success = true ;
		try
		{
			// The node is cached before enabling, so it stays in the manager even when enabling is
			// skipped or throws.
			CloudstreamConnectionDataNodeManager.getInstance().cacheNode( this );

			String providerTypeName = getProviderName() ;
			if ( currentActionSource == ACTION_FROM_SERVER && providerTypeName == null ) {
				ICloudStreamsLogger.connectionLogger.trace("0502.0003", nodeName==null? "<???>" : nodeName );
				//Provider not yet known: skip enabling for now
				return( success ) ;
			}

			// Locking on the node keeps enable here from running at the same time as the disable
			// in unregister.
			synchronized( this ) {
				if ( isEnabled() && ConfigUtil.getInstance().isContextLoaded() ) {
					enable() ;
				}
			}
		}
		catch(DetailedException de)
		{
			// Failures are recorded on the node and logged, and reported only through the false
			// return value; nothing is rethrown.
			success = false;
			setError(de);
			ServerAPI.logError( de );
			ICloudStreamsLogger.connectionLogger.error("0502.0004", nodeName==null? "<???>" : nodeName, de);
		}
		catch( Throwable t ) {
			success = false;
			setError( t ) ;
			ServerAPI.logError( t ) ;
			ICloudStreamsLogger.connectionLogger.error("0502.0004", nodeName==null? "<???>" : nodeName, t);
		}

		return( success ) ;
	}


	public boolean unregister() {
		ICloudStreamsLogger.connectionLogger.trace("0502.0005", nodeName==null? "<???>" : nodeName);
		actionSource = ACTION_FROM_UNKNOWN ;

		// With no current service, for example outside a service call, connectionNodeDelete stays
		// false and passwords are kept.
		NSService svc = InvokeState.getCurrentService();
		boolean connectionNodeDelete = false ;
		if(svc != null) {
			String callingService = svc.getNSName().getFullName();
			connectionNodeDelete = "wm.server.nsimpl:deleteNodes".equals(callingService) || "wm.server.packages:packageDelete".equals(callingService);
		}

		try {

			CloudstreamConnectionDataNodeManager.getInstance().uncacheNode( this );

			synchronized( this ) {
				if ( isEnabled() ) {
					// Passing false leaves the saved file unchanged, so the node comes back
					// enabled after a reload. Only resourceEnabled in memory becomes false.
					disable( false ) ;

					// Passwords are removed only when the node was enabled and the caller is a
					// delete service.
					if(connectionNodeDelete) cleanPassmanHandles();
				}
			}


		} catch( Throwable t ) {
			setError( t ) ;
			ICloudStreamsLogger.connectionLogger.error("0502.0006", nodeName==null? "<???>" : nodeName);
			// no re-throw in this case
		}
		// Returns true even after an error; the error is kept through setError.
		return( true ) ;
	}


	//***********************************************************************************

	public void cleanPassmanHandles() throws PasswordManagerException {
		String[] passmanHandles = getPassmanHandles();
		if(passmanHandles == null) {
			return;
		}
		for(String passmandHandle : passmanHandles) {
			// Each handle is stored under the package name with a fixed prefix added, so the same
			// prefix must be used wherever these passwords are written.
			OutboundPasswordManager.removePassword(packageName, "com.zallador.cloudstream."+passmandHandle);
		}
	}

	public void setEnabled(boolean enabled) {
		resourceEnabled = enabled;
	}

	public boolean isEnabled() { return resourceEnabled ; }

	public void setActionSource( int source )
	{
		actionSource = source ;
	}


	protected void enable() throws DetailedException {
		// Makes repeated calls harmless: once the pool exists, register does not build a second
		// factory.
		if(isConnectionEnabled())
		{
			//connection has already been enabled
			return;
		}

		ICloudStreamsLogger.connectionLogger.debug("0502.0039", new String[] {nodeName});

		//The connector for this node may not be available yet; in that case the connection pool is not initialized.
		boolean isConnectorAvailable = CloudStreamsProviderManager.getInstance().isConnectorAvailable(providerName,connectorID);

		if(isConnectorAvailable)
		{

			// A new factory is built each time the connector is found, replacing any factory left
			// from an earlier enable.
			mcf=new CloudstreamManagedConnectionFactory(nodeName);

			//Initialize IS Connection Manager and Connection Pools
			mcf.createConnectionPool();

			setEnabled(true);
			setConnectionEnabled(true);
			// Saving here persists resourceEnabled as true, so the node is enabled again when it
			// is next registered.
			CloudstreamNodeUtil.saveNode(this);

			ICloudStreamsLogger.connectionLogger.debug("0502.0040", new String[] {nodeName});
		}
		else
		{
			// resourceEnabled is left as it was, so a later register can retry once the connector
			// becomes available.
			setConnectionEnabled(false);
			CloudstreamNodeUtil.saveNode(this);

			ICloudStreamsLogger.connectionLogger.debug("0502.0070", new String[] {connectorID, nodeName});
		}

	}

	protected void shutdown() throws DetailedException {
	}



	protected void disable( boolean writeConfigdata ) throws DetailedException {

		// Throws only when both flags are false; a node enabled in the settings whose pool was
		// never built still passes and is marked disabled.
		if ( !isEnabled() && !isConnectionEnabled() ) {
			throw new DetailedException( ICloudStreamsLogger.CONNECTION_LOG_RES.newMessage(
					"0502.0022", new String[] { getNodeName() }
					).getMessage(InvokeState.getCurrentLocale())
					);
		}

		try {

			if(mcf !=null)
			{
				mcf.destroyConnectionPool();
			}


			setEnabled(false);
			setConnectionEnabled(false);
			if ( writeConfigdata ) {
				CloudstreamNodeUtil.saveNode(this);
			}

		} catch( ResourceException re ) {
			// Only ResourceException is wrapped; a failure leaves both flags unchanged because the
			// setters are not reached.
			throw new DetailedException(re) ;
		}
	}


	// ************************************************************************************

	public Object deepClone()
	{
		CloudstreamConnectionDataNode newNode;
		try
		{
			newNode = (CloudstreamConnectionDataNode) super.clone();

			newNode.actionSource = ACTION_FROM_UNKNOWN ;

			// Both property maps are deep-cloned only when connectionManagerProperties is
			// non-null; otherwise the clone keeps the values super.clone gave it. If cloning
			// fails, the error is only logged.
			if ( connectionManagerProperties != null )
			{
				try
				{
					newNode.connectionManagerProperties = IDataUtil.deepClone( connectionManagerProperties ) ;
					newNode.connectionGroupProperties = IDataUtil.deepClone( connectionGroupProperties ) ;
				}
				catch(Throwable t)
				{
					ICloudStreamsLogger.CONNECTION_LOG_RES.logger().error("0502.0007",nodeName,t);
				}

			}

		}
		catch( Throwable t )
		{
			//This will never happen
			throw sneakyRethrow( t ) ;
		}

		return( newNode ) ;
	}

	//Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow( Throwable thrown ) throws T
	{
		throw (T) thrown ;
	}


	//***********************************************************************************

	public IData queryConnectionState() throws DetailedException
	{

		// Example: manager state 4 maps to "enabled" with hasError true. With no factory, the
		// result is "disabled", hasError false and lastErrorTime 0.
		String connectionState = "unknown";
		boolean hasError = false;
		long lastErrorTime = 0;

		WmConnectionManager connectionManager = getConnectionManager();
		if(connectionManager == null)
		{
			connectionState = "disabled";
		} else {

			int rawState = connectionManager.getState();

			switch(rawState)
			{

			case 0:
				connectionState = "pendingEnabled";
				break;
			case 1:
				connectionState = "enabled";
				break;
			case 2:
				connectionState = "shuttingdown";
				break;
			case 3:
				connectionState = "disabled";
				break;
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
		return IDataFactory.create(new Object[][]{
			{"connectionState",connectionState},
					{"hasError",hasError},
					{"lastErrorTime",new Long(lastErrorTime)}
		});

	}

	/**
	 * Returns an empty list when the store file does not exist; it never returns null.
	 */
	public List<File> getPersistedFiles() {
		List<File> files = new ArrayList<File>();
		File file = getFile();
		if(file != null && file.exists()) {
			files.add(file);
		}
		return files;
	}

	private File getFile() {
		String pkgName = getPackage().getName();
		// Resolves to <packages dir>/<package>/config/txnPassStore.dat, a path shared by every
		// node in the same package.
		File dir = new File(PackageManager.getPackageDir(), pkgName + File.separator + "config");
		File file = new File(dir, "txnPassStore.dat");
		return file;
	}




	//***********************************************************************************
	//OAuth helper methods
	//***********************************************************************************
	public boolean oauthDetailsConfigured()
	{
		boolean oauthConfigured = false;

		// True only for a non-empty string. A non-string value throws ClassCastException at the
		// cast below.
		Object oauthAccessToken = com.wm.data.ValuesEmulator.get(connectionGroupProperties, "oauth.accessToken");
		if(oauthAccessToken!=null)
		{
			String tokenValue = (String) oauthAccessToken;
			if(tokenValue!=null&&!tokenValue.isEmpty())
			{
				oauthConfigured = true;
			}
		}


		return oauthConfigured;
	}

	public boolean isOauthRefreshTokenConfigured()
	{
		boolean refreshTokenAvailable = false;
		if(oauthDetailsConfigured())
		{
			Object refreshToken = com.wm.data.ValuesEmulator.get(connectionGroupProperties, "oauth_v20.refreshAccessToken");
			if(refreshToken!=null)
			{
				String tokenValue = (String) refreshToken;
				if(tokenValue!=null&&!tokenValue.isEmpty())
				{
					// The stored value is a flag, not the token: only "true", in any case, counts
					// as available.
					refreshTokenAvailable = Boolean.parseBoolean(tokenValue);
				}
			}
		}
		return refreshTokenAvailable;
	}

	//Returns the OAuth alias (if it exists);
	public String getOAuthAlias()
	{
		String oauthAlias = null;
		oauthAlias = com.wm.data.ValuesEmulator.getString(connectionGroupProperties, "oa.alias_key");

		// The node name is used as the alias only when no alias is set and a refresh token is
		// configured; otherwise the result may be null.
		if(oauthAlias==null&&isOauthRefreshTokenConfigured())
		{
			//No alias configured, so the connection name is used instead
			oauthAlias = nodeName;
		}

		return oauthAlias;
	}
	
	
	
	//***********************************************************************************
	
	public boolean isSessionManagementEnabled()
	{
		boolean isEnabled = false;
		
		String sessionManagementTimeOutType = com.wm.data.ValuesEmulator.getString(connectionManagerProperties, "timeoutType");
		// A missing timeoutType gives null, which counts as enabled; only the exact string "none"
		// turns session management off.
		if(!"none".equals(sessionManagementTimeOutType))
		{
			isEnabled = true;
		}	
		
		return isEnabled;
	}
	


}
