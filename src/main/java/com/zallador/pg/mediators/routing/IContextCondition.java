package com.zallador.pg.mediators.routing;

import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * Interface implemented by routing conditions
 */
public interface IContextCondition 
{
    
	/**
	 * Name of the condition's property if available.
	 * @return string name, or null
	 */
	public String getName();
	
	/** 
     * Property map used to store property values if required.
     * @return Map property map, or null
     */
    public Map<String, String> getProps();

    
    /**
     * Evaluate this condition against the given Message Context and return 
     * true to allow flow-of-control to continue down the mediation
     * sequence, or false to dis-continue the flow of control and return
     * to the parent sequence (or equivalent) if there be one.
     * @param synCtx MessageContext
     * @return true if the condition allows flow-of-control to continue down the mediation
     * sequence, or false to dis-continue the flow of control and return
     * to the parent sequence (or equivalent) 
     */
    public boolean evaluate(MessageContext synCtx);
    
}
