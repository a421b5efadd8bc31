package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.exceptions.PolicyViolationException;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * NamedAbstractMediator class is used internally for creation of Named Mediators
 */
public abstract class NamedAbstractMediator extends AbstractMediator 
									implements INamedMediator{
	 
	/**
	 * Used as the policy name on the PolicyViolationException objects built below.
	 */
	String name;
	public static final String DEFAULT_POLICY_NAME = "Unknown-Policy";
	/**
	 * protected constructor
	 */
	protected NamedAbstractMediator(){
		
	}
	
	/**
	 * Constructor with policy name
	 * @param name
	 */
	protected NamedAbstractMediator(String name){
		setName(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setName(String name) {
		this.name = name;
		
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return this.name;
	}
	
	
	/**
	 * Get the special excpetion for this case.
	 * @param ctx
	 * @param claz
	 * @param msg
	 * @param args
	 * @return
	 */
	public PolicyViolationException getPolicyViolationException(MessageContext ctx, 
			Class claz,String msg,Object... args){
		// The policy name and the service name are attached before the exception is returned for
		// the caller to throw.
		PolicyViolationException pve =new PolicyViolationException(claz, msg, args);
		setPolicyName(pve);
		setVSName(pve, ctx);
		return pve;
	}

	/**
	 * Get the special excpetion for this case.
	 * @param synCtx 
	 * @param claz
	 * @param msg
	 * @param t throwable which is root cause for policy violation
	 * @param args
	 * @return
	 */
	public PolicyViolationException getPolicyViolationException(
			MessageContext synCtx, Class claz, String msg, Throwable t,
			Object... args) {
		PolicyViolationException pve =new PolicyViolationException(claz, t, msg, args);
		setPolicyName(pve);
		setVSName(pve, synCtx);
		return pve;
	}
	
	/**
	 * Set the policy name.
	 * @param pve
	 */
	protected void setPolicyName(PolicyViolationException pve){
		String policyName = getName();
		// A null or empty name falls back to "Unknown-Policy".
		if(StringUtils.isEmpty(policyName))
			policyName = DEFAULT_POLICY_NAME;
		pve.setPolicyName(policyName);
	}
	
	/**
	 * sets the virtual service name to exception
	 * @param pve
	 * @param synCtx
	 */
	protected void setVSName(PolicyViolationException pve,MessageContext synCtx){	
		pve.setVsName(ConsumerUtil.getServiceName(synCtx));
	}
}
