/*
 * Invokes a Lambda function as a custom policy step, building the request from the callout message
 * context and writing the outcome back onto that same context. execute records the call type and
 * function name on the current service-invoke event's last external-call data. It then copies
 * query parameters, filtered request headers and a buffered body onto an InvokeRequest and calls
 * the client supplied by the config. A successful result sets the status, merges response headers
 * and, for RequestResponse invocations, stores the payload as response content. A Lambda service
 * error or any other runtime exception becomes a fault response instead.
 */
package com.zallador.pg.mediators.custom.extension.callout;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.http.SdkHttpMetadata;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.model.AWSLambdaException;
import com.amazonaws.services.lambda.model.InvocationType;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.custom.extension.ICustomExtensionRuntime;
import com.zallador.pg.mediators.custom.extension.callout.model.AWSLambdaCalloutConfig;
import com.zallador.pg.mediators.factory.MashupBaseMediatorFactory;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.EncodingUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;

public class AWSLambdaCallout implements ICustomExtensionRuntime<AWSLambdaCalloutConfig> {

  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(MashupBaseMediatorFactory.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
  private static ILogger logger = LOG_RES.logger();
  /**
   * Context given to the constructor: the request is read from it and the response or fault is
   * written to it.
   */
  private RestMessageContext calloutMsgCtx;

  public AWSLambdaCallout(final RestMessageContext newMessageContext) {
    calloutMsgCtx = newMessageContext;
  }

  @Override
  public void execute(final AWSLambdaCalloutConfig config, final MessageContext messageContext) {
    logger.debugString(() -> "AWSLambdaCallout execute");
    ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
    ExternalCallData eventData = sie.getLastExternalCallData();
    ExternalCallDataHelper.setExternalCallType(eventData, "CUSTOM_POLICY_AWS_LAMBDA");
    ExternalCallDataHelper.setExternalURL(eventData, config.getFunctionName());

    // An unrecognised invocation type string makes fromValue throw before the try block, so that
    // exception escapes execute rather than becoming a fault response.
    InvocationType invocationType = InvocationType.fromValue(config.getInvocationType());
    InvokeRequest invokeRequest = new InvokeRequest().withFunctionName(config.getFunctionName()).withInvocationType(invocationType);

    // These three builders also run outside the try, so a failure while assembling the request
    // propagates to the caller.
    addQueryParameters(invokeRequest);
    addHeaders(invokeRequest);
    addPayload(invokeRequest);

    AWSLambda awsLambda = config.getAwsLambda();
    try {
      logger.debugString(() -> "AWSLambdaCallout execute: Invocation");
      InvokeResult invokeResult = awsLambda.invoke(invokeRequest);
      processResponse(invokeResult, invocationType);
    } catch (AWSLambdaException awsEx) {
      logger.info("0300.8889", new Object[] {"Error in accessing AWS lambda - " + awsEx.getLocalizedMessage()});
      processErrorResponse(awsEx);
    } catch (RuntimeException e) {
      logger.error("0300.9999", new Object[] {"AWSLambdaCallout error: " + e.getLocalizedMessage()}, e);
      processErrorResponse(e);
    }
  }

  /**
   * Names and values are both encoded with EncodingUtils before being added; a null map adds no
   * parameters.
   */
  private void addQueryParameters(InvokeRequest invokeRequest) {
    Map<String, String> queryParameters = RuntimeHttpUtils.getQueryParametersMap(calloutMsgCtx);
    if (queryParameters == null) {
      return;
    }

    queryParameters.forEach((name, value) -> invokeRequest.putCustomQueryParameter(EncodingUtils.encodeQueryString(name), EncodingUtils.encodeQueryString(value)));
  }

  private void addHeaders(InvokeRequest invokeRequest) {
    // Copying into a new HashMap lets the header removals below work without altering the header
    // map held by the context.
    Map<String, String> headers = new HashMap<>(RuntimeHttpUtils.getRequestHeaders(calloutMsgCtx));
    removeUnnecessaryHeaders(headers);
    headers.forEach(((AmazonWebServiceRequest) invokeRequest)::putCustomRequestHeader);
  }

  /**
   * Removing through the entry-set view deletes from the map itself, and matching ignores case, so
   * "host" and "HOST" are both dropped along with Authorization, Content-Length and
   * X-Forwarded-For.
   */
  private void removeUnnecessaryHeaders(Map<String, String> headers) {
    Set<Map.Entry<String, String>> entrySet = headers.entrySet();
    entrySet.removeIf(e -> HTTPConstants.HEADER_AUTHORIZATION.equalsIgnoreCase(e.getKey()));
    entrySet.removeIf(e -> HTTPConstants.HEADER_CONTENT_LENGTH.equalsIgnoreCase(e.getKey()));
    entrySet.removeIf(e -> "X-Forwarded-For".equalsIgnoreCase(e.getKey()));
    entrySet.removeIf(e -> HTTPConstants.HEADER_HOST.equalsIgnoreCase(e.getKey()));
  }

  private void addPayload(final InvokeRequest invokeRequest) {
    IContent content = calloutMsgCtx.getRequestContent();
    // Only buffered content is forwarded; a null or stream-typed body leaves the invocation
    // without a payload.
    if (content == null || ParserTypes.STREAM == content.getParserType()) {
      return;
    }

    // Non-stream content is expected to hold a byte array; a null array also sends no payload.
    byte[] bytes = (byte[])content.getContent();
    if (bytes != null) {
      invokeRequest.setPayload(ByteBuffer.wrap(bytes));
    }
  }

  /**
   * Status and headers are recorded for every invocation type, but only RequestResponse returns
   * the function's output, so Event and DryRun results carry no body to store.
   */
  private void processResponse(InvokeResult invokeResult, InvocationType invocationType) {
    logger.debugString(() -> "AWSLambdaCallout processResponse");
    processStatusCode(invokeResult);
    processHeaders(invokeResult);
    if (InvocationType.RequestResponse == invocationType) {
      processBody(invokeResult);
    }
  }

  private void processStatusCode(InvokeResult invokeResult) {
    SdkHttpMetadata httpMetadata = invokeResult.getSdkHttpMetadata();
    calloutMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, httpMetadata.getHttpStatusCode());
    // The text comes from the commons-httpclient status table, for example 200 gives "OK".
    calloutMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(httpMetadata.getHttpStatusCode()));
  }

  private void processHeaders(InvokeResult invokeResult) {
    SdkHttpMetadata httpMetadata = invokeResult.getSdkHttpMetadata();
    // The context's response header map is updated in place; Lambda headers overwrite any existing
    // entries with the same name.
    Map<String, String> headers = RuntimeHttpUtils.getResponseHeaders(calloutMsgCtx);
    headers.putAll(httpMetadata.getHttpHeaders());
  }


  private void processBody(InvokeResult invokeResult) {
    ByteBuffer payload = invokeResult.getPayload();
    if (payload == null) {
      return;
    }
    // The buffer's backing array is passed on as the response body together with the Lambda
    // response headers used for content type and encoding.
    processBody(payload.array(), invokeResult.getSdkHttpMetadata().getHttpHeaders());
  }

  /**
   * Shared by the success and error paths and marks the context as holding a response. Existing
   * response content only has its bytes replaced. Otherwise new content is built by the
   * "contentFactory" bean from the Content-Type header, and any creation failure leaves the
   * response content null. Content-Encoding is applied whenever content exists, and a missing
   * header sets a null encoding.
   */
  private void processBody(byte[] payload, Map<String, String> headers) {
    IContent content = calloutMsgCtx.getResponseContent();
    calloutMsgCtx.setResponse(true);
    if (content != null) {
      content.setContent(payload);
    } else {
      IContentFactory contentFactory = (IContentFactory) ConfigProvider.getInstance().getBeanProvider().getBean("contentFactory");
      String contentType = RuntimeHttpUtils.getHeaderValue(headers, HTTPConstants.HEADER_CONTENT_TYPE, null);
      try {
        content = contentFactory.createContent(contentType, payload);
      } catch (Exception e) {
        content = null;
      }
      calloutMsgCtx.setResponseContent(content);
    }
    if (content != null) {
      String contentEncoding = RuntimeHttpUtils.getHeaderValue(headers, HTTPConstants.HEADER_CONTENT_ENCODING, null);
      content.setEncoding(contentEncoding);
    }
  }

  /**
   * Defaults to status 500 with its standard text and the exception message, encoded in the
   * gateway charset, as the body. For an AWSLambdaException these are all replaced by the
   * service's status, "errorCode:errorMessage", its HTTP headers and its raw response. For
   * example, error code X with message M and status 404 gives status 404 and message "X:M".
   */
  private void processErrorResponse(final Exception e) {
    logger.debugString(() -> "AWSLambdaCallout processErrorResponse");
    int statusCode = 500;
    String statusMsg = HttpStatus.getStatusText(statusCode);
    Map<String, String> responseHeaders = Collections.emptyMap();
    byte[] response = null;
    try {
      // A null exception message leaves the body null, so processBody stores null bytes.
      response = e.getMessage() == null ? null : e.getMessage().getBytes(BaseUtils.getAPIGatewayCharsetEncoding());
    } catch (UnsupportedEncodingException e1) {
      logger.error("0300.9999", new Object[] {e.getLocalizedMessage()}, e);
    }

    if (e instanceof AWSLambdaException) {
      AWSLambdaException le = (AWSLambdaException)e;
      statusCode = le.getStatusCode();
      statusMsg = le.getErrorCode() + ":" + le.getErrorMessage();
      responseHeaders = le.getHttpHeaders();
      response = le.getRawResponse();
    }

    calloutMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
    calloutMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMsg);
    calloutMsgCtx.setFaultResponse(true);
    calloutMsgCtx.setFailureReason(e);
    processBody(response, responseHeaders);
  }

}
