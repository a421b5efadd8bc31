package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.util.BaseAuthHelper;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.List;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * This mediator acts as a decorator for the authentication mediators. For any authentication that
 * fails, this type of mediator would reissue a WWW-Authenticate header like
 * 'WWW-Authenticate: Basic Realm = 'Integration Server'' Subclasses of this class may override
 * specific methods to customize the challenge that is sent back.
 */
public class BaseChallengeHeaderAddMediator extends NamedAbstractMediator {

  /** Instance of the standard logger for the given facility and current class. */
  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
      .getLoggingResources(BaseChallengeHeaderAddMediator.class,
          ILoggerProvider.LoggingFacility.ROUTING);

  /** The actual mediator that will be decorated and called. */
  protected final Mediator actualMediator;

  /**
   * Must not be null, since mediate calls it without a check.
   */
  public BaseChallengeHeaderAddMediator(final Mediator mediator) {
    this.actualMediator = mediator;
  }

  @Override
  public boolean mediate(final MessageContext messageContext) {
    LOG_RES.logger().debugString(() -> "Authentication policy started");

    try {
      boolean result = actualMediator.mediate(messageContext);
      // On success the headers are never touched and no challenge is evaluated.
      if (result) {
        return result;
      }

      setHTTPAuthenticateHeader(messageContext); // Mediator fails, we apply the HTTP header authentication.
      return result;

    } catch (final RuntimeException ex) {
      // The challenge is added before the rethrow, so the error response still carries it. The
      // original exception propagates unchanged.
      setHTTPAuthenticateHeader(messageContext); // Mediator throws an exception, we apply the
                                                                                     // HTTP header authentication.
      throw ex;

    } finally {
      // Runs on success, failure and exception alike.
      LOG_RES.logger().debugString(() -> "Authentication policy finished");
    }
  }

  /**
   * This will check for the authentication failure. If the authentication failed, then it will set the HTTP header
   * with authentication payload.
   */
  protected void setHTTPAuthenticateHeader(MessageContext msgCtx) {
    final ILoggingContext ctx = getLoggingContext(msgCtx);

    boolean isNonPremptive = BaseAuthHelper.isNonPrempScenario(ctx);

    // A challenge goes out in three cases: a non-preemptive scenario, a policy that enforced 401,
    // or an outbound response that returned 401. Any other failure leaves the headers untouched.
    if (isNonPremptive || isUnAuthorized(ctx) || isUnAuthorizedFromOutbound(ctx)) {
      @SuppressWarnings("unchecked")
      final List<IdentifierType> identityAuthScheme =
          (List<IdentifierType>) ctx.getProperty("pg.identity.auth.scheme");

      // A null or empty scheme list falls back to the default Basic challenge.
      if (!CollectionUtils.eitherNullOrEmpty(identityAuthScheme)) {
        RuntimeHttpUtils.getHeaders(msgCtx).put("WWW-Authenticate",
            RuntimeHttpUtils.buildAuthenticateRealm(identityAuthScheme));
      } else {
        RuntimeHttpUtils.getHeaders(msgCtx).put("WWW-Authenticate",
            "Basic Realm = 'Integration Server'");
      }
      // Close is sent with every challenge this method adds.
      RuntimeHttpUtils.getHeaders(msgCtx).put("Connection", "Close");
    }
  }

  /**
   * Gets the customized implementation of the <code>ILoggingContext</code>, using
   * the <code>org.apache.synapse.MessageContext</code> object as an internal context.
   *
   * @param context The execution context
   * @return the logging context
   */
  protected ILoggingContext getLoggingContext(final MessageContext context) {
    // A new wrapper is built on each call. Reads and writes go straight to the message context,
    // and nothing is cached.
    return new ILoggingContext() {

      /**
       * @inheritDoc
       */
      @Override
      public Object getProperty(final String name) {
        return BaseUtils.getProperty(context, name);
      }

      /**
       * Stores the property in the underlying message context.
       */
      public void setProperty(final String name, final Object value) {
        BaseUtils.setProperty(context, name, value);
      }
    };
  }

  protected boolean isUnAuthorized(final ILoggingContext ctx) {
    final Object statusCode = ctx.getProperty("pg.enforce.statusCode");
    // The property must hold an Integer when present. The unboxing cast throws ClassCastException
    // for any other type, and a missing value counts as not 401.
    if (statusCode != null && (int) statusCode == 401) {
      return true;
    }
    return false;
  }

  protected boolean isUnAuthorizedFromOutbound(final ILoggingContext ctx) {
    final Object statusCode = ctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
    if (statusCode != null && (int) statusCode == 401) {
      return true;
    }
    return false;
  }
}
