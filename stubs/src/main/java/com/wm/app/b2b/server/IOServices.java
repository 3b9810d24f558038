/* Stand-in for the host integration server's API: the public service pub.io:streamToString. */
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
}
