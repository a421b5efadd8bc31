/*
 * Merges a configured header map into the message's headers on each mediate call. For Axis2-based
 * messages, any Content-Type entry is then taken out of that map and its value handed to the Axis2
 * options as CUSTOM_CONTENT_TYPE. The map comes from setNewHttpHeaders; with none set, or an empty
 * one, the message passes untouched.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.axis2.client.Options;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/*
 * Adds the configured HTTP headers to the message; a Content-Type header is
 * passed on as a custom content type option instead.
 */

@SupportedServiceTypes(value={ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA})
public class HTTPHeadersMediator extends AbstractMediator {
	
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(HTTPHeadersMediator.class,PGLoggingResources.LoggingFacility.MEDIATORS);
	private final static WmJournalLogger logger = LOG_RES.logger();
	private final static PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	
	
	private Map<String,String> newHdrs;

	@Override
	public boolean mediate(MessageContext synCtx) {
        if (newHdrs == null || newHdrs.isEmpty()) return true;
        Map<String,String> headers = HttpUtils.getHeaders(synCtx);

        // Configured values overwrite existing entries with the same key.
        headers.putAll(newHdrs);
        processContentType(synCtx, headers);
        return true;
	}
	
	private void processContentType(MessageContext synCtx,
			Map<String, String> headers) {
		if (synCtx instanceof Axis2MessageContext) {
			// The key is matched exactly as 'Content-Type' and removed, so the value no longer
			// stays in the header map.
			String ctValue = headers.remove("Content-Type");
			
			if (ctValue != null) {
	            org.apache.axis2.context.MessageContext mc =
	                    ((Axis2MessageContext) synCtx).getAxis2MessageContext();
	            Options o = mc.getOptions();
	            
	            if (o == null) {
                    o = new Options();
                }

	            o.setProperty("CUSTOM_CONTENT_TYPE", ctValue);
			}
		}
	}

	public void setNewHttpHeaders(Map<String,String> headers) {
		// Keeps the caller's map itself, not a copy.
		this.newHdrs = headers;
		
	}
}
