/*
 * Callback that receives a service's XML element together with its Service object; failures
 * surface as DeploymentException.
 */
package com.zallador.pg.config;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.service.Service;

import org.apache.axiom.om.OMElement;

public interface ICreationHandler {	
	public void handleCreate(OMElement serviceOM, Service service) throws DeploymentException;
}
