/*
 * Finds the URL through which one API, given by its id, is reached inside an AppMesh deployment.
 * The deployment name is the key of the deployment-map entry whose value is the API id. The
 * service is then fetched using the first configuration's id, a service name and a namespace taken
 * from the API's Kubernetes identifiers, with fallbacks. An endpoint is chosen by type, preferring
 * ingress, then external, then internal.
 */
package com.zallador.pg.proxy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.api.model.appmesh.DeploymentAPIMap;
import com.zallador.apigateway.api.model.appmesh.IAppMeshClientCommon;
import com.zallador.apigateway.api.model.appmesh.IAppMeshManager;
import com.zallador.apigateway.appmesh.Endpoint;
import com.zallador.apigateway.appmesh.Service;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.List;
import java.util.Map;

/**
 * 
 * This is a helper class for various AppMesh-specific manipulations.
 * 
 * 
 *
 */
public class AppMeshProxyHelper {
	
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AppMeshProxyHelper.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/**
	 * Cached once found; while the manager lists no configuration it stays null and is looked up
	 * again on each call.
	 */
	private AppMeshConfiguration appMeshConfiguration = null;

	private String apiid;
	
	/**
	 * Both stay null until setServiceInfo fills them; the getters call it again only while their
	 * own field is still null.
	 */
	private String k8sServiceName = null;
	private String k8sNamespace = null;

	public AppMeshProxyHelper(String apiid) {
		this.apiid = apiid;
	}

	/**
	 * 
	 * Returns true if AppMesh endpoints exist, false otherwise.
	 * 
	 * @return true if AppMesh endpoints exist, false otherwise.
	 */
	public boolean hasAppmeshEndpoint() {
		AppMeshConfiguration appmeshConf = getAppMeshConfiguration();
		if (appmeshConf != null) {
			// A configuration alone is not enough: the API id must also appear as a value in the
			// deployment map.
			return getAppmeshDeploymentName() != null;
		}
		return false;
	}

	/**
	 * 
	 * Returns AppMesh/K8S endpoint.
	 * 
	 * @return AppMesh/K8S endpoint.
	 */
	public String getAppmeshEndpoint() {
		String k8sEndpoint = null;
		// Any exception, such as a missing bean or service, is logged as a warning and the method
		// returns null.
		try {
			AppMeshConfiguration appmeshConf = getAppMeshConfiguration();
			if (appmeshConf != null) {
				String appmeshDeploymentName = getAppmeshDeploymentName();
				LOG_RES.logger().traceString("getAppmeshEndpoint(): appmeshDeploymentName: " + appmeshDeploymentName);
				if (appmeshDeploymentName != null) {
					IAppMeshClientCommon appMeshClient = getAppMeshClient();
					// The service name is resolved before the namespace, whose fallback needs it
					// to build the suffix.
					Service appmeshService = appMeshClient
							.getService(appmeshConf.getId(), getServiceName(), getNamespace(appmeshDeploymentName));
					k8sEndpoint = calculateEndpoint(appmeshService);
				}
			}
		} catch (Exception e) {
			LOG_RES.logger().warnString("getAppmeshEndpoint(): unexpected exception: " + e);
		}
		LOG_RES.logger().traceString("getAppmeshEndpoint(): k8sEndpoint: " + k8sEndpoint);
		return k8sEndpoint;
	}

	private String calculateEndpoint(Service appmeshService) {
		// Prefer the ingress endpoint over other ones.
		String k8sEndpoint = getEndpointOfType(appmeshService, "ingress");
		if (k8sEndpoint != null) {
			return k8sEndpoint;
		}
		// Fallback to external endpoint.
		k8sEndpoint = getEndpointOfType(appmeshService, "external");
		if (k8sEndpoint != null) {
			return k8sEndpoint;
		}
		// Fallback to internal endpoint.
		return getEndpointOfType(appmeshService, "internal");
	}

	private String getEndpointOfType(Service appmeshService, String type) {
		// Endpoints are scanned in the service's order; the first one of the requested type with a
		// nonempty URL list decides the result.
		for (Endpoint endpoint : appmeshService.getEndpoints()) {
			if (type.equals(endpoint.getType())) {
				List<String> urls = endpoint.getUrl();
				if (!urls.isEmpty()) {
					// Only the first URL is considered.
					String url = urls.iterator().next();
					// For ingress endpoints, prepend the endpoint's protocol.
					if (type.equals("ingress")) {
						return endpoint.getProtocol() + "://" + url;
					}
					// For non-ingress endpoints, default protocol to "http".
					int off = url.indexOf(':');
					if (off >= 0) {
						return "http" + url.substring(off);
					}
					return "http://" + url;
				}
			}
		}
		return null;
	}

	private String getAppmeshDeploymentName() {
		// Find appmesh deployment name by GW API ID.
		DeploymentAPIMap apiMap = getAppMeshManager().getDeploymentAPIMap();
		if (apiMap != null) {
			Map<String, String> apis = apiMap.getApis();
			for (Map.Entry<String, String> e : apis.entrySet()) {
				// The first entry whose value equals the API id wins; with several such entries,
				// the map's iteration order picks the key.
				if (e.getValue().equals(apiid)) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	private String getServiceName() {
		if (k8sServiceName == null) {
			setServiceInfo();
		}
		return k8sServiceName;
	}

	private String getNamespace(String appmeshDeploymentName) {
		if (k8sNamespace == null) {
			setServiceInfo();
			if (k8sNamespace == null) {
				// As a fallback, the namespace can be extracted from the deployment name.
				String appmeshNameSuffix = "_" + getServiceName();
				if (appmeshDeploymentName.endsWith(appmeshNameSuffix)) {
					k8sNamespace = appmeshDeploymentName.substring(0,
							appmeshDeploymentName.length() - appmeshNameSuffix.length());
				} else {
					k8sNamespace = "default";
				}
			}
		}
		return k8sNamespace;
	}
	
	private void setServiceInfo() {
		// Reads the k8sServiceName and k8sNamespace identifiers of the API; if the API is unknown,
		// both fields keep their values.
		GatewayAPI api = getAPIManager().getApi(apiid);
		if (api != null) {
			Map<String, String> props = api.getK8sIdentifiers();
			if (props != null) {
				k8sServiceName = props.get("k8sServiceName");
				k8sNamespace = props.get("k8sNamespace");
			}
			// Without that identifier the API's name serves as the service name; the namespace has
			// no such fallback here.
			if (k8sServiceName == null) {
				k8sServiceName = api.getApiName();
			}
		}	
	}

	private AppMeshConfiguration getAppMeshConfiguration() {
		if (appMeshConfiguration == null) {
			List<AppMeshConfiguration> configurations = getAppMeshManager().getAll();
			if (configurations == null || configurations.isEmpty()) {
				return null;
			}
			// Only the first AppMesh configuration is used.
			appMeshConfiguration = configurations.get(0);
		}
		return appMeshConfiguration;
	}

	private IAppMeshManager getAppMeshManager() {
		return (IAppMeshManager) ConfigProvider.getInstance().getBeanProvider().getBean("appMeshManager");
	}

	private IAppMeshClientCommon getAppMeshClient() {
		return (IAppMeshClientCommon) ConfigProvider.getInstance().getBeanProvider().getBean("appMeshClient");

	}

	private IAPIManager getAPIManager() {
		return (IAPIManager) ConfigProvider.getInstance().getBeanProvider().getBean("apiManager");
	}
}
