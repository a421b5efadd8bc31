/*
 * Static helpers shared across the gateway. They trim URL-path slashes, format service names, look
 * up headers case-insensitively, parse TTL strings, convert maps and lists to JSON, find a JMS
 * endpoint through the Axis2 transport configuration, and fill a ServiceInvokeEvent with response
 * data. Beans are fetched by name from BeanConfigUtil or ConfigProvider on every call rather than
 * kept in fields. The only static state is the logging resource, created the first time it is
 * needed.
 */
package com.zallador.pg.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfig;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.organization.store.IServiceOrgAssociationStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.util.stax.xop.ContentIDGenerator;
import org.apache.axiom.util.stax.xop.OptimizationPolicy;
import org.apache.axiom.util.stax.xop.XOPEncodingStreamWriter;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;

public class Utils extends BaseUtils
{
  /** line separator */
  public static final String NL = System.getProperty("line.separator");

  public static final String DECODE_ALL_DELIMITERS_KEY = "decodeAllDelimitersInURI";

  public static final String UDDI_PREFIX = "uddi:";

  public static final String WATT_SERVER_HTTP_URI_PATH_DECODE_PLUS = "watt.server.http.uriPath.decodePlus";
  
  private static GatewayLoggingResources LOG_RES;
  
  /**
   * LOG_RES is created on the first call and reused afterwards.
   */
  private static PGLogger getLogger()
  {
    if (LOG_RES == null)
    {
      LOG_RES = new GatewayLoggingResources(Utils.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    }
    return LOG_RES.logger();
  }

  /**
   * @param url
   * @return Given URL with all leading and trailing slashes removed. If no leading and trailing slashes exist, the URL
   *         is returned unchanged.
   */
  public static String removeLeadingAndTrailingSlash(String url)
  {
    // Leading slashes go first, then trailing ones, so "//a/b//" becomes "a/b".
    String urlWithoutLeadingSlashes = removeLeadingSlash(url);
    return removeTrailingSlash(urlWithoutLeadingSlashes);
  }

  /**
   * Removes leading forward slashes from URL path.
   */
  public static String removeLeadingSlash(String path)
  {
    // Recurses until no leading slash is left, so "///x" becomes "x"; null is returned unchanged.
    if (path != null && path.startsWith("/"))
    {
      path = path.substring(1);
      path = removeLeadingSlash(path);
    }
    return path;
  }

  /**
   * Adds a leading forward slash to the URL path if missing.
   */
  public static String addLeadingSlash(String path)
  {
    // A null or empty path becomes "/", and "x" becomes "/x".
    if (StringUtils.isEmpty(path))
    {
      return "/";
    }
    if (!path.startsWith("/"))
    {
      return "/" + path;
    }
    return path;
  }

  /**
   * Removes trailing forward slashes from URL path.
   */
  public static String removeTrailingSlash(String path)
  {
    // Recurses the same way at the end of the string, so "a//" becomes "a"; "/" on its own becomes
    // "".
    if (path != null && path.endsWith("/"))
    {
      path = path.substring(0, path.length() - 1);
      path = removeTrailingSlash(path);
    }
    return path;
  }

  /**
   * Returns serviceName with version
   */
  public static String getServiceNameWithVersion(Service pgService)
  {
    // A null service gives the literal text "null" rather than a null reference.
    if (pgService == null)
    {
      return "null";
    }
    StringBuilder returnString = new StringBuilder();
    returnString.append(pgService.getApiName());
    // With name "Orders" and version "2" the result is "Orders(2)"; without a version it is just
    // "Orders".
    if (pgService.getApiVersion() != null)
    {
      returnString.append("(").append(pgService.getApiVersion()).append(")");
    }

    return returnString.toString();
  }

  /**
   * Gets value for given header from map of headers. If header is not found, it returns passed defaultVal
   */
  public static String getHeaderValue(Map<String, String> headers, String headerName, String defaultVal)
  {
    String val = defaultVal;
    if (headers != null && !headers.isEmpty())
    {

      // Header names are compared ignoring case, and the first match wins; a null or empty map, or
      // no match, returns defaultVal.
      for (Map.Entry<String, String> entry : headers.entrySet())
      {
        if (entry.getKey().equalsIgnoreCase(headerName))
        {
          val = entry.getValue();
          break;
        }
      }
    }

    return val;
  }

  /**
   * gets ApiGateway Host Name
   */
  public static String getApiGWHostName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      getLogger().error("0300.0007", new Object[]{e.getMessage()}, e);
      // The host name is null when the local host cannot be resolved; the error is logged first.
      return null;
    }
  }

  public static String getPasswordHandle(String policyActionId, String paramTemplateKey)
  {
    // Simple concatenation, for example "p1" and "key" give "p1key".
    return policyActionId + paramTemplateKey;
  }

  /**
   * Gets the configured property value as Object
   * 
   * @param key configured property
   * @return Object representation of the configured value
   */
  public static Object getConfigurationPropertyValue(String type, String key)
  {
    return BaseUtils.getConfigurationPropertyValue(type, key);
  }

  /*
   * Converts the given TimeToLive to seconds
   */
  public static int convertTtlToSeconds(String ttl)
  {
    // Each unit is optional, and parts are read in order: days, then hours, then minutes. For
    // "2d3h15m", "d" splits off 2 and leaves "3h15m", "h" gives 3 and leaves "15m", and "m" gives
    // 15. The total is 2*86400 + 3*3600 + 15*60 = 184500 seconds.
    int noOfDays = 0;
    int noOfhours = 0;
    int minutes = 0;
    String[] values;
    String tempVal = ttl;
    if (ttl.contains("d"))
    {
      values = ttl.split("d");
      noOfDays = Integer.parseInt(values[0]);
      if (values.length > 1)
        tempVal = values[1];
    }

    if (tempVal.contains("h"))
    {
      values = tempVal.split("h");
      noOfhours = Integer.parseInt(values[0].trim());
      if (values.length > 1)
        tempVal = values[1];
    }

    if (tempVal.contains("m"))
    {
      values = tempVal.split("m");
      minutes = Integer.parseInt(values[0].trim());
    }

    return noOfDays * 24 * 60 * 60 + noOfhours * 60 * 60 + minutes * 60;
  }

  public static String removeUddiPrefix(String uddiKey)
  {
    // Only one "uddi:" prefix is stripped, so "uddi:abc" becomes "abc"; null or empty keys are
    // returned unchanged.
    if (!StringUtils.isEmpty(uddiKey) && uddiKey.startsWith(UDDI_PREFIX))
    {
      uddiKey = uddiKey.substring(UDDI_PREFIX.length(), uddiKey.length());
    }
    return uddiKey;
  }
  
  public static boolean isOracleDataSource()
  {
    // Returns false when the store bean is absent.
    IServiceOrgAssociationStore store = (IServiceOrgAssociationStore)BeanConfigUtil.getInstance().getBean("ServiceOrgAssociationStore");
    if (store != null)
    {
      return  store.isOracleDataSource();
    }
    return false;
  }
  public static String getJMSEndpointURI(String apiId, String apiName)
  {
    String endpointURI = null;
    // The Axis2 configuration is reached through the configuration context supplier bean.
    IConfigurationContextSupplier ccs = (IConfigurationContextSupplier) BeanConfigUtil.getInstance().getBean("configurationcontextsupplier");
    AxisConfiguration axisConfig = ccs.getConfigurationContext().getAxisConfiguration();
    TransportInDescription in = axisConfig.getTransportIn("jms");
    // Without a "jms" transport the result is null.
    if (in != null)
    {
      try
      {
        EndpointReference[] eprs = in.getReceiver().getEPRsForService(apiId, null);
        if (eprs != null && eprs.length > 0)
        {
          // The first endpoint is used, and the API id within its address is replaced by the API
          // name.
          endpointURI = eprs[0].getAddress();
          if (endpointURI.contains(apiId)) 
          {
            endpointURI = endpointURI.replace(apiId, apiName);
          }
        }
        else
        {
          endpointURI = "amqp:///";
        }
      }
      catch (Exception e)
      {
        // The error is logged with the API name, and the method returns whatever endpointURI holds
        // at that point.
        getLogger().error("0300.0165", new Object[]{apiName}, e);

      }
    }
    return endpointURI;

  }
  
  public static String getArrayAsString(String[] values, String seperator)
  {
    // A null or empty array gives null.
    if (values != null && values.length != 0)
    {

      int sepLength = 0;
      if (seperator != null)
      {
        sepLength = seperator.length();
      }

      StringBuilder builder = new StringBuilder();
      for (String value : values)
      {
        builder.append(value);
        builder.append(seperator);
      }

      // A separator is appended after every value and the last one is cut off, so ["a","b"] with
      // "," becomes "a,b," and then "a,b".
      return builder.substring(0, builder.length() - sepLength);
    }
    return null;
  }
  
  public static String convertMapToJson(Map<String, String> headers)
  {
    // Returns "" when Jackson serialization fails; the failure is only logged.
    String convertedMapEntries = "";
    ObjectMapper objectMapper = new ObjectMapper();
    try {
        convertedMapEntries = objectMapper.writeValueAsString(headers);
    } catch (IOException e) {
        getLogger().errorStackTrace(e.getMessage(), e);
    }
    return convertedMapEntries;
  }
  
  public static String convertListToJson(List<Object> list)
  {
    // A null or empty list gives "[]" without invoking Jackson.
    if (list == null || (list.isEmpty()))
    {
      return "[]";
    }

    String convertedListEntries = "";

    ObjectMapper objectMapper = new ObjectMapper();

    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    try
    {
      objectMapper.writeValue(out, list);

      final byte[] data = out.toByteArray();

      // Jackson writes UTF-8 bytes, which are decoded with the same charset.
      convertedListEntries = new String(data, StandardCharsets.UTF_8);

    }
    catch (IOException e)
    {
      getLogger().errorStackTrace(e.getMessage(), e);

    }

    return convertedListEntries;
  }
  
  /**
   * decoding String
   */
  public static String decodeUTF8String(String str)
  {
    // Delegates with an empty list as the second argument.
    return EncodingUtils.decodeData(str, Collections.<String>emptyList());
  }


  public static String encodePath(String str)
  {
    return EncodingUtils.encodePath(str);
  }

  public static String encodeToUTF8(String str)
  {
    return EncodingUtils.encodeString(str, "UTF-8"); 
  }

  public static boolean isAlphaNumAndDigit(char c)
  {
    // Only ASCII letters and digits pass; a letter such as 'é' returns false.
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
  }


  public static void populateResponseData(MessageContext msgCtx, ServiceInvokeEvent sie) throws AxisFault
  {

    AxisService as = msgCtx.getAxisService();
    // Nothing is filled in when the message has no AxisService.
    if (as != null)

    {
      if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null)
      {
        // The status code property is expected to hold an Integer.
        int value = (Integer) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (sie != null)
        {
          sie.setResponseCode(Integer.toString(value));
        }
      }

      SOAPEnvelope env = msgCtx.getEnvelope();
      String payload = null;
      if (env != null)
      {
        // REST responses use the cached string when content was cached, else the first body
        // element; SOAP responses use the whole envelope. The payload stays null without an
        // envelope.
        if (msgCtx.isDoingREST())
        {
          if (RESTUtil.isContentCached(msgCtx))
          {
            payload = RESTUtil.getAsStringFromCache(msgCtx);
          }
          else
          {
            SOAPBody body = env.getBody();
            if ( body != null && body.getFirstElement() != null )
            {
              payload = body.getFirstElement().toString();
            }
          }
        }
        else
        {
          payload = env.toString();
        }
      }
      if (sie != null)
      {  
        if (!sie.isContextPayloadMasked())   
        {
          // Only store the response payload when the context payload is not masked
          sie.setResponsePayload(payload);
        }
        
        sie.setResponseContentType((String) msgCtx.getProperty("ContentType"));
        sie.setResponseHeaders(HttpUtils.maskUnNecessaryTransportHeadersForSIE(HttpUtils.getResponseHeaders(msgCtx)));
        // Add the response payload size to the total data size
        int requestSize = sie.getTotalDataSize();
        // The payload length in characters is added to the size already recorded for the request;
        // a null payload adds 0.
        sie.setTotalDataSize(requestSize + (payload == null ? 0 : payload.length()));
      }
    }
  }
  
  public static String getPayload(MessageContext msgCtx, SOAPEnvelope env)
  {
    StringWriter sw = new StringWriter();
    try
    {
      // Serialize through an XOP encoder so binary MTOM content is not inlined as base64
      XMLStreamWriter writer = StAXUtils.createXMLStreamWriter(sw);
      XMLStreamWriter encoder = new XOPEncodingStreamWriter(writer, ContentIDGenerator.DEFAULT, OptimizationPolicy.DEFAULT);
      // The XOP-encoded form is returned only when ignoreMtomPayload holds.
      if (ignoreMtomPayload(msgCtx)){
        env.serialize(encoder);
        return sw.toString();
      }
    }
    catch (XMLStreamException e)
    {
      getLogger().errorStackTrace(e.getMessage(), e);
    }
    // Reached both when MTOM payloads are not ignored and after a serialization error, so the
    // envelope's own toString is the result in both cases.
    return ((Object) env).toString();
  }
  
  /**
   * Returns true if MTOM streaming is enabled, the message is an MTOM message and the
   * extended setting 'storeBinaryPayloadInEvents' is not true.
   * @param msgCtx
   * @return  boolean representing this Payload to ignore MTOM or not.
   */
  
  public static boolean ignoreMtomPayload(MessageContext msgCtx)
  {
    IConfig iConfig = (IConfig)ConfigProvider.getInstance().getBeanProvider().getBean("iConfig");
    // Boolean.parseBoolean treats a missing or non-"true" value as false, so a setting that is
    // absent disables MTOM streaming here.
    boolean isMtomStreamingEnabled =  Boolean.parseBoolean(iConfig.getProperty(RuntimeConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, RuntimeConstants.MTOM_STREAMING_ENABLE_KEY));
    // When "storeBinaryPayloadInEvents" is unset it parses to false, so by default MTOM payloads
    // are ignored whenever streaming is on.
    Boolean storeMtomPayload = Boolean.parseBoolean((String) getConfigurationPropertyValue("extended", "storeBinaryPayloadInEvents"));
    if (isMtomStreamingEnabled && msgCtx.isDoingMTOM() && !storeMtomPayload)
    {
      return true;
    }
    return false;
  }

}
