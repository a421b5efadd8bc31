package com.zallador.pg.mediators.xslt;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import javax.xml.transform.Templates;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Implements a BasePoolableObjectFactory to create Transformer objects to be stored in a pool
 */
public class TransformerPoolableObjectFactory extends BasePoolableObjectFactory {

	/**
	 * PG Logger
	 */
	private PGLogger logger =
	    new PGLoggingResources(ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT).logger();

	private Templates templates;

	/**
	 * To create a transformer template we need to have a reference to the templates object that
	 * stores the compiled XSLT template.
	 * 
	 * @param templates compiled XSLT template
	 */
	public TransformerPoolableObjectFactory(Templates templates) {
		this.templates = templates;
	}

	/**
	 * Create Transformer object to be stored in the pool
	 */
	public Object makeObject() throws Exception {
		logger.traceString("Creating new Transformer instance to store in the object pool");
		// Each pooled object is a new Transformer from the shared Templates. Transformers are not
		// thread safe, but Templates can create them concurrently.
		return this.templates.newTransformer();
	}
}
