/*
 * Keeps a single registry instance that maps connector ids to their ConnectorExtension in a static
 * map shared across the process. add replaces any entry with the same id, and remove returns true
 * only when a non-null extension was stored under that id.
 */
package com.zallador.cloudstreams.ext;

import java.util.HashMap;
import java.util.Map;

public class ConnectorExtensionRegistry
{
    private static ConnectorExtensionRegistry instance = null;
    private static Map<String, ConnectorExtension> registry = new HashMap<String, ConnectorExtension>();

    private ConnectorExtensionRegistry(){
        
    }
    
    /**
     * Lazily creates the instance while holding the class lock.
     */
    synchronized public static ConnectorExtensionRegistry getConnectorExtensionRegistry(){
        if (instance == null){
            instance = new ConnectorExtensionRegistry();
        }
        
        return instance;
    }
    
    synchronized public void add(String connectorId, ConnectorExtension connectorExt){
        registry.put(connectorId, connectorExt);
    }

    synchronized public boolean remove(String connectorId){
        ConnectorExtension remove = registry.remove(connectorId);
        if (remove != null){
            return true;
        }
        
        return false;
    }
    
    synchronized public ConnectorExtension getConnectorExtension(String connectorId){
        return registry.get(connectorId);
    }
}
