/*
 * Defers an XSLT transformation by wrapping an XSLTMediator. On each mediate call it runs the
 * wrapped mediator's performXSLT with the current trace flags and a final argument of true. It
 * always returns true, so mediation continues after it.
 */
package com.zallador.pg.mediators.lazyprocessing;

import com.zallador.pg.mediators.xslt.XSLTMediator;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator wrapper used to perform lazy processing to the xslt transformation.
 */
public class LazyXSLTMediator extends AbstractMediator
{
	private XSLTMediator parent;

	public LazyXSLTMediator(XSLTMediator med)
	{
		this.parent = med;
	}

	/* (non-Javadoc)
	 * @see org.apache.synapse.mediators.AbstractMediator#mediate(org.apache.synapse.MessageContext)
	 */
	@Override
	public boolean mediate(MessageContext synCtx)
	{
		boolean traceOn = isTraceOn(synCtx);
		boolean traceOrDebugOn = isTraceOrDebugOn(traceOn);
		parent.performXSLT(synCtx, traceOrDebugOn, traceOn, true);
		return true;
	}

}
