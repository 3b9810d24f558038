/* Stand-in for the host integration server's API: the header fields of an HTTP request or response (names case-insensitive). */
package com.wm.net;

import java.util.Map;
import java.util.TreeMap;

public class HttpHeader {
    private final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HttpHeader() { }

    public HttpHeader(Map<String, String> fields) { if (fields != null) this.fields.putAll(fields); }

    public String getFieldValue(String name) { return name == null ? null : fields.get(name); }
    public void addField(String name, String value) { fields.put(name, value); }
    public void removeField(String name) { fields.remove(name); }
    public Map<String, String> getFields() { return fields; }
}
