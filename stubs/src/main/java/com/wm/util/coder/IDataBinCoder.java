/* Stand-in for the host integration server's API: IData to and from a binary (Java serialized) form. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import java.io.*;
import java.lang.reflect.Array;

public class IDataBinCoder {
    private final ClassLoader loader;

    public IDataBinCoder() {
        this(null);
    }

    public IDataBinCoder(ClassLoader loader) {
        this.loader = loader;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        ObjectOutputStream o = new ObjectOutputStream(out);
        o.writeObject(plain(data));
        o.flush();
    }

    public IData decode(InputStream in) throws IOException {
        ObjectInputStream o = new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (loader != null) {
                    try {
                        return Class.forName(desc.getName(), false, loader);
                    } catch (ClassNotFoundException e) {
                        // fall back to the default resolution
                    }
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return (IData) o.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Cannot decode the IData: " + e.getMessage(), e);
        }
    }

    /** The in-memory form of every record, so that the tree serializes. */
    private static Object plain(Object v) {
        if (v instanceof IDataCodable) v = ((IDataCodable) v).getIData();
        if (v instanceof IData) {
            IData d = v instanceof Values ? new Values() : IDataFactory.create();
            IDataCursor s = ((IData) v).getCursor(), c = d.getCursor();
            for (boolean more = s.first(); more; more = s.next()) c.insertAfter(s.getKey(), plain(s.getValue()));
            return d;
        }
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            Class<?> t = a.getClass().getComponentType();
            Object[] r = (Object[]) Array.newInstance(t != Values.class && (IData.class.isAssignableFrom(t) || IDataCodable.class.isAssignableFrom(t)) ? IData.class : t, a.length);
            for (int i = 0; i < a.length; i++) r[i] = plain(a[i]);
            return r;
        }
        return v;
    }
}
