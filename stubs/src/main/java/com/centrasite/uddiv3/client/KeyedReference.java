/* Stand-in for the host integration server's API: UDDI v3 client, a keyed reference. */
package com.centrasite.uddiv3.client;

public class KeyedReference implements java.io.Serializable {
    private String tModelKey, keyName, keyValue;
    public KeyedReference() { }
    public String getTModelKey() { return tModelKey; }
    public void setTModelKey(String tModelKey) { this.tModelKey = tModelKey; }
    public String getKeyName() { return keyName; }
    public void setKeyName(String keyName) { this.keyName = keyName; }
    public String getKeyValue() { return keyValue; }
    public void setKeyValue(String keyValue) { this.keyValue = keyValue; }
}
