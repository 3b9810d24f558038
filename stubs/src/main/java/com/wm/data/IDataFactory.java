/* Stand-in for the host integration server's API: creates the in-memory IData. */
package com.wm.data;

public class IDataFactory {
    public static IData create() {
        return new ISMemDataImpl();
    }

    public static IData create(int size) {
        return new ISMemDataImpl();
    }

    /** Each row is {key, value}. */
    public static IData create(Object[][] rows) {
        ISMemDataImpl d = new ISMemDataImpl();
        if (rows != null) for (Object[] r : rows) if (r != null && r.length > 0) d.add(String.valueOf(r[0]), r.length > 1 ? r[1] : null);
        return d;
    }
}
