/* Stand-in for the host integration server's API: a piece of the temporary space (a temporary file) holding a large document. */
package com.wm.util.tspace;

import java.io.*;
import java.lang.ref.SoftReference;

public class Reservation {
    private final File file;
    private long size;
    private final SoftReference<Reservation> ref = new SoftReference<>(this);

    Reservation(File file, long size) {
        this.file = file;
        this.size = size;
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public InputStream getInputStream() throws IOException {
        return new ReservationInputStream(this, file);
    }

    public SoftReference<Reservation> getSoftReference() {
        return ref;
    }

    public long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    public void release() {
        file.delete();
    }
}
