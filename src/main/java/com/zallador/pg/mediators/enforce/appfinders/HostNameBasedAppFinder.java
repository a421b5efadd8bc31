/*
 * Identifies the caller by the DNS name of its remote address and authorizes the identified
 * application. Configured host values of each application, names or IPs, are resolved to
 * lower-case canonical host names when indexed. The client address is resolved the same way at
 * request time, so an IP on one side can match a name on the other. Lookup and authorization are
 * delegated to a TokenParamAppFinder created for each call, which works on the shared static
 * index.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public final class HostNameBasedAppFinder extends BaseAppFinder implements
    Mapper<Application>, AppFinderFinder {

  private static final ILoggingResources LOG_RES_IAM = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(HostNameBasedAppFinder.class,
          ILoggerProvider.LoggingFacility.IAM);

  private static final ILogger iamLogger = LOG_RES_IAM.logger();

  private static final ILoggingResources LOG_RES_APP = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(HostNameBasedAppFinder.class,
          ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

  private static final ILogger appLogger = LOG_RES_APP.logger();
  /**
   * Holds the lower-case canonical host names produced by index, each mapped to applications.
   */
  private static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer(
      ReverseIndexType.hostNameAddress);

  private static final HostNameBasedAppFinder instance = new HostNameBasedAppFinder();

  /**
   * Private, so the static instance is the only object of this class.
   */
  private HostNameBasedAppFinder() {
    super(IdentifierType.hostNameAddress);

  }

  public static final HostNameBasedAppFinder getInstance() {
    return instance;
  }

  @Override
  public boolean identify(EvaluationContext context) {
    //TODO implement it in a standard way.

    if (iamLogger.isDebugEnabled()) {
      iamLogger.debugString(() -> "Executing AppFinder of type " + IdentifierType.hostNameAddress);
    }

    // A new helper is made per call, with this class as the source used when a failure is
    // recorded.
    TokenParamAppFinder<String> finder = new TokenParamAppFinder<>(this.getClass());
    // get client address
    String remoteAddr = InetAddrUtil.getRemoteAddress((MessageContext) context.getMessageContext());
    // Resolution may need a DNS lookup; if the client address cannot be resolved, the request
    // fails with 403 and no index lookup is done.
    try {
      // The same normalization as in index; when reverse lookup finds no name, the JDK's canonical
      // name is the address text itself.
      String hostName = HostNameHelper.getFullQualifiedHostname(remoteAddr);
      GatewayTracer.instance.get().input("Client IP address", () -> remoteAddr);
      GatewayTracer.instance.get().input("Client hostname", () -> hostName);
      // The resolved name is the key into the index; the helper records success or failure in the
      // context.
      finder.identify(hostName, IdentifierType.hostNameAddress, context, knownApplications);
    } catch (UnknownHostException e) {
      //TODO: check status code or even make it dependent on default auth parameter values
      context.fail(new FailureReason(403, this.getClass(), "0102.0001"));
    }
    return context.isSuccessful();
  }

  @Override
  public boolean authorize(EvaluationContext context) {
    // Authorization is delegated to the same kind of helper, for the hostNameAddress identifier
    // type.
    TokenParamAppFinder<String> finder = new TokenParamAppFinder<>(this.getClass());
    return finder.authorize(context, IdentifierType.hostNameAddress);
  }

  @Override
  public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
    // This finder is offered only when the API's identifier types include hostNameAddress.
    if (identifiers.contains(IdentifierType.hostNameAddress)) {
      return Collections.singletonList(instance);
    }
    return Collections.emptyList();
  }

  @Override
  public Collection<String> index(Application app) {
    if (app == null) {
      return Collections.emptyList();
    }
    ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.hostNameAddress);
    if (identifier == null) {
      return Collections.emptyList();
    }
    // Every configured value is resolved at indexing time, so the index reflects DNS as it was
    // when the application was indexed.
    return identifier.getAllValues()
        .stream()
        .map(host -> {
          try {
            return HostNameHelper.getFullQualifiedHostname(host);
          } catch (UnknownHostException e) {
            // could not resolve host name, ignoring it
            appLogger.debug("0003.0051", new Object[] { app }, e);
            // Values that do not resolve are logged and dropped by the filter below, so they can
            // never match a request.
            return null;
          }
        })
        .filter(host -> host != null)
        .collect(Collectors.toList());
  }

}
