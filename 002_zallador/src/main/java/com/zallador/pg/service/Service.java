package com.zallador.pg.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IPolicySequence;

import graphql.schema.GraphQLSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.Endpoint;

/**
 * service interface to list and route entity
 */
public interface Service extends IPolicyHolder {

	/**
	 * gets next key to access version.
	 *
	 * @return key
	 */
	public String getLatestVersionKey();

	/**
	 * sets next key to access version.
	 *
	 * @param nextKey Next key to access
	 */
	public void setLatestVersionKey(String nextKey);

	/**
	 * Sets first key to access version
	 *
	 * @param firstKey : The first key to access version
	 */
	public void setFirstVersionKey(String firstKey);

	/**
	 * Returns first key to access version
	 */
	public String getFirstVersionKey();

	/**
	 * returns the service type
	 *
	 * @return type
	 */
	public ServiceType getServiceType();

	/**
	 * returns description
	 *
	 * @return description
	 */
	public String getDescription();

	/**
	 * returns api platform internal generated api id
	 *
	 * @return api id
	 */
	public String getApiId();

	/**
	 * returns Axis service id.
	 *
	 * @return axis service id
	 */
	public default String getAxisServiceId() {
		// Defaults to "" rather than null. Implementations without an Axis service keep this
		// default.
		return "";
	}
	/**
	 * sets api platform internal generated api id
	 *
	 * @param apiId api id
	 */
	public void setApiId(String apiId);

	/**
	 * sets description
	 *
	 * @param description Description
	 */
	public void setDescription(String description);

	/**
	 * returns api name
	 *
	 * @return api name
	 */
	public String getApiName();

	/**
	 * returns api name for deployment
	 *
	 * @return api name
	 */
	public String getApiNameForDeployment();

	/**
	 * returns version of the api
	 *
	 * @return api version
	 */
	public String getApiVersion();

	/**
	 * sets api name
	 *
	 * @param apiName Name of the API
	 */
	public void setApiName(String apiName);

	/**
	 * system version of the API
	 */
	public int getSystemVersion();

	/**
	 * system version of the API
	 */
	public void setSystemVersion(int version);

	/**
	 * user version of the API
	 */
	public String getUserVersion();

	/**
	 * User version of the API
	 */
	public void setUserVersion(String version);

	/**
	 * service url
	 *
	 * @return url service url
	 */
	public String getUrl();

	/**
	 * whether the service is active
	 *
	 * @return true if active
	 */
	public boolean isActive();

	/**
	 * activates or deactivates service
	 *
	 * @param active activate or not
	 */
	public void setActive(boolean active);

	/**
	 * if endpoint reference is named endpoint
	 *
	 * @return new endpoint
	 */
	public Endpoint getTargetInLineEndpoint();

	/**
	 * sets named endpoint or in line endpoint as endpoint.
	 *
	 * @param targetInLineEndpoint Target and In line endpoint
	 */
	public void setTargetInLineEndpoint(Endpoint targetInLineEndpoint);

	/**
	 * returns extra parameters
	 *
	 * @return map
	 */
	public Map<String, Object> getParameters();

	/**
	 * returns specified parameters
	 *
	 * @param name name of parameter
	 * @return object
	 */
	public Object getParameter(String name);

	/**
	 * adds a parameter
	 *
	 * @param name  name of parameter
	 * @param value value of parameter
	 */
	public void addParameter(String name, Object value);

	/**
	 * Returns Transport list
	 */
	public ArrayList<String> getTransports();

	/**
	 * sets new list of transports
	 *
	 * @param transportList Add a transport list
	 */
	public void setExposedTransports(ArrayList<String> transportList);

	public boolean isAggregatePolicyPresent();

	public void setAggregatePolicyPresent(boolean aggregatePolicyPresent);

	public GatewayAPI getGatewayAPI();

	public IEndpointHandler getEndPointHandler();

	/**
	 * The default ignores baseURL and returns "", so a service that does not override this yields
	 * no endpoint text.
	 */
	public default String determineEndpoint(String baseURL) {
		return "";
	}

	public String[] getGatewayEndpoints() throws Exception;

	/**
	 * Kept as an int; its values are not defined by this interface.
	 */
	public int getTraceState();

	public void setTraceState(int traceState);

	/**
	 * This is com.zallador.pg.pgmen.PolicyScope, not the model PolicyScope used by
	 * APIPolicyIndex.
	 */
	public PolicyScope getDefaultPolicyScope();

	/**
	 * Scope and the in, out and fault sequences are resolved per invocation from the
	 * MessageContext, so they can differ between calls to the same service.
	 */
	public RuntimeScope getScopeForCurrentInvoke(MessageContext messageContext);

	public IPolicySequence getInsequenceForCurrentInvoke(MessageContext messageContext);

	public IPolicySequence getOutsequenceForCurrentInvoke(MessageContext messageContext);

	public IPolicySequence getFaultsequenceForCurrentInvoke(MessageContext messageContext);

	public List<String> getEnforcedScopes();

	/**
	 * The validation methods report failure by throwing; a normal return means the check passed.
	 */
	public void validateResource(MessageContext messageContext, ServiceFinderMatch serviceMatch, String restMethod) throws Exception;

	public void validateResourcePath(MessageContext messageContext, ServiceFinderMatch serviceMatch) throws Exception;

	public void checkOperationExists(MessageContext messageContext, Path soapOperationPath, String soapOperation) throws Exception;

	public boolean serviceDocumentAdded(MessageContext messageContext, ServiceFinderMatch serviceMatch, String resourcePath) throws Exception;

	/**
	 * The default is null, so callers must null-check the result for services that do not override
	 * it.
	 */
	public default AxisService getAxisService() {
		return null;
	}

	public void setEndpointPrefix(String prefix);

	public String getEndpointPrefix();

	/**
	 * Null unless overridden, like getAxisService.
	 */
	public default GraphQLSchema getGraphQLSchema() {
		return null;
	}

	/**
	 * The default setter discards its argument, so this keeps returning "" unless both are
	 * overridden.
	 */
	public default String getDeploymentType() {
		return "";
	}

	/**
	 * Both proxy flags default to false.
	 */
	public default boolean isMicrogatewayProxy() {
		return false;
	}

	public default boolean isAppmeshProxy() {
		return false;
	}

	public default void setDeploymentType(String deploymentType) {
	}
}
