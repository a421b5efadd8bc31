/*
 * Groups fault conditions that must all hold with the actions to run when they do, and can be
 * driven in two ways. Called with a logger, it checks each FaultCriteria in turn, then runs the
 * optional custom error variables processor and then the mediators list. Run as a list mediator,
 * it asks the transformation mediator for its criteria and runs the child list at most once per
 * message, using message context properties to mark that this has happened.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.PGLoggingResources;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

public class FaultCriteriaAll extends AbstractListMediator {
	
	/**
	 * These conditions are ANDed, and order matters because checking stops at the first one that
	 * fails.
	 */
	ArrayList<FaultCriteria> faultCriterias;
	
	ArrayList<Mediator> mediators;
	
	CustomErrorVariablesProcessor customErrorVariablesProcessor;
	
	public FaultCriteriaAll() {
		faultCriterias = new ArrayList<FaultCriteria>();
		mediators = new ArrayList<Mediator>();	
    }
	
	public void addCriteria(FaultCriteria faultCriteria) {
		faultCriterias.add(faultCriteria);
	}
	
	public List<Mediator> getMediators() {
		return mediators;
    }

	public void setCustomErrorVariablesProcessor(CustomErrorVariablesProcessor processor) {
		customErrorVariablesProcessor = processor;
    }

	/**
	 * Returns at the first unmet criterion, so later ones are not evaluated; an empty list counts
	 * as satisfied.
	 */
	public boolean isCriteriaSatisfied(MessageContext msgCtx, WmJournalLogger log) {
		for (FaultCriteria faultCriteria: faultCriterias) {
			if (!faultCriteria.isCriteriaSatisified(msgCtx, log)) {
				return false;
			}
		}
	    return true;
    }

	public void executeCustomErrorVariablesProcessor(MessageContext msgCtx, WmJournalLogger log) {
		// A null processor only skips setting custom error variables; executeMediators still runs
		// afterwards.
		if (customErrorVariablesProcessor != null)
			customErrorVariablesProcessor.process(msgCtx, log);
    }

	/**
	 * Each mediator's boolean result is ignored, so one returning false does not stop the rest.
	 */
	public void executeMediators(MessageContext msgCtx) {
		for (Mediator med : mediators) {
			med.mediate(msgCtx);
		}
    }

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(FaultCriteriaAll.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);
    private static final WmJournalLogger log = LOG_RES.logger();

    /**
     * As a list mediator (conditional error processing), the criteria are those of this
     * transformation mediator, and the children are run from getList().
     */
    BaseTransformationMediator transformationMediator;

    public BaseTransformationMediator getTransformationMediator() {
        return transformationMediator;
    }

    /**
     * Each call also appends the mediator to the child list that super.mediate runs when the
     * criteria hold.
     */
    public void setTransformationMediator(BaseTransformationMediator transformationMediator) {
        this.transformationMediator = transformationMediator;
        getList().add(transformationMediator);
    }

    public boolean isCriteriaSatisfied(MessageContext synCtx) {
        return transformationMediator.isCriteriaSatisfied(synCtx);
    }

    public boolean mediate(MessageContext synCtx) {

        try(final GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer("conditionalErrorProcessing")) {
            log.debugString("CEP condition Evaluation started");
            synCtx.setProperty("pg.error.execution", "true");
            // This property is set only after the children finish, so later instances on the same
            // message skip evaluation, and a child that throws leaves it unset.
            if (synCtx.getProperty("pg.errorCriterai.executed") == null) {
                if (isCriteriaSatisfied(synCtx)) {
                    super.mediate(synCtx);
                    if (log.isDebugEnabled()) {
                        log.debug("0070.0156", new Object[]{((GatewayMessageContext) synCtx).getServiceNameWithVersion()});
                    }
                    synCtx.setProperty("pg.errorCriterai.executed", "true");
                }
            }
            log.debugString("CEP condition Evaluation  finished");
            tracer.output("Result", () -> "SUCCESS");
            return true;
        }
    }
}
