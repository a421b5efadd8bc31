package com.zallador.apigateway.api.model.appmesh;

import java.util.List;

/**
 * Keeps the service mesh configurations.
 */
public interface IAppMeshManager {

	List<AppMeshConfiguration> getAll();

	DeploymentAPIMap getDeploymentAPIMap();
}
