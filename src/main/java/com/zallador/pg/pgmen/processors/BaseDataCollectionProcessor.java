/*
 * Turns one ServiceInvokeEvent into asynchronous log jobs, one for each configured log
 * destination. The constructor looks up the log-invocation policy action ids cached for the
 * event's scope. It merges their parameters into one settings map per destination type, builds a
 * LogPolicyInfo for each destination that has a config class, and drops payloads that no
 * destination will keep. When run through DCProcessor.run, which records failures instead of
 * throwing them, exec adds the event to the accumulator and runs the bad-invocation processor on
 * faults. It then takes and clears the event's payload and header data, masks the payloads and
 * publishes a LogInvocationProcessor for each policy. The policy list is built once in the
 * constructor and released at the end of exec, so each instance is run only once.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IContentHandlingManager;
import com.zallador.pg.content.masking.IPayloadMaskingHandler;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PayloadMasker;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.LogPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.ESConfig;
import com.zallador.pg.pgmen.policy.config.GatewayConfig;
import com.zallador.pg.pgmen.policy.config.LogFrequencyType;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The basic {@link DCProcessor} which collects the event metrics collected for a single service
 * invocation. <br>
 * <br>
 * This DCProcessor does the Payload masking work. It then passes the data on to the
 * Log Invocation processors.
 *
 */
public class BaseDataCollectionProcessor extends DCProcessor {

    /**
     * The event being processed. Its payload, header, query and custom-field data are cleared
     * first by init, for payloads no destination keeps, and then fully by exec.
     */
    protected ServiceInvokeEvent _sie = null;
    /**
     * Hides the superclass field of the same name, so code in this class logs under this class;
     * getBundleName is overridden below so that exception lookups use this bundle too.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(BaseDataCollectionProcessor.class,
                                 ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    /**
     * Passed to the exception provider when an unsupported policy info type is met in
     * processPolicyEvent.
     */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public final static String ALWAYS = "ALWAYS";

    /**
     * Holds one LogPolicyInfo for each destination type that getDestinationConfigInstance maps to
     * a config. It is filled by init during construction and read by storePayload and exec, and
     * exec nulls it when done.
     */
    private ArrayList<IPolicyInfo> unifiedLogPolicies = new ArrayList<IPolicyInfo>();

    /**
     * Constructor with the ServiceInvokeEvent as argument.
     *
     * @param sieEvent
     */
    public BaseDataCollectionProcessor(ServiceInvokeEvent sieEvent)
    {
        // The event must be set before init, because init reads its scope, API id and fault flags.
        _sie = sieEvent;
        // Runs on the constructing thread, so the policy lookup and payload pruning happen before
        // the processor is ever scheduled.
        init();
    }

    @Override
    protected String getBundleName() {
        // Overridden because a static field is resolved where it is referenced; without this, the
        // superclass method would return the DCProcessor bundle name.
        return LOG_RES.bundleName();
    }

    /**
     * Works in a fixed order: it records the event, handles faults, detaches the data from the
     * event, normalises the headers, masks the payloads and fans out to the log policies. An
     * exception from masking or from an unsupported policy stops the loop, so later policies are
     * not published.
     */
    @Override
    protected void exec() throws Exception {
        /* Put the pg data into the Accumulator for use-later-on */
        AccumulatorManager.inst().add(_sie);

        /* a. Look for super low level error - server exceptions and what not */
        checkForErrors();

        // Local copies are taken before the event's fields are cleared below; from here on only
        // these locals carry the data.
        String requestPayload = _sie.getRequestPayload();
        String responsePayload = _sie.getResponsePayload();
        Map<String, String> requestHeadersMap = _sie.getRequestHeaders();
        Map<String, String> responseHeadersMap = _sie.getResponseHeaders();
        Map<String, String> queryParametersMap = _sie.getQueryParameters();
        Map<String, String> customFieldsMap = _sie.getCustomFields();
        String nativeRequestPayload = _sie.getNativeRequestPayload();
        String nativeResponsePayload = _sie.getNativeResponsePayload();
        Map<String,String> nativeRequestHeadersMap = _sie.getNativeRequestHeaders();
        Map<String,String> nativeResponseHeadersMap = _sie.getNativeResponseHeaders();
        _sie.reconcileRequestOut();
        // The local copies are handed to the policy handlers; clear them on the event itself.
        _sie.setRequestPayload(null);
        _sie.setResponsePayload(null);
        _sie.setRequestHeaders(null);
        _sie.setResponseHeaders(null);
        _sie.setQueryParameters(null);
        _sie.setCustomFields(null);
        _sie.setNativeRequestPayload(null);
        _sie.setNativeResponsePayload(null);
        _sie.setNativeRequestHeaders(null);
        _sie.setNativeResponseHeaders(null);
        // Without external calls there is no native request/response data
        if(CollectionUtils.eitherNullOrEmpty(_sie.getExternalCalls())){
            // Empty values rather than nulls are passed on. An empty string with a content type
            // still passes maskPayload's null check and goes through the masking handler.
            nativeRequestPayload = "";
            nativeResponsePayload = "";
            nativeRequestHeadersMap = new HashMap<String, String>();
            nativeResponseHeadersMap = new HashMap<String, String>();
        }
        // The maps are typed String to String, but values of other types can still be present at
        // runtime; these calls leave only String values in the maps the log processors receive.
        removeChildMaps(requestHeadersMap);
        removeChildMaps(responseHeadersMap);
        removeChildMaps(nativeRequestHeadersMap);
        removeChildMaps(nativeResponseHeadersMap);

        // With no policies, nothing is masked or published, and the data taken above is simply
        // dropped.
        if (!unifiedLogPolicies.isEmpty()) {
            requestPayload = maskPayload(requestPayload, _sie.getRequestContentType(), _sie.getRequestPayloadMaskerMap());
            responsePayload = maskPayload(responsePayload, _sie.getResponseContentType(), _sie.getResponsePayloadMaskerMap());

            // The native request content type comes from the native request headers' Content-Type,
            // falling back to the client request's content type. The native response is masked
            // with the client response content type.
            String nativeReqContentType = RuntimeHttpUtils.getHeaderValue(nativeRequestHeadersMap, "Content-Type", _sie.getRequestContentType());
            nativeRequestPayload = maskPayload(nativeRequestPayload, nativeReqContentType, _sie.getRequestPayloadMaskerMap());
            nativeResponsePayload = maskPayload(nativeResponsePayload, _sie.getResponseContentType(), _sie.getResponsePayloadMaskerMap());

            Iterator<IPolicyInfo> iter = unifiedLogPolicies.iterator();
            while (iter.hasNext()) {
                IPolicyInfo iEventPolicyInfo = iter.next();
                // Every policy receives the same masked strings and the same map instances; exec
                // no longer touches them after publishing.
                processPolicyEvent(iEventPolicyInfo, requestPayload, responsePayload, requestHeadersMap, responseHeadersMap, queryParametersMap,
                                   nativeRequestPayload, nativeResponsePayload, nativeRequestHeadersMap, nativeResponseHeadersMap, customFieldsMap);
            }
        }
        // Nulling the list releases the policies, and it means this instance must not run exec a
        // second time.
        unifiedLogPolicies.clear();
        unifiedLogPolicies = null;
    }

    /**
     * Copies the key set first so entries can be removed while iterating without a
     * ConcurrentModificationException. A key whose value is null also fails the instanceof test
     * and is removed.
     */
    private void removeChildMaps(Map<String, String> headers) {
        if (headers == null) {
            return;
        }

        Set<String> keySet = new HashSet<String>(headers.keySet());
        for (String key : keySet) {
            if (!(headers.get(key) instanceof String)) {
                headers.remove(key);
            }
        }
    }


    /**
     * Examine the ServiceInvokeEvent for a fault and take action accordingly.
     */
    protected void checkForErrors() {

        // A fault with a reason is handed to the bad-invocation processor; a fault without a
        // reason and a successful call only produce debug messages.
        if (_sie.isProcessingFault() || _sie.isServiceFault()) {
            if (_sie.getFaultReason() != null) {
                BaseBadInvocationProcessor badProc = createBadInvocationProcessor();
                // Runs synchronously on this thread. Because DCProcessor.run records exceptions
                // instead of throwing, a failure there does not stop exec.
                badProc.run();
            } else {
                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { _sie.getApiName(), _sie.getSessionId() };
                    LOG_RES.logger().debug("0206.0011", params); // Debug log
                }
            }
        } else if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { _sie.getApiName(), _sie.getSessionId() };
            LOG_RES.logger().debug("0206.0010", params); // Debug log
        }
    }

    /**
     * A factory hook that lets subclasses supply their own bad-invocation processor.
     */
    protected BaseBadInvocationProcessor createBadInvocationProcessor(){
        return new BaseBadInvocationProcessor(_sie);
    }

    protected PolicyAction getPolicyAction(String policyActionId){
        // Resolved from the bean provider on each call, and the policy definition is cast to
        // PolicyAction.
        IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider() .getBean("runtimePolicyManager");
        IPolicy runtimePolicyAction = runtimePolicyManager.getRuntimePolicyAction(policyActionId);
        return (PolicyAction) runtimePolicyAction.getDefiniton();
    }

    private String maskPayload(String payload, String contentType, Map<String, PayloadMasker> payloadMaskerMap) throws Exception {
        // Any missing input means the payload is returned as is, so a null payload stays null and
        // an unknown content type skips masking.
        if (payload == null || contentType == null || payloadMaskerMap == null) {
            return payload;
        }

        IContentHandlingManager chMgr = (IContentHandlingManager) ConfigProvider.getInstance().getBeanProvider() .getBean("ContentHandlingManager");
        IContentFactory contentFactory = (IContentFactory) ConfigProvider.getInstance().getBeanProvider() .getBean("contentFactory");
        // The content is built from the string's bytes in the platform default charset, and
        // getAsString produces the masked result.
        IContent content = contentFactory.createContent(contentType, payload.getBytes());
        IPayloadMaskingHandler handler = (IPayloadMaskingHandler) chMgr.getContentHandler(content, ContentHandlerTask.PAYLOAD_MASKING);
        // The masker is chosen by the identifier type the selected handler supports, so the
        // per-direction map must be keyed by those values.
        PayloadMasker masker = payloadMaskerMap.get(handler.getSupportedIdentifierTypes());
        IContent maskedContent = handler.maskContent(content, masker);
        return maskedContent.getAsString();
    }

    protected PolicyAction getAliasReplacedPolicyAction(PolicyAction policyAction){
        // Returns the action unchanged; subclasses can override it to substitute aliases.
        return policyAction;
    }

    private void processPolicyEvent(IPolicyInfo policyInfo, String requestPayload, String responsePayload,
                                    Map<String, String> requestHeadersMap, Map<String, String> responseHeadersMap, Map<String, String> queryParametersMap,
                                    String nativeRequestPayload, String nativeResponsePayload, Map<String, String> nativeRequestHeadersMap,
                                    Map<String, String> nativeResponseHeadersMap, Map<String, String> customFieldsMap)
            throws Exception {

        Object params[] = {policyInfo.getName()};
        LOG_RES.logger().debug("0206.0040", params); // Debug log

        // In this class the list holds only LogPolicyInfo entries built by
        // constructDestinationSpecificPolicies; any other type is logged and raised as error
        // 0206.0009.
        if (policyInfo instanceof LogPolicyInfo) {
            // Get the policy information
            LogPolicyInfo logInfo = (LogPolicyInfo) policyInfo;
            // process it async
            LogInvocationProcessor logProc = new LogInvocationProcessor(logInfo, _sie, requestPayload, responsePayload, requestHeadersMap, responseHeadersMap, queryParametersMap,
                    nativeRequestPayload, nativeResponsePayload, nativeRequestHeadersMap, nativeResponseHeadersMap, customFieldsMap);
            // Publishing hands the processor to the event publisher, so exec returns without
            // waiting for the logs to be written.
            IEventPublisher.inst().publishAsync(logProc);
        } else {
            String name = policyInfo.getClass().getName();
            LOG_RES.logger().error("0206.0009",new Object[] {name});
            throw IExceptionProvider.inst().getException(null, getBundleName(), "0206.0009",new Object[] {name}, CLASS_LOADER);
        }
    }

    /**
     * Returns the ServiceInvokeEvent instance.
     *
     * @return {@link ServiceInvokeEvent}
     */
    public ServiceInvokeEvent getSieEvent() {
        return _sie;
    }

    /**
     * Given a list of policy action parameters, get a map object containing the key as the base
     * policy parameter template and values as the corresponding policy parameter values.
     * @param parameters
     * @return a Map containing the key as the base policy parameter template and values as the
     *         corresponding policy parameter values
     */
    private Map<String, List> getParameterValuesAsMap(List<PolicyActionParameter> parameters) {
        // The raw List lets two shapes share one map: plain keys map to their string values, while
        // "destination" maps to a list of child maps. For example, two destination parameters with
        // children destinationType [gateway] and destinationType [smtp] give destination →
        // [{destinationType=[gateway]}, {destinationType=[smtp]}].
        Map<String, List> map = new HashMap<String, List>(parameters.size());
        for (PolicyActionParameter policyActionParameter : parameters) {
            String templateKey = policyActionParameter.getTemplateKey();
            if ("destination".equals(templateKey)) {
                List<Map<String, List<String>>> destList = map.get(templateKey);
                if (destList == null) {
                    destList = new ArrayList<Map<String, List<String>>>();
                }
                List<PolicyActionParameter> childParameters = policyActionParameter.getParameters();
                if (childParameters == null) {
                    // A destination parameter without children is skipped entirely and adds
                    // nothing to the list.
                    continue;
                }
                Map<String, List<String>> childMap = new HashMap<String, List<String>>(childParameters.size());
                for (PolicyActionParameter childParam : childParameters) {
                    String childTemplateKey = childParam.getTemplateKey();
                    childMap.put(childTemplateKey, childParam.getValues());
                }
                destList.add(childMap);
                map.put(templateKey, destList);
            } else {
                List<String> values = policyActionParameter.getValues();
                // For repeated non-destination keys the last parameter's values win.
                map.put(templateKey, values);
            }
        }
        return map;
    }

    /**
     * Returns a DestinationConfig instance based on the supplied destination type.
     * @param destType
     * @return a DestinationConfig instance based on the supplied destination type
     */
    protected DestinationConfig getDestinationConfigInstance(String destType){
        DestinationConfig config = null;
        // Only gateway and elasticsearch get a config here; for any other type this returns null,
        // and constructDestinationSpecificPolicies skips that destination.
        if ("gateway".equalsIgnoreCase(destType)) {
            config = new GatewayConfig();
        } else if ("elasticsearch".equalsIgnoreCase(destType)) {
            config = new ESConfig();
        }
        return config;
    }

    /**
     * Returns the existing settings for the destination, or a new map with all store flags "false"
     * and no frequency; the caller stores the new map.
     */
    private HashMap<String, Object> populateDestinationMap(String destination, Map<String, HashMap> logPolicyHolder) {
        HashMap<String, Object> destSpecificConf = logPolicyHolder.get(destination);
        if (destSpecificConf == null) {
            destSpecificConf = new HashMap<String, Object>();
            destSpecificConf.put("alertFrequency", null);
            // Flag keys are a prefix plus a frequency suffix (OnSuccess, OnFailure, Always), and
            // extractDestinations builds keys the same way, so logGenerationFrequency values must
            // use these exact suffixes.
            destSpecificConf.put("storeReqPayloadOnSuccess", "false");
            destSpecificConf.put("storeReqPayloadOnFailure", "false");
            destSpecificConf.put("storeReqPayloadAlways", "false");
            destSpecificConf.put("storeResPayloadOnSuccess", "false");
            destSpecificConf.put("storeResPayloadOnFailure", "false");
            destSpecificConf.put("storeResPayloadAlways", "false");
            destSpecificConf.put("compressPayloads", "false");
            // Request and response headers
            destSpecificConf.put("storeRequestHeadersOnSuccess", "false");
            destSpecificConf.put("storeRequestHeadersOnFailure", "false");
            destSpecificConf.put("storeRequestHeadersAlways", "false");
            destSpecificConf.put("storeResponseHeadersOnSuccess", "false");
            destSpecificConf.put("storeResponseHeadersOnFailure", "false");
            destSpecificConf.put("storeResponseHeadersAlways", "false");
        }
        return destSpecificConf;
    }

    /**
     * Merges one policy's settings into the running settings for one destination type, reading the
     * first element of each value list, and returns the same holder map.
     */
    private Map<String, HashMap> extractDestinations(Map<String, List> map, String destination, Map<String, HashMap> logPolicyHolder, Map<String, List<String>> destMap) {
        List<String> frequency = map.get("logGenerationFrequency");
        List<String> includeRequestPayload = map.get("storeRequestPayload");
        List<String> includeResponsePayload = map.get("storeResponsePayload");
        List<String> includeRequestHeaders = map.get("storeRequestHeaders");
        List<String> includeResponseHeaders = map.get("storeResponseHeaders");
        // When the storeRequestPayload and storeResponsePayload keys are absent,
        // storeClientMessage and storeServerMessage are read instead.
        if(includeRequestPayload == null){
            includeRequestPayload = map.get("storeClientMessage");
        }
        if(includeResponsePayload == null){
            includeResponsePayload = map.get("storeServerMessage");
        }
        // Header flags default to the matching payload flag when no header-specific parameter is
        // present.
        if(includeRequestHeaders == null){
            includeRequestHeaders = includeRequestPayload;
        }
        if(includeResponseHeaders == null){
            includeResponseHeaders = includeResponsePayload;
        }
        List<String> storeAsZip = map.get("storeAsZip");
        HashMap<String, Object> destSpecificConf = null;

        if (logPolicyHolder.get(destination) == null) {
            // Populate the destination specific map
           destSpecificConf = populateDestinationMap(destination, logPolicyHolder);
        } else {
            destSpecificConf = logPolicyHolder.get(destination);
        }

        Object object = destSpecificConf.get("alertFrequency");
        // Frequencies combine across policies: the first one is taken, the same value keeps it,
        // and a different value turns it into "Always", which then sticks. For example, OnSuccess
        // then OnFailure for gateway gives Always.
        if(!"Always".equals(object)){
            if(object == null || frequency.get(0).equals(object)){
                destSpecificConf.put("alertFrequency", frequency.get(0));
            } else{
                destSpecificConf.put("alertFrequency", "Always");
            }
        }
        // A flag is written only while it is still "false", so a "true" from any policy is never
        // reset by a later one. For example, policy A with OnSuccess and request payload true,
        // then policy B with OnSuccess and false, leaves storeReqPayloadOnSuccess at true.
        if (destSpecificConf.get("storeReqPayload" + frequency.get(0)).equals("false"))
            destSpecificConf.put("storeReqPayload" + frequency.get(0), includeRequestPayload.get(0));
        if (destSpecificConf.get("storeResPayload" + frequency.get(0)).equals("false"))
            destSpecificConf.put("storeResPayload" + frequency.get(0), includeResponsePayload.get(0));
        if (destSpecificConf.get("storeRequestHeaders" + frequency.get(0)).equals("false"))
            destSpecificConf.put("storeRequestHeaders" + frequency.get(0), includeRequestHeaders.get(0));
        if (destSpecificConf.get("storeResponseHeaders" + frequency.get(0)).equals("false"))
            destSpecificConf.put("storeResponseHeaders" + frequency.get(0), includeResponseHeaders.get(0));
        if (destSpecificConf.get("compressPayloads").equals("false"))
            destSpecificConf.put("compressPayloads", storeAsZip.get(0));
        // These destination-specific values are overwritten by each merge, so the last destination
        // entry of that type wins.
        if ("smtp".equalsIgnoreCase(destination)) {
            destSpecificConf.put("emailTo", destMap.get("emailTo"));
        } else if ("localLog".equalsIgnoreCase(destination)) {
            destSpecificConf.put("logLevel", destMap.get("logLevel"));
        } else if ("custom".equalsIgnoreCase(destination)) {
            destSpecificConf.put("ids", destMap.get("ids"));
        }
        logPolicyHolder.put(destination, destSpecificConf);
        return logPolicyHolder;
    }

    private void constructDestinationSpecificPolicies(ArrayList<IPolicyInfo> unifiedLogPolicies, Map<String, HashMap> wrapper) {
        // Builds one LogPolicyInfo for each destination entry in the merged holder.
        Iterator it = wrapper.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            HashMap<String, Object> destData = (HashMap<String, Object>) pair.getValue();
            String destination = (String) pair.getKey();
            LogPolicyInfo info = new LogPolicyInfo("Log Invocation", _sie.getApiId(), PolicyType.Transaction);
            info.setApiName(_sie.getApiName());
            info.setApiId(_sie.getApiId());
            // "onFailure" maps to ONERROR; any other frequency is upper-cased to an enum name, so
            // OnSuccess becomes ONSUCCESS and Always becomes ALWAYS.
            if ("onFailure".equalsIgnoreCase((String) destData.get("alertFrequency"))) {
                info.setFrequency(LogFrequencyType.ONERROR);
            } else {
                info.setFrequency(LogFrequencyType.valueOf(((String) destData.get("alertFrequency")).toUpperCase()));
            }
            info.setStoreAsZip((String) destData.get("compressPayloads"));
            DestinationConfig config = getDestinationConfigInstance(destination);
            // Destinations with no config class, such as smtp, localLog or custom here, are
            // dropped and their info is never added.
            if(config == null){
                continue;
            }
            // The store mode is resolved in order: both success and failure, or the Always flag,
            // give ALWAYS; otherwise success alone gives ONSUCCESS and failure alone gives
            // ONERROR. A failure flag of "false" gives NONE, and any other text leaves the setting
            // unset. For example, OnSuccess=true, OnFailure=false and Always=false give ONSUCCESS.
            if (((destData.get("storeReqPayloadOnSuccess").equals("true")) && (destData.get("storeReqPayloadOnFailure").equals("true"))) || destData.get("storeReqPayloadAlways").equals("true")) {
                config.setIncludeRequestPayload(PayloadType.valueOf("ALWAYS"));
            } else if (destData.get("storeReqPayloadOnSuccess").equals("true")) {
                config.setIncludeRequestPayload(PayloadType.valueOf("ONSUCCESS"));
            } else if (destData.get("storeReqPayloadOnFailure").equals("true")) {
                config.setIncludeRequestPayload(PayloadType.valueOf("ONERROR"));
            } else if (destData.get("storeReqPayloadOnFailure").equals("false")) {
                config.setIncludeRequestPayload(PayloadType.valueOf("NONE"));
            }
            if (((destData.get("storeResPayloadOnSuccess").equals("true")) && (destData.get("storeResPayloadOnFailure").equals("true"))) || destData.get("storeResPayloadAlways").equals("true")) {
                config.setIncludeResponsePayload(PayloadType.valueOf("ALWAYS"));
            } else if (destData.get("storeResPayloadOnSuccess").equals("true")) {
                config.setIncludeResponsePayload(PayloadType.valueOf("ONSUCCESS"));
            } else if (destData.get("storeResPayloadOnFailure").equals("true")) {
                config.setIncludeResponsePayload(PayloadType.valueOf("ONERROR"));
            } else if (destData.get("storeResPayloadOnFailure").equals("false")) {
                config.setIncludeResponsePayload(PayloadType.valueOf("NONE"));
            }
            // Request and response headers
            if (((destData.get("storeRequestHeadersOnSuccess").equals("true")) && (destData.get("storeRequestHeadersOnFailure").equals("true")))
                    || destData.get("storeRequestHeadersAlways").equals("true")) {
                config.setIncludeRequestHeaders(PayloadType.valueOf("ALWAYS"));
            } else if (destData.get("storeRequestHeadersOnSuccess").equals("true")) {
                config.setIncludeRequestHeaders(PayloadType.valueOf("ONSUCCESS"));
            } else if (destData.get("storeRequestHeadersOnFailure").equals("true")) {
                config.setIncludeRequestHeaders(PayloadType.valueOf("ONERROR"));
            } else if (destData.get("storeRequestHeadersOnFailure").equals("false")) {
                config.setIncludeRequestHeaders(PayloadType.valueOf("NONE"));
            }
            if (((destData.get("storeResponseHeadersOnSuccess").equals("true")) && (destData.get("storeResponseHeadersOnFailure").equals("true")))
                    || destData.get("storeResponseHeadersAlways").equals("true")) {
                config.setIncludeResponseHeaders(PayloadType.valueOf("ALWAYS"));
            } else if (destData.get("storeResponseHeadersOnSuccess").equals("true")) {
                config.setIncludeResponseHeaders(PayloadType.valueOf("ONSUCCESS"));
            } else if (destData.get("storeResponseHeadersOnFailure").equals("true")) {
                config.setIncludeResponseHeaders(PayloadType.valueOf("ONERROR"));
            } else if (destData.get("storeResponseHeadersOnFailure").equals("false")) {
                config.setIncludeResponseHeaders(PayloadType.valueOf("NONE"));
            }
            // A hook for subclasses to copy further destination settings; it runs before the
            // config is attached to the info.
            setOtherDestinationConfigValues(config, destData);
            info.setDestinationConfig(config);
            unifiedLogPolicies.add(info);
        }
    }

    /**
     * Empty here, so the base class sets only the payload and header modes.
     */
    protected void setOtherDestinationConfigValues(DestinationConfig config, HashMap<String, Object> destData) {

    }

    private void init(){
        // The cache maps a scope id to the log-invocation policy action ids that apply to it.
        ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
        String scopeId = null;
        if(_sie.getScope() != null){
            if(_sie.getScope().getMethod() != null){
                // The method is lower-cased for the key; for example, API id api1, path /orders
                // and method GET give "api1_/orders_get". Without a method the key is
                // "api1_/orders", and without a scope it is the API id alone.
                scopeId = _sie.getScope().getApiID() + "_" + _sie.getScope().getResourcePath() + "_" + _sie.getScope().getMethod().toLowerCase();
            } else{
                scopeId = _sie.getScope().getApiID() + "_" + _sie.getScope().getResourcePath();
            }
        } else{
            scopeId = _sie.getApiId();
        }

        List<String> policyIds = cache.get(scopeId);
         Map<String, HashMap> logPolicyHolder = new HashMap<String, HashMap>();
        // When nothing is cached for the scope, the policy list stays empty and the event's
        // payloads are left untouched.
        if(policyIds != null){
            for(String policyActionId : policyIds){
                PolicyAction policyAction = getPolicyAction(policyActionId);
                Map<String, List> map = getParameterValuesAsMap(policyAction.getParameters());
                List<Map<String, List<String>>> destList = map.get("destination");
                for (Map<String, List<String>> destMap : destList) {
                    List<String> destTypeList = destMap.get("destinationType");
                    for (String destType : destTypeList) {
                        logPolicyHolder = extractDestinations(map, destType, logPolicyHolder, destMap);
                    }
                }
            }
            constructDestinationSpecificPolicies(unifiedLogPolicies, logPolicyHolder);
            // Uses the fault state known at construction. A payload no destination would store is
            // cleared now, so exec later reads null and maskPayload skips it.
            if (!storePayload("storeReqPayload")) {
                _sie.setRequestPayload(null);
                _sie.setNativeRequestPayload(null);
            }
            if (!storePayload("storeResPayload")) {
                _sie.setResponsePayload(null);
                _sie.setNativeResponsePayload(null);
            }
        }
    }

    /**
     * Returns true as soon as any destination of any policy would keep this payload for the
     * event's outcome. For example, ONERROR keeps it only when there is a fault, and ONSUCCESS
     * only when there is none. Header settings are not considered.
     */
    private boolean storePayload(String payloadType) {
        for (IPolicyInfo policyInfo : unifiedLogPolicies) {
            LogPolicyInfo info = (LogPolicyInfo) policyInfo;
            for (DestinationConfig config : info.getDestinationConfigs().values()) {
                PayloadType storeType = "storeReqPayload".equals(payloadType)? config.getIncludeRequestPayload(): config.getIncludeResponsePayload();
                boolean isFault = _sie.isProcessingFault() || _sie.isServiceFault();
                if (storeType == PayloadType.ALWAYS || (storeType == PayloadType.ONERROR && isFault) || (storeType == PayloadType.ONSUCCESS && !isFault)) {
                    return true;
                }
            }
        }
        return false;
    }

}
