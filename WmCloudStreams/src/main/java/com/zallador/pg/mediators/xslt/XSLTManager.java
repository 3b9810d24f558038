package com.zallador.pg.mediators.xslt;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j2.logger.WmJournalLogger;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolUtils;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

public class XSLTManager {
	private PoolableObjectFactory objFactory;
	private ObjectPool pool;
	private Templates templates;

	public final static int INITIAL_SIZE = 5;

	private final WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS).logger();

	/**
	 * Constructor
	 * 
	 * @param templates
	 */
	public XSLTManager(Templates templates) {
		this.templates = templates;
		objFactory = new TransformerPoolableObjectFactory(templates);
		try {
			// The checked pool accepts only Transformer instances. The soft-reference pool lets
			// idle transformers be reclaimed by the garbage collector.
			pool = PoolUtils.checkedPool(new SoftReferenceObjectPool(objFactory, getInitialPoolSize()), Transformer.class);

		} catch (Exception e) {
			// If creation fails the pool stays null. Borrowing then fails inside the caught block
			// and falls back to a new Transformer, and returns are only logged.
			logger.error("0070.0063", e);
		}

	}

	/**
	 * Get the initial pool size specified in the gateway configuration.
	 * 
	 * @return initial pool
	 */
	protected int getInitialPoolSize() {
		int size = INITIAL_SIZE;
		PGConfiguration pgCfg = PolicyGateway.getPGConfiguration();
		if (pgCfg != null) {
			size = pgCfg.getTransformerPoolSize();
			// A negative configured size falls back to INITIAL_SIZE, e.g. -1 gives 5. Zero is kept
			// as is.
			size = size < 0 ? INITIAL_SIZE : size;
		}
		logger.trace("0070.0067", size);
		return size;
	}

	/**
	 * Borrows a Transformer and returns it to the caller. In case of failure, makes a new Transformer object and returns to the
	 * caller.
	 * 
	 * @return Transformer
	 */
	public Transformer getTransformer() {
		Transformer transformer = null;

		// borrow the object from the pool
		try {
			transformer = (Transformer) getPool().borrowObject();
		} catch (Exception e) {
			// defensive catch block
			logger.error("0070.0064", e);
		}

		// fallback for any exceptions
		if (transformer == null) {
			try {
				transformer = templates.newTransformer();
			} catch (TransformerConfigurationException e) {
				// defensive catch block
				logger.error("0070.0065", e);
			}
		}

		return transformer;

	}

	/**
	 * Returns the Transformer to the pool.
	 * 
	 * @param transformer
	 */
	public void returnTransformer(Transformer transformer) {
		// A null Transformer is ignored rather than passed to the pool.
		if (transformer != null) {
			try {
				getPool().returnObject(transformer);
			} catch (Exception e) {
				// defensive catch block
				logger.error("0070.0066", e);
			}
		}
	}

	public void setObjFactory(PoolableObjectFactory objFactory) {
		this.objFactory = objFactory;
	}

	public PoolableObjectFactory getObjFactory() {
		return objFactory;
	}

	public void setPool(ObjectPool pool) {
		this.pool = pool;
	}

	public ObjectPool getPool() {
		return pool;
	}

}
