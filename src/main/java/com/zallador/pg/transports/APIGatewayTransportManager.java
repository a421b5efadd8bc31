/*
 * Holds the gateway transports keyed by protocol name and, in init, registers selected ones with
 * Axis2 as outgoing transports. The map and the configuration context supplier are both injected
 * through setters. Both must be set before init, because registration reads the AxisConfiguration
 * through the supplier. getTransport is a plain map lookup.
 */
package com.zallador.pg.transports;

import com.zallador.pg.IConfigurationContextSupplier;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.TransportSender;

public class APIGatewayTransportManager implements ITransportManager {
    public static final String BEAN_NAME = "transportManager";
    IConfigurationContextSupplier ctxSupplier;
    private Map<String, APIGatewayTransport> transportMap;

    /**
     * Does nothing when the map is null or empty. A transport is registered only if
     * shldRegisterToAxis2() is true and it also implements TransportSender. Its map key becomes
     * the TransportOutDescription name, so an entry under "http" adds an out-transport named
     * "http".
     */
    public void init() throws AxisFault {
        if (transportMap == null || transportMap.isEmpty()) {
            return;
        }

        Set<Entry<String, APIGatewayTransport>> simpleEntrySet = transportMap.entrySet();
        Iterator<Entry<String, APIGatewayTransport>> simpleEntryIter = simpleEntrySet.iterator();

        while (simpleEntryIter.hasNext()) {
            Entry<String, APIGatewayTransport> transportSimpleEntry = simpleEntryIter.next();
            APIGatewayTransport atoGtTransport = transportSimpleEntry.getValue();

            if (atoGtTransport.shldRegisterToAxis2()) {
                TransportOutDescription trOut = new TransportOutDescription(transportSimpleEntry.getKey());
                if (atoGtTransport instanceof TransportSender) {
                    TransportSender asTransportSender = (TransportSender)atoGtTransport;
                    trOut.setSender(asTransportSender);
                    getAxisConfiguration().addTransportOut(trOut);
                }
            }
        }
    }

    public Map<String, APIGatewayTransport> getTransportMap() {
        return transportMap;
    }

    @Override
    public APIGatewayTransport getTransport(String transportProtocol) {
        // Returns null when no transport is stored under the given protocol name.
        return getTransportMap().get(transportProtocol);
    }

    public void setTransportMap(Map<String, APIGatewayTransport> transportMap) {
        this.transportMap = transportMap;
    }

    public void setConfigurationContextProvider(IConfigurationContextSupplier ctxSupplier) {
        this.ctxSupplier = ctxSupplier;
    }

    /**
     * Resolved on each call, so the supplier's current ConfigurationContext is used.
     */
    private AxisConfiguration getAxisConfiguration() {
        ConfigurationContext cfgCtx = getConfigContext();
        return cfgCtx.getAxisConfiguration();
    }

    private ConfigurationContext getConfigContext() {
        return ctxSupplier.getConfigurationContext();
    }
}
