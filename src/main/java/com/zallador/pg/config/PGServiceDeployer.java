/*
 * Deploys, redeploys and undeploys virtual services described by DeployedVsInfo objects. Deploying
 * turns the VSD string into a Service through the service factory, runs the deployment handlers
 * that match its type, optionally writes it to disk, builds an Axis2 service for PGService
 * instances, checks its endpoints and finally registers it in the ServiceManager. Any failure
 * rolls back the Axis2 service and the persisted copy. Undeploying runs the same steps in reverse
 * and also clears consumer names and alias associations. The config, service manager, service
 * factory and proxy loader must be set through the setters before any deploy or undeploy call,
 * since none of them is null-checked.
 */
package com.zallador.pg.config;

import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.axis2.PGAnonymousServiceFactory;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.servicetype.ServiceTypeAwareList;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.ServiceTypeUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;

/**
 * Manages the deployment/redeployment and undeployment of VSD's. Involves the
 * registering/removal of the virtual service in the <code>ServiceManager</code>
 * , Axis2 dispatching, and persisting or deleting the service from on-disk
 * storage.
 */
public class PGServiceDeployer implements IPGServiceDeployer {
    /**
     * Logging resources tied to this class and the core runtime facility; the logger below and
     * every message key come from it.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PGServiceDeployer.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    private static final WmJournalLogger logger = LOG_RES.logger();

    /**
     * Injected collaborators, left null until their setters run; the methods below dereference
     * them without checks.
     */
    private PGConfiguration config;
    private ServiceManager<Service> serviceManager;
    private ProxyLoader proxyLoader;
    private PGServiceFactory serviceFactory;

    /**
     * Deploy a new PGService and persist it to the file system. If a Service
     * with the name of the new Service exists, then a
     * {@link DeploymentException} is thrown. If an exception occurs during
     * the deployment, the Axis2 service is removed, the persisted copy is
     * deleted and then a <code>DeploymentException</code> is thrown.
     * 
     * @param info
     *            the virtual service to deploy
     * @throws DeploymentException
     */
    @Override
    public synchronized void deploy(DeployedVsInfo info)
            throws DeploymentException {
        // Persists by default; callers that reload services already on disk can use the
        // two-argument form with false.
        deploy(info, true);
    }

    @Override
    public synchronized void deploy(DeployedVsInfo info, boolean persistToDisk)
            throws DeploymentException {
        // Any failure other than a DeploymentException is logged and rewrapped under the same key,
        // with the label, exception class and message, so callers only ever see
        // DeploymentException.
        try {
            deployImpl(info, persistToDisk);
        } catch (DeploymentException de) {
            throw de;
        } catch (Exception e) {
            Object[] params = { "deployPgService", e.getClass().getName(),
                    e.getLocalizedMessage() };
            LOG_RES.logger().error("0030.0306",
                    params);
            throw new DeploymentException(PGServiceDeployer.class,
                    "0030.0306",
                    "deployPgService", e.getClass().getName(),
                    e.getLocalizedMessage());
        }
    }

    /**
     * Redeploy an existing PGService
     * 
     * @param info
     *            the new version of the virtual service
     * @throws DeploymentException
     */
    @Override
    public DeployedVsInfo redeploy(DeployedVsInfo info)
            throws DeploymentException {

        // Stays null when no service by this name is deployed, so a failed deploy then has nothing
        // to restore.
        DeployedVsInfo replacedInfo = null;
        String name = info.getServiceName();
        String nameToLog = VersioningUtils.getServiceNameWithVersion(info);

        // The old version is undeployed with its files deleted. The returned DeployedVsInfo was
        // loaded through the proxy loader before the deletion, so it is the in-memory copy used
        // for recovery.
        if (getServiceManager().contains(name)) {
            LOG_RES.logger().info("0030.0304",
                    new Object[] { nameToLog });

            // undeploy but keep a copy for a possible recovery
            replacedInfo = undeploy(name, true);
        }

        try {
            deploy(info, true);
        } catch (Exception e) {

            // Restoring writes the old version back to disk. If the restore itself throws, that
            // exception escapes in place of the one built below.
            if (replacedInfo != null) {
                String replacedServiceNameToLog = VersioningUtils
                        .getServiceNameWithVersion(replacedInfo);

                LOG_RES.logger().info("0030.0361",
                        new Object[] { replacedServiceNameToLog });
                deploy(replacedInfo, true);
            }

            // Thrown even after a successful restore, so the caller learns that the new version
            // was rejected.
            throw new DeploymentException(PGServiceDeployer.class, e,
                    "0050.0049",
                    new Object[] { nameToLog, e.getMessage() });
        }

        // Returns the new info that was passed in, not the replaced one.
        return info;
    }

    private void deployImpl(DeployedVsInfo info, boolean persistToDisk) {

        if ((info == null) || (info.getServiceName() == null)) {
            String msg = "null";
            throw createAndLogException("0050.0045",
                    msg);
        }

        String name = info.getServiceName();
        // Duplicate names are rejected outright, which is why redeploy undeploys the existing
        // service first.
        if (getServiceManager().contains(name)) {
            throw createAndLogException(
                    "0050.0043", name);
        }

        Service service = convertToService(info);
        String nameToLog = VersioningUtils.getServiceNameWithVersion(service);

        // can be modified as a result of deploy handlers
        DeployedVsInfo persistentInfo = info;

        try {
            // call the deployment handlers before saving the object as they
            // may modify the service
            final boolean isDeploy = true;
            final boolean isShutdownProcedure = false;
            // A non-zero count means at least one handler changed the service. For example, with
            // three handlers of which two return true, the count is 2, and the service's current
            // VSD element is serialized into a clone so the stored copy matches the running
            // service. The caller's info object is left as passed.
            if (executeDeploymentHandlers(service, isDeploy, isShutdownProcedure) != 0) {
                // get an updated VSD in order to persist it
                // only if a handler has changed this service
                persistentInfo = info.clone();
                String modifiedVsd = service.getVSDElement().toString();
                persistentInfo.setVsdString(modifiedVsd);
            }

            // Persisting happens before the Axis2 build and registration, so a later failure
            // leaves a file behind; the catch block deletes it.
            if (persistToDisk) {
                try {
                    persistToDisk(persistentInfo);
                } catch (IOException ioe) {
                    throw new DeploymentException(PGServiceDeployer.class, ioe,
                            "0050.0049",
                            new Object[] { nameToLog, ioe.getMessage() });
                }
            }

            // Only PGService instances get a WSDL URI and an Axis2 service; other service types
            // skip Axis2 dispatching entirely.
            if (service instanceof PGService) {
                PGService pgService = (PGService) service;
                pgService.setWsdlURI(getConfig().getWsdlUriFromManifest(
                        pgService));
                AxisConfiguration axisCfg = getAxisConfiguration(nameToLog);
                pgService.buildAxisService(config, axisCfg);
            }

            // Runs before registration, so a service whose endpoints cannot be resolved never
            // reaches the ServiceManager.
            verifyEndpoint(service);
            serviceManager.add(service);

        } catch (Exception e) {
            logger.error("0050.0047",
                    new Object[] { "register", nameToLog, e.getMessage() }, e);

            // Rollback may run before any Axis service was built. A failure from removing it is
            // ignored so cleanup can continue.
            try {
                undeployAxisService(service.getName());
            } catch (Exception ignored) {
            }

            // The file is deleted only when this call wrote it, so a reload with persistence off
            // never removes an existing stored copy.
            if (persistToDisk) {
                getConfig().deleteFromDisk(service);
            }

            // Backs up the caller's original info, not the handler-modified copy; a backup failure
            // is only logged so that the deployment error below still propagates.
            if (getConfig().isBackupFailedServices()) {
                try {
                    backupFailedService(info);
                } catch (IOException ioe) {
                    logger.error(
                            "0050.0047",
                            new Object[] { "backupFailedService", nameToLog,
                                    ioe.getMessage() }, ioe);
                }
            }

            throw new DeploymentException(PGServiceDeployer.class, e,
                    "0050.0049",
                    new Object[] { nameToLog, e.getMessage() });
        }

        // The endpoints are resolved again here only for the trace message; verifyEndpoint's
        // result is not kept.
        if (LOG_RES.logger().isTraceEnabled()) {
            String[] endpoints = getConfig().getEndpointsForService(service);
            Object[] params = { Arrays.toString(endpoints) };
            LOG_RES.logger().trace("0030.0415",
                    params);
        }
    } // end deployImpl()

    /**
     * Resolves the endpoints of the service; fails if they cannot be
     * determined.
     * 
     * @param inSvc
     *            the service being deployed
     * @return the endpoints of the service
     * @throws DeploymentException
     */
    protected List<String> verifyEndpoint(Service inSvc)
            throws DeploymentException {

        // Any failure while resolving endpoints is logged and turned into a DeploymentException.
        // The returned list is a fixed-size view backed by the array.
        try {
            String[] endpoints = getConfig().getEndpointsForService(inSvc);
            return Arrays.asList(endpoints);
        } catch (Exception e) {
            Object[] params = { VersioningUtils.getServiceNameWithVersion(inSvc),
                    e.getClass().getName(), e.getLocalizedMessage() };
            LOG_RES.logger().error("0030.0356",
                    params);
            throw new DeploymentException(PGServiceDeployer.class, e,
                    "0030.0356", params);
        }
    }

    /**
     * A missing Axis2 configuration is reported as a PGException. Because undeploy also comes
     * here, undeploying a PGService fails the same way when no configuration is set.
     */
    private AxisConfiguration getAxisConfiguration(String nameToLog) {
        AxisConfiguration axisCfg = getConfig().getAxisConfiguration();
        if (axisCfg == null) {
            throw createAndLogException(
                    "0050.0042",
                    nameToLog);
        }

        return axisCfg;
    }

    /**
     * Parses the VSD string into an OMElement with the factory, then builds the Service from it. A
     * DeploymentException passes through unchanged; any other failure is wrapped together with the
     * full VSD text.
     */
    private Service convertToService(DeployedVsInfo info) {

        String vsd = info.getVsdString();

        try {
            OMElement xml = getServiceFactory().transform(vsd);
            Service returnSvc = getServiceFactory().createService(xml);

            byte[] wsdlJar = info.getWsdlJarBytes();
            // The WSDL jar bytes are cloned, so later changes to the info's array do not reach the
            // deployed service.
            if (wsdlJar != null && returnSvc instanceof PGService) {
                ((PGService) returnSvc).setWsdlJarBytes(wsdlJar
                        .clone());
            }

            return returnSvc;
        } catch (DeploymentException de) {
            throw de;
        } catch (Exception e) {
            throw new DeploymentException(
                    PGServiceDeployer.class,
                    "0030.0306",
                    "convertToService", e.getClass().getName(),
                    e.getLocalizedMessage(), vsd);
        }
    }

    /**
     * Writes the failed service under a subdirectory named after the service inside the backup
     * directory. When the backup directory does not exist, nothing is written and no error is
     * raised.
     */
    public void backupFailedService(final DeployedVsInfo failedServiceInfo)
            throws IOException {
        final File dir = getConfig().getBackupDir();
        if (dir.exists()) {
            logger.debug("0050.0334",
                    new Object[] {
                            VersioningUtils.getServiceNameWithVersion(failedServiceInfo),
                            dir.getPath() });

            // The anonymous persister only redirects the storage location; storing itself is done
            // by VirtualServicePersister.
            new VirtualServicePersister() {
                @Override
                protected File getProxyLocation() {
                    return new File(dir, failedServiceInfo.getServiceName());
                }
            }.store(failedServiceInfo);
        }
    }

    /**
     * Stores the info in a directory named after the service under the configured proxy location.
     * The outer instance is reached explicitly because the location is read inside the anonymous
     * subclass.
     */
    private void persistToDisk(final DeployedVsInfo info) throws IOException {
        VirtualServicePersister persister = new VirtualServicePersister() {
            @Override
            protected File getProxyLocation() {
                return new File(PGServiceDeployer.this.getConfig().getProxyLocation(), info.getServiceName());
            }
        };
        persister.store(info);
    }

    /**
     * Undeploy a deployed service.
     * 
     * @param svcName
     *            the name of the service to undeploy
     */
    @Override
    public synchronized DeployedVsInfo undeploy(String svcName) {
        // Deletes from disk by default; redeploy relies on this and keeps only the returned
        // in-memory copy.
        return undeploy(svcName, true);
    }

    @Override
    public synchronized DeployedVsInfo undeploy(String serviceName,
            boolean deleteFromDisk) {
        // Ordinary undeploys are never treated as part of shutdown; only shutdown() passes true to
        // undeployService.
        return undeployService(serviceName, deleteFromDisk, false);
    }

    private synchronized DeployedVsInfo undeployService(String serviceName,
            boolean deleteFromDisk, boolean isShutdownProcedure) {

        if (serviceName == null) {
            String msg = "null";
            throw createAndLogException("0050.0045",
                    msg);
        }

        Service service = getServiceManager().get(serviceName);
        if (service == null) {
            throw createAndLogException("0050.0040",
                    serviceName);
        }

        // Loaded before the handlers run and before any deletion, so the stored definition can be
        // returned. It is loaded even when deleteFromDisk is false.
        DeployedVsInfo vsInfo = proxyLoader.load(service.getName());

        try {
            logger.debug("0050.0645", new Object[] { serviceName });

            final boolean isDeploy = false;
            // Undeploy handlers report no changes, so the return value is ignored.
            executeDeploymentHandlers(service, isDeploy, isShutdownProcedure);

            if (service instanceof PGService) {
                undeployAxisService(serviceName);
            }

            // The service, its consumer names and its alias associations are first removed in
            // memory. Those removals are written back to storage only in the deleteFromDisk
            // branch, so during shutdown the stored consumer and alias data are left intact.
            getServiceManager().remove(serviceName);
            RegisteredConsumerNamesManager.getInstance()
                    .removeRegisteredConsumerNames(serviceName);

            AliasServiceAssociationManager aliasServiceAssociationManager = AliasesBeanHelpher.getAliasServiceAssociationManager();
            // The alias association manager may be absent, in which case alias cleanup is skipped
            // here and below.
            if (aliasServiceAssociationManager != null){
                aliasServiceAssociationManager.removeServiceAssociationFromAllAlias(serviceName);
            }

            if (deleteFromDisk) {
                getConfig().deleteFromDisk(service);

                RegisteredConsumerNamesManager.getInstance().storeRegisteredNames();
                
                if (aliasServiceAssociationManager !=null){
                    aliasServiceAssociationManager.storeRegisteredNames();
                }
            }

            service.clearXsltEntries();

            logger.info("0050.0106", serviceName);

            return vsInfo;
        } catch (AxisFault axisFault) {
            final Object[] args = { serviceName, axisFault.getMessage() };
            String bundleName = PGLoggingResources.getBundleName(PGServiceDeployer.class);
            logger.error("0050.0041", args,
                    axisFault);
            throw new PGException(PGServiceDeployer.class, bundleName,
                    "0050.0041", args);
        }
    }

    /**
     * Looks the service up including inactive ones, deactivates it if needed, then removes it from
     * the configuration. An unknown name is a no-op, which lets deployImpl's rollback call this
     * even when no Axis2 service was built.
     */
    private void undeployAxisService(String serviceName) throws AxisFault {
        AxisConfiguration axisCfg = getAxisConfiguration(serviceName);

        AxisService axisService = axisCfg.getServiceForActivation(serviceName);
        if (axisService != null) {
            if (axisService.isActive()) {
                axisService.setActive(false);
            }
            axisCfg.removeService(serviceName);
            logger.debug("0050.0646", new Object[] { serviceName });
        }
    }

    /**
     * Undeploys all registered services without deleting them from disk and
     * resets the anonymous service factory.
     */
    @Override
    public void shutdown() {
        // Each service is undeployed with deleteFromDisk false and the shutdown flag set. A
        // failure is logged and the loop moves on to the next name.
        for (Enumeration<String> names = getServiceManager().names(); names
                .hasMoreElements();) {
            String nextName = names.nextElement();
            try {
                undeployService(nextName, false, true);
            } catch (Exception e) {
                Object[] params = { nextName, e.toString() };
                logger.error("0050.0098",
                        params, e);

            }
        }

        try {
            // Resetting the anonymous service factory happens after all services are removed; a
            // failure here is logged only at debug level.
            PGAnonymousServiceFactory.resetFactory(getConfig().getAxisConfiguration());
        } catch (Exception e) {
            logger.debug("0050.0107",
                    new Object[] { e.getMessage() }, e);
        }
    }

    /**
     * Logs the key with its single argument and returns the exception for the caller to throw.
     */
    private PGException createAndLogException(String key, String msg) {
        logger.error(key, msg);
        String bundleName = PGLoggingResources.getBundleName(PGServiceDeployer.class);

        return new PGException(PGServiceDeployer.class, bundleName, key,
                new Object[] { msg });
    }

    /**
     * Executes all deployment or undeployment handlers according to the
     * <code>deploy</code> flag. Anything thrown by a handler is logged and
     * ignored, except a <code>DeploymentException</code>, which is rethrown.
     * 
     * @param service
     *            the service that has been deployed or undeployed
     * @param deploy
     *            true if the service has been deployed
     * @param shuttingDown
     *            true if the undeployment is part of the shutdown
     * @return the number of changes made to the service (must be zero if
     *         <code>deploy=false</code>)
     */
    private int executeDeploymentHandlers(Service service, boolean deploy,
            boolean shuttingDown) {
        // In deploy mode, each handler that returns true adds one to the count; in undeploy mode
        // the count stays 0. A DeploymentException aborts the loop, while any other Throwable,
        // including Errors, is logged and the remaining handlers still run.
        int changeCount = 0;
        List<IDeploymentHandler> handlers = getDeploymentHandlers(service);
        for (IDeploymentHandler handler : handlers) {
            try {
                if (deploy) {
                    if (handler.handleDeploy(service)) {
                        ++changeCount;
                    }
                } else {
                    handler.handleUndeploy(service, shuttingDown);
                }
            } catch (DeploymentException de) {
                // used for exceptions which should not be blocked
                throw de;
            } catch (Throwable t) {
                String action = deploy ? "deployHandler" : "undeployHandler";
                String serviceName = VersioningUtils
                        .getServiceNameWithVersion(service);
                logger.error("0050.0047",
                        new Object[] { action, serviceName, t.getMessage() }, t);
            }
        }
        return changeCount;
    }

    /**
     * Keeps the configured order of handlers but only those whose class supports the service's
     * type, collected into a list bound to that type.
     */
    private List<IDeploymentHandler> getDeploymentHandlers(Service service) {
        ServiceType type = service.getServiceType();

        ServiceTypeAwareList<IDeploymentHandler> result = new ServiceTypeAwareList<IDeploymentHandler>(
                type);

        List<IDeploymentHandler> allHandlers = getConfig().getDeploymentHandlers();

        for (IDeploymentHandler handler : allHandlers) {
            boolean supports = ServiceTypeUtils.supports(handler.getClass(),
                    type);
            if (supports) {
                result.add(handler);
            }
        }
        return result;
    }

    public void setConfig(PGConfiguration config) {
        this.config = config;
    }

    public PGConfiguration getConfig() {
        return config;
    }

    /**
     * Accepts a raw ServiceManager and assigns it to the generically typed field without a check.
     */
    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    /**
     * Returns the raw type, which the deploy and undeploy code calls directly for contains, get,
     * remove and names.
     */
    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public void setServiceFactory(PGServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    private PGServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    public void setProxyLoader(ProxyLoader proxyLoader) {
        this.proxyLoader = proxyLoader;
    }

    public ProxyLoader getProxyLoader() {
        return proxyLoader;
    }

}
