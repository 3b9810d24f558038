/* Stand-in for the host integration server's API: UDDI v3 client, a category bag of keyed references. */
package com.centrasite.uddiv3.client;

public class CategoryBag implements java.io.Serializable {
    private KeyedReference[] keyedReference = new KeyedReference[0];
    public CategoryBag() { }
    public KeyedReference[] getKeyedReference() { return keyedReference; }
    public void setKeyedReference(KeyedReference[] refs) { keyedReference = refs == null ? new KeyedReference[0] : refs; }
    public void setKeyedReference(int i, KeyedReference ref) { keyedReference[i] = ref; }
}
