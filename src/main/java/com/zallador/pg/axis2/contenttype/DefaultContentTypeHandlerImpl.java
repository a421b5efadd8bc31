/*
 * Keeps, per service name, the default request content type, response content type and request
 * character set declared in the VSD. Each type is checked against the builders and formatters
 * registered in Axis2. All three maps are created only in init, so init must run before any
 * setter, getter or reset. getInstance creates the shared instance without calling init.
 */
package com.zallador.pg.axis2.contenttype;

import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.MessageFormatter;

/**
 * Manages default requests and response content types that are specified in the
 * VSD for a service. This default contentType is then used to
 * correctly build and format the message. This
 * contentType has to comply with one of the contentTypes registered in
 * PG
 */
public class DefaultContentTypeHandlerImpl implements DefaultContentTypeHandler {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(DefaultContentTypeHandlerImpl.class,
            PGLoggingResources.LoggingFacility.MED_INSEQMSG);
    protected static final WmJournalLogger logger = LOG_RES.logger();

    /**
     * Keyed by service name; a later set for the same service replaces the earlier value.
     */
    private Map<String, String> defaultRequestContentTypeMap;
    private Map<String, String> defaultResponseContentTypeMap;
    private Map<String, String> defaultCharSetEncoding;

    private static DefaultContentTypeHandler instance;

    private DefaultContentTypeHandlerImpl() {
        // pass
    }

    public static DefaultContentTypeHandler getInstance() {
        if (instance == null) {
            instance = new DefaultContentTypeHandlerImpl();
        }
        return instance;
    }

    @Override
    public String getDefaultRequestContentTypeForService(String serviceName) {

        // Returns null for a service that has no default.
        return defaultRequestContentTypeMap.get(serviceName);
    }

    @Override
    public void setDefaultRequestContentTypeForService(String serviceName, String contentType) {

        if (contentType != null) {

            // The charset is taken from the full value before parameters are stripped, and it is
            // stored even if validation below throws. For example, "application/json;
            // charset=UTF-16" stores the charset "UTF-16" and, once validated, the type
            // "application/json".
            String charSetEncoding = BuilderUtil.getCharSetEncoding(contentType);
            defaultCharSetEncoding.put(serviceName, charSetEncoding);
            int indexOf = contentType.indexOf(';');
            // Without a semicolon the whole value is kept and only trimmed.
            if (indexOf != -1) {
                contentType = contentType.substring(0, indexOf);
            }
            contentType = contentType.trim();
            // Now validate the contentType is registered with PG
            validateContentType(contentType, serviceName);
            defaultRequestContentTypeMap.put(serviceName, contentType);
        }
    }

    @Override
    public String getDefaultResponseContentTypeForService(String serviceName) {

        return defaultResponseContentTypeMap.get(serviceName);
    }

    @Override
    public void setDefaultResponseContentTypeForService(String serviceName, String contentType) {

        // Now validate the contentType is registered with PG
        validateContentType(contentType, serviceName);
        defaultResponseContentTypeMap.put(serviceName, contentType);
    }

    @Override
    public void removeDefaultRequestContentTypeForService(String serviceName) {

        defaultRequestContentTypeMap.remove(serviceName);
    }

    @Override
    public void removeDefaultResponseContentTypeForService(String serviceName) {

        defaultResponseContentTypeMap.remove(serviceName);
    }

    @Override
    public String getDefaultCharSetEncodingForService(String serviceName) {

        return defaultCharSetEncoding.get(serviceName);
    }

    /**
     * Clears only the two content type maps; charset entries survive a reset.
     */
    public void reset() {

        defaultRequestContentTypeMap.clear();
        defaultResponseContentTypeMap.clear();
    }

    public void init() {
        defaultRequestContentTypeMap = new HashMap<String, String>();
        defaultResponseContentTypeMap = new HashMap<String, String>();
        defaultCharSetEncoding = new HashMap<String, String>();
    }

    /**
     * Looks up the AxisConfiguration afresh on each call. If no supplier, context or configuration
     * is available, the check is skipped and any value is accepted. Otherwise both a builder and a
     * formatter must be registered under exactly this name, such as one registered by
     * CustomContentTypesManager.init.
     */
    private void validateContentType(String attributeValue, String serviceName) throws DeploymentException {
        final IConfigurationContextSupplier ctxSupplier = (IConfigurationContextSupplier) ConfigUtil.getInstance().getBean(
                "configurationcontextsupplier");
        AxisConfiguration axisConfig = null;
        if (ctxSupplier != null) {
            ConfigurationContext configContext = ctxSupplier.getConfigurationContext();
            if (configContext != null) {
                axisConfig = configContext.getAxisConfiguration();
            }
        }

        if (axisConfig != null) {

            Builder messageBuilder = axisConfig.getMessageBuilder(attributeValue);
            MessageFormatter messageFormatter = axisConfig.getMessageFormatter(attributeValue);

            if (messageBuilder == null || messageFormatter == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("0110.0022", new Object[] { serviceName, attributeValue });
                }
                // log a debug message and throw deployment exception
                throw new DeploymentException(getClass(), "0010.0853", serviceName, attributeValue);
            }

        }
    }
}
