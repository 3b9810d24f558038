/*
 * Keeps a registry of connection managers: addConnectionManager records an alias and the class
 * name behind it, init() creates and initialises a manager for each recorded alias, and the
 * getConnectionManager methods look managers up by alias or by connection type. Three maps are
 * shared across these steps: alias to class name, alias to live manager, and connection type to
 * the aliases that serve it. Managers exist only after init(); destroy() tears them down and
 * removes their aliases from the first two maps.
 */
package com.zallador.cloudstreams.conn.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A simple plugable instance of this interface handles
 * the creation of connection managers, and 
 * stores them as needed for quick retrieval.
 * </p>
 */
public class ConnectionManagerFactory implements IConnectionManagerFactory {

  /** Lookup Bean Identifier */  
  public static final String BEAN_NAME = "clientConnectionFactoryManager";

  /** Singleton Instance */
  private static ConnectionManagerFactory me = null;
  
  /**
   * Alias to implementation class name, filled by addConnectionManager and read by init(); this is
   * also the alias set that getConnectionManagerAliases reports.
   */
  private Map<String, String> connManagerImplMap = null;
  /**
   * Alias to initialised manager, filled only by initConnectionManagers.
   */
  private Map<String, IConnectionManager> connManagerMap = null;
  /**
   * For each connection type, the aliases of managers that declared it, in the order init()
   * registered them.
   */
  private Map<ConnectionType, List<String>> connectionTypeManagerAliasMap=null;
  
  /**
   * Default Constructor
   */
  public ConnectionManagerFactory() {
    connManagerMap = new HashMap<String, IConnectionManager>();
    connManagerImplMap = new HashMap<String, String>();
    
    connectionTypeManagerAliasMap = new HashMap<ConnectionType, List<String>>();
  }


  /**
   * Returns null when no manager was created for the alias; the lookup happens before the
   * null-alias check.
   */
  public IConnectionManager getConnectionManager(String connAlias)
          throws ConnectionFactoryException {
    IConnectionManager connMgr = connManagerMap.get(connAlias);
    if (connAlias == null) {
      ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0003", new Object[] { connAlias });
    }   
    return connMgr;
  }

  /**
   * Picks among the managers registered for the type. A null or empty alias takes the first one;
   * otherwise the alias must appear in that type's list. Example: with [a, b] for the type, "b"
   * returns b's manager, "c" returns null, and an unregistered type returns null.
   */
  public IConnectionManager getConnectionManager(ConnectionType connectionType, String connectionManagerAlias)
  throws ConnectionFactoryException {
    IConnectionManager connectionManager = null;
    List<String> connectionManagerAliasList = connectionTypeManagerAliasMap.get(connectionType);
    if(connectionManagerAliasList!=null && !connectionManagerAliasList.isEmpty()) {
      if(connectionManagerAlias==null || connectionManagerAlias.isEmpty()){
        connectionManager = connManagerMap.get(connectionManagerAliasList.get(0));
      }else {
        for (String alias : connectionManagerAliasList) {
          if(connectionManagerAlias.equals(alias)) {
            connectionManager =  connManagerMap.get(alias);
            break;
          }
        }
      }
    }
    return connectionManager;
  }
  
  public IConnectionManager getConnectionManager(ConnectionType connectionType)
  throws ConnectionFactoryException {
    return getConnectionManager(connectionType, null);
  }

  
  /**
   * Builds a new Version object set to 1.0.0 on every call.
   */
  public Version getFactoryVersion() {
    Version v = new Version();
    v.setMajorCode(1); v.setMinorCode(0); v.setMicroCode(0);
    return v;
  }

  
  /**
   * Only records the class name; nothing is instantiated until init().
   */
  public void addConnectionManager(String connAlias, String classname)
          throws ConnectionFactoryException {
    // Writes through the live impl map, so a map passed to setConnManagerImplMap is changed as
    // well. Replacing a class name is only logged at debug level.
    String oldName = getConnManagerImplMap().put(connAlias, classname);
    if (oldName != null) {
      if (!oldName.equals(classname)) {
      ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0034", new Object[] {connAlias, oldName, classname});
      }
    }
  }
  
  public void init() {
    initConnectionManagers();
  }

  public void destroy() {
    destroyConnectionManagers();
  }

  // --------------------------------------------------------------------
  // ----- Getters and Setters for Fields
  // --------------------------------------------------------------------
  /**
   * @param connMgrMap
   *            the connManagerMap to set
   */
  public void setConnManagerMap(Map<String, IConnectionManager> connMgrMap) {
    this.connManagerMap = connMgrMap;
  }

  /**
   * @return the connManagerMap
   */
  public Map<String, IConnectionManager> getConnManagerMap() {
    // Read-only view; callers cannot add or remove managers through it.
    return Collections.unmodifiableMap(this.connManagerMap);
  }


  /**
   * @param connMgrMap
   *            the connManagerImplMap to set
   */
  public void setConnManagerImplMap(Map<String, String> connMgrMap) {
    this.connManagerImplMap = connMgrMap;
  }


  /**
   * @return the connManagerImplMap
   */
  public Map<String, String> getConnManagerImplMap() {
    // Returns the live map, not a copy.
    return this.connManagerImplMap;
  }

  /**
   * Singleton instance reference
   * @return ConnectionManagerFactory
   */
  public static ConnectionManagerFactory getInstance() {
    if (me == null) {
      me = new ConnectionManagerFactory();
    }
    return me;
  }
  
  private IConnectionManager createConnectionManager(String connMgrAlias) throws Exception {
    IConnectionManager connMgr = null;
    
    ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0005", new Object[] {connMgrAlias});
    
    // If no class name is recorded, raiseExceptionAndLog throws before class loading is reached.
    String classname = getConnManagerImplMap().get(connMgrAlias);
    if (classname == null) {
      ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0001", new Object[] { connMgrAlias }, null);
    }
    // Loads the class through the thread's context class loader and creates it with newInstance,
    // which needs a no-argument constructor.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    @SuppressWarnings("rawtypes")
    Class connMgrClass = Class.forName(classname, true, loader);
    Object instance = connMgrClass.newInstance();

    if (instance instanceof IConnectionManager) {
      connMgr = (IConnectionManager) instance;
    }
    else {
      ConnectionFactoryLogger.getInstance().raiseExceptionAndLog("0300.0002", new Object[] { classname, connMgrAlias });
    }
    
    ConnectionFactoryLogger.getInstance().getLogger().debug("0300.0006", new Object[] {connMgrAlias});
    return connMgr;
  }
  
  /**
   * Creates, initialises and indexes a manager for each recorded alias that lacks one; a failure
   * for one alias does not stop the others.
   */
  private void initConnectionManagers() {
    Iterator<String> itKeys = getConnManagerImplMap().keySet().iterator();
    String connMgrAlias = null;
    IConnectionManager connMgr = null;
    
    while (itKeys.hasNext()) {
      connMgrAlias = itKeys.next();
      
      // Managers already created by an earlier init() are kept as they are.
      if (connManagerMap.containsKey(connMgrAlias)) {
        continue;
      }
      
      try {
        // The manager enters connManagerMap only after its own init() succeeds.
        connMgr = createConnectionManager(connMgrAlias);
        connMgr.init();
        
        connManagerMap.put(connMgrAlias, connMgr);
        
        //populate ConnectionManagerAlias list for each ConnectionType
        List<ConnectionType> connectionTypes = connMgr.getConnectionTypes();
        // Adds this alias to the list for each type the manager reports, creating the list the
        // first time a type is seen.
        for (ConnectionType connectionType : connectionTypes) {
          List<String> managerAliasList= connectionTypeManagerAliasMap.get(connectionType);
          if(managerAliasList==null) {
            managerAliasList = new ArrayList<String>();
          }
          managerAliasList.add(connMgrAlias);
          connectionTypeManagerAliasMap.put(connectionType, managerAliasList);
        }
      }
      catch (Exception e) { 
        // Removing through the key iterator drops the failed alias from the impl map, so later
        // init() calls do not retry it and it disappears from getConnectionManagerAliases.
        if (connMgrAlias != null) {
          itKeys.remove();
        }
        
        ConnectionFactoryLogger.getInstance().getLogger().error("0300.0007", new Object[] { connMgrAlias }, e);
      }
    }
  }
  
  private void destroyConnectionManagers() {
    // Removes each manager from the map through the iterator before destroying it, so the map ends
    // up empty. Managers whose getAlias() is null are removed but never destroyed.
    Iterator<IConnectionManager> itMgrs = this.connManagerMap.values().iterator();
    IConnectionManager connMgr = null;
    String connMgrAlias = null;
    
    while (itMgrs.hasNext()) { 
      connMgr = itMgrs.next(); 
      itMgrs.remove();
      connMgrAlias = connMgr.getAlias();
      
      if (connMgrAlias != null) {
        try {
          this.connManagerMap.remove(connMgrAlias);
          this.connManagerImplMap.remove(connMgrAlias);
          connMgr.destroy();
        }
        catch (Exception e) {
          ConnectionFactoryLogger.getInstance().getLogger().error("0300.0033", new Object[] { connMgrAlias, e.getMessage() });
        }
      }
    }
  }


  /**
   * Reports the aliases that were recorded, including ones whose manager was never created.
   */
  public Set<String> getConnectionManagerAliases() {
    return Collections.unmodifiableSet(this.connManagerImplMap.keySet());
  }

}
