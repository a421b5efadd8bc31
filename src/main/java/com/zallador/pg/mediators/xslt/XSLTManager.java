package com.zallador.pg.mediators.xslt;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolUtils;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.SoftReferenceObjectPool;

/**
 * Class implementing creation, provision, and return of template Transformers.
 */
public class XSLTManager {
	private PoolableObjectFactory objFactory;
	private ObjectPool pool;
	private Templates templates;
	
	/**
	 * Default number of items to pre-load into the transformer pool.  
	 * Used when no configuration is available or the configured value is negative.
	 */
	public final static int INITIAL_SIZE = 5;
	
	/**
	 * Logger for use by this class. 
	 */
	private final WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS)
		.logger();
	
	
	
	/**
	 * Constructor for XSLTManager.
	 * @param templates Transformer templates to use.
	 */
	public XSLTManager(Templates templates) {
		this.templates = templates;
		objFactory = new TransformerPoolableObjectFactory(templates);
		try {
			// Pre-loads the initial number of transformers through the factory. The checked pool
			// rejects any borrowed or returned object that is not a Transformer. If this fails,
			// pool stays null and getTransformer falls back to creating transformers directly.
			pool = PoolUtils.checkedPool(
					new SoftReferenceObjectPool(objFactory, getInitialPoolSize()), Transformer.class);
		} catch (Exception e) {
			logger.error("0070.0063", e);
		}
	}
	
	
	/**
	 * Initial size of the transformer pool.
	 * Default is as defined by INITIAL_SIZE, but can be overridden by the gateway configuration.
	 * @return Initial size of the transformer pool
	 */
	protected int getInitialPoolSize() {
		int size = INITIAL_SIZE;
		PGConfiguration pgCfg = PolicyGateway.getPGConfiguration();
		if (pgCfg != null) {
			size = pgCfg.getTransformerPoolSize();
			// A negative setting falls back to the default; zero is kept and means no pre-loading.
			size = size < 0 ? INITIAL_SIZE : size;
		}
		logger.trace("0070.0067", size);
		return size;
	}
	
	
	/**
	 * Returns a transformer instance for use.
	 * @return Transformer instance for use
	 */
	public Transformer getTransformer() {
		Transformer transformer = null;
		try {
			transformer = (Transformer) getPool().borrowObject();
		} catch (Exception e) {
			logger.error("0070.0064", e);
		}
			
		// Covers a failed or null borrow by building an unpooled transformer; null is returned
		// only if that also fails.
		if (transformer == null) {
			try {
				transformer = templates.newTransformer();
			} catch (TransformerConfigurationException e) {
				logger.error("0070.0065", e);
			}
		}
		return transformer;
	}

	
	/**
	 * Returns a transformer instance to the pool.
	 * @param transformer Transformer instance to return
	 */
	public void returnTransformer(Transformer transformer) {
		if (transformer != null) {
			try {
				// Failures are logged and not propagated to the caller.
				getPool().returnObject(transformer);
			} catch (Exception e) {
				logger.error("0070.0066", e);
			}
		}
	}

	/**
	 * Sets the objFactory.
	 * @param objFactory objFactory to set
	 */
	public void setObjFactory(PoolableObjectFactory objFactory) {
		// The existing pool keeps the factory it was built with; only this field changes.
		this.objFactory = objFactory;
	}

	/**
	 * Returns the objFactory.
	 * @return PoolableObjectFactory
	 */
	public PoolableObjectFactory getObjFactory() {
		return objFactory;
	}

	/**
	 * Sets the pool.
	 * @param pool pool to set
	 */
	public void setPool(ObjectPool pool) {
		this.pool = pool;
	}

	/**
	 * Returns the pool.
	 * @return ObjectPool
	 */
	public ObjectPool getPool() {
		return pool;
	}
}
