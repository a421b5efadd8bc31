/*
 * Turns a policy action into an inbound HTTP basic-auth requirement. It scans the action's
 * parameters for an enabled httpBasicAuth flag, builds a RequireHTTPAuthMediator, and wraps it in
 * a ChallengeHeaderAddMediator, or fails with a provider-built exception.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.ChallengeHeaderAddMediator;
import com.zallador.pg.mediators.RequireHTTPAuthMediator;

import java.util.List;

import org.apache.synapse.Mediator;

public class BaseTransportInboundMediatorFactory
  extends PolicyActionMediatorFactory
{
  private final static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseTransportInboundMediatorFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
  private static final ILogger logger = LOG_RES.logger();
  
  /**
   * Only an httpBasicAuth parameter whose first value is "true" (case-insensitive) produces a
   * mediator. Other keys are ignored. Without one, message 0002.0079 is logged and thrown. An
   * httpBasicAuth parameter with an empty value list throws IndexOutOfBoundsException.
   */
  public Mediator createMediator(PolicyAction action)
  {
    Mediator mediator = null;
    List<PolicyActionParameter> params = action.getParameters();
    // The loop never stops early, and a set mediator is never cleared, so one "true" httpBasicAuth
    // among several is enough and a later "false" does not undo it.
    for (PolicyActionParameter param : params) {
      switch (param.getTemplateKey())
      {
      case "httpBasicAuth": 
    	if ("true".equalsIgnoreCase(param.getValues().get(0))) {
    	  mediator = new RequireHTTPAuthMediator(Boolean.valueOf(true));
    	}
      }
    }
    if (mediator == null) {
    	
    	LOG_RES.logger().info("0002.0079");
  	    // The exception comes from the bean registered as exceptionProvider, so its type depends
  	    // on that bean. It uses the same message key as the log line above.
  	    IExceptionProvider provider = (IExceptionProvider) ConfigProvider.getInstance().getBeanProvider().getBean("exceptionProvider");
  	    throw provider.getException(null, BaseTransportInboundMediatorFactory.class, "0002.0079", null, null);
    }
    // Wrapped the same way as the enforce-policy factory's default output.
    return new ChallengeHeaderAddMediator(mediator);
  }
}
