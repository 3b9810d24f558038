/* Stand-in for the host integration server's API: the public services pub.io:streamToString and pub.string:bytesToString. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOServices {
    /** inputStream, encoding (UTF-8 when not given) -> string: the stream read to its end (and closed). */
    public static IData streamToString(IData in) throws ServiceException {
        String encoding = ValuesEmulator.getString(in, "encoding");
        try (InputStream is = (InputStream) ValuesEmulator.get(in, "inputStream")) {
            if (is != null)
                ValuesEmulator.put(in, "string", new String(is.readAllBytes(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
        } catch (IOException e) {
            throw new ServiceException(e.getMessage());
        }
        return in;
    }

    /** bytes, encoding (UTF-8 when not given) -> string. */
    public static IData bytesToString(IData in) {
        String encoding = ValuesEmulator.getString(in, "encoding");
        byte[] bytes = (byte[]) ValuesEmulator.get(in, "bytes");
        if (bytes != null) ValuesEmulator.put(in, "string", new String(bytes, encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
        return in;
    }
}
