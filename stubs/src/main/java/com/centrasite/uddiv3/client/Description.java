/* Stand-in for the host integration server's API: UDDI v3 client, a description. */
package com.centrasite.uddiv3.client;

public class Description implements java.io.Serializable {
    private String value, lang;
    public Description() { }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
}
