package com.zallador.pg.mediators.errorprocessing;

import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;

import org.apache.synapse.MessageContext;

/**
 * An interface to be implemented by all different error processing delegators.
 */
public interface IErrorProcessingDelegator
{
    /**
     * A constant which represents the bean name to be taken from the beans
     * container (if any).
     */
    public static final String BEAN_NAME = "errorProcessingDelegator";

    /**
     * Gives means for a delegate to delegate a fault mediation to external
     * processing steps (other than the ones configured via fault handler-&gt;
     * mediator sequence).
     * 
     * @param inMessageContext
     *            the synapse fault message context
     * @param faultWrapperMediator the rule, containing the configured fault handling mediation sequence
     * @return true if the default configured fault handling mediation sequence should be executed, false otherwise 
     */
    public abstract boolean delegate(MessageContext inMessageContext, PGDynamicFaultMediatorBase faultWrapperMediator);
}
