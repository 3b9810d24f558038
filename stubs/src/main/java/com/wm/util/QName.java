/* Stand-in for the host integration server's API: a namespace-qualified name. */
package com.wm.util;

public class QName {
    private final String namespace;
    private final String ncName;

    public QName(String namespace, String ncName) {
        this.namespace = namespace;
        this.ncName = ncName;
    }

    public static QName create(String namespace, String ncName) {
        return new QName(namespace, ncName);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getNCName() {
        return ncName;
    }

    public Name getLocalName() {
        return Name.create(ncName);
    }

    public String toDisplayString() {
        return namespace == null || namespace.isEmpty() ? ncName : "{" + namespace + "}" + ncName;
    }

    public String toString() {
        return toDisplayString();
    }

    public boolean equals(Object o) {
        return o instanceof QName && java.util.Objects.equals(((QName) o).namespace, namespace) && java.util.Objects.equals(((QName) o).ncName, ncName);
    }

    public int hashCode() {
        return java.util.Objects.hash(namespace, ncName);
    }
}
