package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * JMS Properties Mediators is responsible for adding particular keys as given in the properties list into the JMS properties to be
 * forwarded for honoring/overwriting JMS Properties during routing to JMS destination in the back end side.
 *
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA })
public class JMSPropertiesMediator extends AbstractMediator {
    // Axis2 property holding the JMS properties map; earlier mediators may already have filled it.
    public static final String                 JMS_PROPERTIES = "jms.properties";
    private static PGLogger                    logger         =
                                                      new GatewayLoggingResources(ILoggerProvider.LoggingFacility.ROUTING).logger();

    // addProperty with an existing name overwrites the earlier value.
    private Map<String, String>                properties     = new HashMap<>();

    /** flag indicating if any variables in properties are to be resolved during mediation */
    private boolean                            resolveVariables;

    /**
     * Adds a JMS property to be set during mediation.
     *
     * @param name
     * @param value
     */
    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(JMSPropertiesMediator.class.getSimpleName())) {
            org.apache.axis2.context.MessageContext axisCtx = MessageContextUtils.getAxis2Context(synCtx);

            // Without an Axis2 context nothing is set, but mediation still continues.
            if (axisCtx != null) {
                if (logger.isTraceEnabled()) {
                    String serviceName = MessageContextUtils.getServiceName(synCtx);
                    logger.trace("0104.0076", new Object[] { serviceName });
                }

                @SuppressWarnings("unchecked")
                Map<String, Object> propsMap = (Map<String, Object>) axisCtx.getProperty(JMS_PROPERTIES);

                // A new map is created only when none exists. Otherwise entries are merged into
                // the existing map.
                if (propsMap == null)
                    propsMap = new HashMap<>();

                // The lambdas need an effectively final reference, because propsMap may have been
                // reassigned above.
                Map<String, Object> tracePropsMap = propsMap;
                tracer.input("jmsProperties", () -> new HashMap<String, Object>(tracePropsMap));
                // add the property in the properties map
                if (resolveVariables) {
                    // resolve variables and add to the JMS properties.
                    Variables variables = VariableFactory.createVariables(synCtx);
                    for (Map.Entry<String, String> entry : properties.entrySet()) {
                        // Both name and value are resolved. Names that resolve to the same text
                        // overwrite each other, and configured entries win over existing ones.
                        propsMap.put(variables.resolveVariable(entry.getKey()), variables.resolveVariable(entry.getValue()));
                    }
                } else {
                    // Configured entries overwrite existing properties with the same name.
                    propsMap.putAll(properties);
                }

                // Written back so a newly created map reaches the context.
                axisCtx.setProperty(JMS_PROPERTIES, propsMap);
                Map<String, Object> traceOutput = propsMap;
                tracer.output("jmsProperties", () -> traceOutput);

                if (logger.isTraceEnabled()) {
                    String endpoint = null;
                    // The endpoint stays null in the trace when the context has no To address.
                    if (axisCtx.getTo() != null)
                        endpoint = axisCtx.getTo().getAddress();

                    logger.trace("0104.0077", new Object[] { JMS_PROPERTIES, endpoint, propsMap });
                }
            }
            return true;
        }
    }

    public void setResolveVariables(boolean resolveVariables) {
        this.resolveVariables = resolveVariables;
    }

}
