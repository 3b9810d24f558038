package com.zallador.pg.mediators.xslt;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import javax.xml.transform.Templates;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Creates a transformer objects when requested by the pool.
 */
public class TransformerPoolableObjectFactory extends BasePoolableObjectFactory {
	private WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS).logger();

	private Templates templates;

	public TransformerPoolableObjectFactory(Templates templates) {
		this.templates = templates;
	}

	@Override
	/**
	 * Creates a transformer object.
	 * @return Transformer object
	 */
	public Object makeObject() throws Exception {
		logger.trace("0070.0068");
		// Each pooled object is a new Transformer from the shared compiled Templates, so no two
		// borrowers share one.
		return templates.newTransformer();
	}

}
