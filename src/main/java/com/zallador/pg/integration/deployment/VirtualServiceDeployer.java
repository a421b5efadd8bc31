package com.zallador.pg.integration.deployment;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.integration.deployment.cluster.ClusterStartupDeploymentHelper;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.integration.deployment.data.DeployedVsInfoFactory;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Deploys and undeploys virtual services and turns each outcome into a response carrying OK or
 * FAILED. It has no instance fields; all state lives in the beans looked up from configuration.
 */
public class VirtualServiceDeployer {
    
    // fields ==================================================================
    
    /** class-wide resources for logging */
    protected static final PGLoggingResources LOG_RES = 
            new PGLoggingResources(VirtualServiceDeployer.class,
                    PGLoggingResources.LoggingFacility.CORE);
    
    /** "OK" */
    public static final String STATUS_PASS_CODE = "OK";
    
    /** "FAILED" */
    public static final String STATUS_FAIL_CODE = "FAILED";
    
    /** deploy success message key */
    public static final String DEPLOY_PASS_MSG_KEY = "0030.0320";
    
    /** deploy fail message key */
    public static final String DEPLOY_FAIL_MSG_KEY = "0030.0321";
    
    /** undeploy success message key */
    public static final String UNDEPLOY_PASS_MSG_KEY = "0030.0322";
    
    /** undeploy fail message key */
    public static final String UNDEPLOY_FAIL_MSG_KEY = "0030.0323";
    
    // constructor(s) ==========================================================
    // no need for a constructor with this object.
    
    // Core Virtual Service Deployment Methods  ================================
    
    /**
     * Deploys a virtual service.
     * 
     * @param inRequest the virtual service request to deploy
     * @return a {@link VirtualServiceDeployResponse} instance
     */
    public VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest) {
        // A null request is refused with a logged error and IllegalArgumentException instead of a
        // FAILED response, since every response field is taken from the request.
        if (inRequest == null) {
            Object [] params = {"deploy", "VirtualServiceDeployInput"};
            LOG_RES.logger().error(
                    "0030.0303",
                    params);
            
            LocalizedMessage msg = LOG_RES.newMessage(
                    "0030.0303",
                    params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        if (LOG_RES.logger().isTraceEnabled()) {
            Object [] params = {inRequest.getServiceDisplayName()};
            LOG_RES.logger().trace(
                "0030.0307", // entry trace
                params);
        }
        
        VirtualServiceDeployResponse response = null;
        // Only PGException becomes a FAILED response. This method declares no checked exceptions,
        // so DeploymentException from deployService and getEndpoints must be a PGException and is
        // caught here too. Runtime exceptions escape to the caller.
        try {
            DeployedVsInfoFactory factory = this.getDeployedVsInfoFactory();
            DeployedVsInfo info = 
                    factory.create(inRequest.getVsdString(),
                        inRequest.getWsdlBytes());
                
            this.deployService(info);
            response = this.createResponse(inRequest);
            // Looked up by the name parsed from the VSD, not by the request's name or display
            // name.
            Service deployedService = this.getServiceManager().get(info.getServiceName());
            
            // Endpoints are read after deployment, so a failure here replaces the OK response
            // built above with a FAILED one, although the service stays deployed.
            List<String> endpoints = getEndpoints(deployedService);
            response.setBindingEndPoints(endpoints);
            
            // Runs only after deployment and the endpoint lookup succeeded. A PGException thrown
            // here likewise turns the response into FAILED.
            ClusterStartupDeploymentHelper.inst().cleanUpAPIKeysForService(CacheManager.isClusterMember(), deployedService.getName());
        } catch (PGException de) {
            // The return inside the catch still runs the finally block, so the exit trace reports
            // FAILED.
            response = this.createResponse(inRequest, /*isSuccess*/false, de.getLocalizedMessage());
            return response;
        } finally {
            if (LOG_RES.logger().isTraceEnabled()) {
                Object [] params = {"unknown", "unknown"};
                // The response stays null only when a runtime exception escapes, and the exit
                // trace then logs the "unknown" placeholders.
                if (response != null){ 
                    params[0] = inRequest.getServiceDisplayName();
                    params[1] = response.getStatusCode();
                }
                LOG_RES.logger().trace(
                    "0030.0308", // exit trace
                    params);
            }
        }
        
        return response;
    }
    
    /**
     * Deploys a virtual service specification.
     * Deployment failures are ignored.
     * 
     * @param inInfo a {@link DeployedVsInfo} instance containing
     * information about a virtual service spec
     */
    public void deploy(DeployedVsInfo inInfo) {
        if (inInfo == null) {
            Object [] params = {"deploy", "DeployedVsInfo"};
            LOG_RES.logger().error(
                    "0030.0303",
                    params);
            
            LocalizedMessage msg = LOG_RES.newMessage(
                    "0030.0303",
                    params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        
       if (LOG_RES.logger().isTraceEnabled()) {
           Object [] params = {inInfo.getServiceName()};
            LOG_RES.logger().trace(
                "0030.0310", // entry trace
                params);
       }
        
        // Any DeploymentException is swallowed, so callers get no signal that deployment failed;
        // runtime exceptions still propagate. No exit trace is written on this path.
        try {
            this.deployService(inInfo);
        } catch (DeploymentException ignored) {
            
        }
    }
    
    /**
     * Calls the deployer to do the work.
     * 
     * @param inInfo a {@link DeployedVsInfo} value object
     * 
     * @throws DeploymentException if there is a problem
     * deploying the service.
     */
    protected void deployService(DeployedVsInfo inInfo)
            throws DeploymentException {
        // Both deploy overloads funnel through here, so a subclass can change how deployment is
        // done by overriding this one method.
        this.getDeployer().redeploy(inInfo);
    }
    
    /**
     * Undeploys a virtual service specification.
     * 
     * @param inName a {@code String} instance representing
     * an operational name of a virtual service
     * 
     * @return {@code true} if successful undeployment, <i>false</i>
     * if otherwise
     * 
     * @throws DeploymentException if there is a problem
     * undeploying the virtual service specified by <code>inName</code>
     */
    public boolean undeploy(String inName) throws DeploymentException {
        // Unlike the request-based overload, a missing service raises nothing here. It is logged
        // as an error and false is returned.
        boolean rc = false;
        
        Service deployed = this.getServiceManager().get(inName);
        if (LOG_RES.logger().isTraceEnabled()) {
            Object [] params = {inName, Boolean.toString(deployed != null)};
            LOG_RES.logger().trace(
                        "0030.0313",
                    params
                );
        }
        if (deployed != null) {
            rc = this.undeployService(inName);
            if (LOG_RES.logger().isTraceEnabled()) {
                Object [] params = {inName, rc};
                LOG_RES.logger().trace(
                    "0030.0314",
                    params);
            }
        } else {
            // service does not exist
            LOG_RES.logger().error(
                "0030.0305",
                new Object[]{inName});
        }

        return rc;
    }
    
    /**
     * Undeploys a virtual service specification.
     * 
     * @param inRequest a {@link VirtualServiceUndeployInput} instance to
     * undeploy
     * 
     * @return a {@link VirtualServiceUndeployResponse} instance
     */
    public VirtualServiceUndeployResponse undeploy(VirtualServiceUndeployInput inRequest) {
        VirtualServiceUndeployResponse response = null;
        // Null when the request is null or no name can be resolved, and the lookup below is then
        // done with that null name.
        String svcName = extractServiceName(inRequest);

        Service service = this.getServiceManager().get(svcName);
        // Falls back to the raw resolved name when no service is registered, so messages still
        // name what was asked for.
        final String svcDisplayName = (service == null)
                ? svcName
                : VersioningUtils.getServiceNameWithVersion(service);
        try {

            if (LOG_RES.logger().isTraceEnabled()) {
                Object [] params = {svcDisplayName};
                LOG_RES.logger().trace(
                    "0030.0311", // entry trace
                    params);
            }
            boolean undeployed = false;
            List<String> oldEndpoints = null;

            // Endpoints are read before undeploying so the response can report what the service
            // was bound to. If reading them throws, undeployService is never called and a FAILED
            // response is returned.
            if (service != null)  {
                oldEndpoints = getEndpoints(service);
                undeployed = undeployService(svcName);
            }

            if (undeployed) {
                response = this.createResponse(inRequest, oldEndpoints);
            } else {
                // Reached both for an unknown service and for a deployer that returned no
                // undeployed info. Both report the same message key used for a missing service.
                LocalizedMessage msg = LOG_RES.newMessage(
                    "0030.0305",
                    new Object[]{svcDisplayName});
                response = this.createResponse(inRequest,
                        /*isSuccess*/false,
                        msg.getMessage());
            }
        } catch (Exception e) {
            response = this.createResponse(inRequest,
                    /*isSuccess*/false,
                    e.getLocalizedMessage());
            return response;
        } finally {
            if (LOG_RES.logger().isTraceEnabled()) {
                Object [] params = {"unknown", "unknown"};
                if (response != null) {
                    params[0] = svcDisplayName;
                    params[1] = response.getStatusCode();
                }
                LOG_RES.logger().trace(
                    "0030.0312", // exit trace
                    params
                );
            }
        }
        return response;
    }
    
    /**
     * Factory method for creating VirtualServiceDeployResponse.  This method has
     * the following assumptions:
     * <ul>
     * <li><code>inInfo.getName()</code> was used to deployed the API.
     * <li>This method was called after the API was deployed successfully.
     * </ul>
     * 
     * @param inInfo <code>VirtualServiceDeployInput</code> instance
     * 
     * @return  a {@link VirtualServiceDeployResponse} instance, left
     * unpopulated if {@code inInfo} is <i>null</i>
     */
    public VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo) {
        return this.createResponse(inInfo,
                /*isSucccess*/true,
                /*statusMessage*/null);
    }
    
    /**
     * Factory method for creating VirtualServiceDeployResponse.  This method has
     * the following assumptions:
     * <ul>
     * <li><code>inInfo.getName()</code> was used to deployed the API.
     * <li>The deployment <strong>was not</strong> successful is
     * <code>inSucceed</code> is false.
     * </ul>
     * 
     * @param inInfo <code>VirtualServiceDeployInput</code> instance
     * <p><code>inInfo == null</code> is <i>true</i> is allowable.
     * @param inSucceed --
     * <dl>
     *   <dt><i>true</i></dt>
     *   <dd>if the API was deployed successfully</dd>
     *   <dt><i>false</i></dt>
     *   <dd>if the API <strong>was not</strong> deployed successfully</dd>
     * </dl>
     * 
     * @return  a {@link VirtualServiceDeployResponse} instance, left
     * unpopulated if {@code inInfo} is <i>null</i>
     */
    public VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo, boolean inSucceed) {
        return this.createResponse(inInfo,
                inSucceed,
                /*statusMessage*/null);
    }
    
    /**
     * Factory method for creating VirtualServiceDeployResponse.
     * 
     * @param inInfo <code>VirtualServiceDeployInput</code> instance
     * <p><code>inInfo == null</code> is <i>true</i> is allowable.
     * @param inSucceed --
     * <dl>
     *   <dt><i>true</i></dt>
     *   <dd>if the API was deployed successfully</dd>
     *   <dt><i>false</i></dt>
     *   <dd>if the API <strong>was not</strong> deployed successfully</dd>
     * </dl>
     * @param inMsg  a {@code String}instance representing course change for the
     * creation status.
     * <p>Null or empty (length = 0) produces the default message
     * 
     * @return  a {@link VirtualServiceDeployResponse} instance, left
     * unpopulated if {@code inInfo} is <i>null</i>
     */
    public VirtualServiceDeployResponse createResponse(VirtualServiceDeployInput inInfo,
                                                       boolean                   inSucceed,
                                                       String                    inMsg) {
        VirtualServiceDeployResponse returnResp = new VirtualServiceDeployResponse();
        // A null input yields a blank response with no status code or message. Callers that read
        // the status must pass a non-null input.
        if (null != inInfo) {
            // set the key, name, and targetName fields...
            returnResp.setKey(inInfo.getKey());
            returnResp.setName(inInfo.getName());
            returnResp.setTargetName(inInfo.getTargetName());
            
            // now the statusCode fields...
            if (inSucceed) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                String statusMsg = this.deployStatusMessageOrGoodDefault(inInfo, inMsg);
                returnResp.setStatusMessage(statusMsg);
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                String statusMsg = this.deployStatusMessageOrFailDefault(inInfo, inMsg);
                returnResp.setStatusMessage(statusMsg);
            }
        }
         
        return returnResp;
    } 

    /**
     * Computes the endpoints of the given service.
     * 
     * @param inSvc a deployed {@link Service}
     * 
     * @return the endpoints of the service
     * 
     * @throws DeploymentException if the endpoints cannot be computed
     */
    protected List<String> getEndpoints(Service inSvc) throws DeploymentException {
        try {
            PGConfiguration cfg = PolicyGateway.getPGConfiguration();
            String[]  endpoints = cfg.getEndpointsForService(inSvc);
            // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
            // remove endpoints. A null array makes it throw NullPointerException, which the catch
            // below turns into a DeploymentException.
            return Arrays.asList(endpoints);
        } catch (Exception  e) {
            Object [] params = {
                    VersioningUtils.getServiceNameWithVersion(inSvc),
                    e.getClass().getName(),
                    e.getLocalizedMessage()};
            LOG_RES.logger().error(
                "0030.0356",
                    params);
            throw new DeploymentException(VirtualServiceDeployer.class, e,
                "0030.0356",
                    params);
        }
    }

    private String deployStatusMessageOrGoodDefault(VirtualServiceDeployInput inRequest,
                                                    String                    inMsg) {
        return ensureMessage(inMsg,
                             DEPLOY_PASS_MSG_KEY,
                             inRequest.getName());
    }
    
    private String deployStatusMessageOrFailDefault(VirtualServiceDeployInput inRequest,
                                                    String                    inMsg) {
        return ensureMessage(inMsg,
                             DEPLOY_FAIL_MSG_KEY,
                             inRequest.getName());
    }
    
    /**
     * Factory method for creating VirtualServiceUndeployResponse.  This method has
     * the following assumptions:
     * <ul>
     * <li><code>inInfo.getName()</code> was used to un-deploy the API.
     * <li>This method was called after the API was un-deployed successfully.
     * </ul>
     * 
     * @param inInfo <code>VirtualServiceUndeployInput</code> instance
     * @param inEndpoints the endpoints the API was bound to
     * 
     * @return  a {@link VirtualServiceUndeployResponse} instance
     */
    public VirtualServiceUndeployResponse createResponse(VirtualServiceUndeployInput inInfo, List<String> inEndpoints) {
         // Built as a success with the default message. The endpoints are the ones read before
         // undeploying.
         VirtualServiceUndeployResponse returnResponse = 
                 this.createResponse(inInfo,
                    /*isSucccess*/true,
                    /*statusMessage*/null);
        returnResponse.setBindingEndPoints(inEndpoints);
        return returnResponse;
    }
    
    /**
     * Factory method for creating VirtualServiceUndeployResponse.  This method has
     * the following assumptions:
     * <ul>
     * <li><code>inInfo.getName()</code> was used to un-deploy the API.
     * <li>The deployment <strong>was not</strong> successful is
     * <code>inSucceed</code> is false.
     * </ul>
     * 
     * @param inInfo <code>VirtualServiceUndeployInput</code> instance
     * @param inSucceed --
     * <dl>
     *   <dt><i>true</i></dt>
     *   <dd>if the API was un-deployed successfully</dd>
     *   <dt><i>false</i></dt>
     *   <dd>if the API <strong>was not</strong> un-deployed successfully</dd>
     * </dl>
     * 
     * @return  a {@link VirtualServiceUndeployResponse} instance, left
     * unpopulated if {@code inInfo} is <i>null</i>
     */
    public VirtualServiceUndeployResponse createResponse(VirtualServiceUndeployInput inInfo, boolean inSucceed) {
        return this.createResponse(inInfo,
                inSucceed,
                /*statusMessage*/null);
    }
    
    /**
     * Factory method for creating VirtualServiceUndeployResponse.
     * 
     * @param inRequest <code>VirtualServiceUndeployInput</code> instance
     * @param inSucceed --
     * <dl>
     *   <dt><i>true</i></dt>
     *   <dd>if the API was un-deployed successfully</dd>
     *   <dt><i>false</i></dt>
     *   <dd>if the API <strong>was not</strong> un-deployed successfully</dd>
     * </dl>
     * @param inMsg  a {@code String} instance representing course change for
     * the creation status.
     * <p>Null or empty (length = 0) produces a default message
     * 
     * @return  a {@link VirtualServiceUndeployResponse} instance
     */
    public VirtualServiceUndeployResponse createResponse(VirtualServiceUndeployInput inRequest,
                                                       boolean                   inSucceed,
                                                       String                    inMsg) {
        VirtualServiceUndeployResponse returnResp = new VirtualServiceUndeployResponse();
        if (null != inRequest) {
            // set the key, name, and targetName fields...
            returnResp.setKey(inRequest.getKey());
            returnResp.setName(inRequest.getName());
            returnResp.setTargetName(inRequest.getTargetName());
            
            // now the statusCode fields...
            if (inSucceed) {
                returnResp.setStatusCode(STATUS_PASS_CODE);
                String statusMsg = this.undeployStatusMessageOrGoodDefault(inRequest, inMsg);
                returnResp.setStatusMessage(statusMsg);
            } else {
                returnResp.setStatusCode(STATUS_FAIL_CODE);
                String statusMsg = this.undeployStatusMessageOrFailDefault(inRequest, inMsg);
                returnResp.setStatusMessage(statusMsg);
            }
        }
         
        return returnResp;
    }
    
    private String undeployStatusMessageOrGoodDefault(VirtualServiceUndeployInput inRequest,
                                                    String                      inMsg) {
        return ensureMessage(inMsg,
                UNDEPLOY_PASS_MSG_KEY,
                inRequest.getName());
    }
    
    private String undeployStatusMessageOrFailDefault(VirtualServiceUndeployInput inRequest,
                                         String                       inMsg) {
        return ensureMessage(inMsg,
                UNDEPLOY_FAIL_MSG_KEY,
                inRequest.getName());
    }
    
    /**
     * Helper method that calls the deployer to undeploy a service.
     * 
     * @param inName a {@code String} instance representing the
     * operational name
     * 
     * @return {@code true} if the deployer returned the undeployed
     * service, <i>false</i> if otherwise
     *
     * @throws DeploymentException if there is a problem undeploying
     */
    protected boolean undeployService(final String inName) throws DeploymentException {
        DeployedVsInfo undeployedSvc = this.getDeployer().undeploy(inName);

        return undeployedSvc != null;
    }
     
    /**
     * Extract the service name from request.
     * This can be one of the the Service's alias value,
     * the Service native name (if no alias is present),
     * or the Service key (name from key lookup).
     * 
     * @param inRequest an undeploy VS request
     * 
     * @return a {@code String} instance representing a name
     * of a VS
     */
    protected String extractServiceName(VirtualServiceUndeployInput inRequest) {
        String returnName = null;
        // Resolution order is the stripped key when a service is registered under it, then the
        // request's name, then a reverse lookup matching the key against each service's key.
        if (inRequest != null) {
            String key = removeUDDIKeyIfPresent(inRequest.getKey());
            if (doesServiceExistsWithKey(key)) {
                returnName = key;
            } else {
                returnName = inRequest.getName();
                if (CollectionUtils.eitherNullOrEmpty(returnName)) {
                    returnName = nameFromKey(key);
                }
            }
        }
        return returnName;
    }
    
    /**
     * A null or empty key is never looked up and counts as absent.
     */
    protected boolean doesServiceExistsWithKey(String key) {
        return CollectionUtils.neitherNullNorEmpty(key)
                && getServiceManager().contains(key);
    }

    /**
     * This method returns the key without the "uddi:".
     * The 4th position is the key's colon; run a substring from the
     * next position.
     * 
     * @param  uddiKeyString  a {@code String} instance representing a key
     * that could have "uddi:" as a prefix
     * 
     * @return a {@code String} instance representing the key <i>without</i>
     * the "uddi:" prefix
     */
    private static String removeUDDIKeyIfPresent(String uddiKeyString) {
        // Matches "uddi:" anywhere, case-sensitively, and keeps what follows its first occurrence.
        // For example, "uddi:abc-123" gives "abc-123", "x-uddi:abc" gives "abc", and "UDDI:abc" is
        // returned unchanged.
        if (uddiKeyString != null && uddiKeyString.contains("uddi:")) {
            int indexOfColon = uddiKeyString.indexOf("uddi:") + "uddi:".length();
            return uddiKeyString.substring(indexOfColon);
        } else {
            return uddiKeyString;
        }
    }

    /**
     * Look up the alias representing the Service by iterating and
     * matching on the key of the Service.
     * 
     * @param  inKey  a {@code String} instance representing the key
     * of interest
     * 
     * @return  a {@code String} instance representing the name of
     * the Service aliased by <code>inKey</code>
     */
    protected String nameFromKey(String inKey) {
        String returnName = null;
        // Returns null for a null or empty key without scanning.
        if (CollectionUtils.neitherNullNorEmpty(inKey)) {
            Enumeration<String> names = this.getServiceManager().names();
            // This is a linear scan with one get per name. If several services share the key, the
            // first name in enumeration order wins.
            while (names.hasMoreElements()) {
                String nextName = names.nextElement();
                String svcKey = this.lookupServiceKey(nextName);
                if (inKey.equals(svcKey)) {
                    returnName = nextName;
                    break;
                }
            }
        }
        return returnName;
    }

    /**
     * Lookup the key for the Service aliased by {@code inName}.
     * This is a thin wrapper around the <code>get()</code> method.
     * 
     * @param  inName  a {@code String} instance representing a Service
     * name
     * 
     * @return  a {@code String} instance representing the key of the
     * Service aliased by <code>inName</code> <code>Service</code>
     */
    protected String lookupServiceKey(String inName) {
        Service svc = this.getServiceManager().get(inName);
        // Null for an unregistered name, which never equals the non-empty key compared in
        // nameFromKey.
        return (svc == null ? null : svc.getServiceKey());
    }

    /**
     * Ensures the passed {@code String} instance has a sensible value.
     * Part of the checking here is to ensure the passed
     * <code>inCandidateMsg</code> in not <code>null</code> or empty
     * (zero-length).  If it is the appropriate log message is loaded
     * for the appropriate message key.
     * 
     * @param inCandidateMsg a {@code String} instance to check for
     * value validity (non-<code>null</code> and non-empty
     * (zero-length) is valid
     * @param inKey a code used for when <code>inCandidateMsg</code> is
     * invalid
     * @param inName a name of service
     * 
     * @return the <code>inCandidateMsg</code> if it is non-<code>null</code>
     * and has a non-zero length value, otherwise it returns the
     * appropriate default message, using the key and name passed in here
     */
    private static String ensureMessage(String inCandidateMsg,
                                        String inKey,
                                        String inName) {
        String returnMsg = inCandidateMsg;
        // The default message takes the service name as its only parameter, for example
        // DEPLOY_PASS_MSG_KEY with the request's name.
        if (CollectionUtils.eitherNullOrEmpty(returnMsg)) {
            Object [] params = {inName};
            returnMsg = LOG_RES.newMessage(inKey, params).getMessage();
        }
        return returnMsg;
    }
    
    /////////////////////////////////////////////////////////////////////////
    //                 Bean Lookup Methods                                 //
    /////////////////////////////////////////////////////////////////////////
    
    /**
     * Gets the service factory bean from the configuration.
     *
     * @return a {@link PGServiceFactory} object
     */
    protected PGServiceFactory getServiceFactory() {
        // Beans are fetched by name on every call rather than cached. The names must match the
        // configuration, and each call sees the currently registered bean.
        return (PGServiceFactory)ConfigUtil.getInstance().getBean("pgServiceFactory");
    }
    
    /**
     * Gets the service manager bean from the configuration.
     *
     * @return a {@link ServiceManager} object
     */
    public ServiceManager getServiceManager() {
        return (ServiceManager)ConfigUtil.getInstance().getBean("serviceManager");
    }

    /**
     * Gets the deployed VS info factory bean from the configuration.
     *
     * @return a {@link DeployedVsInfoFactory} object
     */
    public DeployedVsInfoFactory getDeployedVsInfoFactory() {
        return (DeployedVsInfoFactory)ConfigUtil.getInstance().getBean("deployedVsInfoFactory");
    }
    
    /**
     * Gets the service deployer bean from the configuration.
     * 
     * @return a {@link IPGServiceDeployer} object
     */
    public IPGServiceDeployer getDeployer() {
        return (IPGServiceDeployer)ConfigUtil.getInstance().getBean("pgservicedeployer");
    }
}
