/*
 * Identifies an application from a value pulled out of the request payload. PayloadDecisionMaker
 * picks a content handler, the parsed content and the matching payload identifier for the message.
 * The handler extracts a value, which is looked up in a static reverse index keyed by
 * payload-element values. The index method supplies each application's payloadElement values as
 * keys. When no application is registered for the value, identification falls back to the
 * inherited token path with a 403 code. authorize then checks the identified application against
 * the parameter's identify type.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;
import com.zallador.pg.mediators.enforce.parameters.PayloadIdentificationParameter;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

public final class PayloadIdentifierBasedAppFinder  extends BaseAppFinder implements Mapper<Application>, AppFinderFinder
{
    private  static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance()
                    .getLoggingProvider().getLoggingResources(PayloadIdentifierBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
    private static final ILogger iamLogger = LOG_RES.logger();

    /**
     * Reverse index from payload-element value to application ids, shared by all requests through
     * the single instance.
     */
    private static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer<>(ReverseIndexType.payloadElement);
    private static final PayloadIdentifierBasedAppFinder instance = new PayloadIdentifierBasedAppFinder();

    private PayloadIdentifierBasedAppFinder()
    {
        super(IdentifierType.payloadElement);
    }

    public static PayloadIdentifierBasedAppFinder getInstance()
    {
        return instance;
    }

    @Override
    public boolean identify(EvaluationContext context)
    {
        if (iamLogger.isDebugEnabled())
        {
            iamLogger.debugString(() -> "Executing AppFinder of type " + IdentifierType.payloadElement);
        }

        final PayloadIdentificationParameter parameter =
                        context.getExpression().getParameter(IdentifierType.payloadElement,
                        PayloadIdentificationParameter.class);
        if (parameter == null)
        {
            // Without a payloadElement parameter the request passes untouched.
            return true; // We do not do any identification of applications here.
        }
        // The decision bundles the handler, parsed content and chosen identifier; any of them can
        // be null and is checked below.
        PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.
                makeDecision((MessageContext) context.getMessageContext(), parameter.getPayloadIdentifiers());

        IContentHandler contentHandler = decision.getHandler();
        IContent content = decision.getContent();
        PayloadIdentifier payloadIdentifier = decision.getPayloadIdentifier();

        // Without a handler or an identifier no value can be extracted, so the request fails for
        // this class. The log shows the identifier type when known and "null" otherwise.
        if (contentHandler == null || payloadIdentifier == null)
        {
            context.setFailure(this.getClass());
            String type = payloadIdentifier != null ? payloadIdentifier.getType() : "null";
            iamLogger.info("0102.0011", new Object[]{context.getService().getApiName(), type, "null"});
            return context.isSuccessful();
        }

        String result = null;
        // Only handlers implementing IPayloadIdentificationHandler can extract a value. For any
        // other handler the result stays null and falls through to the token fallback below.
        if (contentHandler instanceof IPayloadIdentificationHandler)
        {
            try
            {
                 result = ((IPayloadIdentificationHandler) contentHandler).getMatchingValue(content,
                        ((IPayloadIdentificationHandler) contentHandler).prepareInput(payloadIdentifier), false);
                 // The effectively final copy lets the tracer lambda capture the extracted value.
                 String finalResult = result;
                 GatewayTracer.instance.get().input("Payload identifier value", () -> finalResult);
             }
            catch (Exception e)
            {
                context.fail(new FailureReason(403, this.getClass(), "0102.0001"));
                iamLogger.info("0102.0011", new Object[]{context.getService().getApiName(), payloadIdentifier.getType(), "null"});
                return context.isSuccessful();
            }
        }
        // A null value or a value with no registered applications goes to the inherited token
        // identification with 403. For example, a payload value absent from the index never
        // reaches matchApplication.
        if (result == null || CollectionUtils.eitherNullOrEmpty(knownApplications.get(result)))
        {
            identifyToken(context, result, 403, parameter);
            return context.isSuccessful();
        }
        // A second lookup of the same key, now known to be non-empty.
        List<String> apps = knownApplications.get(result);
        // If none of the registered applications match the parameter, the context is failed for
        // this class. The method still returns the context's success state rather than false
        // directly.
        if (!AppFinderUtil.matchApplication(context, parameter, apps))
        {
            context.setFailure(this.getClass());
            iamLogger.info("0102.0011", new Object[]{context.getService().getApiName(), payloadIdentifier.getType(), "null"});
        }
        return context.isSuccessful();
    }

    @Override
    public boolean authorize(EvaluationContext context)
    {
        PayloadIdentificationParameter parameter = context.getExpression().getParameter(IdentifierType.payloadElement,
                PayloadIdentificationParameter.class);
        if (parameter == null)
        {
            return true;
        }
        // Checks the application chosen during identify against the parameter's identify type; a
        // mismatch fails the request for this class.
        if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(),
                context.getIdentifiedApplication()))
        {
            context.setFailure(this.getClass());
            return false;
        }
        return true;
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers)
    {
        // Finder discovery: this singleton when payloadElement is requested, otherwise an empty
        // list.
        return (identifiers.contains(IdentifierType.payloadElement) ?
                Collections.singletonList(instance) : Collections.emptyList());
    }

    @Override
    public Collection<String> index(Application app)
    {
        // A null application or one without a payloadElement identifier gives no keys, so it is
        // never found by payload value.
        if (app == null)
            return Collections.emptyList();

        ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.payloadElement);
        if (identifier == null)
            return Collections.emptyList();

        return identifier.getAllValues();
    }
}
