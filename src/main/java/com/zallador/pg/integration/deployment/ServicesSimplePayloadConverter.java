package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.HashSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Static helpers that turn the "med:"-prefixed IData of a deployment payload into virtual-service
 * deploy and undeploy requests, and turn their responses back into IData. The deploy and undeploy
 * sections are both read from the same top-level key, "med:serviceInfos". The request type chosen
 * by the caller decides which reading applies.
 */
public class ServicesSimplePayloadConverter {
    /**
     * Shares DeploymentPayload's logging resources, so the message codes used here resolve against
     * the same bundle.
     */
    static final PGLoggingResources LOG_RES = DeploymentPayload.LOG_RES;

    /**
     * Hierarchy prefix for all our directives.
     */
    protected static final String KEY_PREFIX = "med:";

    /**
     * The top-level key for our services' deploy info.
     */
    protected static final String SVCS_DEPLOY_KEY = KEY_PREFIX + "serviceInfos";

    /**
     * The top-level key for a service's deployment details.
     */
    protected static final String SVC_DETAILS_KEY = KEY_PREFIX + "serviceDeployInfo";

    /**
     * The key whose value is the service name.
     * This is a deployment parameter. 
     */
    protected static final String SVC_NAME_KEY = KEY_PREFIX + "name";

    /**
     * The key whose value is the service key.
     */
    protected static final String SVC_KEY_KEY = KEY_PREFIX + "key";

    /**
     * The key whose value is the display name of the service.
     */
    protected static final String SVC_DISPLAY_NAME = KEY_PREFIX + "displayName";

    /**
     * The key whose value is the version of the VSD schema used by the exported VSD.
     */
    protected static final String SVC_SCHEMA_VERSION_KEY = KEY_PREFIX + "vsdSchemaVersion";

    /**
     * The key whose value is the date value. This value will be set
     * into the VS document when deployed.
     */
    protected static final String SVC_MOD_DATE_KEY = KEY_PREFIX + "modifiedDate";

    /**
     * The key whose value is the VSD document's content, as a string.
     */
    protected static final String SVC_VSD_BYTES_KEY = KEY_PREFIX + "vsdDoc";

    /**
     * The key whose value is the WSDL schema jar's content, encoded as a string.
     */
    protected static final String SVC_WSDL_JAR_KEY = KEY_PREFIX + "wsdlJarBytes";
    
    /**
     * The top-level key for our un-deployed services' info.
     */
    protected static final String SVCS_UNDEPLOY_KEY = KEY_PREFIX + "serviceInfos";

    /**
     * The top-level key for a service's undeployment details.
     */
    protected static final String SVC_UNDEPLOY_DETAILS_KEY = KEY_PREFIX + "serviceUndeployInfo";

    /**
     * The key whose value is the service name.
     */
    protected static final String SVC_UNDEPLOY_NAME_KEY = KEY_PREFIX + "name";

    /**
     * The key whose value is the service key.
     */
    protected static final String SVC_UNDEPLOY_KEY_KEY = KEY_PREFIX + "key";
    
    /**
     * The top-level key for all our service deploy responses.
     */
    protected static final String SVC_RESP_OUT_KEY = KEY_PREFIX + "serviceResponses";

    /**
     * The key for the service responses.
     */
    protected static final String ONE_SVC_RESP_KEY = KEY_PREFIX + "returnInfo";

    /**
     * The key whose value is the key of the service the response is for.
     */
    protected static final String SVC_RESP_KEY_KEY = KEY_PREFIX + "key";

    /**
     * The key to the service's binding end-points 'array'.
     */
    protected static final String SVC_ENDPOINTS_KEY = KEY_PREFIX + "bindingEndPoints";

    /**
     * The key to a single one of the service's binding end-points.
     */
    protected static final String SVC_ENDPOINT_KEY = KEY_PREFIX + "endPoint";

    /**
     * Key for deploy or undeploy status code.
     */
    protected static final String STATUS_CODE_KEY = DeploymentPayload.STATUS_CODE_KEY;

    /**
     * Key for deploy or undeploy status message.
     */
    protected static final String STATUS_MSG_KEY = DeploymentPayload.STATUS_MSG_KEY;

    /**
     * Process our IData from the original payload, converting
     * it into deploy requests.
     * 
     * @param inCursor Cursor on the original IData.
     * @param inTarget Collection in which to place new deployment requests. 
     * @throws IllegalArgumentException Thrown when unable to extract required information 
     * from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar 
     * values from XSD:Date values.
     */
    public static void iDataToDeployRequests(IDataCursor inCursor, Collection<VirtualServiceDeployInput> inTarget) throws IllegalArgumentException, DatatypeConfigurationException {
        // A missing services section is not an error. It is logged at debug level and no requests
        // are added, so payloads that carry only other kinds of data still pass.
        IData svcsData = IDataUtil.getIData(inCursor, SVCS_DEPLOY_KEY);
        if (svcsData == null) {
            LOG_RES.logger().debug("0050.0521");
        } else {
            IDataCursor svcsCsr = svcsData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(svcsCsr, SVC_DETAILS_KEY);
                // An absent details array also adds nothing. Each element becomes one request, in
                // array order. A failure on one element propagates and leaves the requests already
                // added in inTarget.
                if (allDetails != null) {
                    extractDeployDetails(allDetails, inTarget);
                }
            } finally {
                // This cursor belongs to this method, not to the caller, so it is destroyed even
                // when extraction throws.
                if (svcsCsr != null) {
                    svcsCsr.destroy();
                }
            }
        }
    }

    /**
     * Process our IData from the original payload, converting
     * it into undeploy requests.
     * 
     * @param inCursor Cursor on the original IData.
     * @param inTarget Collection in which to place new undeployment requests. 
     * @throws IllegalArgumentException Thrown when unable to extract required 
     * information from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar 
     * values from XSD:Date values.
     */
    public static void iDataToUndeployRequests(IDataCursor inCursor, Collection<VirtualServiceUndeployInput> inTarget) throws IllegalArgumentException, DatatypeConfigurationException {
        // Reads the same "med:serviceInfos" key as the deploy path; only the details key differs
        // ("serviceUndeployInfo"). A missing section is logged at debug level and adds nothing.
        IData svcsData = IDataUtil.getIData(inCursor, SVCS_UNDEPLOY_KEY);
        if (svcsData == null) {
            LOG_RES.logger().debug("0050.0529");
        } else {
            IDataCursor svcsCsr = svcsData.getCursor();
            try {
                IData[] allDetails = IDataUtil.getIDataArray(svcsCsr, SVC_UNDEPLOY_DETAILS_KEY);
                if (allDetails != null) {
                    extractUndeployDetails(allDetails, inTarget);
                    }
            } finally {
                if (svcsCsr != null) {
                    svcsCsr.destroy();
                }
            }
        }
    }
    
    /**
     * Generate our output IData from the responses.
     * 
     * @param inDeployResponses Collection of deployment responses.
     * @param inUndeployResponses Collection of undeployment responses.
     * @param inCursor Cursor into the overall output IData, 
     * onto which our results are to be attached. 
     */
    public static void responsesToIData(Collection<VirtualServiceDeployResponse> inDeployResponses, Collection<VirtualServiceUndeployResponse> inUndeployResponses, IDataCursor inCursor) {
        // A HashSet keeps no order, so the output array need not follow the input collections, and
        // deploy and undeploy responses end up mixed in one array. Both collections must be
        // non-null; empty ones contribute nothing.
        Collection<IData> responseDatas = new HashSet<IData>();
        convertDeployResponses(inDeployResponses, responseDatas);
        convertUndeployResponses(inUndeployResponses, responseDatas);
        IData respData = combineResponseData(responseDatas);
        // Inserted at the caller's current cursor position, so the caller decides where the
        // responses land in its output.
        inCursor.insertAfter(SVC_RESP_OUT_KEY, respData);
    }

    /**
     * Our service deploy details converter.
     * 
     * @param inArray The IData with our service deploy details.
     * @param inTarget The collection in which to place the individual service requests.
     * @throws IllegalArgumentException Thrown when unable to extract required 
     * information from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar
     * values from XSD:Date values.
     */
    private static void extractDeployDetails(IData[] inArray, Collection<VirtualServiceDeployInput> inTarget) throws IllegalArgumentException, DatatypeConfigurationException {
        for (IData nextData : inArray) {
            VirtualServiceDeployInput deployRequest = extractDeployDetails(nextData);
            inTarget.add(deployRequest);
        }
    }

    /**
     * Process a service's deploy details.
     * 
     * @param inData The service's IData.
     * @return The equivalent deploy-request object.
     * @throws IllegalArgumentException Thrown when unable to extract required 
     * information from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar 
     * values from XSD:Date values.
     */
    private static VirtualServiceDeployInput extractDeployDetails(IData inData) throws IllegalArgumentException, DatatypeConfigurationException {
        VirtualServiceDeployInput returnRequest = null;
        IDataCursor csr = inData.getCursor();
        try {
            // Create our deploy-request object.
            returnRequest = new VirtualServiceDeployInput();

            // Extract the service name and key.
            returnRequest.setName(IDataUtil.getString(csr, SVC_NAME_KEY));
            // Name and key are copied as found, and absent values become null without complaint.
            // The VSD, by contrast, is required.
            returnRequest.setKey(IDataUtil.getString(csr, SVC_KEY_KEY));

            // Extract other deployment-relevant info.
            returnRequest.setServiceDisplayName(IDataUtil.getString(csr, SVC_DISPLAY_NAME));
            returnRequest.setVsdSchemaVersion(IDataUtil.getString(csr, SVC_SCHEMA_VERSION_KEY));

            // Carry the modified date over as the deploy date, if there is one.
            String tempString = IDataUtil.getString(csr, SVC_MOD_DATE_KEY);
            // Only a non-null calendar replaces the request's deploy date; otherwise the value set
            // by the VirtualServiceDeployInput constructor stays. A date that cannot be converted
            // throws DatatypeConfigurationException and aborts this service.
            XMLGregorianCalendar modDate = stringToCalendar(tempString);
            if (modDate != null) {
                returnRequest.setDeployDate(modDate);
            }

            // Extract the VSD and transfer it.
            transferVsd(returnRequest, csr);

            // Extract the WSDL schema JAR bytes and transfer them.
            transferWsdlSchemaJar(returnRequest, csr);
            tempString = IDataUtil.getString(csr, SVC_WSDL_JAR_KEY);
            
        } finally {
            // Destroyed on every path, including the IllegalArgumentException thrown for a missing
            // VSD.
            csr.destroy();
        }

        // Log what we're deploying. 
        if (LOG_RES.logger().isDebugEnabled()) {
            // returnRequest is always set here, because any failure in the try block propagates
            // before this point. The isDebugEnabled guard avoids building the inspect() string
            // when debug is off.
            Object [] params = new Object[] {returnRequest.inspect()};
            LOG_RES.logger().debug("0050.9999", params);
        }
        
        return returnRequest;
    }

    /**
     * The VSD is mandatory and is checked before the WSDL JAR is decoded. A null or empty string
     * logs an error naming the service and throws IllegalArgumentException, which stops the rest
     * of the deploy batch.
     */
    private static void transferVsd(VirtualServiceDeployInput inRequest, IDataCursor inCursor) {
        String rawString = IDataUtil.getString(inCursor, SVC_VSD_BYTES_KEY);
        if (neitherNullNorEmpty(rawString)) {
            inRequest.setVsdString(rawString);
        } else {
            Object [] params = new Object [] {inRequest.getName()};
            LOG_RES.logger().error("0050.0528", params);
            LocalizedMessage msg = LOG_RES.newMessage("0050.0528", params);
            throw new IllegalArgumentException(msg.getMessage());                
        }
    }

    /**
     * The WSDL schema JAR is optional: a null or empty value leaves the request's WSDL bytes
     * untouched. A present value is decoded through DeploymentPayload.decodeToBytes. Only the
     * decoded length is traced, never the content.
     */
    private static void transferWsdlSchemaJar(VirtualServiceDeployInput inRequest, IDataCursor inCursor) {
        String rawString = IDataUtil.getString(inCursor, SVC_WSDL_JAR_KEY);
        if (neitherNullNorEmpty(rawString)) {
            byte[] decodedBytes = decodeToBytes(rawString);
            inRequest.setWsdlBytes(decodedBytes);
            if (LOG_RES.logger().isTraceEnabled()) {
                Object [] params = new Object [] {decodedBytes.length};
                LOG_RES.logger().trace("0050.0642", params);
            }
        }
    }
    
    /**
     * Process the array of undeployment details.
     * 
     * @param inArray Array of undeployment info.
     * @param inTarget Collection in which to place the undeployment requests.
     * @throws IllegalArgumentException Thrown when unable to extract required 
     * information from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar 
     * values from XSD:Date values.
     */
    private static void extractUndeployDetails(IData[] inArray, Collection<VirtualServiceUndeployInput> inTarget) throws IllegalArgumentException, DatatypeConfigurationException {
        // Same contract as the deploy loop: one request per element, in array order. No date, VSD
        // or JAR is read for undeploy.
        for (IData nextData : inArray) {
            VirtualServiceUndeployInput undeployRequest = extractUndeployDetails(nextData);
            inTarget.add(undeployRequest);
        }
    }

    /**
     * Process the given service-undeployment details.
     * 
     * @param inData The service's IData.
     * @return The equivalent undeployment-request.
     * @throws IllegalArgumentException Thrown when unable to extract required 
     * information from the passed IData.
     * @throws DatatypeConfigurationException Thrown when unable to make calendar 
     * values from XSD:Date values.
     */
    private static VirtualServiceUndeployInput extractUndeployDetails(IData inData) throws IllegalArgumentException, DatatypeConfigurationException {
    	VirtualServiceUndeployInput returnRequest = null;
        IDataCursor csr = inData.getCursor();
        try {
            // Create our undeploy-request object.
            returnRequest = new VirtualServiceUndeployInput();

            // Extract the service name and key.
            returnRequest.setName(IDataUtil.getString(csr, SVC_UNDEPLOY_NAME_KEY));
            // Only name and key are taken, and missing ones are left null.
            returnRequest.setKey(IDataUtil.getString(csr, SVC_UNDEPLOY_KEY_KEY));

        } finally {
            csr.destroy();
        }

        // Log what we've got.
        if (LOG_RES.logger().isDebugEnabled()) {
            Object [] params = new Object [] { returnRequest.inspect() };
            LOG_RES.logger().debug("0050.9999", params);            
        }
        
        return returnRequest;
    }

    /**
     * Convert deployment responses into equivalent IData objects.
     * 
     * @param inResponses Collection of deployment-responses to be converted.
     * @param inDatas Collection in which to place the generated IData objects.
     */
    private static void convertDeployResponses(Collection<VirtualServiceDeployResponse> inResponses, Collection<IData> inDatas) {
        for (VirtualServiceDeployResponse nextResponse : inResponses) {
            inDatas.add(createDeployResponse(nextResponse));
        }
    }

    /**
     * Convert undeployment responses into equivalent IData objects.
     * 
     * @param inResponses Collection of undeployment-responses to be converted.
     * @param inDatas Collection in which to place the generated IData objects.
     */
    private static void convertUndeployResponses(Collection<VirtualServiceUndeployResponse> inResponses, Collection<IData> inDatas) {
        for (VirtualServiceUndeployResponse nextResponse : inResponses) {
            inDatas.add(createUndeployResponse(nextResponse));
        }
    }

    /**
     * Take a collection of individual deployment or undeployment responses' IData objects 
     * and create the "collective" IData object.
     * 
     * @param inDatas Collection of response IData objects.
     * @return The combined IData.
     */
    private static IData combineResponseData(Collection<IData> inDatas) {
        IData returnData = IDataFactory.create();
        IDataCursor casCsr = returnData.getCursor();
        try {
            // An empty collection still yields a "med:returnInfo" entry holding a zero-length
            // array.
            IData[] respData = inDatas.toArray(new IData[inDatas.size()]);
            casCsr.insertAfter(ONE_SVC_RESP_KEY, respData);
        } finally {
            casCsr.destroy();
        }
        return returnData;
    }

    /**
     * Convert a single deployment-response to its equivalent IData.
     * 
     * @param inResponse The response to be converted.
     * @return The converted response.
     */
    private static IData createDeployResponse(VirtualServiceDeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            // Write the basic response info.
            csr.insertAfter(SVC_RESP_KEY_KEY, inResponse.getKey());
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
            
            // Do it all over again for any endpoints.
            IData endpointsData = createDistributeEndpointsOutput(inResponse);
            // An endpoints entry is written for every deploy response. With no endpoints it still
            // holds "med:endPoint" with a zero-length array.
            if (endpointsData != null) {
                csr.insertAfter(SVC_ENDPOINTS_KEY, endpointsData);
            }
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Set the endpoints' strings on the response.
     * 
     * @param inResponse The response from which we'll extract the endpoints.
     * @return The IData containing the endpoints' strings.
     */
    private static IData createDistributeEndpointsOutput(VirtualServiceDeployResponse inResponse) {
        // Deploy endpoints go out as one String array under "med:endPoint"; three endpoints give
        // one entry holding a three-element array. getBindingEndPoints must return a non-null
        // collection. A null response yields an empty IData and a debug log.
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            if (inResponse != null) {
                Collection<String> epList = inResponse.getBindingEndPoints();
                String [] epArray = epList.toArray(new String[epList.size()]);
                csr.insertAfter(SVC_ENDPOINT_KEY, epArray);
                if (LOG_RES.logger().isDebugEnabled()) {
                    Object [] params = new Object [] {epList};
                    LOG_RES.logger().debug("0050.0643", params);
                }
            } else {
                LOG_RES.logger().debug("0050.0513", new Object [] {"Endpoints"});
            }
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Convert a single undeployment-response to its equivalent IData.
     * 
     * @param inResponse The response to be converted.
     * @return The converted response.
     */
    private static IData createUndeployResponse(VirtualServiceUndeployResponse inResponse) {
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            // Write the basic response info.
            csr.insertAfter(SVC_RESP_KEY_KEY, inResponse.getKey());
            csr.insertAfter(STATUS_CODE_KEY, inResponse.getStatusCode());
            csr.insertAfter(STATUS_MSG_KEY, inResponse.getStatusMessage());
            
            // Do it all over again for any endpoints.
            IData endpointsData = createDistributeEndpointsOutput(inResponse);
            if (endpointsData != null) {
                csr.insertAfter(SVC_ENDPOINTS_KEY, endpointsData);
            }
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * Set the endpoints' strings on the response.
     * 
     * @param inResponse This object contains the endpoints that we'll write
     * into the returned IData object.
     * @return The IData containing the endpoints' strings.
     */
    private static IData createDistributeEndpointsOutput(VirtualServiceUndeployResponse inResponse) {
        // Unlike the deploy variant, each undeploy endpoint becomes its own "med:endPoint" entry.
        // Three endpoints give three entries with the same key, and no endpoints give an empty
        // IData, so readers of the output must handle both shapes. A null response is only traced.
        IData returnData = IDataFactory.create();
        IDataCursor csr = returnData.getCursor();
        try {
            if (inResponse != null) {
                Collection<String> epList = inResponse.getBindingEndPoints();
                for (String nextEp : epList) {
                    csr.insertAfter(SVC_ENDPOINT_KEY, nextEp);
                }
                if (LOG_RES.logger().isDebugEnabled()) {
                    Object [] params = new Object [] {epList};
                    LOG_RES.logger().debug("0050.0643", params);
                }
            } else {
                LOG_RES.logger().trace("0050.0513", new Object [] {"Endpoints"});
            }
        } finally {
            csr.destroy();
        }
        return returnData;
    }

    /**
     * These delegates keep date conversion, decoding and the emptiness test identical to
     * DeploymentPayload's.
     */
    private static XMLGregorianCalendar stringToCalendar(String inDateString) throws DatatypeConfigurationException {
        return DeploymentPayload.stringToCalendar(inDateString);
    }

    private static byte[] decodeToBytes(String inString) {
        return DeploymentPayload.decodeToBytes(inString);
    }

    private static boolean neitherNullNorEmpty(String inString) {
        return DeploymentPayload.neitherNullNorEmpty(inString);
    }    
}
