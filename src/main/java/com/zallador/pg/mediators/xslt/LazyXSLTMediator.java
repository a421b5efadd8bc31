/*
 * Defers an XSLTMediator's transformation: when the lazy processor runs it, the parent's
 * transformation is applied with isRest true, and success is always reported.
 */
package com.zallador.pg.mediators.xslt;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class LazyXSLTMediator extends AbstractMediator  {
	private XSLTMediator parent;
    
    public LazyXSLTMediator(XSLTMediator med) {
		parent = med;
	}
    
    public boolean mediate(org.apache.synapse.MessageContext synCtx) {
    	boolean traceOn = isTraceOn(synCtx);
        boolean traceOrDebugOn = isTraceOrDebugOn(traceOn);
        parent.performXSLT(synCtx, traceOrDebugOn, traceOn, true);
        return true;
    }
}
