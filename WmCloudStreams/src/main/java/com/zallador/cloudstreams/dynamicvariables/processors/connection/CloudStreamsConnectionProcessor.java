/*
 * Handles connection dynamic variables in two directions. process splits incoming properties into
 * groups whose keys are taken as package names, and hands each group to ConnectionTemplateLoader,
 * which writes the values into the connection node files. getTemplateProperties goes the other
 * way. It asks for each connection returned by listConnections and gathers the names and values
 * that ConnectionTemplateGenerator derives for it into one Properties object.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.zallador.cloudstreams.dynamicvariables.CloudStreamsServicesProxy;
import com.zallador.cloudstreams.dynamicvariables.DynamicVariablesConstants;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.processors.IDataXMLCoderDynamicVariablesProcessor;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;
import java.util.Properties;

/**
 * The <CODE>CloudStreamsConnectionProcessor</CODE> is an implementation of the
 * <CODE>IDataXMLCoderDynamicVariablesProcessor</CODE> for processing
 * cloudstreamsconnection dynamic variables.
 * 
 */
public class CloudStreamsConnectionProcessor extends IDataXMLCoderDynamicVariablesProcessor {
	
	public String getType() {
		// ConnectionTemplateGenerator prefixes every generated property name with this same
		// constant, so generated and loaded names share it.
		return DynamicVariablesConstants.CLS_ASSET_TYPE_CONNECTION;
	}

	public void process(Properties properties) throws DynamicVariablesException {
		if (properties != null) {
			// Null input, or a null grouping result, makes this a no-op.
			Map<String, Properties> cloudStreamsProperties = DynamicVariablesHelper.groupProperties(properties);
			if (cloudStreamsProperties != null) {
				for(String packageName : cloudStreamsProperties.keySet()){
					Properties pkgProperties = cloudStreamsProperties.get(packageName);
	                try {
	                    ConnectionTemplateLoader.load(packageName, pkgProperties);
	                } catch (Exception e) {
	                    // Any failure, including the unchecked one ConnectionOfflineAsset.save
	                    // raises, is wrapped here and ends the loop, so packages not yet reached
	                    // are not loaded.
	                    throw new DynamicVariablesException(e);
	                }
				}
			}
		}
	}

	public Properties getTemplateProperties() {
	    Properties connProperties = new Properties();
	    try {
            IData[] connectionsData = CloudStreamsServicesProxy.listConnections();
            for(IData connectionData : connectionsData){
                IDataCursor cursor = connectionData.getCursor();
                String connectionAlias = IDataUtil.getString(cursor, "connectionAlias");
                String packageName = IDataUtil.getString(cursor, "packageName");
                cursor.destroy();
                ConnectionTemplateGenerator mgr = new ConnectionTemplateGenerator(connectionAlias, packageName);
                Map<String, Object> nodeProperties = mgr.getNodeProperties();
                for(String key : nodeProperties.keySet()){
                    // A later connection's value for a name already present replaces the earlier
                    // one.
                    connProperties.put(key, nodeProperties.get(key));
                }
            }
        } catch (Exception e) {
            // Any failure ends the whole scan. The stack trace is printed and the properties
            // gathered so far, possibly none, are still returned.
            e.printStackTrace();
        }
	    
		return connProperties;
	}
}
