/*
 * Contract for turning a Synapse message context into the IdentityContext used when choosing and
 * running authentication strategies.
 */
package com.zallador.pg.security.identity;

import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

import org.apache.synapse.MessageContext;

public interface IIdentityContextCreator {

	public static final String BEAN_NAME="identityContextCreator";

	public IdentityContext create(MessageContext messageContext);

}
