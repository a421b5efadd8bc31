/*
 * Holds an ordered list of AppFinderFinder instances and asks each which AppFinders apply to a
 * message and a set of identifier types. One of the init methods must run before identify, because
 * the list is only created there; calling init again replaces it. Both init variants build the
 * same order. They differ only in that the API key finder is built with the given SupplierContext
 * instead of being taken as a singleton.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public class BaseRootAppFinderFinder implements IRootAppFinderFinder {

	/**
	 * The order of this list sets the order of finders in identify's result.
	 */
	protected List<AppFinderFinder> findersByPriority;

	@Override
	public void init() {

		findersByPriority = new ArrayList<>();

		findersByPriority.add(APIKeyBasedAppFinder.getInstance());
		findersByPriority.add(HttpTokenBasedAppFinder.getInstance());
		findersByPriority.add(TokenAppFinder.getInstance());
		findersByPriority.add(OAuth2BasedAppFinder.getInstance());
		findersByPriority.add(OpenIDBasedAppFinder.getInstance());
		findersByPriority.add(JWTBasedAppFinder.getInstance());
		findersByPriority.add(ClientSSLCertificateBasedAppFinder.getInstance());
		findersByPriority.add(PayloadIdentifierBasedAppFinder.getInstance());
		findersByPriority.add(HostNameBasedAppFinder.getInstance());
		findersByPriority.add(IPV4RangeBasedAppFinder.getInstance());
		findersByPriority.add(IPV6RangeBasedAppFinder.getInstance());
		findersByPriority.add(HTTPHeadersBasedAppFinder.getInstance());

	}

	public void init(SupplierContext context) {

		findersByPriority = new ArrayList<>();

		// Only the API key finder gets the supplier context; every other entry is a shared
		// singleton.
		findersByPriority.add(new APIKeyBasedAppFinder(context));
		findersByPriority.add(HttpTokenBasedAppFinder.getInstance());
		findersByPriority.add(TokenAppFinder.getInstance());
		findersByPriority.add(OAuth2BasedAppFinder.getInstance());
		findersByPriority.add(OpenIDBasedAppFinder.getInstance());
		findersByPriority.add(JWTBasedAppFinder.getInstance());
		findersByPriority.add(ClientSSLCertificateBasedAppFinder.getInstance());
		findersByPriority.add(PayloadIdentifierBasedAppFinder.getInstance());
		findersByPriority.add(HostNameBasedAppFinder.getInstance());
		findersByPriority.add(IPV4RangeBasedAppFinder.getInstance());
		findersByPriority.add(IPV6RangeBasedAppFinder.getInstance());
		findersByPriority.add(HTTPHeadersBasedAppFinder.getInstance());

	}

	@Override
	public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {

		// Results are concatenated in list order, so finders from earlier entries come first; an
		// entry may add several finders or none.
		return findersByPriority.stream().flatMap(x -> x.identify(ctx, identifiers).stream())
				.collect(Collectors.toList());
	}

}
