package com.zallador.pg.axis2;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Flow;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.logging.log4j.ThreadContext;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.core.axis2.SynapseMessageReceiver;

/**
 * Custom AXIS2 Module for the deployment of Synapse Services
 * @see org.apache.synapse.core.axis2.SynapseInitModule
 */
public class PGSynapseInitModule implements org.apache.axis2.modules.Module {
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(PGSynapseInitModule.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    protected final static PGLogger logger = LOG_RES.logger();
    public static final String SYNAPSE_MUST_UNDERSTAND_HANDLER = "SynapseMustUnderstandHandler";
    
    /**
     * Kept for shutdown, which reads this module's in and fault-in flows to find the handler to
     * remove.
     */
    AxisModule axisModule;

    @Override
    public void init(ConfigurationContext configurationContext, AxisModule axisModule) 
            throws AxisFault {
        this.axisModule = axisModule;
        
        // put the local IP address and host name into the logging context
        try {
            // log4j's ThreadContext is per thread, so ip and host are set only for the thread
            // running init. A failed lookup is logged as a warning and does not stop
            // initialisation.
            InetAddress addr = InetAddress.getLocalHost();
            if(addr != null) {
                String ipAddr = addr.getHostAddress();
                if(ipAddr != null) {
                    ThreadContext.put("ip", ipAddr);
                }
                String hostname = addr.getHostName();
                // Falls back to the IP address, which may itself be null, so host can end up null.
                if(hostname == null)
                    hostname = ipAddr;
                ThreadContext.put("host", hostname);
            }
        } catch (UnknownHostException e) {
            logger.warn("0300.0091", e);
        }
        
        // WS-Addressing action validation is switched off
        configurationContext.getAxisConfiguration().getConfigurator().loadServices();
        configurationContext.setProperty("addressing.validateAction", Boolean.FALSE);
        logger.debugString("Deploying API-Gateway Service to SOAP Stack");
        AxisConfiguration axisConfig = configurationContext.getAxisConfiguration();
        if (axisConfig.getService("__SynapseService") == null) 
            deploySynapseService(axisConfig);
        
        // Sandesha2 is initialised here only when the module is present in the configuration;
        // otherwise this step is skipped.
        AxisModule sandeshaAxisModule = configurationContext.getAxisConfiguration().getModule("sandesha2");
        if(sandeshaAxisModule != null) {
            org.apache.axis2.modules.Module sandesha2 = sandeshaAxisModule.getModule();
            sandesha2.init(configurationContext, sandeshaAxisModule);
        }
    }

    private void deploySynapseService(AxisConfiguration axisConfig)
            throws AxisFault {
        // deploy service to handle all messages
        AxisService synapseService = new AxisService("__SynapseService");
        AxisOperation mediateOperation = new InOutAxisOperation(
                SynapseConstants.SYNAPSE_OPERATION_NAME);
        mediateOperation.setMessageReceiver(new SynapseMessageReceiver());
        synapseService.addOperation(mediateOperation);
        // The catch-all service is exposed over http and https only.
        List transports = new ArrayList();
        transports.add("http");
        transports.add("https");
        synapseService.setExposedTransports(transports);
        axisConfig.addService(synapseService);
    }

    @Override
    public void shutdown(ConfigurationContext configurationContext)
            throws AxisFault {
          AxisConfiguration axisConfig = 
            configurationContext.getAxisConfiguration();
          axisConfig.removeService("__SynapseService");
          // Must run before axisModule is nulled. With a null module no handler is removed, so a
          // second shutdown removes nothing.
          removeSynapseMustUnderstandHandler(axisConfig);
          axisModule = null;
    }

    @Override
    public void engageNotify(AxisDescription axisDescription) throws AxisFault
    {
    }

    public boolean canSupportAssertion(Assertion assertion) {
        // No policy assertion is supported, which matches the empty applyPolicy.
        return false;
    }

    @Override
    public void applyPolicy(Policy policy, AxisDescription axisDescription)
            throws AxisFault {
    }
    
    /**
     * Inspect the given flow, and retrieve if the SynapseMustUnderstandHandler is present
     * @param flow Flow to be inspected
     * @return the SynapseMustUnderstandHandler if its present in the given flow, else null
     */
    private HandlerDescription getSynapseMustUnderstandHandler(Flow flow) {
        HandlerDescription handler = null;;
        // Returns the first handler with the matching name, or null when the flow has none.
        int count = flow.getHandlerCount();
        for (int i=0; i<count; i++) {
            HandlerDescription handlerDesc = flow.getHandler(i);
            if(SYNAPSE_MUST_UNDERSTAND_HANDLER.equals(handlerDesc.getName())) {
                handler = handlerDesc;
                break;
            }
        }
        return handler;
    }
    
    /**
     * Remove the SynapseMustUnderstandHandler from the Axis Configuration
     * @param axisCfg Axis Configuration to be searched
     */
    protected void removeSynapseMustUnderstandHandler(AxisConfiguration axisCfg) {
        if (axisModule != null) {
            Flow inFlow = axisModule.getInFlow();
            HandlerDescription handler = getSynapseMustUnderstandHandler(inFlow);
            removeHandlerfromaPhase(handler, axisCfg.getInFlowPhases());
            Flow faultInFlow = axisModule.getFaultInFlow();
            handler = getSynapseMustUnderstandHandler(faultInFlow);
            removeHandlerfromaPhase(handler, axisCfg.getInFaultFlowPhases());
        }
    }
    
    /**
     * Searches for the given HandlerDescription in the List of Phases passed. If the
     * HandlerDescription is not null then, finds the Rules and its corresponding phase
     * by searching the List of Phases passed and removes the HandlerDescription from
     * the list of Handlers in that Phase.
     * @param handler The HandlerDescription to be removed
     * @param phaseList A List of Phase in which to search and remove the handler
     */
    private void removeHandlerfromaPhase(HandlerDescription handler, List<Phase> phaseList) {
        if (handler != null) {
        	// Removes the handler only from the first phase whose name matches its rule. A null
        	// handler or no matching phase leaves the list unchanged.
        	String phaseName = handler.getRules().getPhaseName();
            for (Phase phase : phaseList) {
            	if(phase.getPhaseName().equals(phaseName)) {
            		phase.removeHandler(handler);
            		break;
            	}
            }
        }
    }
}
