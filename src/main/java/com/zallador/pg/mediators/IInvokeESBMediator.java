package com.zallador.pg.mediators;

/**
 * 
 * IInvokeESBMediator configures a mediator that invokes an ESB service,
 * either by service name or through an alias.
 * 
 */
public interface IInvokeESBMediator {

	/**
	 * Tells whether the alias name or the service name identifies the target.
	 */
	boolean isAlias();

	void setAlias(boolean isAlias);

	String getServiceName();

	void setServiceName(String serviceName);

	String getAliasName();

	void setAliasName(String aliasName);

}
