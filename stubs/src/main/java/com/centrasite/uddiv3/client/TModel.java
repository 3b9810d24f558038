/* Stand-in for the host integration server's API: UDDI v3 client, a tModel. */
package com.centrasite.uddiv3.client;

public class TModel implements java.io.Serializable {
    private String tModelKey;
    private Name name;
    private Description[] description;
    private CategoryBag categoryBag;
    public TModel() { }
    public String getTModelKey() { return tModelKey; }
    public void setTModelKey(String tModelKey) { this.tModelKey = tModelKey; }
    public Name getName() { return name; }
    public void setName(Name name) { this.name = name; }
    public Description[] getDescription() { return description; }
    public void setDescription(Description[] description) { this.description = description; }
    public CategoryBag getCategoryBag() { return categoryBag; }
    public void setCategoryBag(CategoryBag categoryBag) { this.categoryBag = categoryBag; }
}
