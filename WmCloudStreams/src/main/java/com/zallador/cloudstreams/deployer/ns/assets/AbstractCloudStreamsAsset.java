/*
 * Holds the name, implementation type, variable-substitution properties and references that every
 * deployer asset exposes through the interface getters. Subclasses fill the two lists through
 * setAssetReferences and setPropertiesForVarSub, so both lists must be mutable.
 * offlinePassmanAccess turns a stored password handle into its plain-text value for those
 * subclasses.
 */
package com.zallador.cloudstreams.deployer.ns.assets;

import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.util.security.WmSecureString;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCloudStreamsAsset implements CloudStreamsDeployerAsset {

	protected String name;
	protected String implementationType;
	protected List<PropertyConfig> propertiesForVarSub;
	protected List<CloudStreamsAssetReference> assetReferences;

	protected AbstractCloudStreamsAsset(ComponentConfig componentConfig) {
		this(componentConfig.getDisplayName(), componentConfig.getImplementationType(),
				componentConfig.getProperties(), new ArrayList<CloudStreamsAssetReference>());
		     
		// The delegated constructor has already stored this same list, so the component config's
		// property list is the one subclasses see and change.
		this.propertiesForVarSub = componentConfig.getProperties();
	}

	/**
	 * Starts with empty ArrayLists so a subclass built from a node can append properties and
	 * references to them.
	 */
	protected AbstractCloudStreamsAsset(String name, String implementationType) {
		this(name,implementationType,new ArrayList<PropertyConfig>(),new ArrayList<CloudStreamsAssetReference>());
	}
	
	protected AbstractCloudStreamsAsset(String name, String implementationType,
			                     List<PropertyConfig> propertiesForVarSub,
			                     List<CloudStreamsAssetReference> assetReferences) {
		
		this.name = name;
		this.implementationType = implementationType;
		
		this.propertiesForVarSub = propertiesForVarSub;
		this.assetReferences = assetReferences;
	}

	
	@Override
	public String getImplementationType() {
		return implementationType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<PropertyConfig> getPropertiesForVarSub() {
		return propertiesForVarSub;
	}

	@Override
	public List<CloudStreamsAssetReference> getReferences() {
		return assetReferences;
	}

	abstract protected  void setAssetReferences();
	abstract protected void setPropertiesForVarSub() throws CloudStreamsDeployerException;
	
    /**
     * Resolves a handle through OutboundPasswordManager and returns the secret as a String. A null
     * result raises an Exception that the Throwable branch wraps, so its message reaches the
     * caller only as the wrapped cause. A NullPointerException becomes a deployer exception
     * carrying that same message directly. Every other failure is wrapped as it is.
     */
    protected String offlinePassmanAccess(String inHandle)  throws CloudStreamsDeployerException{
          
    	String value;
    	
        try{
           WmSecureString passwordString;
        
           passwordString = OutboundPasswordManager.retrievePassword(inHandle);
		
           if(passwordString == null){
              throw new Exception("Passman store not initialized or unknown handle: " + inHandle);                                              
           } 		
		
           value = passwordString.toString();             
        }catch(NullPointerException npe){
        	throw new CloudStreamsDeployerException("Passman store not initialized or unknown handle: " + inHandle);
        }
        catch(Throwable t){
        	throw new CloudStreamsDeployerException(t);
        }
        
        return value;
    }
	
}
