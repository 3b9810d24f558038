/*
 * Applies incoming dynamic-variable values for one package to its connection node files.
 * Properties are grouped once by namespace and again by category. For each connection it reads
 * node.ndf through ConnectionOfflineAsset and merges connectionconfiguration and
 * connectionmanagement values into the matching IData groups. It saves the file before moving to
 * the next connection, and sends password values to the outbound password manager instead of the
 * file.
 */
package com.zallador.cloudstreams.dynamicvariables.processors.connection;

import com.zallador.cloudstreams.dynamicvariables.utils.DynamicVariableUtils;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ConnectionTemplateLoader {
    public static void load(String packageName, Properties properties) throws Exception {
        // Keys of this first grouping are taken as connection namespace names, those of the second
        // as category labels.
        Map<String, Properties> nodeProperties = DynamicVariablesHelper.groupProperties(properties);
        Set<String> namespaces = nodeProperties.keySet();
        for (String nsName : namespaces) {
            Properties propsPerConn = nodeProperties.get(nsName);
            ConnectionAsset connAsset = new ConnectionOfflineAsset(packageName, nsName);
            Map<String, Properties> propsPerCategory = DynamicVariablesHelper.groupProperties(propsPerConn);
            mergeProperties(propsPerCategory, connAsset);
            ((ConnectionOfflineAsset) connAsset).save();
        }
    }

    private static void mergeProperties(Map<String, Properties> propsPerCategory, ConnectionAsset connAsset) throws Exception {
        for (String category : propsPerCategory.keySet()) {
            // Categories other than these two are ignored.
            if ("connectionconfiguration".equals(category)) {
                Properties properties = propsPerCategory.get(category);
                IData connectionGroupProperties = connAsset.getConnectionGroupProperties();
                merge(properties, connectionGroupProperties, connAsset.getNsName());
            } else if ("connectionmanagement".equals(category)) {
                Properties properties = propsPerCategory.get(category);
                IData connectionMgmtProperties = connAsset.getConnectionManagerProperties();
                merge(properties, connectionMgmtProperties, connAsset.getNsName());
            }
        }
    }

    private static void merge(Properties properties, IData connectionGroupProperties, String connAlias) throws Exception {
        IDataCursor cursor = connectionGroupProperties.getCursor();
        try {
        for (Object key : properties.keySet()) {
            String keyStr = (String) key;
            // Turns doubled dots back into single ones to match the IData key; for example,
            // cr..password becomes cr.password.
            keyStr = DynamicVariableUtils.decodeSeperator(keyStr);
            String value = IDataUtil.getString(cursor, keyStr);
            Object keyVal = properties.get(key);
            // Values equal to the current string are left untouched.
            if (value != null && value.equals(keyVal)) {
                continue;
            }else{
                // Only the exact key cr.password is stored in the password manager, under the same
                // handle the generator reads, and it is never put into the node data.
                if("cr.password".equals(keyStr)){
                    String suffix = connAlias + ".cr.password";
                    String passManHandle = "com.zallador.cloudstream." + suffix;
                    DynamicVariableUtils.storePasswordInPassman(passManHandle, (String) keyVal);
                    continue;
                }
            }
            // Adds the key or replaces its current value.
            IDataUtil.put(cursor, keyStr, keyVal);
        }
        } finally {
            cursor.destroy();
        }
    }
}
