/*
 * Buffers a whole input stream at construction so it can be served repeatedly as a DataSource.
 * Content stays in memory unless its size reaches largeDocThreshold (-1 disables the limit), in
 * which case it is spilled to a tspace Reservation that grows as reading continues. getInputStream
 * returns a fresh reservation stream or rewinds the in-memory stream, so each caller reads from
 * the start.
 */
package com.zallador.pg.axis2;

import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import com.wm.util.tspace.ReservationInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * StreamDataSource implements DataSource.
 */
public class StreamDataSource implements DataSource {
	Reservation reservation = null;
	InputStream inStream = null;
	String contentType = null;

	public StreamDataSource(InputStream inStream, String contentType,
			long largeDocThreshold) throws Exception {
		// Reads the given stream to its end here; the caller's stream is not closed.
		this.inStream = getStream(inStream, largeDocThreshold);
		this.contentType = contentType;
	}

	/**
	 * Delegates to the reservation created once the data reached the threshold.
	 */
	public OutputStream getOutputStream() throws IOException {
		return reservation.getOutputStream();
	}

	public String getName() {
		return "StreamDataSource";
	}

	public InputStream getInputStream() throws IOException {

		// A new input stream is obtained from the reservation through its soft reference, so
		// repeated calls do not share an already consumed stream.
		if (inStream instanceof ReservationInputStream) {
			inStream = ReservationAgent.current().getReservation(
					((ReservationInputStream) inStream).getReservation()
							.getSoftReference()).getInputStream();
		}

		// Resetting a ByteArrayInputStream with no mark set returns it to position 0, so the same
		// bytes can be read again.
		if (inStream instanceof ByteArrayInputStream
				&& inStream.markSupported()) {
			inStream.reset();
		}

		return inStream;
	}

	public String getContentType() {
		return contentType;
	}

	private InputStream getStream(InputStream inputStream,
			long largeDocThreshold) throws Exception {

		if (inputStream == null) {
			return null;
		}

		long totalSize = 0;
		Reservation reservation = null;
		byte[] data = new byte[4096];
		boolean largeDocument = false;
		OutputStream reservationWriteStream = null;
		int length;
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		ByteArrayInputStream memoryInputStream = null;
		byte[] inputStreamBytes = null;

		while ((length = inputStream.read(data)) != -1) {
			totalSize += length;
			if (!largeDocument) {
				dataStream.write(data, 0, length);
				if (largeDocThreshold != -1) {
					// Example: with threshold 10000 and full 4096-byte reads, the spill happens
					// after the third read, creating a 12288-byte reservation and copying the
					// buffered bytes into it.
					if (totalSize >= largeDocThreshold) {
						ReservationAgent reserAgent = ReservationAgent
								.current();
						reservation = reserAgent.createReservation(totalSize);
						this.reservation = reservation;
						reservationWriteStream = reservation.getOutputStream();
						reservationWriteStream.write(dataStream.toByteArray());
						largeDocument = true;
					}
				}
			} else {
				ReservationAgent reserAgent = ReservationAgent.current();
				// Each later chunk grows the reservation to the running total before it is
				// appended.
				reserAgent.resizeReservation(reservation, totalSize);
				reservationWriteStream.write(data, 0, length);
				reservationWriteStream.flush();
			}
		}
		if (reservation != null) {
			reservationWriteStream.close();
			InputStream inputStream2 = ReservationAgent
					.current()
					.getReservation(reservation.getSoftReference())
					.getInputStream();
			return inputStream2;

		}

		if (!largeDocument) {
			inputStreamBytes = dataStream.toByteArray();
			memoryInputStream = new ByteArrayInputStream(inputStreamBytes);
			return memoryInputStream;
		}

		return inputStream;
	}

}
