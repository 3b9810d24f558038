package com.zallador.pg.axis2.stream;

import javax.xml.namespace.QName;

/**
 * Names shared by the readers and writers of raw (non-XML) message streams.
 */
public interface StreamConstants {
	/** The body element that carries a raw stream. */
	QName ROOT_DATA_QNAME = new QName("http://www.zallador.com/pg/stream", "streamData", "pgs");
}
