/*
 * Runs an external HTTP callout as a custom policy: it sets the HTTP method, rebuilds the request
 * URL parts from the configured endpoint, applies path parameter transformations, then hands the
 * prepared context to the gateway HTTP endpoint bean to send. The "client.request.url-parts"
 * property on the outgoing context carries a ServiceFinderMatch between these steps. execute
 * writes a rebuilt match, PathParamTransformer may rewrite it, and execute reads it back to form
 * the final URL. That URL is recorded on the current external-call data and registered on the
 * configured endpoint, which is stored as "pg.endPoint".
 */
package com.zallador.pg.mediators.custom.extension.callout;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.http.PGHttpEndpoint;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.IBaseMessageContextReaderWriter;
import com.zallador.pg.mediators.custom.extension.ICustomExtensionRuntime;
import com.zallador.pg.mediators.custom.extension.callout.model.ExternalCallout;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.PathParamConfiguration;
import com.zallador.pg.mediators.variables.transformers.PathParamTransformer;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;

/*
 * This class is used by the runtime when executing an external callout as a custom policy.
 */
public class HTTPCallout implements ICustomExtensionRuntime<ExternalCallout> {

  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(HTTPCallout.class,
      ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
  private static ILogger logger = LOG_RES.logger();
  /**
   * Outgoing context that receives the method, URL parts and endpoint and is finally sent.
   */
  private RestMessageContext newMessageContext;
  /**
   * Stage name used to get the reader over the incoming context and to choose how the HTTP method
   * is picked.
   */
  private String stageKey;

  public HTTPCallout(final RestMessageContext messageContext, final String stageKey) {
    newMessageContext = messageContext;
    this.stageKey = stageKey;
  }

  @Override
  public void execute(ExternalCallout config,final MessageContext inMessageContext) {

    logger.debugString(() -> "Custom extension HTTP Callout." + "Stage:" + stageKey);
    ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
    ExternalCallData eventData = sie.getLastExternalCallData();
    ExternalCallDataHelper.setExternalCallType(eventData, "CUSTOM_POLICY_EXTERNAL_CALLOUT");

    PathParamConfiguration pathParamConfiguration = config.getPathParameterConfiguration();
    MessageContextWriter newWriter = new MessageContextRestWriter("requestPayloadProcessing", newMessageContext);
    IBaseMessageContextReaderWriter contextReaderWriter = (IBaseMessageContextReaderWriter) ConfigProvider
        .getInstance().getBeanProvider().getBean("messageContextReaderWriter");
    MessageContextReader newReader = contextReaderWriter.getMessageContextReader(inMessageContext, stageKey);
    if (config.getNameSpaceMap() != null) {
      newReader.setNamespaceMap(config.getNameSpaceMap());
    }
    // In response and post-processing stages the method comes from the incoming context's
    // "HTTP_METHOD_OBJECT" property, which may be a MethodType or a String. A missing property
    // gives POST, and a value of any other type writes no method. Other stages copy the method
    // from the reader.
    if ("responseProcessing".equals(stageKey) || "postProcessing".equals(stageKey)) {
      Object httpMethod = inMessageContext.getProperty("HTTP_METHOD_OBJECT");
      if (httpMethod != null) {
        if (httpMethod instanceof MethodType) {
          MethodType type = (MethodType) httpMethod;
          newWriter.writeHttpMethod(type.toString());
        } else if (httpMethod instanceof String) {
          newWriter.writeHttpMethod((String) httpMethod);
        }
      } else {

        newWriter.writeHttpMethod("POST");
      }
    } else {
      newWriter.writeHttpMethod(newReader.getHttpMethod());
    }
    // rebuild the request url parts from the configured endpoint url
    String endpointurl = config.getEndpointurl();
    ServiceFinderMatch match = (ServiceFinderMatch) newMessageContext
        .getProperty("client.request.url-parts");
    URL url = null;
    String queryOption = null;
    try {
      url = new URL(endpointurl);
      String path = url.getPath();
      if (match != null) {
        // The match's query option is kept so it can be appended after the rebuilt path.
        queryOption = match.getQueryOption(true);
        // reset resource_path property in the servicefinder
        // match
        int tokenIndex = path.indexOf("${sys:resource_path}");
        path = RuntimeHttpUtils.removeLeadingSlash(path);
        if (tokenIndex != -1) {
          // Pattern.quote is needed because "${...}" contains regex metacharacters, and
          // quoteReplacement keeps any "$" or "\" in the resource path literal. Example: endpoint
          // path "/api/${sys:resource_path}" with resource path "/orders/7" becomes "api/orders/7"
          // and is stored as "/api/orders/7".
          String quotedRegex = Pattern.quote("${sys:resource_path}");
          String resourcePath = match.getResourcePath();
          resourcePath = RuntimeHttpUtils.removeLeadingSlash(resourcePath);
          path = path.replaceFirst(quotedRegex,
              Matcher.quoteReplacement(resourcePath));
        }

        // The new match keeps the original directive and service path but carries the rewritten
        // resource path and the saved query option.
        ServiceFinderMatch newServiceFinderMatch = new ServiceFinderMatch(match.getMediatorDirective(), "/" + path, match.getServicePath(),
            queryOption, null, null, false);
        newMessageContext.setProperty("client.request.url-parts", newServiceFinderMatch);
      } else {
        // With no incoming match, the directive, service path and query option are blank and the
        // resource path is the configured URL's path. queryOption stays null here, so no query is
        // appended later.
        ServiceFinderMatch newServiceFinderMatch = new ServiceFinderMatch("", "/" + RuntimeHttpUtils.removeLeadingSlash(url.getPath()), "",
            "", null, null, false);
        newMessageContext.setProperty("client.request.url-parts", newServiceFinderMatch);
      }

    } catch (MalformedURLException e) {
      // On a malformed URL, url stays null and the url-parts property is left as it was, so the
      // final endpoint falls back to the raw configured string.
      logger.debugStackTrace(() -> "Exception occured while parsing the external URL." + "Reason:", e);
    }
    try {
      // Transformation failures are only logged at debug level, so the callout is still sent with
      // whatever URL parts are present.
      PathParamTransformer transformer = new PathParamTransformer();
      transformer.transform(newReader, newWriter,
          pathParamConfiguration,new AggregatorConfiguration.Builder().buildEmptyAggregator());
    } catch (Exception e) {
      logger.debugStackTrace(() -> "Exception occured while processing the path parameters for the external callout." + "Reason:", e);
    }
    // get the updated match
    ServiceFinderMatch modifiedMatch = (ServiceFinderMatch) newMessageContext
        .getProperty("client.request.url-parts");
    String finalEndpoint;
    if (url != null) {
      StringBuilder builder = new StringBuilder();
      builder.append(url.getProtocol()).append("://")
          .append(url.getHost());
      if (url.getPort() != -1) {
        builder.append(":").append(url.getPort());
      }
      builder.append(modifiedMatch.getResourcePath());
      if (queryOption != null) {
        builder.append(queryOption);
      }

      finalEndpoint = builder.toString();
    } else {
      finalEndpoint = endpointurl;
    }
    logger.debugString(() -> ("Final external callout endpoint:" + finalEndpoint));
    ExternalCallDataHelper.setExternalURL(eventData, finalEndpoint);
    BaseEndpoint baseEndpoint = config.getEndpoint();
    // The final URL is registered as its own alias on the configured endpoint before that endpoint
    // is attached to the outgoing context for the sender.
    baseEndpoint.addToAliasValueList(finalEndpoint, finalEndpoint);
    newMessageContext.setProperty("pg.endPoint", baseEndpoint);

    // send the message context to the PGHttpEndpoint class
    PGHttpEndpoint endpoint = (PGHttpEndpoint) ConfigProvider.getInstance()
        .getBeanProvider().getBean("pgHttpEndpointHandler");
    // Sends the prepared outgoing context; the method, URL parts and "pg.endPoint" set above must
    // all be in place before this call.
    endpoint.send(newMessageContext);
    logger.debugString(() -> "Finished executing the Custom extension HTTP Callout." + "Stage:" + stageKey);

  }
}
