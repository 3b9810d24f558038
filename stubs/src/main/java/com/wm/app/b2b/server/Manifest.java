/* Stand-in for the host integration server's API: a package's manifest (manifest.v3): name, version, requires, start-up and shut-down services. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import java.util.Vector;

public class Manifest {
    private Values values;

    public Manifest() { this(new Values()); }
    public Manifest(Values values) { this.values = values != null ? values : new Values(); }

    public Values getValues() { return values; }
    public void setValues(Values values) { this.values = values != null ? values : new Values(); }
    public Values getProperties() { return values; }
    public Object getProperty(String key) { return values.get(key); }
    public void setProperty(String key, Object value) { values.put(key, value); }
    public String getVersion() { return values.getString("version"); }
    public void setVersion(String version) { values.put("version", version); }
    public boolean isSystemPkg() { return "yes".equalsIgnoreCase(values.getString("system_package")); }
    public void setSystemPkg(boolean b) { values.put("system_package", b ? "yes" : "no"); }
    public void setWebAppLoad(boolean b) { values.put("webappLoad", b ? "yes" : "no"); }

    private Values record(String key) {
        Object o = values.get(key);
        if (o instanceof IData) return Values.use((IData) o);
        Values v = new Values();
        values.put(key, v);
        return v;
    }

    /** Adds a required package: "name;version" as the second argument, or the package and version given apart. */
    public void addDependency(String pkg, String required, Object unused) {
        int i = required == null ? -1 : required.indexOf(';');
        if (i >= 0) record("requires").put(required.substring(0, i), required.substring(i + 1));
        else record("requires").put(pkg, required);
    }

    /** The required packages as "name version". */
    public Vector<String> getRequires() {
        Vector<String> out = new Vector<>();
        Object o = values.get("requires");
        if (o instanceof IData) {
            IDataCursor c = ((IData) o).getCursor();
            for (boolean ok = c.first(); ok; ok = c.next()) out.add(c.getKey() + " " + c.getValue());
            c.destroy();
        }
        return out;
    }

    public void addStartupService(NSName name) { record("startup_services").put(name.getFullName(), ""); }
    public void addShutdownService(NSName name) { record("shutdown_services").put(name.getFullName(), ""); }
    public Vector<String> getStartupServices() { return keys("startup_services"); }
    public Vector<String> getShutdownServices() { return keys("shutdown_services"); }

    private Vector<String> keys(String key) {
        Object o = values.get(key);
        if (!(o instanceof IData)) return null;
        Vector<String> out = new Vector<>();
        IDataCursor c = ((IData) o).getCursor();
        for (boolean ok = c.first(); ok; ok = c.next()) out.add(c.getKey());
        c.destroy();
        return out;
    }
}
