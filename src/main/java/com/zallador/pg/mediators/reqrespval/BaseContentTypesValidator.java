/*
 * Rejects a request or response whose Content-Type is not among the media types the REST operation
 * declares. Requests are compared with the request body's consumes list and responses with the
 * produces list from the responses. Parameters such as charset and letter case are ignored in the
 * comparison. A message without a Content-Type is not checked.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.pg.common.BaseModelConversionUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Verifies whether the incoming request/response content-type matches any of the swagger spec entries.
 *
 */
public class BaseContentTypesValidator implements IAPISpecValidator {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(BaseContentTypesValidator.class,
                    ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    /**
     * Eagerly created single shared instance returned by getInstance.
     */
    private static BaseContentTypesValidator instance = new BaseContentTypesValidator();

    public static BaseContentTypesValidator getInstance() {
        return instance;
    }

    /**
     * Throws a RuntimeException with message 0103.0065 when the operation declares no types (null
     * list) or none of them match.
     */
    @Override
    public void validate(MessageContext synMsgContext, IContent content) throws Exception {
        final String contentType = content.getContentType();

        if (StringUtils.isEmpty(contentType)) {
            return;
        }

        final List<String> apiContentTypes = getAPIContentTypes(synMsgContext);

        // Compares media types ignoring parameters and letter case. "application/json; charset=utf-8"
        // matches an entry of "application/json".
        if (apiContentTypes != null && matchesAny(apiContentTypes, contentType)) {
            return;
        }

        String msg = LOG_RES.getLocalizedMessage("0103.0065",
                new Object[]{BaseUtils.getLogString(synMsgContext), contentType});
        throw new RuntimeException(msg);
    }

    private static boolean matchesAny(List<String> apiContentTypes, String contentType) {
        // Keeps only the text before the first ';', trimmed; without a ';' the whole string is
        // used. For example, "Application/JSON ; charset=utf-8" becomes "Application/JSON", which
        // matches an entry of "application/json".
        final String mediaType = StringUtils.substringBefore(contentType, ";").trim();
        for (String apiContentType : apiContentTypes) {
            // Null entries in the declared list are skipped, and the declared types are stripped
            // of their parameters the same way.
            if (apiContentType != null
                    && mediaType.equalsIgnoreCase(StringUtils.substringBefore(apiContentType, ";").trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context must be a RestMessageContext because of the cast. If reading produces from the
     * responses throws IOException, the operation's own produces list is used instead. Protected,
     * so a subclass can supply the list differently.
     */
    protected List<String> getAPIContentTypes(MessageContext synMsgContext) {

        final Operation operation = BaseUtils.getRESTOperation((RestMessageContext) synMsgContext);

        if (synMsgContext.isResponse()) {
            try {
                return BaseModelConversionUtils.getProducesFromResponses(operation.getResponses());
            } catch (IOException e) {
                return operation.getProduces();
            }
        } else {
            return BaseModelConversionUtils.getConsumesFromRequestBody(operation.getRequestBody());
        }
    }
}
