/*
 * Builds Synapse send mediators from send elements. When the properties carry a routing
 * PolicyAction with service registry parameter groups, it builds a ServiceRegistrySendMediator;
 * otherwise it builds a plain SendMediator. getServiceRegistrySendMediator picks the groups from
 * the policy's template key and, for content or context routing, from the named rule.
 * createServiceRegistrySendMediator then turns each group into a ServiceRegistryMediatorConfig
 * holding its model, its path-value map and its resolved discovery URL. In both cases an endpoint
 * child of the element is parsed through the injected PGEndpointFactory and attached to the
 * mediator, so setPgEndpointFactory must be called before any element with an endpoint child is
 * processed.
 */
package com.zallador.pg.config;

import com.zallador.apigateway.api.model.alias.ServiceRegistryCommunication;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.alias.ServiceRegistryType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.endpoints.PGEndpointFactory;
import com.zallador.pg.mediators.ServiceRegistrySendMediator;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.xml.SendMediatorFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.builtin.SendMediator;

/**
 * Override the SendMediatorFactory to support Service Registry SendMediator creation based on policy configuration
 * 
 *
 */
public class PGSendMediatorFactory extends SendMediatorFactory {

    /**
     * Set only through setPgEndpointFactory and null until then. setEndpointInSendMediator uses it
     * whenever the element has an endpoint child.
     */
    private PGEndpointFactory pgEndpointFactory;
    public static final QName SEND_Q = new QName("http://ws.apache.org/ns/synapse", "send");
    public static final QName ENDPOINT_Q = new QName("http://ws.apache.org/ns/synapse", "endpoint");
    public static final QName LOADBALANACE_ENDPOINT_Q = new QName("http://ws.apache.org/ns/synapse", "loadbalance");

    @Override
    public Mediator createSpecificMediator(OMElement elem, Properties props) {
        SendMediator sm = null;

        // Any exception raised while reading policy parameters is rethrown as a SynapseException.
        // This includes a bad enum name, a non-numeric timeout or a failed cast.
        try {
            sm = getServiceRegistrySendMediator(props);
        } catch (Exception e) {
            throw new SynapseException(e);
        }

        // A null result means there was no PolicyAction, no parameters, an unhandled template key
        // or no matching registry groups. In each of those cases the plain SendMediator is used
        // instead.
        if (sm == null)
            sm = createSendMediator();

        // The endpoint is attached after the mediator has been chosen, so the registry-based
        // mediator and the plain one handle the element's endpoint in the same way.
        setEndpointInSendMediator(elem, sm);

        return sm;

    }

    /**
     * Set the endpoint in Send mediator specified in the given element.
     * @param elem
     * @param sm
     */
    private void setEndpointInSendMediator(OMElement elem, SendMediator sm) {
        // Only the first endpoint child is read. Without one, no endpoint is set here.
        OMElement epElement = elem.getFirstChildWithName(ENDPOINT_Q);
        if (epElement != null) {
            PGEndpointFactory epFact = getPgEndpointFactory();
            Endpoint endpoint = epFact.getEndpointFromElement(epElement, true);
            // A null from the factory is treated as a malformed endpoint element and aborts
            // creation of the whole mediator.
            if (endpoint == null) {
                throw new SynapseException("Invalid endpoint format");
            }
            sm.setEndpoint(endpoint);
        }
    }

    /**
     * Get the Service Registry send mediator based on current active policy
     * @param props
     * @return
     * @throws Exception
     */
    private SendMediator getServiceRegistrySendMediator(Map props) throws Exception {
        // Properties is a Map, so the policy action is looked up by the plain key "PolicyAction".
        // If that key is absent, no registry mediator is built.
        Object policyActionObject = props.get("PolicyAction");
        if (policyActionObject == null) {
            return null;
        }

        PolicyAction policyAction = (PolicyAction) policyActionObject;

        if (CollectionUtils.eitherNullOrEmpty(policyAction.getParameters())) {
            return null;
        }

        // The list starts empty so that any template key not handled below reaches the empty check
        // and returns null.
        List<PolicyActionParameter> svcRegistryPolicyActionParameterList = new ArrayList<>();

        // For routing policies straightThroughRouting/loadBalancerRouting/dynamicRouting,
        if ("straightThroughRouting".equals(policyAction.getTemplateKey())
            || "loadBalancerRouting".equals(policyAction.getTemplateKey())
            || "dynamicRouting".equals(policyAction.getTemplateKey())) {
            // For these three templates, the registry groups sit directly among the action's
            // top-level parameters.
            svcRegistryPolicyActionParameterList =
                ConvertorHelper.getAllPolicyParametersByID("serviceRegistryParams", policyAction.getParameters());
        }
        // For routing policies contentBasedRouting and contextBasedRouting
        else if ("contentBasedRouting".equals(policyAction.getTemplateKey())
            || "contextBasedRouting".equals(policyAction.getTemplateKey())) {
            String ruleName = (String) props.get("ruleName");
            
            // Without a rule name, the groups come from inside the routeTo parameter, whose lookup
            // result is used directly. A content or context policy therefore needs a routeTo
            // parameter on this path.
            if(ruleName == null) {
            	PolicyActionParameter routeToParameter =
                        ConvertorHelper.getPolicyParameterByID("routeTo", policyAction.getParameters());
	            svcRegistryPolicyActionParameterList =
	                    ConvertorHelper.getAllPolicyParametersByID("serviceRegistryParams",
	                            routeToParameter.getParameters());	           
            } else {
            	// when rule name is given
		        List<PolicyActionParameter> ruleParameterList =
		            ConvertorHelper.getAllPolicyParametersByID("contentRules", policyAction.getParameters());
		        // contentRules are looked up first, and contextRules are tried only when no
		        // contentRules exist. A policy that carries both therefore uses its contentRules.
		        if (ruleParameterList == null || ruleParameterList.isEmpty()) {
		            ruleParameterList =
		                ConvertorHelper.getAllPolicyParametersByID("contextRules", policyAction.getParameters());
		        }		        		        
		        
		        // For the given rule, get the ServiceReistry params associated with that rule
		        for (PolicyActionParameter ruleParamList : ruleParameterList) {
		            // Each rule's name value is compared with ruleName. The loop does not stop at
		            // a match, so when several rules share a name, the last one's groups win.
		            List<String> ruleNameList =
		                ConvertorHelper.getPolicyParameterValue("name", ruleParamList.getParameters());
		            String ruleNamePolAction = ConvertorHelper.getValue(ruleNameList);
		            if (ruleName.equals(ruleNamePolAction)) {
		                svcRegistryPolicyActionParameterList =
		                    ConvertorHelper.getAllPolicyParametersByID("serviceRegistryParams",
		                            ruleParamList.getParameters());
		            }
		        }
            }
	      // The rule name is removed from the caller's map after either branch. A later creation
	      // that reuses the same props map therefore falls back to the routeTo path.
	      props.remove("ruleName");
        }

        // An empty list, from an unhandled template or an unmatched rule, leads to the plain
        // SendMediator.
        if (svcRegistryPolicyActionParameterList.isEmpty()) {
            return null;
        }
        return createServiceRegistrySendMediator(svcRegistryPolicyActionParameterList);
    }

    /**
     * Create Service Registry SendMediator from policy params.
     * @param policyActionParameterList
     * @return
     * @throws Exception
     */
    protected SendMediator createServiceRegistrySendMediator(List<PolicyActionParameter> policyActionParameterList)
        throws Exception {
        // One config is built per parameter group, in input order, and all of them go into the
        // single mediator created at the end.
        List<ServiceRegistryMediatorConfig> serviceRegistryMediatorConfigList = new ArrayList<>();
        // This flag is set for the mediator as a whole, not per group. It turns on as soon as any
        // group's path parameter value contains "${".
        boolean resolveVariables = false;
        
        for (PolicyActionParameter policyActionParameter : policyActionParameterList) {
            // Create ServiceRegistryModel object using the routing policy provided parameters
            ServiceRegistryMediatorConfig serviceRegistryMediatorConfig = new ServiceRegistryMediatorConfig();
            ServiceRegistryModel serviceRegistryModel = new ServiceRegistryModel();
            
            // Each scalar field below takes only the first value of its parameter. A field stays
            // unset when its parameter is missing or has no values.
            PolicyActionParameter nameParameter =
                    ConvertorHelper.getPolicyParameterByID("serviceRegistryAliasName", policyActionParameter.getParameters());
            if (nameParameter != null && nameParameter.getValues() != null && !nameParameter.getValues().isEmpty())
                serviceRegistryModel.setName(nameParameter.getValues().get(0));

            PolicyActionParameter serviceRegistryTypeParameter =
                ConvertorHelper.getPolicyParameterByID("serviceRegistryType", policyActionParameter.getParameters());
            // ServiceRegistryType.valueOf needs the exact constant name. Any other string throws
            // IllegalArgumentException, which createSpecificMediator wraps.
            if (serviceRegistryTypeParameter != null && serviceRegistryTypeParameter.getValues() != null
                && !serviceRegistryTypeParameter.getValues().isEmpty())
                serviceRegistryModel.setServiceRegistryType(ServiceRegistryType.valueOf(serviceRegistryTypeParameter.getValues().get(0)));

            PolicyActionParameter endpointURI =
                ConvertorHelper.getPolicyParameterByID("endpointUri", policyActionParameter.getParameters());
            if (endpointURI != null && endpointURI.getValues() != null && !endpointURI.getValues().isEmpty())
                serviceRegistryModel.setEndpointURI(endpointURI.getValues().get(0));

            PolicyActionParameter userName =
                ConvertorHelper.getPolicyParameterByID("userName", policyActionParameter.getParameters());
            if (userName != null && userName.getValues() != null && !userName.getValues().isEmpty())
                serviceRegistryModel.setUsername(userName.getValues().get(0));

            PolicyActionParameter password =
                ConvertorHelper.getPolicyParameterByID("password", policyActionParameter.getParameters());
            if (password != null && password.getValues() != null && !password.getValues().isEmpty())
                serviceRegistryModel.setPassword(password.getValues().get(0));

            PolicyActionParameter keystoreAlias =
                ConvertorHelper.getPolicyParameterByID("keyStoreAlias", policyActionParameter.getParameters());
            if (keystoreAlias != null && keystoreAlias.getValues() != null && !keystoreAlias.getValues().isEmpty())
                serviceRegistryModel.setKeystoreAlias(keystoreAlias.getValues().get(0));

            PolicyActionParameter keyAlias =
                ConvertorHelper.getPolicyParameterByID("keyAlias", policyActionParameter.getParameters());
            if (keyAlias != null && keyAlias.getValues() != null && !keyAlias.getValues().isEmpty())
                serviceRegistryModel.setKeyAlias(keyAlias.getValues().get(0));

            PolicyActionParameter trustStoreAlias =
                ConvertorHelper.getPolicyParameterByID("truststoreAlias", policyActionParameter.getParameters());
            if (trustStoreAlias != null && trustStoreAlias.getValues() != null && !trustStoreAlias.getValues().isEmpty())
                serviceRegistryModel.setTrustStoreAlias(trustStoreAlias.getValues().get(0));

            PolicyActionParameter customHeaders =
                ConvertorHelper.getPolicyParameterByID("customHeaders", policyActionParameter.getParameters());
            // Each child parameter becomes one header, keyed by its template key and holding its
            // first value. A repeated key keeps the later value.
            if (customHeaders != null && CollectionUtils.neitherNullNorEmpty(customHeaders.getParameters())) {
                HashMap<String, String> customHeadersMap = new HashMap<>();
                for (PolicyActionParameter item : customHeaders.getParameters()) {
                    customHeadersMap.put(item.getTemplateKey(), item.getValues().get(0));
                }
                serviceRegistryModel.setCustomHeaders(customHeadersMap);
            }

            PolicyActionParameter discoveryInfo =
                ConvertorHelper.getPolicyParameterByID("discoveryInfo", policyActionParameter.getParameters());
            // Discovery info is built only when this parameter has children. A missing path or
            // method leaves that field null, and httpMethod must match a MethodType constant name
            // exactly.
            if (discoveryInfo != null && CollectionUtils.neitherNullNorEmpty(discoveryInfo.getParameters())) {
                ServiceRegistryCommunication serviceDiscoveryInfo = new ServiceRegistryCommunication();
                PolicyActionParameter discoveryPath =
                    ConvertorHelper.getPolicyParameterByID("discoveryPath", discoveryInfo.getParameters());
                if (discoveryPath != null && discoveryPath.getValues() != null && !discoveryPath.getValues().isEmpty())
                    serviceDiscoveryInfo.setPath(discoveryPath.getValues().get(0));

                PolicyActionParameter httpMethod =
                    ConvertorHelper.getPolicyParameterByID("httpMethod", discoveryInfo.getParameters());
                if (httpMethod != null && httpMethod.getValues() != null && !httpMethod.getValues().isEmpty())
                    serviceDiscoveryInfo.setHttpMethod(MethodType.valueOf(httpMethod.getValues().get(0)));
                serviceRegistryModel.setDiscoveryInfo(serviceDiscoveryInfo);
            }

            // Extract path params from discovery endpoint URI based on service registry policy
            List<PolicyActionParameter> pathParameterList =
                ConvertorHelper.getAllPolicyParametersByID("discoveryEndpointPathParameter",
                    policyActionParameter.getParameters());
            // Each path-parameter group adds one mapping, from ConvertorHelper.getValue of its
            // "parameter" values to that of its "parameterValue" values. A later group with the
            // same key overwrites an earlier one.
            for (PolicyActionParameter pathParam : pathParameterList) {
                if (pathParam.getParameters() != null && !pathParam.getParameters().isEmpty()) {
                    List<String> pathParamList =
                        ConvertorHelper.getPolicyParameterValue("parameter", pathParam.getParameters());
                    List<String> pathParamValueList =
                        ConvertorHelper.getPolicyParameterValue("parameterValue", pathParam.getParameters());
                    if (pathParamList != null && pathParamValueList != null && !pathParamList.isEmpty()
                        && !pathParamValueList.isEmpty()) {
                        String value = ConvertorHelper.getValue(pathParamValueList);
                        serviceRegistryMediatorConfig.getPathValueMap().put(ConvertorHelper.getValue(pathParamList), value);
                        if (value.contains("${")){
                        		resolveVariables = true;
                        }    
                    }
                }
            }

            StringBuilder absoluteEndpointBuilder = new StringBuilder();
            // Get absolute svc endpoint URI (discovery endpoint) appended with endpoint URI and discovery path.
            // Without discovery info it stays empty and the mediator discovers nothing for this registry.
            if (serviceRegistryModel.getEndpointURI() != null && serviceRegistryModel.getDiscoveryInfo() != null) {
                absoluteEndpointBuilder.append(serviceRegistryModel.getEndpointURI());
                if (absoluteEndpointBuilder.toString().endsWith("/")) {
                    absoluteEndpointBuilder.deleteCharAt(absoluteEndpointBuilder.length() - 1);
                }
                if (serviceRegistryModel.getDiscoveryInfo().getPath() != null
                    && serviceRegistryModel.getDiscoveryInfo().getPath().startsWith("/"))
                    absoluteEndpointBuilder.append(serviceRegistryModel.getDiscoveryInfo().getPath());
                else if (serviceRegistryModel.getDiscoveryInfo().getPath() != null) {
                    absoluteEndpointBuilder.append('/');
                    absoluteEndpointBuilder.append(serviceRegistryModel.getDiscoveryInfo().getPath());
                }
            }
            // Replacing variables in endpoint URI with service registry path params
            String absoluteEndpoint = absoluteEndpointBuilder.toString();
            // Every non-empty segment that is a key in the path map gets its value. For example,
            // {svc=orders} turns ".../catalog/svc" into ".../catalog/orders". Only matching
            // segments are changed; the rest of the URL is kept as is.
            String[] urlSplit = absoluteEndpointBuilder.toString().split("/", -1);
            // The -1 limit keeps trailing empty segments, so String.join rebuilds the original
            // slashes exactly. A value containing "${" is inserted as literal text; only the
            // resolveVariables flag records it.
            for (int i = 0; i < urlSplit.length; i++) {
                String splitStr = urlSplit[i];
                if (splitStr != null && !splitStr.isEmpty()) {
                    String value = serviceRegistryMediatorConfig.getPathValueMap().get(splitStr);
                    if (value != null && !value.isEmpty())
                        urlSplit[i] = value;
                }
            }
            // An empty builder splits to a single empty segment, so a group without discovery info
            // gets an empty absolute endpoint.
            absoluteEndpoint = String.join("/", urlSplit);
            serviceRegistryMediatorConfig.setAbsoluteSvcRegEndpoint(absoluteEndpoint);

            // This value is stored on the config as its native resource path rather than on the
            // model.
            PolicyActionParameter resourcePathParam =
                ConvertorHelper.getPolicyParameterByID("NativeSvcEndpointURI", policyActionParameter.getParameters());
            if (resourcePathParam != null && resourcePathParam.getValues() != null && !resourcePathParam.getValues().isEmpty())
                serviceRegistryMediatorConfig.setNativeSvcResourcePath(resourcePathParam.getValues().get(0));

            PolicyActionParameter connectionTimeoutParameter =
                ConvertorHelper.getPolicyParameterByID("connectTimeout", policyActionParameter.getParameters());
            // Both timeouts must be present with a numeric first value. Otherwise this call
            // throws, and createSpecificMediator wraps the exception in a SynapseException.
            serviceRegistryModel.setConnectionTimeout(Integer.parseInt(connectionTimeoutParameter.getValues().get(0)));

            PolicyActionParameter readTimeoutParameter =
                ConvertorHelper.getPolicyParameterByID("readTimeout", policyActionParameter.getParameters());
            serviceRegistryModel.setReadTimeout(Integer.parseInt(readTimeoutParameter.getValues().get(0)));

            // The model is attached once all its fields are filled, and the config is added in the
            // same order as its parameter group.
            serviceRegistryMediatorConfig.setServiceRegistryModel(serviceRegistryModel);
            serviceRegistryMediatorConfigList.add(serviceRegistryMediatorConfig);
        }
        ServiceRegistrySendMediator mediator = new ServiceRegistrySendMediator(serviceRegistryMediatorConfigList);
    
       // The flag is set after construction, so it covers every config in the list.
       mediator.setResolveVariables(resolveVariables);
        return mediator;
    }

    /**
     * This protected hook lets a subclass supply a different SendMediator for the non-registry
     * case.
     */
    protected SendMediator createSendMediator() {
        return new SendMediator();
    }

    @Override
    public QName getTagQName() {
        // Binds this factory to the send element in the Synapse namespace.
        return SEND_Q;
    }

    public PGEndpointFactory getPgEndpointFactory() {
        return pgEndpointFactory;
    }

    public void setPgEndpointFactory(PGEndpointFactory pgEndpointFactory) {
        this.pgEndpointFactory = pgEndpointFactory;
    }

}
