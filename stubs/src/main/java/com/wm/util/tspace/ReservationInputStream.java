/* Stand-in for the host integration server's API: a stream reading a reservation. */
package com.wm.util.tspace;

import java.io.*;

public class ReservationInputStream extends FilterInputStream {
    private final Reservation reservation;

    ReservationInputStream(Reservation reservation, File file) throws IOException {
        super(new BufferedInputStream(new FileInputStream(file)));
        this.reservation = reservation;
    }

    public Reservation getReservation() {
        return reservation;
    }
}
