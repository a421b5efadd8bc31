package com.zallador.pg.mediators.xslt;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.transform.Templates;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Factory for creating XSL Transformers.
 */
public class TransformerPoolableObjectFactory extends BasePoolableObjectFactory {
	private WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS)
		.logger();
	private Templates templates;
	
	
	/**
	 * Constructor for TransformerPoolableObjectFactory.
	 * @param templates Templates to be used in creating transformers.
	 */
	public TransformerPoolableObjectFactory(Templates templates) {
		this.templates = templates;
	}
	
	
	/**
	 * Creates and returns a Transformer.
	 * @see org.apache.commons.pool.BasePoolableObjectFactory#makeObject()
	 */
	public Object makeObject() throws Exception {
		logger.trace("0070.0068");
		// Each call builds a separate Transformer from the shared Templates. Transformer instances
		// are not thread-safe, so the pool gives each borrower its own while the compiled
		// stylesheet is reused.
		return templates.newTransformer();
	}
}
