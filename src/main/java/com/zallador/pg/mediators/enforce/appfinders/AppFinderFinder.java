/*
 * Picks the app finders relevant to a message and a set of identifier types; the list may be
 * empty.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

import java.util.Collection;
import java.util.List;

import org.apache.synapse.MessageContext;

public interface AppFinderFinder {

	public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers);
}
