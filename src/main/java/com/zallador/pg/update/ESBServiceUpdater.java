/*
 * Writes a new target service name into every invoke-ESB mediator tied to an alias, across a list
 * of services. For each service, MediatorsUtil gathers the matching mediators from its inline in-
 * and out-sequences, and each one receives serviceName in place. Both fields are set through their
 * setters before update runs.
 */
package com.zallador.pg.update;

import com.zallador.pg.config.DefaultService;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.IInvokeESBMediator;
import com.zallador.pg.update.endpoints.MediatorsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ESBServiceUpdater implements  IUpdater {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ESBServiceUpdater.class, PGLoggingResources.LoggingFacility.INTEGRATION);

	/**
	 * This value is passed to each matched mediator without a null check, so an unset name is
	 * written as null.
	 */
	String serviceName;
	/**
	 * MediatorsUtil uses this alias to select which invoke-ESB mediators are updated.
	 */
	String aliasName;
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	
	
	@Override
	public void update(List<DefaultService> serviceObjects) {
		Iterator<DefaultService> iterator = serviceObjects.iterator();
		
		while(iterator.hasNext()){
			DefaultService next = iterator.next();
			
			// In-sequence matches are collected before out-sequence matches, and each mediator is
			// updated once per time it appears.
			List<IInvokeESBMediator> allMediatorsToUpdate = new ArrayList<IInvokeESBMediator>();			
			allMediatorsToUpdate.addAll(MediatorsUtil.getInvokeESBMediator(next.getTargetInLineInSequence(), aliasName));
			allMediatorsToUpdate.addAll(MediatorsUtil.getInvokeESBMediator(next.getTargetInLineOutSequence(), aliasName));
			
			for(IInvokeESBMediator invokeESBMediator: allMediatorsToUpdate){
				updateMediator(invokeESBMediator);
			}
			
		}

	}
	
	private void updateMediator(IInvokeESBMediator invokeESBMediator) {
		invokeESBMediator.setServiceName(serviceName);
	}

}
