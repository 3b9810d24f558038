/* Stand-in for the host integration server's API: hands out reservations in the temporary space (temporary files under watt.server.tspace.location or java.io.tmpdir). */
package com.wm.util.tspace;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class ReservationAgent {
    private static final ReservationAgent AGENT = new ReservationAgent();

    public static ReservationAgent current() {
        return AGENT;
    }

    public Reservation createReservation(long size) throws IOException {
        String dir = System.getProperty("watt.server.tspace.location");
        File d = dir == null ? null : new File(dir);
        if (d != null) d.mkdirs();
        File f = File.createTempFile("tspace", ".dat", d);
        f.deleteOnExit();
        return new Reservation(f, size);
    }

    public void resizeReservation(Reservation r, long size) {
        r.setSize(size);
    }

    public Reservation getReservation(SoftReference<Reservation> ref) {
        return ref == null ? null : ref.get();
    }
}
