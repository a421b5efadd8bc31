/*
 * Carrier for one update run: the updaters to apply, the services to apply them to, and collected
 * policy enforcers. The lists start empty and grow through the add methods. The getters return the
 * live lists, so changes made by a caller show through. PGUpdateManager reads only the updaters
 * and the services.
 */
package com.zallador.pg.update;

import com.zallador.pg.config.DefaultService;
import com.zallador.pg.pgmen.policy.IPolicyEnforcer;

import java.util.ArrayList;
import java.util.List;

public class UpdateEvent {
	private List<IUpdater> updaters =  new ArrayList<IUpdater>();
	private List<DefaultService> serviceSpecimens = new ArrayList<DefaultService>();
	private List<IPolicyEnforcer> policySpecimen = new ArrayList<IPolicyEnforcer>();

	public List<IUpdater> getUpdaters() {
		return updaters;
	}

	/**
	 * This replaces the list itself, so a later addUpdaters appends to the list passed in, which
	 * must accept additions.
	 */
	public void setUpdaters(List<IUpdater> updaters) {
		this.updaters = updaters;
	}

	public List<DefaultService> getServiceSpecimen() {
		return serviceSpecimens;
	}

	public List<IPolicyEnforcer> getPolicySpecimen() {
		return policySpecimen;
	}

	public void addService(DefaultService pgService) {
		serviceSpecimens.add(pgService);
	}

	public void addPolicy(IPolicyEnforcer policyEnforcer) {
		policySpecimen.add(policyEnforcer);
	}

	public void addUpdaters(IUpdater update) {
		updaters.add(update);
	}


	

}
