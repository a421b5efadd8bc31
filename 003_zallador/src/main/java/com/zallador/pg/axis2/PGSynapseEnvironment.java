package com.zallador.pg.axis2;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.endpoints.EndpointDefinition;

/**
 * @see org.apache.synapse.core.axis2.Axis2SynapseEnvironment
 */
public class PGSynapseEnvironment extends Axis2SynapseEnvironment {
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(PGSynapseEnvironment.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    protected final static PGLogger logger = LOG_RES.logger();

    public PGSynapseEnvironment(SynapseConfiguration synCfg) {
        super(synCfg);
    }

    public PGSynapseEnvironment(ConfigurationContext cfgCtx,
            SynapseConfiguration synapseConfig) {
        super(cfgCtx, synapseConfig);
    }

    /** If the message belongs to a service, the outsequence of the
     * current service invocation is processed and the message is sent.
     * If none exists, we simply use Axis2Sender.sendBack(...) to send
     * the message directly back to the client. Without a service the
     * main sequence, if any, mediates the message. */
    @Override
    public boolean injectMessage(MessageContext synCtx) {
        // Binds the context to this environment first, so that mediators running below send
        // through this class's send method.
        synCtx.setEnvironment(this);
        Service service = (Service)synCtx.getProperty("PGService");
        if(service != null) {
            PGMessageSerializationHandler serialHandler = (PGMessageSerializationHandler)
                    synCtx.getProperty("messageSerializationHandlerKey");
            // A message that carries a PGService must be a PGAxis2MessageContext; any other type
            // fails here with a ClassCastException.
            PGAxis2MessageContext axis2MsgCtx = (PGAxis2MessageContext)synCtx;
            org.apache.axis2.context.MessageContext msgCtx = axis2MsgCtx.getAxis2MessageContext();
            // The receiver context is saved before the out sequence mediates, so it reflects the
            // message as it arrived here.
            if(serialHandler != null)
                serialHandler.saveInitialReceiverContext(msgCtx);
            if(service.getOutsequenceForCurrentInvoke(synCtx) != null) {
                
                if(logger.isTraceEnabled())
                    logger.trace("0110.0023", new Object[] {service.getApiName()});
                
                service.getOutsequenceForCurrentInvoke(synCtx).mediate(synCtx);
                // no endpoint defined
                send(null, synCtx);
            } else {
                
                if(logger.isDebugEnabled())
                    logger.debug("0110.0024", new Object[] {service.getApiName()});
                
                Axis2Sender.sendBack(synCtx);
            }
        // this must be the injection inside the mediate phase
        } else {
            if(logger.isDebugEnabled())
                logger.debug("0110.0024", new Object[] {null});
            if(synCtx.getMainSequence() != null) {
                // not the correct return-value semantics depending on whether or not the
                // injection was successful (semantics are unclear!), but we have no real handling 
                // for this anyway
                return synCtx.getMainSequence().mediate(synCtx);
            }
        }
        // The service branches report true, and so does a message with no service and no main
        // sequence.
        return true;
    }

    /** A response without an endpoint is sent back to the client;
     * every other message is sent on to the given endpoint via
     * PGAxis2Sender.
     */
    public void send(EndpointDefinition endpoint, MessageContext synCtx) {
    
        // Only a response can go back with a null endpoint; a request always goes to sendOn,
        // whatever the endpoint.
        if(synCtx.isResponse()) {
            if(endpoint != null) {
                PGAxis2Sender.sendOn(endpoint, synCtx);
            } else {
                PGAxis2Sender.sendBack(synCtx);
            }
        // no special logic required
        } else {
            PGAxis2Sender.sendOn(endpoint, synCtx);
        }
    }
}
