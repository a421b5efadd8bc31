package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.service.Service;

/**
 * Deploy reports a boolean result; undeploy throws nothing and removeSequences decides whether
 * sequences are removed.
 */
public interface IDeploymentHandler {
	
	/**
	 * creates the deployment of the given service
	 * 
	 * @param service
	 * @throws DeploymentException in case of deployment failures
	 */
	public boolean handleDeploy(Service service) throws DeploymentException;
	
	/**
	 * removes the deployment of the given service
	 * 
	 * @param service
	 */
	public void handleUndeploy(Service service, boolean removeSequences);
	
}
