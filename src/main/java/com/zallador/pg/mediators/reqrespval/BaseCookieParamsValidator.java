/*
 * Applies the cookie parameters declared for the operation to the cookies parsed from the
 * request's Cookie header. A missing required cookie raises BadAPISpecException with message
 * 0103.0062. Each present, non-empty value is handed to the inherited schema check. The header is
 * parsed only when at least one cookie parameter is declared.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * Validates the cookie parameters defined in the swagger spec.
 *
 * Cookie values are parsed from the cookie header before their type is validated.
 */
public class BaseCookieParamsValidator extends AbstractParamsValidator {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(BaseCookieParamsValidator.class,
                    ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    /**
     * Shared instance; the protected constructor still allows subclasses.
     */
    private static final BaseCookieParamsValidator instance = new BaseCookieParamsValidator();

    protected BaseCookieParamsValidator() {
    }

    public static BaseCookieParamsValidator getInstance() {
        return instance;
    }

    @Override
    public void validate(MessageContext synMsgContext, IContent content) throws Exception {

        // The double cast through the raw List re-types the returned list as Parameter without
        // copying it.
        final List<Parameter> parameters = (List<Parameter>) (List) BaseUtils.getParameters(synMsgContext, "cookie");

        validateParameters(synMsgContext, parameters);
    }

    void validateParameters(final MessageContext synMsgContext, final List<Parameter> parameters) {
        // With no declared cookie parameters, the Cookie header is never parsed.
        if (parameters.isEmpty()) {
            return;
        }

        final Map<String, String> cookies = RuntimeHttpUtils.getCookieParametersFromHeader(synMsgContext);

        for (final Parameter parameter : parameters) {
            final String paramName = parameter.getName();
            final String paramValue = cookies.get(paramName);

            // Uses containsKey rather than the value, so a required cookie that is present with an
            // empty value passes this check and is then skipped by the empty check below.
            if (parameter.getRequired() && !cookies.containsKey(paramName)) {
                final String msg = LOG_RES.getLocalizedMessage("0103.0062", new Object[]{"cookie", paramName});
                throw new BadAPISpecException(msg);
            }

            if (CollectionUtils.isEmpty(paramValue)) {
                // Either optional or no value defined
                continue;
            }

            // Passes the value as a String, so for an array schema it is split using the FORM
            // style that applies to cookies by default.
            validate(parameter, paramValue, synMsgContext);
        }
    }

}
