package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * This abstract base class implements behavior that is common to processors doing evaluation of policy related work
 * for a single service invoke event.
 */
public abstract class ImmediateEvalProcessor extends DCProcessor {

	/**
	 * Shared with the subclasses, so their log message keys and bundle name resolve against this
	 * class's logging resources.
	 */
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
	        .getLoggingResources(ImmediateEvalProcessor.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

	/**
	 * Class loader passed along when building localized exceptions.
	 */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	protected   IPolicyInfo  policyInfo;
	protected   ServiceInvokeEvent sie = null;

	/**
	 * Constructor. Accepts the policy to evaluate and the service invoke event it is evaluated against; neither may be null.
	 */
	protected ImmediateEvalProcessor(final IPolicyInfo inPolicyInfo, final ServiceInvokeEvent inEvent) {
		// Both arguments are checked here, so every subclass can assume non-null policy info and
		// event.
		super();
		if (inPolicyInfo == null) {
			throw new IllegalArgumentException("Cannot work with null policy info");
		}
		policyInfo = inPolicyInfo;
		
		if (inEvent == null) {
			throw new IllegalArgumentException("Cannot work with null service invoke event");
		}
		sie = inEvent;
	}

	@Override
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	/** Processes the given service invoke event against the policy. */
	public abstract void processServiceInvokeEvent(ServiceInvokeEvent sie);

	/**
	 * Inspect the execution context. All errors have already been handled and logged. If validation returns false,
	 * then processing will stop. An exception must be thrown by this method to halt processing.
	 *
	 * @return true if processing should continue.
	 */
	public abstract boolean preEvalChecks();

	/**
	 * The event is processed only when preEvalChecks returns true; a false result ends the run
	 * silently.
	 */
	@Override
    protected void exec() throws Exception {
		if (preEvalChecks()) {
			// Uses the event given at construction, not one supplied by the caller.
			processServiceInvokeEvent(sie);
		}
	}
}
