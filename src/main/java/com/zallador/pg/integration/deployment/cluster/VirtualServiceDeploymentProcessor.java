package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.pgmen.processors.DCProcessor;

/**
 *
 *         Class: VirtualServiceDeploymentProcessor
 *         <p>
 *         This is a processor meant to deploy/undeploy service as a result to a VS cache change in cluster variable value.
 */
public class VirtualServiceDeploymentProcessor extends DCProcessor {

    /**
     * This is the helper which contains actual deploy and undeploy procedures.
     */
    private BaseClusterDeploymentHelper helper;
    /**
     * This is the service info to act on in this processor.
     */
    private DeployedVsInfo info = null;

    /**
     * True deploys from the cached info, while false undeploys using only the service name.
     */
    private boolean deploying = true;

    public VirtualServiceDeploymentProcessor(BaseClusterDeploymentHelper inHelper, DeployedVsInfo inInfo, boolean inDeployFlag) {
        this.helper = inHelper;
        this.info = inInfo;
        this.deploying = inDeployFlag;
    }

    /**
     * <p>
     * Method: exec
     * <p>
     * Target: This is positioned as a simple facade to the procedures performing the actual deploy/undeploy of the given service.
     */
    @Override
    public void exec() {
        // With no info or no helper the job does nothing, so such a job is dropped silently.
        if ((info != null) && (helper != null)) {
            if (deploying) {
                helper.loadServiceFromCache(info);
            } else {
                helper.undeployService(info.getServiceName());
            }
        }
    }

}
