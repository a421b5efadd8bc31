/*
 * Base for processors that handle one service invoke event against one policy. exec runs
 * preEvalChecks first and passes the stored event to processServiceInvokeEvent only when that
 * check returns true.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

public abstract class ImmediateEvalProcessor extends DCProcessor {
	protected static final PGLoggingResources		LOG_RES = new PGLoggingResources(ImmediateEvalProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	protected final String	BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	protected IPolicyInfo   policyInfo;
	protected ServiceInvokeEvent sie = null;
	
	
	/**
	 * The policy is checked first and the event second. A null value for either throws
	 * IllegalArgumentException, so subclasses can rely on both fields being set.
	 */
	protected ImmediateEvalProcessor(IPolicyInfo inPolicyInfo,
			ServiceInvokeEvent inEvent)
			throws IllegalArgumentException {
		if (inPolicyInfo == null) {
			throw new IllegalArgumentException("Cannot work with null policy info");
		}
		policyInfo = inPolicyInfo;
		if (inEvent == null) {
			throw new IllegalArgumentException("Cannot work with null service invoke event");
		}
		sie = inEvent;
	}

	public abstract void processServiceInvokeEvent(ServiceInvokeEvent sie);

	@Override
	protected void exec() throws Exception {
		if( preEvalChecks() ){
			processServiceInvokeEvent(sie);
		}
	}
	
	/**
	 * Contains pre-used tests / validation for performing this work.
	 * @return whether the service invoke event should be processed
	 */
	public abstract boolean preEvalChecks();
}
