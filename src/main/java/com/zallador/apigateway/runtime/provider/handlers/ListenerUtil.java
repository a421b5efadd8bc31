/*
 * Static helpers that notify each gateway event listener in a list that an application or
 * registered application was created or deleted. Listeners are called one after another in the
 * list's iteration order on the caller's thread, and a null or empty list does nothing. An
 * exception from one listener is logged and swallowed, so the remaining listeners still run and
 * the caller never sees the failure. All four helpers share one logger bound to the
 * application-management logging facility.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;

public class ListenerUtil {

    /**
     * The logging resources are fetched once, while the class is initialised; if this chain of
     * calls throws, the class fails to initialise and every helper becomes unusable.
     */
    public static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
                    .getLoggingProvider()
                    .getLoggingResources(ListenerUtil.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    public static final ILogger logger = LOG_RES.logger();

    /**
     * Calls onCreate on every listener with the same application instance.
     */
    public static void runAppCreateListeners(Application application, List<GatewayEventListener<Application>> applicationListener) {
        if(CollectionUtils.neitherNullNorEmpty(applicationListener)) {
            for(GatewayEventListener<Application> applicationGatewayEventListener : applicationListener) {
                // The try sits inside the loop so that one failing listener does not stop the ones
                // after it.
                try {
                    applicationGatewayEventListener.onCreate(application);
                } catch (Exception ex) {
                    // The message is passed as a lambda, so it is built only when the logger
                    // invokes it; the error line carries just the exception message, while the
                    // stack trace goes only through the debug call below.
                    logger.errorString(() -> "Error while running create listener - " + applicationGatewayEventListener.getClass() + ", for application - " + application.getApplicationID() + ". Message - " + ex.getMessage());
                    logger.debugStackTrace(() -> "Error while running create listener - " + applicationGatewayEventListener.getClass() + ", for application - " + application.getApplicationID() + ". Message - " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Mirror of the create helper that calls onDelete instead and logs failures as a delete
     * listener error.
     */
    public static void runAppDeleteListeners(Application application, List<GatewayEventListener<Application>> applicationListener) {
        if(CollectionUtils.neitherNullNorEmpty(applicationListener)) {
            for(GatewayEventListener<Application> applicationGatewayEventListener : applicationListener) {
                try {
                    applicationGatewayEventListener.onDelete(application);
                } catch (Exception ex) {
                    logger.errorString(() -> "Error while running delete listener - " + applicationGatewayEventListener.getClass() + ", for application - " + application.getApplicationID() + ". Message - " + ex.getMessage());
                    logger.debugStackTrace(() -> "Error while running delete listener - " + applicationGatewayEventListener.getClass() + ", for application - " + application.getApplicationID() + ". Message - " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Registered applications are identified in the logs by their entity ID rather than an
     * application ID.
     */
    public static void runRegisteredAppCreateListeners(RegisteredApplication application, List<GatewayEventListener<RegisteredApplication>> registeredApplicationListener) {
        if(CollectionUtils.neitherNullNorEmpty(registeredApplicationListener)) {
            for(GatewayEventListener<RegisteredApplication> applicationGatewayEventListener : registeredApplicationListener) {
                try {
                    applicationGatewayEventListener.onCreate(application);
                } catch (Exception ex) {
                    logger.errorString(() -> "Error while running create listener - " + applicationGatewayEventListener.getClass() + ", for registered application - " + application.getEntityId() + ". Message - " + ex.getMessage());
                    logger.debugStackTrace(() -> "Error while running create listener - " + applicationGatewayEventListener.getClass() + ", for registered application - " + application.getEntityId() + ". Message - " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Delete counterpart for registered applications, with the same null or empty list skip and
     * per-listener catch.
     */
    public static void runRegisteredAppDeleteListeners(RegisteredApplication application, List<GatewayEventListener<RegisteredApplication>> registeredApplicationListener) {
        if(CollectionUtils.neitherNullNorEmpty(registeredApplicationListener)) {
            for (GatewayEventListener<RegisteredApplication> applicationGatewayEventListener : registeredApplicationListener) {
                try {
                    applicationGatewayEventListener.onDelete(application);
                } catch (Exception ex) {
                    logger.errorString(() -> "Error while running delete listener - " + applicationGatewayEventListener.getClass() + ", for registered application - " + application.getEntityId() + ". Message - " + ex.getMessage());
                    logger.debugStackTrace(() -> "Error while running delete listener - " + applicationGatewayEventListener.getClass() + ", for registered application - " + application.getEntityId() + ". Message - " + ex.getMessage(), ex);
                }
            }
        }
    }

}
