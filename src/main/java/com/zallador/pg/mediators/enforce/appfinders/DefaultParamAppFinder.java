package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.BaseExpressionEvaluator;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;
import com.zallador.pg.mediators.enforce.IdentifyType;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.util.List;

public class DefaultParamAppFinder<T> {

  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
      .getLoggingProvider()
      .getLoggingResources(APIKeyBasedAppFinder.class,
        ILoggerProvider.LoggingFacility.IAM);
  private static final ILogger logger = LOG_RES.logger();


  private final Class<?> source;

  public DefaultParamAppFinder(Class<?> source) {
    this.source = source;
  }

  public List<String> filterApps(T key, List<String> apps, SupplierContext supplierContext) {
    return apps;
  }

  /**
   * Default identify method for AppFinder.
   *
   * @param actual the actual value to identify an application.
   * @param type   the type of actual.
   * @param context the context
   * @param knownApplications the knownApplications
   */
  public void identify(T actual, IdentifierType type, EvaluationContext context,
      KnownApplicationsContainer<T> knownApplications) {
    identify(actual, type, context, knownApplications, 403);
  }

  public boolean authorize(EvaluationContext context, IdentifierType type) {
    return authorize(context, type, 403);
  }

  /**
   * Default identify method for AppFinder.
   *
   * @param actual               the actual value to identify an application.
   * @param type                 the type of actual.
   * @param context              the context
   * @param knownApplications    the knownApplications
   * @param defaultFailureStatus failure status code if no application is identified
   */
  public boolean identify(T actual, IdentifierType type, EvaluationContext context,
      KnownApplicationsContainer<T> knownApplications, int defaultFailureStatus) {
    DefaultParameter parameter = context.getExpression()
        .getParameter(type, DefaultParameter.class);
    return identify(actual, type, context, knownApplications, defaultFailureStatus, parameter);
  }

  public boolean authorize(EvaluationContext context, IdentifierType type, int defaultFailureCode) {
    return authorize(context, defaultFailureCode, context.getExpression()
        .getParameter(type, DefaultParameter.class));
  }

  /**
   * Default identify method for AppFinder.
   *
   * @param actual                the actual value to identify an application.
   * @param type                  the type of actual.
   * @param context               the context
   * @param knownApplications     the knownApplications
   * @param defaultFailureCode    failure status code if no application is identified
   * @param parameter final parameter with identification parameters
   * @return <tt>true</tt> if application identified, <tt>false</tt> otherwise
   */
  public boolean identify(T actual, IdentifierType type, EvaluationContext context,
      KnownApplicationsContainer<T> knownApplications, int defaultFailureCode, DefaultParameter parameter) {
    if (parameter == null) {
      return true;
    }

    if (actual == null) {
      context.fail(new FailureReason(defaultFailureCode, source, "0102.0001"));
      logger.info("0102.0011", new Object[] {
          context.getService().getApiName(),
          type, "null" });
      return false;
    }

    List<String> apps = knownApplications.get(actual);
    apps = filterApps(actual, apps, context.getSupplierContext());
    if (apps == null || apps.isEmpty()) {
      // in case we could not identify application with supplied credentials (Basic auth etc) it is
      // worth giving a chance to other Identifiers to identify
      // for example we might have a header to map to concrete Application.
      if (!checkOtherIdentifiers(actual, context, parameter)) {
        if (parameter.getIdentifyType() == IdentifyType.open) {
          // in case we have all finders open, in other words - try without auth anything
          if (!context.isFirstFinder()) { // use default, previously identified Application only
            // only if context have been
            // previously authenticated.
            return context.isSuccessful();
          } else {
            // setting identified application as DEFAULT in context so that authorize calls
            // allow if auth scheme is open.
            BaseExpressionEvaluator.setDefaultApplicationAsIdentified(context);
          }
        } else {
          context.setFailure(defaultFailureCode, source);
          logger.info("0102.0011", new Object[] { context.getService().getApiName(),
              type, actual });
        }
        return context.isSuccessful();
      }
    } else {
      if (!AppFinderUtil.matchApplication(context, parameter, apps)) {
        context.setFailure(defaultFailureCode, source);
        logger.info("0102.0011", new Object[] {
            context.getService().getApiName(),
            type, actual });
      }
    }
    return context.isSuccessful();
  }

  public boolean authorize(EvaluationContext context, int defaultFailureCode,
      DefaultParameter parameter) {
    if (!AppFinderUtil
        .authorizeApplication(context, parameter.getIdentifyType(), context.getIdentifiedApplication())) {
      context.setFailure(defaultFailureCode, source);
      return false;
    }
    return true;
  }

  protected boolean checkOtherIdentifiers(T actual, EvaluationContext context, DefaultParameter parameter) {
    return false;
  }
}
