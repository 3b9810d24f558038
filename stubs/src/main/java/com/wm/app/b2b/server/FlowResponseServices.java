/* Stand-in for the host integration server's API: the host's services pub.flow:setResponse2 and pub.flow:setResponseCode,
   which set the HTTP response of the request a service was called through. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The response is kept in the current invoke state (private data RESPONSE, an IData with responseCode, reasonPhrase,
 * contentType and responseBytes), where the host's HTTP side (or a caller that set the state) reads it.
 */
public class FlowResponseServices {
    public static final String RESPONSE = "pub.flow.response";

    /** Registers the services under their host names (at the server's start). */
    public static void register() {
        for (String s : new String[] {"setResponse2", "setResponseCode"}) JavaService.registerHostService("pub.flow:" + s, FlowResponseServices.class, s);
    }

    /** The response of the current invoke state (made empty when there is none). */
    public static IData response() {
        InvokeState state = InvokeState.currentOrCreate();
        IData r = (IData) state.getPrivateData(RESPONSE);
        if (r == null) state.setPrivateData(RESPONSE, r = IDataFactory.create());
        return r;
    }

    /** responseString, responseBytes or responseStream (read to its end), with contentType and encoding. */
    public static IData setResponse2(IData in) throws Exception {
        Object str = ValuesEmulator.get(in, "responseString"), bytes = ValuesEmulator.get(in, "responseBytes"), stream = ValuesEmulator.get(in, "responseStream");
        String enc = ValuesEmulator.getString(in, "encoding");
        byte[] body = bytes instanceof byte[] ? (byte[]) bytes
                : str != null ? str.toString().getBytes(enc != null ? Charset.forName(enc) : StandardCharsets.UTF_8)
                : stream instanceof InputStream ? ((InputStream) stream).readAllBytes() : new byte[0];
        IData r = response();
        ValuesEmulator.put(r, "responseBytes", body);
        String type = ValuesEmulator.getString(in, "contentType");
        if (type != null) ValuesEmulator.put(r, "contentType", type);
        return in;
    }

    public static IData setResponseCode(IData in) {
        IData r = response();
        ValuesEmulator.put(r, "responseCode", ValuesEmulator.getString(in, "responseCode"));
        ValuesEmulator.put(r, "reasonPhrase", ValuesEmulator.getString(in, "reasonPhrase"));
        return in;
    }
}
