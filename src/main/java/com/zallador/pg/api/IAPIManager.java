/*
 * Contract for looking up gateway APIs by ID, listing all API IDs, finding scopes per HTTP method,
 * and reading gateway endpoints and the runtime service provider. Scopes can be requested either
 * by API ID or by an already loaded GatewayAPI.
 */
package com.zallador.pg.api;

import com.zallador.apigateway.api.model.APIResponseGatewayEndpoint;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IApiRuntimeManager;

import java.util.List;
import java.util.Map;

public interface IAPIManager {
    
    public static final String BEAN_NAME = "apiManager";

    public GatewayAPI getApi(String strApiID);
    
    public IApiRuntimeManager getRuntimeServiceProvider();

    public List<ScopeResourceIndex> getScopesForAPI(String strApiID, String httpMethod);

    public List<ScopeResourceIndex> getScopesForAPI(GatewayAPI gatewayAPI, String httpMethod);

    /**
     * The default body does nothing, so an implementation that does not override it leaves the
     * passed policy map unchanged.
     */
    public default void addGlobalPoliciesToAPI(Map<String, List<PolicyAction>> apiRequestResponsePolicies, String apiID, String httpMethod, String inboundOrOutbound, String stage, APIPolicyIndex indice) {

    }

    public String[] getGatewayEndPoints(GatewayAPI gatewayAPI) throws Exception;
    
    public List<APIResponseGatewayEndpoint> getGatewayEndPointList(GatewayAPI gatewayAPI) throws Exception;
    
    public List<String> getAllAPIIds();

}
