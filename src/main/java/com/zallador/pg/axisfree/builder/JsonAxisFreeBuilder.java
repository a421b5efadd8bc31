package com.zallador.pg.axisfree.builder;

import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.MessageContext;

/**
 * Equivalent builder for application/json - this is Axis-free
 */
public class JsonAxisFreeBuilder implements AxisFreeBuilder {
	/**
	 * Builds no document; always returns null.
	 */
	@Override
	public OMElement processDocument(final InputStream inputStream, final String contentType,
			final MessageContext messageContext) {
		// The stream is never read, so callers always get a null payload element here.
		return null;
	}
}
