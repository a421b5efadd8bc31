/*
 * Identifies applications by HTTP header name and value pairs and authorizes the identified
 * application. For indexing, each application's httpHeaders identifier values are parsed as JSON
 * header maps, and every pair is turned into a SHA-256 hash of the lower-cased name, a colon and
 * the value. At request time each incoming header is hashed the same way. The applications found
 * under those hashes are combined and passed to AppFinderUtil, which picks or rejects an
 * application for the context. The index and a single shared instance live in static fields.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.synapse.MessageContext;

public class HTTPHeadersBasedAppFinder extends BaseAppFinder implements Mapper<Application>,
    AppFinderFinder {

  private static final ILoggingResources LOG_RES_IAM = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(HTTPHeadersBasedAppFinder.class,
          ILoggerProvider.LoggingFacility.IAM);

  private static final ILogger iamLogger = LOG_RES_IAM.logger();

  private static final ILoggingResources LOG_RES_APP = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(HTTPHeadersBasedAppFinder.class,
          ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

  private static final ILogger appLogger = LOG_RES_APP.logger();
  /**
   * Maps header hashes to application ids; filled through the Mapper index method below.
   */
  private static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer(
      ReverseIndexType.httpHeaders);
  private static final HTTPHeadersBasedAppFinder instance = new HTTPHeadersBasedAppFinder();

  public HTTPHeadersBasedAppFinder() {
    super(IdentifierType.httpHeaders);
  }

  public static HTTPHeadersBasedAppFinder getInstance() {
    return instance;
  }

  @Override
  public Collection<String> index(Application app) {
    if (app == null) {
      return Collections.emptyList();
    }
    ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.httpHeaders);
    if (identifier == null) {
      return Collections.emptyList();
    }

    // A new mapper is built on every indexing call.
    final ObjectMapper objectMapper = new ObjectMapper();

    // Named pairs with no values are skipped, and only the first value of each pair is read.
    return identifier.getNamedValues()
        .stream()
        .filter(namedPair -> !namedPair.getValues()
          .isEmpty())
        .flatMap(namedPair -> {
          try {
            // That first value must be a JSON object of header name to value, for example
            // {"X-Tenant":"acme"}, which indexes as sha256Hex("x-tenant:acme").
            @SuppressWarnings("unchecked")
            Map<String, String> headers = objectMapper.readValue(namedPair.getValues()
                .get(0), Map.class);
            return headers.entrySet()
                .stream()
                .map(entry -> DigestUtils.sha256Hex(entry.getKey()
                  .toLowerCase() + ':' + entry.getValue()));
          } catch (IOException e) {
            // A value that is not valid JSON adds no hashes for that pair; the other pairs are
            // still indexed.
            e.printStackTrace();
            return Stream.empty();
          }
        })
        .collect(Collectors.toList());
  }

  @Override
  public boolean identify(EvaluationContext context) {
    /*
    1. extract potential Application(s)
    2. go through all the extracted headers & calculate hashes to narrow down Application set
    3. call parameterized identify
     */

    DefaultParameter parameter = context.getExpression()
        .getParameter(IdentifierType.httpHeaders, DefaultParameter.class);
    // With no httpHeaders parameter in the expression, identification is skipped and counts as
    // passed.
    if (parameter == null) {
      return true;
    }

    Map<String, String> headers = RuntimeHttpUtils.getRequestHeaders((MessageContext) context.getMessageContext());
    GatewayTracer.instance.get().input("headers", () -> headers);
    // A missing header map fails with 403 and no lookup is done.
    if (headers == null) {
      context.fail(new FailureReason(403, this.getClass(), "0102.0001"));
      return false;
    }

    // A set, so an application matched by several headers appears once; one matching header is
    // enough to make it a candidate.
    Set<String> matchingApps = new HashSet<>();
    for (String key : headers.keySet()) {
      // Names are lower-cased, values are not, so "X-Tenant: acme" matches an index entry built
      // from "x-tenant", but "ACME" does not match "acme".
      String expected = key.toLowerCase() + ':' + headers.get(key);
      matchingApps.addAll(knownApplications.get(DigestUtils.sha256Hex(expected)));
    }

    // identifyApplication chooses from the candidates; when it refuses, a 403 failure is recorded.
    if (!AppFinderUtil.identifyApplication(context, matchingApps, parameter)) {
      //TODO: check status code
      context.fail(new FailureReason(403, this.getClass(), "0102.0001"));
    }
    return context.isSuccessful();
  }

  @Override
  public boolean authorize(EvaluationContext context) {
    DefaultParameter parameter = context.getExpression()
        .getParameter(IdentifierType.httpHeaders, DefaultParameter.class);
    // Unlike identify, a missing parameter here makes authorization fail.
    if (parameter == null) {
      return false;
    }

    if (!AppFinderUtil
        .authorizeApplication(context, parameter.getIdentifyType(), context.getIdentifiedApplication())) {
      //TODO additional check on status code
      context.setFailure(403, HTTPHeadersBasedAppFinder.class);
      return false;
    }
    return true;
  }

  @Override
  public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
    // This finder is offered only when the API's identifier types include httpHeaders.
    if (!identifiers.contains(IdentifierType.httpHeaders)) {
      return Collections.emptyList();
    }
    return Collections.singletonList(instance);
  }
}
