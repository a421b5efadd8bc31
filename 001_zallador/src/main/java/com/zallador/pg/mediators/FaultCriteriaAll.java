package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * All criteria must hold, so an empty criteria list matches every message.
 */
public class FaultCriteriaAll {
	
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
	
	/**
	 * Returns the internal list itself, so callers add mediators through it.
	 */
	public List<Mediator> getMediators() {
		return mediators;
    }

	public void setCustomErrorVariablesProcessor(CustomErrorVariablesProcessor createCustomErrorProcessor) {
		customErrorVariablesProcessor = createCustomErrorProcessor;
    }

	/**
	 * Stops at the first criterion that fails.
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
		// The processor is optional and skipped when unset.
		if (customErrorVariablesProcessor != null)
			customErrorVariablesProcessor.process(msgCtx, log);
    }

	/**
	 * Runs mediators in list order and ignores their return values.
	 */
	public void executeMediators(MessageContext msgCtx) {
		for (Mediator med : mediators) {
			med.mediate(msgCtx);
		}
    }
}
