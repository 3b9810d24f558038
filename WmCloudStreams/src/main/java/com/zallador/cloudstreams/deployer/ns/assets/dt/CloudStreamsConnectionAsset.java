/*
 * Deployer asset for a CloudStreams connection. Built from a namespace node, it collects
 * connectionEnabled, then connection group properties with passman handles resolved to secure
 * values, then pool properties, and it records references to the OAuth token, proxy, truststore
 * and keystore aliases it names. On deployment, varSub disables the connection and its enabled
 * listeners, runs the update service with prefixed keys, then re-enables the connection if
 * connectionEnabled was true and re-enables the listeners. delete disables the connection and then
 * removes it. After each service call, the status fields are checked by
 * throwExceptionForServiceError.
 */
package com.zallador.cloudstreams.deployer.ns.assets.dt;

import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetReference;
import com.zallador.cloudstreams.deployer.ns.assets.CloudStreamsAssetType;
import com.zallador.cloudstreams.deployer.ns.assets.exception.CloudStreamsDeployerException;
import com.zallador.cloudstreams.deployer.ns.assets.rt.CloudStreamsRunTimeAssetType;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class CloudStreamsConnectionAsset extends CloudStreamsNodeAsset {

    /**
     * Display names are looked up as "<group>.<key>.displayName" in the loaded properties.
     */
    private static final String DISPLAY_KEY_SUFFIX = ".displayName";

    /**
     * Written by disableActiveListeners and read later by varSub, so the listeners disabled during
     * an update are the ones re-enabled. It stays null, or keeps an earlier value, when the
     * connection was not enabled.
     */
    private String[] activeListenersPerConnection;

    /**
     * Used after deployment: the properties come from the component config, and neither list is
     * rebuilt here.
     */
    CloudStreamsConnectionAsset(ComponentConfig componentConfig){
        super(componentConfig);
    }

    /**
     * The superclass call must come first, because both setters below read its
     * cloudNodeProperties.
     */
    CloudStreamsConnectionAsset(NSNode cloudNode) throws CloudStreamsDeployerException{
        super(cloudNode, CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTION.getImplementationType());

        setPropertiesForVarSub();

        setAssetReferences();
    }
	
	/**
	 * Builds the update service input. connectionEnabled keeps its key; a key containing a dot is
	 * prefixed with "CPROP$", for example "cn.webproxyAlias" becomes "CPROP$cn.webproxyAlias", and
	 * any other key gets "CMGRPROP$". Secure keys are joined with commas into passwordChange, for
	 * example "a,b", or it is "false" when there are none.
	 */
	private IData createVarSubInput(){
		IData varSubInput = IDataFactory.create();
		List<String> passwordChangeFields = new ArrayList<String>();
		String passwordChangeValue = "false";
		String propertyKey;
		
		for(PropertyConfig config: propertiesForVarSub){
			propertyKey = config.getName();
			if(config.isSecure()){
				// The unprefixed name is recorded, so passwordChange lists keys without their
				// CPROP$ or CMGRPROP$ prefix.
				passwordChangeFields.add(propertyKey);
			}
			//if prop is connectionEnabled ->do not append anything
			//TODO: should not use hard coded string value here
			//propKeys are already known to property config
			if(!"connectionEnabled".equalsIgnoreCase(propertyKey)){
				
				if(propertyKey.indexOf(".") != -1){
				     propertyKey = "CPROP$".concat(propertyKey); 
			    }else {
				     propertyKey = "CMGRPROP$".concat(propertyKey);
			    }
			}
			ValuesEmulator.put(varSubInput, propertyKey, config.getValue());
		}
		
		if(!passwordChangeFields.isEmpty()){
			passwordChangeValue = passwordChangeFields.get(0);
			for(int i=1; i<passwordChangeFields.size();i++){
				passwordChangeValue = passwordChangeValue + "," + passwordChangeFields.get(i);
			}
		}
		ValuesEmulator.put(varSubInput, "passwordChange", passwordChangeValue);
		// The asset's name serves as the connection alias the update service targets.
		ValuesEmulator.put(varSubInput, "connectionAlias", name);
		
		return varSubInput;
	}

    @Override
    public void delete() throws CloudStreamsDeployerException {

        // The same document is passed to the state query, the disable step and the remove service,
        // so each step sees the values written by the one before.
        IData connectionData = IDataFactory.create();
        ValuesEmulator.put(connectionData,"connectionAlias",name);

        //disable connection
        disableConnection(connectionData);
        //execute delete service
        try {
            Service.doInvoke("wm.cloudstreams.connection.ui", "remove", connectionData);
        } catch (Exception e) {

            throw new CloudStreamsDeployerException(e);
        }

        // remove reports its status inside connectionData, which is why that document is checked.
        throwExceptionForServiceError(connectionData);
    }

    /**
     * Only an enabled connection is touched. Its enabled listeners are disabled first, then the
     * connection itself. The state query writes "connectionState" into connectionData, so the same
     * document is passed along.
     */
    private IData disableConnection(IData connectionData) throws CloudStreamsDeployerException {
        try {
            //query connection's current state
            Service.doInvoke("pub.cloudstreams.admin.connection", "queryConnectionState", connectionData);
            String connectionState = ValuesEmulator.getString(connectionData, "connectionState");

            //check if connection is enabled. If it is then disable it
            if ("enabled".equalsIgnoreCase(connectionState)) {
                // The alias is read back from the document that the state query has just filled
                // in.
                String connectionAlias = ValuesEmulator.getString(connectionData, "connectionAlias");
                // Listeners are disabled before the connection they use.
                disableActiveListeners(connectionAlias);
                Service.doInvoke("pub.cloudstreams.admin.connection", "disableConnection", connectionData);
            }
        } catch (Exception e) {

            throw new CloudStreamsDeployerException(e);
        }
        throwExceptionForServiceError(connectionData);

        return connectionData;
    }

    /**
     * Uses a separate document so the listener query does not add fields to the caller's
     * connection data. The disabled aliases are stored in activeListenersPerConnection for varSub
     * to re-enable, and the first failed disable stops the loop with the remaining listeners still
     * enabled.
     */
    private void disableActiveListeners(String connectionAlias) throws Exception {
        //identify if there are any listeners using the connection being updated
        IData connectionData = IDataFactory.create();
        ValuesEmulator.put(connectionData,"connectionAlias",connectionAlias);

        IData output = Service.doInvoke("pub.cloudstreams.admin.listener", "listEnabledListeners", connectionData);

        throwExceptionForServiceError(output);

        // This overwrites any aliases left from an earlier call.
        activeListenersPerConnection = ValuesEmulator.getStringArray(output,"listenerAlias");

        if(activeListenersPerConnection != null){
            // disable those listeners
            for(String listenerAlias: activeListenersPerConnection){
                IData input = IDataFactory.create();
                ValuesEmulator.put(input,"listenerAlias",listenerAlias);
                IData disableOutput = Service.doInvoke("pub.cloudstreams.admin.listener", "disable", input);
                throwExceptionForServiceError(disableOutput);

            }
        }
    }

    /**
     * A null array does nothing. The first listener that fails to enable throws, and the later
     * ones stay disabled.
     */
    private void enableActiveListeners(String[] listenerAliases) throws CloudStreamsDeployerException {
            if(listenerAliases != null){
            for(String listenerAlias: listenerAliases){
                IData input = IDataFactory.create();
                ValuesEmulator.put(input,"listenerAlias",listenerAlias);
                IData enableOutput = null;
                try {
                    enableOutput = Service.doInvoke("pub.cloudstreams.admin.listener", "enable", input);
                } catch (Exception e) {
                    throw new CloudStreamsDeployerException(e);
                }
                throwExceptionForServiceError(enableOutput);
            }
        }
    }

    /**
     * Depends on connectionEnabled being element 0, which setPropertiesForVarSub ensures for
     * node-built assets. For config-built assets, the order comes from the component config, and
     * an empty list would throw IndexOutOfBoundsException. The connection is enabled only when the
     * value is "true", in any case.
     */
    private void enableConnection(IData connectionData) throws CloudStreamsDeployerException {
        PropertyConfig connectionStateConfig = propertiesForVarSub.get(0);

        //TODO: should not use hard coded value here
        //first element in propList will contain "connectionEnabled" value
        // this value is part of connection's default properties
        if("connectionEnabled".equalsIgnoreCase(connectionStateConfig.getName())){
            if("true".equalsIgnoreCase(connectionStateConfig.getValue())){
                try {
                    Service.doInvoke("pub.cloudstreams.admin.connection", "enableConnection", connectionData);
                } catch (Exception e) {

                    throw new CloudStreamsDeployerException(e);
                }
                throwExceptionForServiceError(connectionData);
            }
        }
    }

    /**
     * Turns each key of connectionGroupProperties into a PropertyConfig, with its display name
     * under the "0300" group. A value that appears in passmanHandles is a handle: it is resolved
     * as "com.zallador.cloudstream." plus the handle, then stored as plain text and marked secure.
     */
    private List<PropertyConfig> getConnectionGroupProperties(IData cloudNodeProperties,
                                                              Properties propertyDisplayNames) throws CloudStreamsDeployerException {
        List <PropertyConfig> list = new LinkedList<PropertyConfig>();
        List<String> listOfPassmanHandles = null;

        String[] passmanHandles = ValuesEmulator.getStringArray(cloudNodeProperties, "passmanHandles");
        if(passmanHandles != null && passmanHandles.length > 0){
            listOfPassmanHandles = Arrays.asList(passmanHandles);
        }

        // When there are no handles, the contains check is skipped, so values are kept exactly as
        // stored.
        boolean passmanHandlesAvailable = listOfPassmanHandles != null && ! listOfPassmanHandles.isEmpty();

        IData groupProperties = (IData)ValuesEmulator.get(cloudNodeProperties, "connectionGroupProperties");
        String[] propertyKeys = ValuesEmulator.getKeys(groupProperties);

        for(String key: propertyKeys){
            String value = (String)ValuesEmulator.get(groupProperties,key);
            PropertyConfig propertyConfig = new PropertyConfig(key,value);
            propertyConfig.setDisplayName(propertyDisplayNames.getProperty("0300" + "." + key + DISPLAY_KEY_SUFFIX));
            if(passmanHandlesAvailable && listOfPassmanHandles.contains(value)){
                value = offlinePassmanAccess("com.zallador.cloudstream." + value);
                propertyConfig.setValue(value);
                propertyConfig.setSecure(true);
            }
            list.add(propertyConfig);

        }
        return list;
    }

    /**
     * Reads two message bundles through the system class loader into one Properties object. The
     * second bundle is loaded after the first, so it wins on duplicate keys. A missing resource is
     * skipped, and an IOException is wrapped.
     */
    private Properties loadDisplayNames() throws CloudStreamsDeployerException {
        Properties props = new Properties();

        try {
            URL connGrpPropNamesURL =
                    ClassLoader.getSystemResource("com/zallador/cloudstreams/conn/messages.properties");
            if(null != connGrpPropNamesURL){
                try (InputStream connGrpStream = connGrpPropNamesURL.openStream()) {
                    props.load(connGrpStream);
                }
            }

            URL connPoolPropNamesURL =
                    ClassLoader.getSystemResource("com/zallador/cloudstreams/messages.properties");
            if(null != connPoolPropNamesURL){
                try (InputStream connPoolStream = connPoolPropNamesURL.openStream()) {
                    props.load(connPoolStream);
                }
            }
        } catch (IOException e) {
            throw new CloudStreamsDeployerException(e);
        }

        return props;
    }

    /**
     * Same as the group properties but under the "0502" display group, and with no secure-value
     * handling.
     */
    private List<PropertyConfig> getConnectionPoolProperties(IData cloudNodeProperties, Properties propertyDisplayNames) {
        List <PropertyConfig> list = new LinkedList<PropertyConfig>();

        IData connectionManagerProperties = (IData) ValuesEmulator.get(cloudNodeProperties, "connectionManagerProperties");
        String[] propertyKeys = ValuesEmulator.getKeys(connectionManagerProperties);


        for(String key: propertyKeys){
            String value = (String)ValuesEmulator.get(connectionManagerProperties,key);
            PropertyConfig propertyConfig = new PropertyConfig(key,value);
            propertyConfig.setDisplayName(propertyDisplayNames.getProperty("0502" + "." + key + DISPLAY_KEY_SUFFIX));
            list.add(propertyConfig);
        }
        return list;
    }

    /**
     * Always returns the connection type, whatever value the inherited field holds.
     */
    @Override
    public String getImplementationType() {
        return CloudStreamsDesignTimeAssetType.CLOUDSTREAMS_CONNECTION.getImplementationType();
    }
	
	
	/**
	 * Throws only when status is "false", in any case, and statusMessage is non-empty. A missing
	 * status, or a false status with no message, returns silently.
	 */
	private void throwExceptionForServiceError(IData serviceData) throws CloudStreamsDeployerException {

		
		String status = ValuesEmulator.getString(serviceData, "status");
		String statusMessage = ValuesEmulator.getString(serviceData, "statusMessage");

        if("false".equalsIgnoreCase(status)){
            if(statusMessage != null && !statusMessage.isEmpty()){
                throw new CloudStreamsDeployerException(statusMessage);
            }
        }
	}

    /**
     * Order matters: disableConnection fills activeListenersPerConnection before the update, and
     * the enable steps use that list afterwards.
     */
    @Override
    public void varSub() throws CloudStreamsDeployerException {


        IData connectionData = IDataFactory.create();
	    ValuesEmulator.put(connectionData,"connectionAlias",name);

	    //disable connection
        disableConnection(connectionData);

        //execute varSub service
        IData varSubInput = createVarSubInput();

		try {
			// update writes its status into varSubInput, which is why that document is checked
			// next.
			Service.doInvoke("wm.cloudstreams.connection.ui", "update", varSubInput);
		} catch (Exception e) {
		
			throw new CloudStreamsDeployerException(e);
		}
		
		// A failure here throws before the enable steps, leaving the connection and its listeners
		// disabled.
		throwExceptionForServiceError(varSubInput);

		//enable connection
        enableConnection(connectionData);
		//enable listeners tied to this connection
        enableActiveListeners(activeListenersPerConnection);
    }
	
	@Override
	protected void setPropertiesForVarSub() throws CloudStreamsDeployerException{
		//connection state first, then connection group and connection pool properties
			  PropertyConfig connectionState = new PropertyConfig("connectionEnabled", ValuesEmulator.getString(cloudNodeProperties, "connectionEnabled"),"Connection Enabled");
              // Must be added first, because enableConnection reads it from index 0.
              propertiesForVarSub.add(connectionState);
              Properties propertyDisplayNames = loadDisplayNames();
              propertiesForVarSub.addAll(getConnectionGroupProperties(cloudNodeProperties,propertyDisplayNames));
              propertiesForVarSub.addAll(getConnectionPoolProperties(cloudNodeProperties,propertyDisplayNames));
	}
	
	/**
	 * Each non-empty alias among the group properties adds one RUN_TIME reference, which uses the
	 * formed component name as its name, target and namespace name. The local name hides the
	 * asset's name field.
	 */
	@Override
	protected void setAssetReferences(){
		
		String name;
		
		//connection group properties
		IData connectionGroupProperties = (IData)ValuesEmulator.get(cloudNodeProperties, "connectionGroupProperties");
		
		//oauth component reference
		String oaAliasKeyValue = ValuesEmulator.getString(connectionGroupProperties, "oa.alias_key");
		// An absent or empty OAuth alias adds no reference.
		if(oaAliasKeyValue != null && !oaAliasKeyValue.isEmpty()){
			name = DeployerUtils.formRuntimeComponentName(CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getPrefix(),
			                                 oaAliasKeyValue);
			assetReferences.add(new CloudStreamsAssetReference(name,name,name,
					            CloudStreamsRunTimeAssetType.CLOUDSTREAMS_OAUTH_TOKENS.getImplementationType(),
					            CloudStreamsAssetType.RUN_TIME));
		}
		
		//setting webproxy reference
		String cnWebproxyAliasValue = ValuesEmulator.getString(connectionGroupProperties, "cn.webproxyAlias");
		if(cnWebproxyAliasValue != null && !cnWebproxyAliasValue.isEmpty()){
			// Proxy, truststore and keystore references use fixed prefixes and implementation
			// types in place of an enum entry.
			name = DeployerUtils.formRuntimeComponentName("ProxyServerAlias",cnWebproxyAliasValue); 
			assetReferences.add(new CloudStreamsAssetReference(name,name,name,"isproxyserveralias",CloudStreamsAssetType.RUN_TIME));
		}
		//setting truststore reference
		String cnTruststoreAlias = ValuesEmulator.getString(connectionGroupProperties, "cn.truststoreAlias");
		if(cnTruststoreAlias != null && !cnTruststoreAlias.isEmpty()){
			name = DeployerUtils.formRuntimeComponentName("TruststoreAlias",cnTruststoreAlias);
			assetReferences.add(new CloudStreamsAssetReference(name,name,name,"istruststorealias",CloudStreamsAssetType.RUN_TIME));
		}
		//setting keystore reference
		String crKeystoreAliasValue = ValuesEmulator.getString(connectionGroupProperties, "cr.keystoreAlias");
		if(crKeystoreAliasValue != null && !crKeystoreAliasValue.isEmpty()){
			name = DeployerUtils.formRuntimeComponentName("KeystoreAlias",crKeystoreAliasValue);
			assetReferences.add(new CloudStreamsAssetReference(name,name,name,"iskeystorealias",CloudStreamsAssetType.RUN_TIME));	
		}
	}

}
