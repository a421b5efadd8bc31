package com.zallador.pg.mediators;

import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.description.AxisService;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * JMSConfigMediator adds the configured JMS headers and JMS properties
 * to the Axis2 message context
 *
 */
@SupportedServiceTypes(value = { ServiceType.SOAP,
		ServiceType.REST_IN_SOAP_STACK })
public class JMSConfigMediator extends AbstractMediator {
	
	public final static String JMS_HEADERS = "jms.headers";
	public final static String JMS_PROPERTIES = "jms.properties";
	// Filled by addHeader/addProperty; adding a name again replaces its earlier value.
	private Map<String, Object> headers = new HashMap<String, Object>();
	private Map<String, Object> properties = new HashMap<String, Object>();

	private static WmJournalLogger logger = 
    						new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS).logger();
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	

	public void addHeader(String name, String value){
		headers.put(name, value);
	}
	
	public void addProperty(String name, String value){
		properties.put(name, value);
	}

	@Override
	public boolean mediate(MessageContext synCtx) {
		boolean result = true;
        
		org.apache.axis2.context.MessageContext axisCtx = getAxis2Context(synCtx);
		// Without an Axis2 context nothing is set, and mediation still continues.
		if (axisCtx != null) {
			String endpoint = null;
			// The endpoint is used only in the trace logs and stays null when there is no To
			// address.
			if(axisCtx.getTo() != null){
				endpoint = axisCtx.getTo().getAddress();
			}
			
			/*
			 * The jms headers are kept as a named property of the message context.
			 * If there are headers already set, first get that map, and
			 * over ride the contents with whatever is set in config!
			 * BEWARE: Your also overriding what was set before.. just like a jms filter!
			 */
			Map headersMap = (Map)axisCtx.getProperty(JMS_HEADERS);
			// The first mediator to run creates the map; later ones merge into the existing one.
			if (headersMap == null){
				headersMap = new HashMap();
			}
			
			if(logger.isDebugEnabled()){
				AxisService axisService = axisCtx.getAxisService();
				String sname = VersioningUtils.getServiceNameWithVersion(axisService);
                logger.debug(
                		"0070.0144",
                		pgUgen.getCorrelationIDFromMsgCntx(axisCtx),
                		sname,
                		MediatorNames.ROUTING_JMS.getName());        
			}
			
			// Configured entries replace existing entries with the same name; other existing
			// entries are kept.
			headersMap.putAll(headers);
			axisCtx.setProperty(JMS_HEADERS, headersMap);
			if (logger.isTraceEnabled()){
				logger.trace("0070.0046", 
								pgUgen.getCorrelationIDFromMsgCntx(axisCtx), JMS_HEADERS, endpoint, headersMap);
			} 
			
			// Get the properties Map and set the configured JMS properties.
			// (again, same as above - see jms headers for details
			Map propsMap = (Map)axisCtx.getProperty(JMS_PROPERTIES);
			// Same merge rule as for the headers map.
			if(propsMap == null){
				propsMap = new HashMap();
			}
			
			propsMap.putAll(properties);
			axisCtx.setProperty(JMS_PROPERTIES, propsMap);
			
			if (logger.isTraceEnabled()){
				logger.trace("0070.0046", 
								pgUgen.getCorrelationIDFromMsgCntx(axisCtx), JMS_PROPERTIES, endpoint, propsMap);
			}
		}
		
		// Always true, so the sequence continues.
		return result;
		
	}
	
	private org.apache.axis2.context.MessageContext getAxis2Context(MessageContext synCtx){
		  return ConsumerUtil.getAxis2Context(synCtx);
	}

}
