/*
 * Extends the Synapse configuration with lists of deployment and creation handlers, a synchronized
 * safe-deployment flag and a default "fault" sequence. The constructor registers a supplier with
 * ConfigProvider that calls getDeploymentHandlers each time it is used, so it returns whatever
 * list is current at that moment, including one installed later by setDeploymentHandlers. The
 * constructor also installs the fault sequence. shutdown clears and then nulls both handler lists.
 * Error paths log the key and message, then throw PGException.
 */
package com.zallador.pg.config;

import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.axis2.SoapFaultMediator;
import com.zallador.pg.axis2.StatsFaultMediator;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.mediators.base.SequenceMediator;

public class PGConfiguration extends SynapseConfiguration {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGConfiguration.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    protected static final PGLogger logger = LOG_RES.logger();

    public static final String BEAN_NAME = "pgconfiguration";

    protected List<IDeploymentHandler>  deploymentHandlerList = new ArrayList<>();
    /**
     * Starts null, unlike the deployment list, so setCreationHandlers must run before shutdown,
     * which clears this list without a null check.
     */
    protected List<ICreationHandler>  creationHandlerList;

    private boolean safeDeployment;

    protected void shutdown() {
        this.deploymentHandlerList.clear();
        this.deploymentHandlerList = null;

        this.creationHandlerList.clear();
        this.creationHandlerList = null;
    }

    public PGConfiguration() {
    	// Let the config provider obtain the deployment handlers from this configuration
        ConfigProvider.getInstance().setDeploymentHandlersProvider(() -> getDeploymentHandlers());
        setDefaultFaultSequence();
    }

    protected ConfigurationContext getConfigurationContext() {
        IConfigurationContextSupplier cSupplier = (IConfigurationContextSupplier) BeanConfigUtil.getInstance().getBean("configurationcontextsupplier");
        // handleException always throws here, so the null guard on the next line only matters if a
        // subclass overrides it so that it returns.
        if (cSupplier == null) handleException("0300.0077", null);
        return cSupplier != null ? cSupplier.getConfigurationContext() : null;
    }

    protected void handleException(String key, String msg) {
        logger.error(key, msg);
        throw new PGException(PGConfiguration.class, key, msg);
    }

    public List<IDeploymentHandler> getDeploymentHandlers() {
        return this.deploymentHandlerList;
    }
    
    public void setDeploymentHandlers(List<IDeploymentHandler> deploymentHandlerList) {
        this.deploymentHandlerList = deploymentHandlerList;
    }

    public void setCreationHandlers(List<ICreationHandler> creationHandlerList) {
        this.creationHandlerList = creationHandlerList;
    }

    public List<ICreationHandler> getCreationHandlers() {
        return this.creationHandlerList;
    }

    /**
     * The getter and setter lock on the same monitor, so a flag set on one thread is seen by
     * readers on others.
     */
    public synchronized boolean isSafeDeployment() {
        return safeDeployment;
    }

    public synchronized void setSafeDeployment(boolean safeDeployment) {
        this.safeDeployment = safeDeployment;
    }

    /**
     * Final because the constructor calls it. Children run in order, so statistics are recorded
     * before the SOAP fault is built.
     */
    protected final void setDefaultFaultSequence() {
        SequenceMediator fault = new SequenceMediator();
        fault.setName("fault");
        fault.addChild(new StatsFaultMediator());
        fault.addChild(new SoapFaultMediator());
        addSequence("fault", fault);
    }
    
}
