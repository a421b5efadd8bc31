package com.zallador.pg.mediators.routing;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

/**
 * A mediator that joins the results of its child mediators (conditions) by a logical operator.
 * The children are kept in {@link #mediators}; each subclass gives the operator in
 * {@link #mediate(MessageContext)}, whose result is the joined result.
 */
public abstract class LogicalMediator extends AbstractListMediator {

	@Override
	public abstract boolean mediate(MessageContext synCtx);
}
