/* Stand-in for the host integration server's API: Values to and from the {@code <Values version="2.0">} XML form. */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.util.Values;
import java.io.*;

public class XMLCoder {
    private final boolean pretty;

    public XMLCoder() {
        this(false);
    }

    public XMLCoder(boolean pretty) {
        this.pretty = pretty;
    }

    public void encode(OutputStream out, IData data) throws IOException {
        Writer w = new OutputStreamWriter(out, "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n");
        if (data != null) IDataXMLCoder.writeFields(w, data, 1);
        w.write("</Values>\n");
        w.flush();
    }

    public Values decode(InputStream in) throws IOException {
        return Values.use(new IDataXMLCoder().decode(in));
    }

    public void writeToFile(File file, IData data) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            encode(out, data);
        }
    }

    public Values readFromFile(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return decode(in);
        }
    }
}
