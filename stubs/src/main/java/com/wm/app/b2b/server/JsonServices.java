/* Stand-in for the host integration server's API: the host's services pub.json:jsonStringToDocument (a JSON text to a
   document, through the JSON coder of IData), which the listeners' hand-over handler calls, and pub.json:documentToJSONString
   (the reverse), which the OAuth token refresh calls; register() puts them. */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataJSONCoder;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class JsonServices {
    private static final Package HOST = new Package("WmPublic");

    public static synchronized void register() {
        for (String svc : new String[] {"jsonStringToDocument", "documentToJSONString"}) {
            NSName name = NSName.create("pub.json", svc);
            try {
                if (!Namespace.current().nodeExists(name))
                    new JavaService(HOST, name, JsonServices.class.getMethod(svc, IData.class)).register();
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** jsonString -> document. */
    public static void jsonStringToDocument(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        String json = IDataUtil.getString(c, "jsonString");
        if (json == null) throw new ServiceException("Input parameter jsonString is missing");
        IDataUtil.put(c, "document", new IDataJSONCoder().decode(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
    }

    /** document -> jsonString. */
    public static void documentToJSONString(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        Object doc = IDataUtil.get(c, "document");
        if (!(doc instanceof IData)) throw new ServiceException("Input parameter document is missing");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        new IDataJSONCoder().encode(out, (IData) doc);
        IDataUtil.put(c, "jsonString", out.toString(StandardCharsets.UTF_8));
    }
}
