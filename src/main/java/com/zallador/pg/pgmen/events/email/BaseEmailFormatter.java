/*
 * Shared base for formatters that turn an event into email content for the SMTP destination,
 * passing the destination and event type up to BaseEventFormatter. It holds a payload MIME type
 * that callers set, resolves a resource content type to a suffix through the EmailResourceHandler
 * bean, and joins client details into comma-separated strings for message text.
 */
package com.zallador.pg.pgmen.events.email;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.webmethods.sc.LocalizedMessage;

import java.util.Set;

public abstract class BaseEmailFormatter extends BaseEventFormatter
{
  protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(BaseEmailFormatter.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
  protected static final LocalizedMessage UNKNOWN_CONSUMER = LOG_RES.newMessage("0205.0734");
  protected static final LocalizedMessage UNKNOWN_CONSUMER_ID = LOG_RES.newMessage("0205.0714");
  protected static final LocalizedMessage UNKNOWN_PARTNER_ID = LOG_RES.newMessage("0205.0722");
  
  public static final String FIELD_DELIM = ",";
  
  protected String _payloadMimeType = null;
  
  public BaseEmailFormatter(DestinationConfigType inDestType, EventType inEventType)
  {
     super(inDestType, inEventType);
  }
  
  public String getPayloadMimeType()
  {
    return _payloadMimeType;
  }
  
  public void setPayloadMimeType(String contentType)
  {
    _payloadMimeType = contentType;
  }
  
  /**
   * Fetches the handler bean on each call and looks up its map by the content type's MIME type
   * string; when the map has no entry, the suffix falls back to "alert".
   */
  public static String getMTSuffix(ResourceContentTypes contentType)
  {
    EmailResourceHandler handler = (EmailResourceHandler) BeanConfigUtil.getInstance().getBean(EmailResourceHandler.BEAN_NAME);
    String mtSuffix = handler.getResourceMimeTypes().get(contentType.getMimeType());
    if (mtSuffix == null)
      mtSuffix = "alert";
    return mtSuffix;
  }
  
  public ResourceContentTypes getResourceContentType(String mimeType)
  {
    ResourceContentTypes [] types = ResourceContentTypes.values();
    ResourceContentTypes foundType = null;
    
    // Linear scan over every enum constant that returns the first one whose MIME type equals the
    // argument; a null or unmatched argument yields null.
    for(int idx=0; idx < types.length; idx++)
    {
      if ( types[idx].getMimeType().equals(mimeType) )
      {
        foundType = types[idx];
        break;
      }
    }
    
    return foundType;
  }
  
  protected String getFormattedConnectorNames(Set<ClientDetails> clientDetails)
  {
    StringBuilder names = new StringBuilder();
    
    if (clientDetails != null)
    {
      int idx=0;
      
      // Names are joined with FIELD_DELIM and no spaces, in the set's iteration order, so names a
      // and b give "a,b"; a null or empty set gives an empty string.
      for( ClientDetails detail: clientDetails)
      {
        if (idx > 0)
          names.append(FIELD_DELIM);
        names.append(detail.getName());
        idx++;
      }
    }
    return names.toString();
  }
  
  protected String getFormattedProviders(Set<ClientDetails> clientDetails)
  {
    StringBuilder names = new StringBuilder();

    if (clientDetails != null)
    {
      int idx = 0;

      // Same joining rule as the connector names, applied to each detail's provider.
      for (ClientDetails detail : clientDetails)
      {
        if (idx > 0)
          names.append(FIELD_DELIM);
        names.append(detail.getProvider());
        idx++;
      }
    }
    return names.toString();
  }
  
  protected String formateValueforRequestResponse(String value)
  {
    // Null becomes an empty string; any other value, including an empty one, is returned
    // unchanged.
    if(value == null)
    {
      return "";
    }
    else
    {
      return value;
    }
  }
}
