/* Stand-in for the host integration server's API: the server's global variables, read from <package>/config/globalVariables.cnf (key=value, "secure:" marks a password handle) and system properties "watt.global.<key>". */
package com.wm.app.b2b.server.globalvariables;

import com.wm.app.b2b.server.PackageManager;
import com.wm.util.GlobalVariables;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalVariablesManager {
    private static final GlobalVariablesManager INSTANCE = new GlobalVariablesManager();
    private final Map<String, GlobalVariables.GlobalVariableValue> values = new ConcurrentHashMap<>();

    public static GlobalVariablesManager getInstance() { return INSTANCE; }

    public void setGlobalVariable(String key, String value, boolean secure) { values.put(key, new GlobalVariables.GlobalVariableValue(value, secure)); }

    /** The variable's value: set here, else a system property watt.global.<key>, else the package's globalVariables.cnf. */
    public GlobalVariables.GlobalVariableValue getGlobalVariableValue(String packageName, String key) throws GlobalVariablesException {
        GlobalVariables.GlobalVariableValue v = key == null ? null : values.get(key);
        if (v != null) return v;
        String s = key == null ? null : System.getProperty("watt.global." + key);
        if (s == null && key != null && packageName != null) {
            File f = new File(PackageManager.getPackageDir(), packageName + File.separator + "config" + File.separator + "globalVariables.cnf");
            if (f.isFile()) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (IOException e) { throw new GlobalVariablesException("Cannot read " + f + ": " + e.getMessage()); }
                s = p.getProperty(key);
            }
        }
        if (s == null) throw new GlobalVariablesException("Global variable " + key + " is not defined");
        boolean secure = s.startsWith("secure:");
        return new GlobalVariables.GlobalVariableValue(secure ? s.substring(7) : s, secure);
    }
}
