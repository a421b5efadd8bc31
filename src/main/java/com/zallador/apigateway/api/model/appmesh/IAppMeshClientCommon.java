package com.zallador.apigateway.api.model.appmesh;

import com.zallador.apigateway.appmesh.Service;

/**
 * Talks to a service mesh.
 */
public interface IAppMeshClientCommon {

	/**
	 * The service of the name in the namespace, as the mesh of the configuration knows it.
	 */
	Service getService(String configurationId, String serviceName, String namespace) throws Exception;
}
