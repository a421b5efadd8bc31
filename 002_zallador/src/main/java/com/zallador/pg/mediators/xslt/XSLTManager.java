/*
 * Hands out and takes back Transformers for one compiled stylesheet, backed by a soft-reference
 * pool whose objects come from TransformerPoolableObjectFactory. The constructor builds the pool,
 * sized from configuration, and wraps it in a type check for Transformer. Callers pair each
 * getTransformer with returnTransformer so that instances are reused. Pool failures are logged
 * rather than thrown, and getTransformer then builds an unpooled Transformer instead.
 */
package com.zallador.pg.mediators.xslt;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.BaseUtils;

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
	public static final int INITIAL_SIZE = 5;
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
			XSLTManager.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	private static ILogger logger = LOG_RES.logger();

	public XSLTManager(Templates templates) {

		this.templates = templates;
		objFactory = new TransformerPoolableObjectFactory(templates);
		try {
			// SoftReferenceObjectPool holds idle Transformers only through soft references, so the
			// garbage collector may drop them under memory pressure. If construction throws, pool
			// stays null, and later borrow and return calls fail inside their own try blocks.
			pool = PoolUtils.checkedPool(new SoftReferenceObjectPool(objFactory, getInitialPoolSize()),
					Transformer.class);
		} catch (Exception e) {
			logger.error("0002.0022", e);
		}
	}

	/**
	 * Reads transformerPoolSize from the extended configuration. Missing or non-numeric text makes
	 * parseInt throw NumberFormatException, so "12" gives 12, while "twelve" or no value logs the
	 * error and keeps INITIAL_SIZE of 5.
	 */
	private int getInitialPoolSize() {
		int size = INITIAL_SIZE;
    	try {
    		size = Integer.parseInt((String) BaseUtils.getConfigurationPropertyValue("extended", "transformerPoolSize"));
    	}
    	catch (NumberFormatException e) {
    		logger.errorStackTrace(e.getMessage(), e);
    	}
    	return size;
	}

	public Transformer getTransformer() {
		Transformer transformer = null;
		try {
			transformer = (Transformer) getPool().borrowObject();
		} catch (Exception e) {
			logger.error("0002.0023", e);
		}
		// Reached when borrowing threw, for example with a null pool. A Transformer is then built
		// directly from the templates, and null is returned if that fails too.
		if (transformer == null) {
			try {
				transformer = templates.newTransformer();
			} catch (TransformerConfigurationException e) {
				logger.error("0002.0024", e);
			}
		}
		return transformer;
	}

	public void returnTransformer(Transformer transformer) {
		// A null Transformer, as getTransformer can return, is skipped rather than offered to the
		// pool.
		if (transformer != null) {
			try {
				getPool().returnObject(transformer);
			} catch (Exception e) {
				logger.error("0002.0025", e);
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
