package com.zallador.pg.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.mediators.servicetype.ServiceTypeAwareSequenceMediator;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.service.type.ServiceType;

import java.util.ArrayList;
import java.util.Map;

import graphql.schema.GraphQLSchema;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Contract for a deployed service. The in-line sequence setters accept only
 * ServiceTypeAwareSequenceMediator, while the getters return the wider SequenceMediator type.
 */
public interface Service {

    public String getName();

    public ServiceType getServiceType();

    public String getDescription();

    public void setDescription(String description);

    public String getDisplayName();

    public String getServiceKey();

    public String getDisplayVersion();

    public void setDisplayName(String displayName);

    public String getSystemVersion();

    public void setSystemVersion(String systemVersion);

    public String getUserVersion();

    public void setUserVersion(String userVersion);

    public String getUrl();

    public void setUrl(String url);

    public SequenceMediator getTargetInLineInSequence();

    public void setTargetInLineInSequence(ServiceTypeAwareSequenceMediator sequence);

    public SequenceMediator getTargetInLineOutSequence();

    public void setTargetInLineOutSequence(ServiceTypeAwareSequenceMediator sequence);

    public SequenceMediator getTargetInLineFaultSequence();

    public void setTargetInLineFaultSequence(ServiceTypeAwareSequenceMediator sequence);

    public Endpoint getTargetInLineEndpoint();

    public void setTargetInLineEndpoint(Endpoint endpoint);

    public Map<String, Object> getParameters();

    public Object getParameter(String name);

    public void addParameter(String name, Object value);

    public ArrayList<String> getTransports();

    /**
     * Paired with getTransports despite the different name.
     */
    public void setExposedTransports(ArrayList<String> transports);

    public OMElement getVSDElement();

    public void setVSDElement(OMElement vsdElement);

    public boolean isAggregatePolicyPresent();

    public void setAggregatePolicyPresent(boolean aggregatePolicyPresent);

    public PolicyScope getDefaultPolicyScope();

    public OMElement getResources();

    public void setResources(OMElement resources);

    /**
     * XSLT entries are added one at a time by name, but can only be removed all together through
     * clearXsltEntries.
     */
    public void addXsltEntry(String name, OMElement xslt);

    public void clearXsltEntries();

    /*
     * Members below are the ones lineage-B callers use, taken over from the later copy of this
     * interface. The later copy kept the API id, name and version as separate fields; here they
     * are read from the members this service already has.
     */

    /**
     * returns api platform internal generated api id: the name the service is registered under,
     * the same value the service name lookups of the message contexts give.
     *
     * @return api id
     */
    public default String getApiId() {
        return getName();
    }

    /**
     * returns api name: the display name, which starts as the service name.
     *
     * @return api name
     */
    public default String getApiName() {
        return getDisplayName();
    }

    /**
     * returns version of the api: the user version, else the system version.
     *
     * @return api version
     */
    public default String getApiVersion() {
        return getDisplayVersion();
    }

    /**
     * The API model this service was deployed from, kept as the parameter "gatewayAPI"; null for a
     * service deployed without one.
     */
    public default GatewayAPI getGatewayAPI() {
        Object api = getParameter("gatewayAPI");
        return api instanceof GatewayAPI ? (GatewayAPI) api : null;
    }

    /**
     * The default ignores baseURL and returns "", so a service that does not override this yields
     * no endpoint text.
     */
    public default String determineEndpoint(String baseURL) {
        return "";
    }

    /**
     * The default is null, so callers must null-check the result for services that do not override
     * it.
     */
    public default AxisService getAxisService() {
        return null;
    }

    /**
     * Null unless overridden, like getAxisService.
     */
    public default GraphQLSchema getGraphQLSchema() {
        return null;
    }

    /**
     * The handler that sends the messages of this service's delegating endpoints, kept as the
     * parameter "endPointHandler"; null for a service deployed without one.
     */
    public default IEndpointHandler getEndPointHandler() {
        Object handler = getParameter("endPointHandler");
        return handler instanceof IEndpointHandler ? (IEndpointHandler) handler : null;
    }

}
