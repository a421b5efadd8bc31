/*
 * Identifies and authorizes applications by token identifier. Each call creates a fresh
 * DefaultParamAppFinder tagged with this class and passes it the static reverse index of token
 * values. The index method supplies each application's token values as keys, with every value that
 * is not IP-like replaced by its fully qualified host name. Entry points that get no parameter use
 * a donotidentify parameter and a 403 failure code.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.IdentifyType;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public final class TokenAppFinder<T> extends BaseAppFinder implements Mapper<Application>, AppFinderFinder
{
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance()
                    .getLoggingProvider()
                    .getLoggingResources(TokenAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
    private static final ILogger iamLogger = LOG_RES.logger();

    /**
     * Reverse index keyed by token values, declared with a raw type and shared through the single
     * instance.
     */
    private static final KnownApplicationsContainer knownApplications = new KnownApplicationsContainer<String>(ReverseIndexType.token);

    private static final TokenAppFinder instance = new TokenAppFinder();

    private TokenAppFinder()
    {
        super(IdentifierType.token);
    }

    public static final TokenAppFinder getInstance()
    {
        return instance;
    }

    /**
     * A new DefaultParamAppFinder is built per call, so no identification state is held between
     * requests here.
     */
    public void identify(EvaluationContext context, T actual, int httpFailureCode, DefaultParameter parameter)
    {
        iamLogger.debugString(() -> "Executing AppFinder of type " + IdentifierType.token);

        DefaultParamAppFinder<T> finder = new DefaultParamAppFinder<>(getClass());
        finder.identify(actual, IdentifierType.token, context, knownApplications, httpFailureCode, parameter);
    }
    
    public boolean authorize(EvaluationContext context, int httpFailureCode, DefaultParameter parameter) {
        DefaultParamAppFinder<T> finder = new DefaultParamAppFinder<>(getClass());
        return finder.authorize(context, httpFailureCode,parameter);
        
    }

    /**
     * Convenience overload that fixes the failure code at 403.
     */
    public void identify(EvaluationContext context, T actual, DefaultParameter parameter)
    {
         identify(context, actual, 403, parameter);
    }

    /**
     * Keys that are not IP-like are replaced by the fully qualified name HostNameHelper returns.
     * If resolution throws UnknownHostException the key is returned exactly as given.
     */
    private String getTokenKey(String key)
    {
        try
        {
            if(!HostNameHelper.isPossibleIP(key))
            { 
                key = HostNameHelper.getFullQualifiedHostname(key);
            }
        } catch (UnknownHostException e) {
            // do nothing
        }
       return key;
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers)
    {
        if (identifiers.contains(IdentifierType.token))
        {
            return Collections.singletonList(instance);
        }
        return Collections.emptyList();
    }

    @Override
    public boolean identify(EvaluationContext context)
    {
        // With no value of its own, identification runs with a null actual value and a
        // donotidentify parameter.
        identify(context, null, new DefaultParameter(IdentifierType.token, IdentifyType.donotidentify));
        return context.isSuccessful();
    }

    @Override
    public boolean authorize(EvaluationContext context)
    {
        // Authorization uses the same donotidentify parameter and a 403 failure code.
        return authorize(context, 403, new DefaultParameter(IdentifierType.token, IdentifyType.donotidentify));
    }

    @Override
    public Collection<String> index(Application value)
    {
        if (value == null)
            return Collections.emptyList();

        ApplicationIdentifier identifier = value.getIdentifier(IdentifierType.token);
        if (identifier == null)
            return Collections.emptyList();

        // Each token value passes through getTokenKey, so building the index can trigger one
        // host-name resolution per non-IP value.
        return identifier.getAllValues().stream().map(key -> getTokenKey(key)).collect(Collectors.toList());
    }

}
