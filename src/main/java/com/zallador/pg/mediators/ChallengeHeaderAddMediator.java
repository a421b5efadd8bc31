/*
 * Wraps another mediator and adds an authentication challenge when it rejects a request. If the
 * wrapped mediator returns false or throws a RuntimeException, setHTTPAuthenticateHeader adds
 * WWW-Authenticate and Connection: Close to the response headers. It does so only in a
 * non-preemptive scenario or when either status property holds 401. The header value comes from
 * the identity auth schemes in the context, then a realm property, then a fixed Basic realm.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.util.BaseAuthHelper;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

public class ChallengeHeaderAddMediator extends NamedAbstractMediator {

  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(ChallengeHeaderAddMediator.class,
          ILoggerProvider.LoggingFacility.ROUTING);

  protected final Mediator actualMediator;

  public ChallengeHeaderAddMediator(Mediator mediator) {
    this.actualMediator = mediator;
  }

  @Override
  public boolean mediate(MessageContext messageContext) {
    LOG_RES.logger().debugString(() -> "Authentication policy started");
    try {
      if (actualMediator.mediate(messageContext)) {
        return true;
      } else {
        setHTTPAuthenticateHeader(messageContext);
        return false;
      }
    } catch (RuntimeException ex) {
      setHTTPAuthenticateHeader(messageContext);
      throw ex;
    } finally {
      // Logged on every exit, including a rethrow.
      LOG_RES.logger().debugString(() -> "Authentication policy finished");
    }

  }

  protected void setHTTPAuthenticateHeader(MessageContext context) {
    ILoggingContext loggingContext = getLoggingContext(context);
    boolean isNonPremptive = BaseAuthHelper.isNonPrempScenario(loggingContext);
    Map<String, String> responseHeaders = RuntimeHttpUtils.getResponseHeaders(context);
    if (isNonPremptive || isUnAuthorized(loggingContext) || isUnAuthorizedFromOutbound(
        loggingContext)) {
      // Unchecked cast: the property is expected to hold a list of identifier types, from which
      // the realm string is built.
      List<IdentifierType> identityAuthSchemeList = (List<IdentifierType>) loggingContext
          .getProperty("pg.identity.auth.scheme");
      if (!CollectionUtils.eitherNullOrEmpty(identityAuthSchemeList)) {
        responseHeaders.put("WWW-Authenticate",
            RuntimeHttpUtils.buildAuthenticateRealm(identityAuthSchemeList));
      } else {
        String authRealm = (String) loggingContext.getProperty("www.authenticate.realm");
        // Without a realm property, a fixed Basic realm is used.
        if (authRealm == null) {
          authRealm = "Basic Realm = 'Integration Server'";
        }
        responseHeaders.put("WWW-Authenticate", authRealm);
      }
      // Set only together with a challenge, so when no challenge condition holds this method adds
      // no headers.
      responseHeaders.put("Connection", "Close");
    }

    // When tracing is active, records whichever of the two headers are in the response map, which
    // may include values set before this mediator ran.
    if (GatewayTracer.instance.get().isActive()) {
      Map<String, Object> responseHeadersMap = new HashMap<>();
      if (responseHeaders.get("WWW-Authenticate") != null) {
        responseHeadersMap
            .put("WWW-Authenticate", responseHeaders.get("WWW-Authenticate"));
      }
      if (responseHeaders.get("Connection") != null) {
        responseHeadersMap
            .put("Connection", responseHeaders.get("Connection"));
      }
      if (!responseHeadersMap.isEmpty()) {
        GatewayTracer.instance.get().output("Response headers",
            () -> responseHeadersMap);
      }
    }

  }

  /**
   * Adapter exposing the message context's properties as an ILoggingContext, so BaseAuthHelper and
   * the status checks read and write the context directly.
   */
  protected ILoggingContext getLoggingContext(MessageContext context) {
    return new ILoggingContext() {
      @Override
      public Object getProperty(String key) {
        return context.getProperty(key);
      }

      public void setProperty(String key, Object value) {
        context.setProperty(key, value);
      }
    };
  }

  /**
   * Only an Integer 401 counts; a missing value, another code or a non-Integer such as the string
   * "401" gives false.
   */
  protected boolean isUnAuthorized(ILoggingContext context) {
    Object statusCode = context.getProperty("pg.enforce.statusCode");
    if (statusCode == null) {
      return false;
    }
    if (statusCode instanceof Integer && ((Integer) statusCode) == 401) {
      return true;
    }
    return false;
  }

  protected boolean isUnAuthorizedFromOutbound(ILoggingContext context) {
    Object statusCode = context.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
    // Null gives false; otherwise the value is read as an Integer and compared with 401.
    if (statusCode != null && ((Integer) statusCode) == 401) {
      return true;
    }
    return false;
  }

}
