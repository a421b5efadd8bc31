package com.zallador.pg.mediators.routing;

import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK,
                        ServiceType.REST, ServiceType.ODATA})
public class HeaderBasedRoutingCondition extends AbstractCondition {

  public static final String HEADER_VARIABLE = "header";  
  
  /* (non-Javadoc)
   * @see com.zallador.pg.mediators.routing.AbstractCondition#evaluate(org.apache.synapse.MessageContext)
   */
  @Override
  public boolean evaluate(MessageContext msgCtx) {
    Map<String, String> headers = null;
    String headerValue = "";
    
    if (msgCtx instanceof RestMessageContext) {
      headers = (Map<String, String>) msgCtx.getProperty("TRANSPORT_HEADERS");
      headerValue = getHeaderValue(headers);
      if (headerValue == null || headerValue.isEmpty()) {
        // header not found, break
        return false;
      }
      msgCtx.setProperty("pg.dynamicURL", headerValue);
    } else {
      // sadly we do not have the common interface of both SOAP and REST in SOAP stack
      org.apache.axis2.context.MessageContext ctx = ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
      headers = (Map<String, String>) ctx.getProperty("TRANSPORT_HEADERS");
      headerValue = getHeaderValue(headers);
      if (headerValue == null || headerValue.isEmpty()) {
        // header not found, break
        return false;
      }
      ctx.setProperty("pg.dynamicURL", headerValue);
    }
    return true;
  }

  /**
   * Looks up the value of the configured header.
   *
   * @param headers the transport headers
   * @return the header value, or null if not present
   */
  private String getHeaderValue(Map<String, String> headers) {
    String headerName = getPropertyValue("header-name");
    return HttpUtils.getHeaderValue(headers, headerName, null);
  }

}
