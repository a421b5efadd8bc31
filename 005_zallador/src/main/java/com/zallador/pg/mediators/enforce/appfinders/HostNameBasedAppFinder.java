/*
 * Identifies applications by the fully qualified host name of the caller. identify resolves the
 * remote address to a host name and hands lookup and matching over the class's reverse index to a
 * TokenParamAppFinder, and authorize delegates the same way. As a Mapper, index turns each host
 * name configured on an application into its fully qualified form, so configured names and
 * resolved caller names compare in one form. A single shared instance is exposed through
 * getInstance and the finder lookup.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public class HostNameBasedAppFinder extends BaseAppFinder implements Mapper<Application>, AppFinderFinder{
	
	private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(
			HostNameBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger iamLogger = LOG_RES_IAM.logger();

	private static final PGLoggingResources LOG_RES_APP = new PGLoggingResources(HostNameBasedAppFinder.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	
	private static final PGLogger appLogger = LOG_RES_APP.logger();

	/**
	 * Reverse index from fully qualified host names to application ids, private to this class.
	 */
	private static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer<>(
			ReverseIndexType.hostNameAddress);
	
	/**
	 * The only instance, since the constructor is private.
	 */
	private static final HostNameBasedAppFinder instance = new HostNameBasedAppFinder();
	
	private HostNameBasedAppFinder() {
		super(IdentifierType.hostNameAddress);
	}
	
	public final static HostNameBasedAppFinder getInstance() {
		return instance;
	}
	
	@Override
	public void identify(EvaluationContext context) {

		if(iamLogger.isDebugEnabled()) {
			iamLogger.debugString("Executing AppFinder of type " + IdentifierType.hostNameAddress);
		}

		// A fresh TokenParamAppFinder is made per call and tagged with this class for any failure
		// it records.
		TokenParamAppFinder<String> finder = new TokenParamAppFinder<String>(this.getClass());


		String remoteAddr = InetAddrUtil.getRemoteAddress(context.getMessageContext());
		try {
			String hostName = HostNameHelper.getFullQualifiedHostname(remoteAddr);

			// The resolved name is the lookup key, so it has to be in the same form that index
			// produces for configured hosts.
			finder.identify(hostName, IdentifierType.hostNameAddress, context, knownApplications);
		} catch (UnknownHostException e) {
			// An unresolvable caller address fails with status 403 and message 0102.0001, not
			// through setUnauthorizedFailure.
			context.fail(new FailureReason(403, this.getClass(), "0102.0001", new Object[0]));
			return;
		}
	}

	@Override
	public AuthStrategyResponse authenticate(EvaluationContext context) {
		return context.getAuthStrategyResponse();
	}

	public boolean authorize(EvaluationContext context) {
		// A new finder is used here as well, so anything authorize needs from identify must reach
		// it through the context.
		TokenParamAppFinder<String> finder = new TokenParamAppFinder<String>(this.getClass());
		return finder.authorize(context, IdentifierType.hostNameAddress);
	}
	
	/**
	 * Returns this finder only when the service requires hostNameAddress; ctx is not read.
	 */
	public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
		//no host name based AF without service requirement
		if(identifiers.contains(IdentifierType.hostNameAddress)) {
			return Collections.singletonList(instance);
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<String> index(Application app) {
		// A null application, or one with no hostNameAddress identifier, is indexed under nothing.
		if(app==null) {
			return Collections.emptyList();
		}
		ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.hostNameAddress);
		if (identifier == null) {
			return Collections.emptyList();
		}
		// Each configured host is resolved, and one that fails is logged at debug with the
		// application and left out. For example, hosts [a, b] with b unresolvable index only a's
		// fully qualified name.
		return  identifier.getAllValues().stream().map(host -> {
			try {
				return HostNameHelper.getFullQualifiedHostname(host);
			} catch (UnknownHostException e) {
				HostNameBasedAppFinder.appLogger.debug("0003.0051", new Object[]{app}, e);
				return null;
			}
		}).filter(host -> host != null).collect(Collectors.toList());
		 
	}
}
