/* Stand-in for the host integration server's API: a service that runs a public static method (IData) of a Java class. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Values;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaService extends BaseService {
    private final Method method;

    public JavaService(Package pkg, NSName name, Method method) {
        super(pkg, name, NSServiceType.create("java", "default"));
        this.method = method;
    }

    public Method getMethod() { return method; }

    /** Registers one of the host's own services, folder:name, as the public static method of cls that takes the pipeline. */
    public static void registerHostService(String name, Class<?> cls, String method) {
        try {
            new JavaService(null, NSName.create(name), cls.getMethod(method, IData.class)).register();
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method on the pipeline; its IData result, if it returns one, is the output, else the pipeline itself. */
    @Override public Values baseInvoke(Values pipeline) throws Exception {
        try {
            Object out = method.invoke(null, pipeline);
            return out instanceof IData ? Values.use((IData) out) : pipeline;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof ServiceException) throw (ServiceException) t;
            if (t instanceof Error) throw (Error) t;
            throw new ServiceException(t);
        }
    }
}
