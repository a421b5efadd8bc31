/*
 * Supplies XSLT Transformer instances to a commons-pool object pool. Each instance is built from
 * the one compiled Templates given at construction, so every pooled Transformer applies the same
 * stylesheet. Only makeObject is overridden, so the pool uses the inherited validation, activation
 * and passivation steps of BasePoolableObjectFactory.
 */
package com.zallador.pg.mediators.xslt;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import javax.xml.transform.Templates;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Implementation of a poolable object factory for Transformer.
 * To create Transformer instances using Templates.newTransformer
 */
public class TransformerPoolableObjectFactory extends BasePoolableObjectFactory {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
			TransformerPoolableObjectFactory.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
	private static ILogger logger = LOG_RES.logger();
	
	private Templates templates;

	public TransformerPoolableObjectFactory(Templates templates) {
		this.templates = templates;
	}

	@Override
	public Object makeObject() throws Exception {
		logger.traceString("Creating new Transformer instance to store in the object pool");
		return templates.newTransformer();
	}
}
