/*
 * When a service is deployed, looks up its organization association in the store bean and attaches
 * it to the Service as the pg.service.org.association parameter. The lookup runs only when
 * Utils.isOracleDataSource() is true; otherwise only a debug message is logged. Undeployment does
 * nothing.
 */
package com.zallador.pg.service.organization;

import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.organization.store.IServiceOrgAssociationStore;
import com.zallador.pg.utils.Utils;

public class ServiceOrgAssociationDeploymentHandler implements IDeploymentHandler {

    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(ServiceOrgAssociationDeploymentHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    @Override
    public boolean handleDeploy(Service service) {
        if(!Utils.isOracleDataSource()) {
            LOG_RES.logger().debug("0001.0138");
        }
        else {

            String serviceKey = service.getApiId();
            // checking if key is prefixed with uddi and add it if not present, for use in the store
            String searchKey = serviceKey.startsWith("uddi:") ? serviceKey : "uddi:"+serviceKey;
            IServiceOrgAssociationStore serviceOrgAssociationStore = (IServiceOrgAssociationStore)BeanConfigUtil.getInstance().getBean(IServiceOrgAssociationStore.BEAN_NAME);
            // If no store bean is found, the lookup is skipped without logging.
            if (serviceOrgAssociationStore != null) {
                ServiceOrgAssociation serviceOrgAssociation;
                // The result is attached even when the store returns null. Store exceptions are
                // logged with the unprefixed key and swallowed, and handleDeploy returns true on
                // every path.
                try {
                    serviceOrgAssociation = serviceOrgAssociationStore.getServiceOrgAssociation(searchKey);
                    service.addParameter("pg.service.org.association", serviceOrgAssociation); // attach to the service object
                } catch(Exception e) {
                    LOG_RES.logger().error("0001.0143", new Object[]{serviceKey, e.getMessage()});
                }
            }
        }
        return true;
    }

    @Override
    public void handleUndeploy(Service service, boolean forcedUndeployment) {

    }
}
