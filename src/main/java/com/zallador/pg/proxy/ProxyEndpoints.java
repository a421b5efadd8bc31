package com.zallador.pg.proxy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.microgateway.EndpointInfo;
import com.zallador.apigateway.api.model.microgateway.IMicroGatewayRegistrationManager;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayAssets;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayRegistrationInfo;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class calculates microgateway and appmesh endpoints.
 * 
 *
 */
public class ProxyEndpoints {
	
	

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ProxyEndpoints.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	/**
	 * Both lists act as caches; an empty list means "not computed", so an API with no endpoints is
	 * looked up again on every call.
	 */
	private List<EndpointInfo> microgatewayEndpointInfos = new ArrayList<>();
	private List<String> appmeshEndpoints = new ArrayList<>();

	private String apiid;

	private String apiVersion = "";
	private String basePath = "";
	
	//if true - do not append additional path to given endpoints
	private boolean basicEndpoints = false;

	public ProxyEndpoints(String apiid) {
		this.apiid = apiid;
	}

	public ProxyEndpoints(GatewayAPI api) {
		this(api.getId());
		apiVersion = api.getApiVersion();
		setBasePath(api);
	}

	private void setBasePath(GatewayAPI api) {
		if(api.getApiDefinition() instanceof RestAPI) {
			basePath = ((RestAPI)api.getApiDefinition()).getBasePath();
			if (basePath == null) {
				basePath = "";
			}
			// Slashes are trimmed because prepareEndpoint adds its own "/" separator when joining.
			basePath = RuntimeHttpUtils.removeLeadingAndTrailingSlash(basePath);
		}
	}

	public void setBasicEndpoints(boolean basicEndpoints) {
		this.basicEndpoints = basicEndpoints;
	}
	
	/**
	 * This method provides access to the MicroGatewayRegistrationManager through
	 * the bean provider.
	 *
	 * @return the MicroGatewayRegistrationManager bean
	 */
	private IMicroGatewayRegistrationManager getMicroGatewayRegistrationManager() {
		return (IMicroGatewayRegistrationManager) ConfigProvider.getInstance().getBeanProvider()
				.getBean("microGatewayRegistrationManager");
	}

	/**
	 * Returns the microgateway endpoints that host this API, one per
	 * endpoint information.
	 *
	 * @return microgateway endpoints
	 * @throws EffectivePolicyException
	 */
	public List<String> getMicrogatewayEndpoints() throws EffectivePolicyException {
		List<String> endpoints = new ArrayList<String>();
		for (EndpointInfo endpointInfo : getMicrogatewayEndpointInfos()) {
			endpoints.add(endpointInfo.getEndpoint());
		}
		return endpoints;
	}

	/**
	 *
	 * Returns the endpoint informations of all microgateway registrations that
	 * host this API. The result is cached until {@link #reset()} is called.
	 *
	 * @return microgateway endpoints informations
	 * @throws EffectivePolicyException
	 */
	public List<EndpointInfo> getMicrogatewayEndpointInfos() throws EffectivePolicyException {
		try {
			IMicroGatewayRegistrationManager mgr = getMicroGatewayRegistrationManager();
			// Without a manager, the cached list is returned as it is, which is empty unless it
			// was filled earlier.
			if (mgr != null && microgatewayEndpointInfos.isEmpty()) {
				List<MicroGatewayRegistrationInfo> mgInfos = mgr.getAllMicroGatewayRegistrationInfoObjects();
				List<EndpointInfo> endpointInfos = new ArrayList<>();
				// Get all the endpoints that have this API deployed
				for (MicroGatewayRegistrationInfo mgInfo : mgInfos) {
					// First need to make sure that we get assets if we only have the hashcode of
					// the assets
					setAssets(mgr, mgInfo);
					// Return the endpoints from this registration that have the API
					List<String> endpoints = mgInfo.getMicroGatewayEndpoints(apiid); 
					// Deduplicate endpoints and append version and resource path
					endpoints = prepareEndpoints(endpoints);
					// Build the result
					for(String endpoint : endpoints) {
						EndpointInfo epInfo = new EndpointInfo(endpoint, mgInfo.getId());
						endpointInfos.add(epInfo);
					}
				}
				microgatewayEndpointInfos.addAll(endpointInfos);
			}

			LOG_RES.logger().traceString("getMicrogatewayEndpointInfos(): " + microgatewayEndpointInfos);
			// The internal list itself is returned, so callers share it and reset() empties it for
			// them too.
			return microgatewayEndpointInfos;
		} catch (Exception ex) {
			// Any failure, including one from the registration manager, reaches callers as
			// EffectivePolicyException.
			throw new EffectivePolicyException(ex);
		}
	}

	private String getApiVersion() {
		return apiVersion;
	}

	private String getBasePath() {
		return basePath;
	}

	private void setAssets(IMicroGatewayRegistrationManager mgr, MicroGatewayRegistrationInfo mgInfo)
			throws Exception {
		// First need to make sure that we get assets if we only have the hashcode of
		// the assets
		if (mgInfo.getAssets() == null && mgInfo.getMicroGatewayAssetsHashVal() != null) {
			// We have the hash value for the assets but no actual assets. So
			// we need to get them from the registration manager.
			MicroGatewayAssets assets = mgr.getMicroGatewayAssets(mgInfo.getMicroGatewayAssetsHashVal());
			mgInfo.setAssets(assets);
		}
	}

	public boolean isMicrogatewayEndpoints() throws EffectivePolicyException {
		return !getMicrogatewayEndpoints().isEmpty();
	}

	public boolean hasAppmeshEndpoints() {
		// Unlike getAppmeshEndpoints, this check does not fill the cache; a new helper does the
		// lookup on each call.
		if (appmeshEndpoints.isEmpty()) {
			AppMeshProxyHelper helper = new AppMeshProxyHelper(apiid);
			return helper.hasAppmeshEndpoint();
		}
		return true;
	}

	public List<String> getAppmeshEndpoints() throws EffectivePolicyException {
		try {
			if (appmeshEndpoints.isEmpty()) {
				AppMeshProxyHelper helper = new AppMeshProxyHelper(apiid);
				String appmeshEndpoint = helper.getAppmeshEndpoint();

				if (appmeshEndpoint != null) {
					// AppMesh endpoints get the base path but no version; microgateway endpoints
					// get the version but no base path.
					appmeshEndpoints.add(prepareEndpoint(appmeshEndpoint, true, false));
				}
			}
			return appmeshEndpoints;
		} catch (Exception ex) {
			throw new EffectivePolicyException(ex);
		}
	}

	public boolean isAppmeshEndpoints() throws EffectivePolicyException {
		return !getAppmeshEndpoints().isEmpty();
	}

	public void reset() {
		// Clears both caches so the next getter call recomputes endpoints from the registrations
		// and AppMesh.
		microgatewayEndpointInfos.clear();
		appmeshEndpoints.clear();
	}

	private List<String> prepareEndpoints(List<String> endpoints) {		
		List<String> preparedEndpoints = new ArrayList<>();	
		// The HashSet drops duplicates but also loses the original order, so the order of the
		// result is not stable.
		HashSet<String> uniqueEndpoints = new HashSet<> (endpoints);
		uniqueEndpoints.forEach((endpoint) -> {
			preparedEndpoints.add(prepareEndpoint(endpoint));
		});
		return preparedEndpoints;
	}

	private String prepareEndpoint(String endpoint, boolean considerBasePath, boolean considerVersion) {	
		if (considerBasePath && ! getBasePath().isEmpty()) {
			endpoint = endpoint + "/" + getBasePath();
		}				
		if (considerVersion && ! getApiVersion().isEmpty()) {
			endpoint = endpoint + "/" + getApiVersion();
		}			
		if(basicEndpoints) {
			return endpoint;
		} else {
			//append path to endpoints
			return endpoint + "/${sys:resource_path}";
		}		
	}
	
	private String prepareEndpoint(String endpoint) {
		return prepareEndpoint(endpoint, false, true);
	}

}
