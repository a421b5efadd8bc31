package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;

/**
 * Deploy and redeploy take DeployedVsInfo while undeploy is keyed by name; each boolean overload
 * selects the complete variant.
 */
public interface IPGServiceDeployer {
	
	/**
	 * Bean name under which the deployer is registered.
	 */
	public static String BEAN_NAME = "pgservicedeployer";
	
	/**
	 * Creates and deploys PG objects in Synapse to implement a PG service.
	 * @param service
	 * @throws DeploymentException, if a deployment error occurs
	 */
	public void deploy(DeployedVsInfo service) throws DeploymentException;
	
	/**
	 * Creates and deploys PG objects in Synapse to implement a PG service.
	 * @param service
	 * @param bool - true for complete re-deploy
	 * @throws DeploymentException, if a deployment error occurs
	 */
	public void deploy(DeployedVsInfo service, boolean bool) throws DeploymentException;
	
	/**
	 * Redeploys a service.
	 * @param service - currently deployed service to be redeployed
	 * @return the deployed VS instance
	 * @throws DeploymentException if there was an error during redeploy
	 */
	public DeployedVsInfo redeploy(DeployedVsInfo service) throws DeploymentException;
	
	/**
	 * Removes all PG objects from Synapse for the specified service.
	 * @param name
	 * @return the deployed VS instance that is undeployed.
	 */
	public DeployedVsInfo undeploy(String name);
	
	/**
	 * Removes all PG objects from Synapse for the specified service.
	 * @param name
	 * @param bool - true for complete undeploy
	 * @return the deployed VS instance that is undeployed.
	 */
	public DeployedVsInfo undeploy(String name, boolean bool);
	
	/**
	 * Should be called while shutting down the PG
	 */
	public void shutdown();
}
