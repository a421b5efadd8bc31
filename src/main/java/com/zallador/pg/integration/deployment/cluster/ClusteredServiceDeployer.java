/*
 * Adds cluster-cache bookkeeping to virtual service deployment. Each local deploy is followed by
 * adding the service's DeployedVsInfo to the VirtualServicesCache, and each local undeploy by
 * removing its name from that cache. deploy itself only rejects a null request with a localized
 * IllegalArgumentException and otherwise hands off to the inherited deploy. Debug and trace
 * logging record the service name, deploy state, last updating member and VSD text.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployResponse;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Date;

/**
 * Override to control deployment of Virtual Services in the cache.
 */
public class ClusteredServiceDeployer extends VirtualServiceDeployer {
/*------------------------------ METHODS - BEGIN -------------------------------*/

    @Override
    public VirtualServiceDeployResponse deploy(VirtualServiceDeployInput inRequest) {
        if (inRequest == null) {
            Object[] params = { "deploy", "VirtualServiceDeployInput" };
            LOG_RES.logger().error("0030.0309", params);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0309", params);
            throw new IllegalArgumentException(msg.getMessage());
        }
        return super.deploy(inRequest);
    }

    @Override
    protected void deployService(DeployedVsInfo info) throws DeploymentException {
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { info.getServiceName() };
            LOG_RES.logger().trace("0030.0316", params);
        }
        // If the local deployment throws DeploymentException, the exception propagates and the
        // cache is not written.
        super.deployService(info);
        this.deployToCache(info);
    }

    /**
     * A null info is only logged as a warning and leaves the cache unchanged; the VSD text is
     * built into the trace message only when trace is enabled.
     */
    protected void deployToCache(DeployedVsInfo inInfo) {
        VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();
        if (inInfo != null) {
            cache.add(inInfo);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { inInfo.getServiceName(), inInfo.getDeployState(), new Date() };
                LOG_RES.logger().debug("0030.0413", params);
            }
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().trace( "0030.9999","ClusteredServiceDeployer." + inInfo.getServiceName()
                                        + ", LastUpdatingMemberId - " + inInfo.getLastUpdatingMemberId() + ", VSD \n"
                                        + " { " + inInfo.getVsdString() + " }.");
            }
        } else {
            LOG_RES.logger().warn("0030.0318");
        }
    }

    @Override
    protected boolean undeployService(String inName) throws DeploymentException {
        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace("0030.0317", new Object[] { inName });
        }
        // The cache entry is removed whatever the local result was, so a false return still clears
        // the name from the cache; an exception from the local undeploy skips the cache step.
        boolean rc = super.undeployService(inName);
        this.undeployFromCache(inName);
        return rc;
    }

    private void undeployFromCache(String inName) {
        VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();
        // A null or empty name is logged as a warning instead of being passed to remove.
        if (CollectionUtils.neitherNullNorEmpty(inName)) {
            cache.remove(inName);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { inName, new Date() };
                LOG_RES.logger().debug("0030.0414", params);
            }
        } else {
            LOG_RES.logger().warn("0030.0319");
        }
    }

/*------------------------------- METHODS - END --------------------------------*/
}
